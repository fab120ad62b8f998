/*
 * Hosts a retailer picker and decides what happens once a retailer is chosen. getExtras reads the
 * car id, loads that car and reads two flow flags. The inner fragment subclass reads those flags
 * from its hosting activity when a retailer is chosen. In the booking flow it stores the retailer
 * in a shared holder. With the detail flag it opens RetailerDetailActivity for a result; otherwise
 * it saves the retailer against the car, and a successful detail-screen result closes this screen
 * too.
 */
package uk.co.daldazo.myvw.ui.activity.retailer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.db.dao.RetailerDaoImpl;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.fragment.retailer.YourRetailerSelectionFragment;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class FindRetailerActivity extends VWActivity implements View.OnClickListener {
    /**
     * Passed to RetailerDetailActivity.startForResult by the inner fragment; onActivityResult
     * matches on this value to know that the detail screen finished with a retailer confirmed.
     */
    private static final int RETAILER_SELECTION_REQUEST_CODE = 101;
    @SuppressWarnings("WeakerAccess")
    public static final String KEY_SHOW_DETAIL_SCREEN = "show_detail_screen";
    private TextView toolbarText;

    private OwnedCar car;
    private String carId;
    private CarDetails carDetails;
    /**
     * Read from the "booking_service" extra. onRetailerSelected checks it first, so it takes
     * precedence over mWillDisplayRetailerDetails when both are true.
     */
    private boolean mIsBookingSerivceFlow;
    private boolean mWillDisplayRetailerDetails;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_find_retailer;
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        // Slide-in animation for opening; finish plays the mirrored pair so the screen leaves the
        // way it came.
        overridePendingTransition(R.anim.activity_pull_in_right, R.anim.activity_push_out_left);

        VWAnalyticsTrackers.getInstance().trackState("find-retailer", "current-car-dashboard");

        // On tablets the window takes dialog-style layout parameters instead of filling the
        // screen.
        if (DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }

        // Adds the nested subclass rather than the base fragment, so the selection callback
        // reaches this activity's flags and car.
        addFragment(new YourRetailerSelectionFragmentInner(), R.id.container, YourRetailerSelectionFragmentInner.class.getSimpleName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 101 is passed up. If the detail screen is
        // cancelled, this picker stays open so another retailer can be chosen.
        if (requestCode == RETAILER_SELECTION_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DeviceUtils.hideKeyboard(this);
    }

    @Override
    public void getExtras(Intent intent) {
        // Without a "_carId" extra, carId, car and carDetails all stay null. Only the default save
        // branch below uses car.
        if (intent.hasExtra("_carId")) {
            this.carId = intent.getStringExtra("_carId");
            this.car = CarDaoImpl.getInstance().getCarById(OwnedCar.class, carId).proceed();
            if (car != null) {
                carDetails = car.getCarDetails();
            }
        }
        // Both flags default to false. An intent carrying neither flag therefore takes the branch
        // that saves the retailer onto the car.
        mIsBookingSerivceFlow = intent.getBooleanExtra("booking_service", false);
        mWillDisplayRetailerDetails = intent.getBooleanExtra(KEY_SHOW_DETAIL_SCREEN, false);
    }

    @Override
    public void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        toolbar.findViewById(R.id.back).setOnClickListener(this);
        toolbarText = (TextView) findViewById(R.id.title);
        toolbarText.setText(R.string.find_a_retailer);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_pull_in_left, R.anim.activity_push_out_right);
    }

    /**
     * It is public and static so the framework can recreate it without an enclosing instance. It
     * reaches the activity's private fields by casting getActivity().
     */
    public static class YourRetailerSelectionFragmentInner extends YourRetailerSelectionFragment {
        @Override
        protected void onRetailerSelected(Retailer retailer) {
            FindRetailerActivity activity = (FindRetailerActivity) getActivity();
            // Exactly one of three outcomes applies, in this order: booking flow, then detail
            // screen, then save to car.
            if (activity.mIsBookingSerivceFlow) {
                BookServiceDataHolder.getInstance().setPreferredRetailer(retailer);
            } else if (activity.mWillDisplayRetailerDetails) {
                // Returns early because the result and finish happen later. They come through
                // onActivityResult once the detail screen reports RESULT_OK.
                RetailerDetailActivity.startForResult(getActivity(), retailer, activity.carId, FindRetailerActivity
                        .RETAILER_SELECTION_REQUEST_CODE);
                return;
            } else {
                // Links the retailer and the car to each other before both rows are written, so
                // the stored retailer carries the car id.
                activity.car.setRetailer(retailer);
                retailer.setCarId(activity.car.getId());
                RetailerDaoImpl.getInstance().insertOrUpdateRetialer(retailer).proceed();
                CarDaoImpl.getInstance().insertOrUpdateCar(activity.car).proceed();
            }

            // Reached only by the booking and save branches. Both report success to the caller and
            // close the picker.
            activity.setResult(RESULT_OK, new Intent());
            activity.finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar back view is registered with this listener, so any other id falls
        // through to default.
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;

            default:
                break;
        }

    }

}
