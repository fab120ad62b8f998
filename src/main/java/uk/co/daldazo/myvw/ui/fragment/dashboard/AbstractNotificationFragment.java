/*
 * Base for a contact confirmation screen that takes a car id from its arguments, finds the hint,
 * input field and submit button in a shared layout, and loads the ordered car for that id in the
 * background. The fragment registers itself as the button's click listener, so each subclass
 * handles the click and supplies the field check.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.ui.activity.ContactConfirmationActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;

public abstract class AbstractNotificationFragment extends VWFragment implements View.OnClickListener {

    private static final String KEY_CAR_ID = "carId";

    protected String mCarId;

    protected VWFormInputField mInputField;

    protected TypefaceTextView mHint;

    protected TextView mButton;

    protected ContactConfirmationActivity mActivity;

    protected OrderedCar mCar;

    /**
     * Creates the arguments that getExtras reads back under the same key.
     */
    protected static Bundle getBundle(String carId) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CAR_ID, carId);
        return bundle;
    }

    @Override
    public void getExtras() {
        super.getExtras();
        // Expects arguments built by getBundle; there is no null check here.
        mCarId = getArguments().getString(KEY_CAR_ID);

    }

    @Override
    public void initViewControllers(View rootView, Bundle savedInstanceState) {

        // The fragment must be hosted by ContactConfirmationActivity, or this cast throws.
        mActivity = (ContactConfirmationActivity) getActivity();

        mHint      = (TypefaceTextView) rootView.findViewById(R.id.phoneNotificationTitleHint);
        mInputField = (VWFormInputField) rootView.findViewById(R.id.phoneNotificationPhoneField);

        mButton = (TextView) rootView.findViewById(R.id.contactConfirmationSubmit);
        mButton.setOnClickListener(this);

        // mCar stays null until the query callback runs, so code that runs right after setup may
        // still see null.
        CarDaoImpl.getInstance().getCarById(OrderedCar.class, mCarId).enqueue(new QueryResultCallback<OrderedCar>() {
            @Override
            public void onQueryDone(OrderedCar result) {
                mCar = result;
            }
        });

    }

    protected abstract boolean isFieldValid(String phoneNumber);

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_contact_confirmation;
    }

}
