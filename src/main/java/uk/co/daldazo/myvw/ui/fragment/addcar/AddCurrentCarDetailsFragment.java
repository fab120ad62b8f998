/*
 * Second step of adding a current car. It shows the registration and model from AddCarActivity's
 * shared vehicle details, proposes an editable car name and asks whether the car was acquired new
 * or used. initViewControllers binds the views and fills them through bindCarName and
 * bindCarDetails. onResume rebinds and revalidates the model text each time the fragment resumes,
 * such as after returning from EditCarActivity. The continue button stores the purchase type and,
 * once both name and details pass, the display name, then adds the retailer selection fragment
 * under its class name.
 */
package uk.co.daldazo.myvw.ui.fragment.addcar;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import org.apache.commons.lang3.math.NumberUtils;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.ui.activity.AddCarActivity;
import uk.co.daldazo.myvw.ui.activity.EditCarActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormCell;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.retailer.YourRetailerSelectionFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class AddCurrentCarDetailsFragment extends VWFragment implements View.OnClickListener {
    private VWFormInputField carNameEditText;
    private VWFormCell carRegistrationView;
    private VWFormCell carModelView;

    private Button carRegEditButton;
    private Button carModelEditButton;

    private AddCarActivity mActivity;

    /**
     * Acquired-as choice; its checked id decides NEW_CAR or USED_CAR in validateAndContinue.
     */
    private RadioGroup mAcquiredGroup;

    public static Fragment create(final Bundle bundle) {
        final Fragment fragment = new AddCurrentCarDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_car_details_by_regn;
    }

    @Override
    public void initViewControllers(final View parent, final Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("add-a-car/add-current-car/vehicle-details", "add-a-car");

        mActivity = (AddCarActivity) getActivity();

        final Button continueButton = (Button) parent.findViewById(R.id.nextBtn);
        continueButton.setOnClickListener(this);
        mAcquiredGroup = ((RadioGroup) parent.findViewById(R.id.carRegAcquiredGroup));
        // The group is cleared before the listener is attached, so checking acquiredAsNew below
        // fires the listener and enables continue.
        mAcquiredGroup.clearCheck();
        mAcquiredGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Continue stays enabled only while an option is checked, since -1 means no
                // selection.
                continueButton.setEnabled(radioGroup.getCheckedRadioButtonId() != -1);
            }
        });
        RadioButton acquiredAsNew = parent.findViewById(R.id.acquiredAsNewCar);
        RadioButton acquiredAsUsed = parent.findViewById(R.id.acquiredAsUsedCar);
        setFontFace(acquiredAsNew);
        setFontFace(acquiredAsUsed);

        acquiredAsNew.setChecked(true);

        carModelView = (VWFormCell) parent.findViewById(R.id.editCarModelView);
        carRegistrationView = (VWFormCell) parent.findViewById(R.id.carRegnView);

        carRegEditButton = (Button) parent.findViewById(R.id.car_reg_edit_button);
        carRegEditButton.setOnClickListener(this);

        carModelEditButton = parent.findViewById(R.id.car_model_edit_button);
        carModelEditButton.setOnClickListener(this);

        carNameEditText = (VWFormInputField) parent.findViewById(R.id.vwRegistrationForm);

        // Car names are capped at 20 characters and limited to ASCII letters, digits and spaces.
        carNameEditText.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        carNameEditText.getEditText().setKeyListener(DigitsKeyListener.getInstance("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789"));

        // bindCarName runs only here, so a name the user types is not overwritten when onResume
        // rebinds the details.
        bindCarName();
        bindCarDetails();
    }

    private void setFontFace(RadioButton btn) {
        // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX.
        Typeface carName = TypeFaceStore.getInstance().getCustomTypeFace(getContext(), "fonts/VWText-Regular.otf");
        float textSize = getResources().getDimension(R.dimen.text_size_default);
        btn.setTypeface(carName);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * A dash replaces a year that is not all digits, or a model or derivative that is empty or
     * over 50 characters; for example, year 2018, empty model and derivative SE give "2018 /  -  /
     * SE".
     */
    public void bindCarDetails() {
        final CarDetails carDetails = AddCarActivity.getVehicleDetails();
        if (carDetails != null) {
            carRegistrationView.setValue(carDetails.getRegistrationNumber());

            StringBuilder modelBuilder = new StringBuilder();
            String year = carDetails.getYear();
            if (!Utils.isNullOrEmpty(year) && NumberUtils.isDigits(year)) {
                modelBuilder.append(carDetails.getYear());
            } else {
                modelBuilder.append(" - ");
            }
            modelBuilder.append(" / ");

            String model = carDetails.getModel();
            if (!Utils.isNullOrEmpty(model) && model.length() <= 50) {
                modelBuilder.append(carDetails.getModel());
            } else {
                modelBuilder.append(" - ");
            }
            modelBuilder.append(" / ");

            String derivative = carDetails.getDerivative();
            if (!Utils.isNullOrEmpty(derivative) && derivative.length() <= 50) {
                modelBuilder.append(carDetails.getDerivative());
            } else {
                modelBuilder.append("-");
            }
            carModelView.setValue(modelBuilder.toString());
        }
    }

    /**
     * Default name is "My " plus the model, so model Polo gives "My Polo"; missing details or an
     * empty model fall back to the my_car_model string.
     */
    public void bindCarName() {
        final CarDetails carDetails = AddCarActivity.getVehicleDetails();
        if (carNameEditText != null) {
            if (carDetails == null) {
                carNameEditText.setText(getString(R.string.my_car_model));
            } else if (Utils.isNullOrEmpty(carDetails.getModel())) {
                carNameEditText.setText(getString(R.string.my_car_model));
            } else {
                carNameEditText.setText("My " + carDetails.getModel());
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.car_reg_edit_button) {
            // Pops the top back-stack entry to go back one step.
            mActivity.getSupportFragmentManager().popBackStack();

        } else if (viewId == R.id.car_model_edit_button) {
            Intent intent = new Intent(mActivity, EditCarActivity.class);
            mActivity.startActivity(intent);

        } else if (viewId == R.id.nextBtn) {
            validateAndContinue();
        }
    }

    /**
     * Returns true when FormValidator reports an error. The message, or null, is set on the model
     * cell, and null details are checked as an empty CarDetails so an error can still show.
     */
    private boolean validateCarDetails(final CarDetails carDetails) {
        String carError = FormValidator.validateCarDetailsForAddCar(carDetails != null ? carDetails : new CarDetails(), getActivity());
        carModelView.setError(carError);
        return carError != null;
    }

    private void validateAndContinue() {
        final CarDetails carDetails = AddCarActivity.getVehicleDetails();
        // Validation runs before the null check so the model cell shows its error even when no
        // details are stored.
        boolean isCardetailError = validateCarDetails(carDetails);
        if (carDetails == null) {
            return;
        }

        // Any checked id other than acquiredAsNewCar maps to USED_CAR.
        String purchaseType = mAcquiredGroup.getCheckedRadioButtonId() == R.id.acquiredAsNewCar ? "NEW_CAR" : "USED_CAR";
        carDetails.setPurchaseType(purchaseType);
        // The name field is validated first and always, so its error shows even when the details
        // are also in error; the purchase type is stored either way.
        if (FormValidator.isCarNameFieldValid(carNameEditText, getActivity()) && !isCardetailError) {
            carDetails.setDisplayName(carNameEditText.getText());

            carNameEditText.getEditText().clearFocus();
            DeviceUtils.hideKeyboard(getActivity());
            VWAnalyticsTrackers.getInstance().trackState("add-a-car/add-current-car/find-retailer", "add-a-car");

            // The class simple name becomes the back-stack name that AddCarConfirmationFragment
            // pops to.
            final YourRetailerSelectionFragment fragment = YourRetailerSelectionFragment.newInstance();
            final String name = YourRetailerSelectionFragment.class.getSimpleName();
            mActivity.addFragment(fragment, name);
        }
    }

    /**
     * Called by the confirmation step on a duplicate name; an empty message hides the error line
     * instead.
     */
    public void setCarNameFieldError(String carNameFieldError) {
        carNameEditText.setError(carNameFieldError);
        carNameEditText.setErrorVisibility(TextUtils.isEmpty(carNameFieldError) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        bindCarDetails();
        final CarDetails carDetails = AddCarActivity.getVehicleDetails();
        validateCarDetails(carDetails);
    }


}
