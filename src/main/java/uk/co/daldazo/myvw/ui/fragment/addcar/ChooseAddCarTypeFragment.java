/*
 * Shows the first step of adding a car, where the user picks a car they already have or one on
 * order. Before moving on, it counts the stored cars of that type and, at or above
 * AppConfig.MAX_CARS_COUNT, shows a toast and stays put. Otherwise it clears any car and vehicle
 * details left on the activity and pushes the matching lookup fragment.
 */
package uk.co.daldazo.myvw.ui.fragment.addcar;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.CarTypes;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.ui.activity.AddCarActivity;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.Log;

public class ChooseAddCarTypeFragment extends VWFragment implements View.OnClickListener {
    private AddCarActivity mActivity;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_choose_add_car_type;
    }


    @Override
    public void initViewControllers(View v, Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("add-a-car", "navigation");

        v.findViewById(R.id.chooseAddTypeCurrent).setOnClickListener(this);
        v.findViewById(R.id.chooseAddTypeOrdered).setOnClickListener(this);

        // mActivity is assigned here rather than in onCreate. onClick depends on it, which works
        // because clicks can only follow view setup.
        mActivity = (AddCarActivity) getActivity();
        mActivity.showCancelButton(true);
        mActivity.showBackButton(false);
        mActivity.showIndicator(false);
    }


    @Override
    public void onClick(View v) {
        // Stays null for an unrecognised view id, so nothing is pushed and the activity state is
        // untouched.
        VWFragment fragment = null;
        switch (v.getId()) {
            case R.id.chooseAddTypeCurrent:
                if (isMaxCarLimitReached(CarTypes.CURRENT)) {
                    Toast.makeText(mActivity, getString(R.string.max_car_limit_reached), Toast.LENGTH_SHORT).show();
                    return;
                }
                fragment = new AddCurrentCarLookupFragment();
                // Only the current-car path turns the step indicator on; the ordered-car lookup
                // switches it off in its own setup.
                mActivity.showIndicator(true);
                break;
            case R.id.chooseAddTypeOrdered:
                if (isMaxCarLimitReached(CarTypes.ORDERED)) {
                    Toast.makeText(mActivity, getString(R.string.max_car_limit_reached), Toast.LENGTH_SHORT).show();
                    return;
                }
                fragment = new AddOrderedCarLookupFragment();
                break;
        }
        if (fragment != null) {
            // Clears the car and vehicle details from any earlier attempt so the new lookup starts
            // empty.
            mActivity.setCar(null);
            mActivity.setVehicleDetails(null);
            mActivity.addFragment(fragment, fragment.getClass().getSimpleName());
            mActivity.showCancelButton(true);

            mActivity.showBackButton(false);
        }
    }

    /**
     * Check if the number of cars currently in account is less than max limit
     *
     * @param carType type of car to count
     * @return boolean true if count >= max limit, false if count < max limit
     */
    private boolean isMaxCarLimitReached(CarTypes carType) {
        // Counts stored OwnedCar rows for CURRENT and OrderedCar rows for ORDERED, while any other
        // type keeps count at 0. For example, with 3 stored cars and a limit of 3, 3 >= 3 returns
        // true.
        long count = 0;
        if (carType.equals(CarTypes.CURRENT)) {
            count = CarDaoImpl.getInstance().count(OwnedCar.class).proceed();
            Log.i("Total number of Current cars in account = " + count);
        } else if (carType.equals(CarTypes.ORDERED)) {
            count = CarDaoImpl.getInstance().count(OrderedCar.class).proceed();
            Log.i("Total number of Ordered cars in account = " + count);
        }
        //Check the number of cars in account
        return (count >= AppConfig.MAX_CARS_COUNT);
    }

}
