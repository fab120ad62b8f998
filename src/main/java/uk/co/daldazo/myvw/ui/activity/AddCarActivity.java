/*
 * Runs the multi-step add-a-car flow: a toolbar with back and cancel buttons, a step indicator,
 * and fragments stacked in R.id.content, starting with ChooseAddCarTypeFragment. Later steps are
 * pushed with addFragment, and a back stack listener keeps the indicator on the top entry and
 * hides the back button at the start. Back and cancel clicks either step back one page, refuse to
 * leave the order tracking notifications step, or ask before dropping the flow. The chosen car
 * belongs to each instance, while retailer and vehicle details are static fields shared by every
 * instance.
 */
package uk.co.daldazo.myvw.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.ui.customview.VWIndicator;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.addcar.ChooseAddCarTypeFragment;
import uk.co.daldazo.myvw.ui.fragment.addcar.OrderTrackingNotificationsFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class AddCarActivity extends VWActivity implements View.OnClickListener {

    protected View mButtonBack;

    protected TextView mButtonCancel;

    protected VWIndicator formIndicator;

    protected TypefaceTextView toolbarTitle;

    private Car mCar;

    /**
     * Static, so the value outlives this activity and is seen by any later AddCarActivity until
     * setRetailer overwrites it.
     */
    private static Retailer retailer;

    /**
     * Static like retailer, and can also be read without an instance through getVehicleDetails.
     */
    private static CarDetails vehicleDetails;

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        // Slides this screen up from the bottom while the previous one stays still; finish plays
        // the reverse.
        AddCarActivity.this.overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);

        // On tablets the window takes dialog-style layout parameters from Utils instead of filling
        // the screen.
        if (DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }

        String fragmentName = ChooseAddCarTypeFragment.class.getSimpleName();
        // After recreation the fragment manager restores the first step under this tag, so looking
        // it up avoids adding a second copy.
        VWFragment fragment = (VWFragment) getSupportFragmentManager().findFragmentByTag(fragmentName);

        // Only add the first step if it is not already present.
        if (fragment == null) {
            addFragment(new ChooseAddCarTypeFragment(), R.id.content, fragmentName, false, 0, 0);
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                FragmentManager manager = getSupportFragmentManager();

                // With one entry or none, the back button is hidden; this listener never shows it
                // again, so that is left to callers of showBackButton.
                if (manager.getBackStackEntryCount() <= 1) {
                    showBackButton(false);
                }

                // The indicator index is the back stack depth minus one: with three entries, index
                // 2 (the third dot) becomes current.
                setCurrentIndicator(manager.getBackStackEntryCount() - 1);
            }
        });
    }

    public void addFragment(Fragment fragment, String name) {
        // Pushed steps slide in from the right and, when popped, slide back out to the right while
        // the step beneath stays still.
        addOrReplaceFragment(fragment, R.id.content, name, true, R.anim.activity_pull_in_right, R.anim.activity_stand_still, R.anim.activity_stand_still, R.anim.activity_push_out_right, false);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_add_car;
    }

    @Override
    public void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        toolbar.findViewById(R.id.back).setOnClickListener(this);
        toolbar.findViewById(R.id.cancel).setOnClickListener(this);

        toolbarTitle = toolbar.findViewById(R.id.title);

        toolbarTitle.setText(getString(R.string.add_a_car));

        mButtonBack = findViewById(R.id.back);
        mButtonBack.setVisibility(View.GONE);

        mButtonCancel = (TextView) findViewById(R.id.cancel);

        formIndicator = (VWIndicator) findViewById(R.id.formIndicator);
        // The indicator shows three steps, starting on the first.
        setIndicatorCount(3);
        setCurrentIndicator(0);
    }

    public void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        // With one step or none left, back closes the whole activity rather than popping a
        // fragment.
        if (manager.getBackStackEntryCount() <= 1) {
            finish();
            return;
        }

        // The current step is found by using the top back stack entry's name as a fragment tag.
        String tag = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
        VWFragment fragment = (VWFragment) manager.findFragmentByTag(tag);

        // Going back from the order tracking notifications step is not allowed.
        if (fragment != null) {
            if (fragment instanceof OrderTrackingNotificationsFragment) {
                Toast.makeText(this, R.string.sorry_cannot_go_back, Toast.LENGTH_LONG).show();
                return;
            } else {
                // Every step except the notifications one can react before the default handling
                // pops it.
                fragment.onBackPressed();
            }
        }

        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so this slide-down-out-of-view animation replaces the default
        // exit transition.
        overridePendingTransition(R.anim.activity_stand_still, R.anim.fragment_slide_out_bottom);
    }

    public Retailer getRetailer() {
        return retailer;
    }

    public void setRetailer(Retailer retailer) {
        AddCarActivity.retailer = retailer;
    }

    public static CarDetails getVehicleDetails() {
        return vehicleDetails;
    }

    public void setVehicleDetails(CarDetails vehicleDetails) {
        AddCarActivity.vehicleDetails = vehicleDetails;
    }

    public void showIndicator(boolean show) {
        formIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showBackButton(boolean show) {
        mButtonBack.setVisibility((show ? View.VISIBLE : View.GONE));
    }

    public void showCancelButton(boolean show) {
        mButtonCancel.setVisibility((show ? View.VISIBLE : View.GONE));
    }

    public void setIndicatorCount(int count) {
        formIndicator.setIndicatorCount(count, false);
    }

    public void setCurrentIndicator(int value) {
        // Passes a null state, so the plain numeric branch below is used.
        setCurrentIndicator(null, value);
    }

    public Car getCar() {
        return mCar;
    }

    public void setCar(Car mCar) {
        this.mCar = mCar;
    }

    /**
     * When a state is given it is forwarded with the index; otherwise only the index is set, with
     * true as the second argument.
     */
    public void setCurrentIndicator(VWIndicator.State custom, int value) {
        if (custom != null) {
            formIndicator.setCurrentIndicator(custom, value);
        } else {
            formIndicator.setCurrentIndicator(value, true);
        }
    }

    public TextView getCancelButton() {

        return mButtonCancel;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                DeviceUtils.hideKeyboard(this);
                onBackPressed();
                break;
            case R.id.cancel:
                DeviceUtils.hideKeyboard(this);

                // Past the first step, cancel asks for confirmation before leaving the flow; on
                // the first step it acts like back.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    showCancelFlowDialog();
                } else {
                    onBackPressed();
                }
                break;
        }
    }

    private void showCancelFlowDialog() {

        final CustomDialogFragment dialog = CustomDialogFragment.create(
                getString(R.string.are_you_sure),
                getString(R.string.cancel_add_car_flow_dialog_message),
                getString(android.R.string.ok),
                getString(R.string.cancel)
        );

        // OK finishes the activity and ends the whole flow; Cancel only dismisses the dialog and
        // stays on the current step.
        dialog.setDialogListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositiveButtonClick() {
                finish();
            }

            @Override
            public void onNegativeButtonClick() {
                dialog.dismiss();
            }
        });

        dialog.show(getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }
}
