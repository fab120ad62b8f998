/*
 * Lets the user review and change the preferences of one owned car: its display name, how it was
 * acquired, whether it is owned or leased, and its retailer. It also lets the user delete the car.
 * getExtras loads the car from the local DAO by the "_carId" extra, and initViewControllers wires
 * the form and calls setCarDetails to fill it. setCarDetails returns early while mCar is null, so
 * the form stays empty unless the car was loaded. Radio changes write purchase type and ownership
 * straight onto the shared mCar. The done button validates the form, PUTs the car to the user's
 * cars endpoint and then stores the server's copy locally, while the delete button confirms and
 * sends a DELETE. onActivityResult handles results from the edit-car, retailer, image-picker and
 * re-authentication screens by reloading state or retrying the save or delete.
 */
package uk.co.daldazo.myvw.ui.activity.dashboard;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.CarImagePreferences;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.db.dao.RetailerDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.CarsListData;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.model.cars.FinancePlan;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.notification.LocalNotificationService;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.OwnedCarParser;
import uk.co.daldazo.myvw.rest.provider.CreateUserProvider;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.ui.activity.EditCarActivity;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.retailer.FindRetailerActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormCell;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Log;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Acts as the click listener for the toolbar and edit buttons and as the checked-change listener
 * for both radio groups, so onClick and onCheckedChanged dispatch on view ids.
 */
public class CarPreferenceActivity extends VWActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the launched screens apart
     * by them, after first checking the VWRequestCode re-authentication codes.
     */
    private final int UPLOAD_IMAGE_CODE = 101;
    private final int EDIT_CAR_CODE = 102;
    private final int PREFERRED_RETAILER = 103;

    private ScrollView scrollView;
    private VWFormInputField carNameField;
    private TypefaceTextView registrationField;
    private VWFormCell carDetailsView;
    private RadioButton newCarButton, usedCarButton, iOwnCarButton, iLeaseButton;
    private VWFormInputField leaseCompanyName;
    private TextView retailerName;
    private Button carDetailsEditButton, retailerEditButton, removeCarButton;
    private ImageView carImage;
    private String carImageUrl;
    /**
     * Inline error views toggled by validateData; retailerError is always hidden there, because a
     * retailer problem is reported with a toast instead.
     */
    private View acquiredError, ownershipError, retailerError;


    /**
     * The car being edited. It is loaded from the local database, changed in place by the radio
     * groups and by saveCarPreference, and replaced when the edit-car screen returns RESULT_OK.
     */
    private OwnedCar mCar;
    /**
     * Retailer shown in the form; seeded from mCar in getExtras and reloaded by car id when the
     * retailer screen returns RESULT_OK.
     */
    private Retailer mRetailer;
    /**
     * Car id from the launching intent, used for local reloads and for local deletion; the network
     * URLs use mCar's own id when mCar is present.
     */
    private String carId;

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("current-car-dashboard/current-car-preferences", "current-car-dashboard");
        overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);
        // On tablets the window takes the layout params from Utils.getDialogLayoutParams instead
        // of the default full-window ones.
        if (DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }

        scrollView = (ScrollView) findViewById(R.id.car_preference_scrollview);
        carNameField = (VWFormInputField) findViewById(R.id.car_name_field);
        // Caps the car name at 20 characters.
        carNameField.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        final String regexStr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789";
        // DigitsKeyListener accepts only the listed characters, so only ASCII letters, digits and
        // spaces can be typed into the name.
        carNameField.getEditText().setKeyListener(DigitsKeyListener.getInstance(regexStr));
        // A digits key listener sets a numeric input type of its own, so the raw input type is
        // reset to text to keep a full keyboard.
        carNameField.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);

        registrationField = (TypefaceTextView) findViewById(R.id.car_registration_field);
        carDetailsView = (VWFormCell) findViewById(R.id.car_details_view);

        newCarButton = (RadioButton) findViewById(R.id.acquiredAsNewCar);
        usedCarButton = (RadioButton) findViewById(R.id.acquiredAsUsedCar);
        iOwnCarButton = (RadioButton) findViewById(R.id.iOwnMyCar);
        iLeaseButton = (RadioButton) findViewById(R.id.iLeaseMyCar);

        setTypeface(newCarButton);
        setTypeface(usedCarButton);
        setTypeface(iOwnCarButton);
        setTypeface(iLeaseButton);

        RadioGroup carOwnershipGroup = (RadioGroup) findViewById(R.id.carRegOwnershipGroup);
        // Both groups share this listener; onCheckedChanged tells them apart by the id of the
        // checked button.
        carOwnershipGroup.setOnCheckedChangeListener(this);

        RadioGroup carNewUsedGroup = (RadioGroup) findViewById(R.id.carRegAcquiredGroup);
        carNewUsedGroup.setOnCheckedChangeListener(this);

        retailerName = (TextView) findViewById(R.id.retailer_details);
        carDetailsEditButton = (Button) findViewById(R.id.car_details_edit_button);
        retailerEditButton = (Button) findViewById(R.id.retailer_edit_button);
        removeCarButton = (Button) findViewById(R.id.delete_car_button);

        leaseCompanyName = (VWFormInputField) findViewById(R.id.company_name);

        acquiredError = findViewById(R.id.acquiredAsError);
        ownershipError = findViewById(R.id.ownershipError);
        retailerError = findViewById(R.id.retailerError);

        // Caps the lease company name at 50 characters.
        leaseCompanyName.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});

        carDetailsEditButton.setOnClickListener(this);
        retailerEditButton.setOnClickListener(this);
        removeCarButton.setOnClickListener(this);

        DeviceUtils.hideKeyboardOnTapOutsideEditText(findViewById(R.id.container), this);

        // Passes false so that the name field and both radio groups are also filled from the
        // stored car.
        setCarDetails(false);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_car_preference;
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

        View back = toolbar.findViewById(R.id.back);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
        View done = toolbar.findViewById(R.id.done);
        done.setOnClickListener(this);
        toolbar.findViewById(R.id.cancel).setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.car_settings));
    }

    /**
     * Loads mCar with proceed() and uses the result at once. If no car matches the id, mCar stays
     * null, and setCarDetails, validateData and the edit buttons do nothing.
     */
    @Override
    public void getExtras(Intent data) {
        carId = data.getStringExtra("_carId");
        carImageUrl = data.getStringExtra("hero_image_url");
        mCar = CarDaoImpl.getInstance().getCarById(OwnedCar.class, carId).proceed();
        if (mCar != null && mCar.getRetailer() != null) {
            mRetailer = mCar.getRetailer();
        }
    }


    /**
     * With afterEdit true, the name field and the radio buttons keep what the user has set. Only
     * the retailer text, registration and details line are refreshed, so returning from a
     * sub-screen does not overwrite unsaved edits.
     */
    public void setCarDetails(boolean afterEdit) {
        if (mCar == null) {
            return;
        }

        if (!afterEdit) {
            carNameField.setText(mCar.getDisplayName());
        }

        // Here a retailer counts as valid only if it has a dealer number and either a name or a
        // town.
        if (mRetailer != null && !Utils.isNullOrEmpty(mRetailer.getDealerNo()) && (!Utils.isNullOrEmpty(mRetailer.getName()) || !Utils.isNullOrEmpty(mRetailer.getTown()))) {
            // Each address part is prefixed with ", " so it joins onto the name; for example, name
            // "Smith Motors", building "Unit 4" and town "Leeds" give "Smith Motors, Unit 4,
            // Leeds".
            StringBuilder addressBuffer = new StringBuilder();
            if (!Utils.isNullOrEmpty(mRetailer.getBuildingName())) {
                addressBuffer.append(", ")
                        .append(mRetailer.getBuildingName());
            }
            if (!Utils.isNullOrEmpty(mRetailer.getTown())) {
                addressBuffer.append(", ").append(mRetailer.getTown());
            }
            retailerName.setText(mRetailer.getName() + addressBuffer);
            // Reset the max lines set for the error state
            retailerName.setMaxLines(3);
            retailerName.setTextColor(getResources().getColor(R.color.h1_color));
        } else {
            // No valid retailer found
            retailerName.setText(getResources().getString(R.string.car_preferences_invalid_retailer));
            // The error text may need any number of lines, so the limit is lifted; the valid
            // branch sets it back to 3.
            retailerName.setMaxLines(Integer.MAX_VALUE);
            retailerName.setTextColor(getResources().getColor(R.color.red));
        }

        CarDetails carDetails = mCar.getCarDetails();

        // Without car details, the registration, the details line and the radio buttons are left
        // untouched.
        if (carDetails == null) {
            return;
        }

        registrationField.setText(carDetails.getRegistrationNumber());

        // Joins year, model and derivative with " / " and shows a missing part as " - "; for
        // example, year "2019", no model and derivative "SE" give "2019 /  -  / SE".
        StringBuilder details = new StringBuilder();
        details.append(Utils.isNullOrEmpty(carDetails.getYear()) ? " - " : carDetails.getYear())
                .append(" / ").append(Utils.isNullOrEmpty(carDetails.getModel()) ? " - " : carDetails.getModel())
                .append(" / ").append(Utils.isNullOrEmpty(carDetails.getDerivative()) ? " - " : carDetails.getDerivative());
        carDetailsView.setValue(details.toString());

        if (!afterEdit) {
            // Only the two known purchase codes check a button; any other value leaves the group
            // unchecked, and validateData then shows the acquired error.
            String acquired = mCar.getPurchaseType();
            if ("NEW_CAR".equals(acquired)) {
                newCarButton.setChecked(true);
            } else if ("USED_CAR".equals(acquired)) {
                usedCarButton.setChecked(true);
            }

            String ownership = mCar.getOwnership();
            if ("COMPANY".equals(ownership)) {
                iLeaseButton.setChecked(true);
                // The company name is filled only for leased cars.
                leaseCompanyName.setText(mCar.getCompanyCarLeasedFrom());
            } else if ("PRIVATE".equals(ownership)) {
                iOwnCarButton.setChecked(true);
            }
        }
    }

    /**
     * Reads the checked id from the group that fired rather than the checkedId argument. Each
     * group yields one of its two values, and only that value is written to mCar, so the other
     * group's setting is kept. This also runs when setCarDetails checks buttons in code, which
     * rewrites the same values and sets the lease field's visibility. With no button checked (id
     * -1), nothing changes.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        String purchaseType = null;
        String ownershipType = null;
        switch (group.getCheckedRadioButtonId()) {
            case R.id.acquiredAsNewCar:
                purchaseType = "NEW_CAR";
                break;
            case R.id.acquiredAsUsedCar:
                purchaseType = "USED_CAR";
                break;
            case R.id.iOwnMyCar:
                leaseCompanyName.setVisibility(View.GONE);
                ownershipType = "PRIVATE";
                break;
            case R.id.iLeaseMyCar:
                leaseCompanyName.setVisibility(View.VISIBLE);
                ownershipType = "COMPANY";
                break;
        }

        if (mCar != null && purchaseType != null) {
            mCar.setPurchaseType(purchaseType);
        }

        if (mCar != null && ownershipType != null) {
            mCar.setOwnership(ownershipType);
        }
    }

    @Override
    public void onClick(View view) {
        // Back goes through onBackPressed without saving, so changes reach the server only through
        // the done button.
        switch (view.getId()) {
            case R.id.done:
                saveCarPreference();
                break;
            case R.id.car_details_edit_button:
                // Handle edit button click for car details
                if (mCar == null || mCar.getCarDetails() == null) {
                    break;
                }

                // Passes the currently typed name along; on RESULT_OK the car is reloaded and
                // refreshed with afterEdit true, which keeps that typed name in the field.
                Intent activity = new Intent(this, EditCarActivity.class);
                activity.putExtra("_carId", mCar.getId());
                activity.putExtra("_carDisplayName", carNameField.getText());
                startActivityForResult(activity, EDIT_CAR_CODE);
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.retailer_edit_button:
                if (mCar == null || mCar.getCarDetails() == null) {
                    break;
                }
                // In case of click on edit for retailer section
                activity = new Intent(this, FindRetailerActivity.class);
                activity.putExtra("_carId", mCar.getId());
                // Flag to tell list screen, we are editing retailer
                activity.putExtra("show_detail_screen", true);
                startActivityForResult(activity, PREFERRED_RETAILER);
                break;
            case R.id.delete_car_button:
                showConfirmationDialog();
                break;
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through one of its two buttons; only the
     * positive button starts the delete, and the negative one does nothing.
     */
    private void showConfirmationDialog() {
        CustomDialogFragment dialogFragment = CustomDialogFragment.create(getString(R.string.delete_car_dialog_title),
                getString(R.string.delete_car_dialog_message),
                getString(R.string.im_sure),
                getString(R.string.no));
        dialogFragment.setDialogListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositiveButtonClick() {
                initiateDeleteRequest();
            }

            @Override
            public void onNegativeButtonClick() {
            }
        });
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }

    /**
     * The isLoading guard stops a second delete while a request is still in progress. The URL is
     * filled with the user's uuid and the car id.
     */
    private void initiateDeleteRequest() {
        if (isLoading()) {
            return;
        }
        showProgressBar();
        String url = FeedConfig.get("api/user/5.0/users/%s/cars/%s");
        RestRequest.Builder requestBuilder = new RestRequest.Builder()
                .setActivity(this)
                .setUrl(String.format(url, AppConfig.getInstance().getMyVWUuid(), mCar != null ? mCar.getId() : carId))
                .setMethod(Request.Method.DELETE)
                .setProvider(new DefaultRequestProvider())
                .setCallback(new RestResultCallback<CarsListData>() {
                    @Override
                    public void onResponse(RestResponse<CarsListData> response) {
                        hideProgressBar();
                        VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsCarDeleted", "current-car-dashboard/current-car-preferences", "Current Car", "1");
                        switch (response.getCode()) {
                            case HttpURLConnection.HTTP_OK:
                            case HttpURLConnection.HTTP_NO_CONTENT:
                                Toast.makeText(CarPreferenceActivity.this, getString(R.string.toast_car_deleted), Toast.LENGTH_LONG).show();
                                CarDaoImpl.getInstance().deleteCarById(OwnedCar.class, carId).proceed();
                                new LocalNotificationService().cancelNotificationsForCar(carId);
                                Intent activity = new Intent(CarPreferenceActivity.this, NavigationActivity.class);
                                activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(activity);
                                break;
                        }
                    }

                    @Override
                    public void onError(RestResponse response) {
                        hideProgressBar();
                        // A 401 sends the user to re-authentication tagged CAR_PREFERENCE_DELETE,
                        // and onActivityResult retries the delete on success. Other errors show a
                        // toast, with a separate message when no network is available.
                        if (response.volleyError != null && response.volleyError.networkResponse != null
                                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.CAR_PREFERENCE_DELETE);
                        }else {
                            String errorMessage = getString(R.string.server_error);
                            if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                                errorMessage = getString(R.string.network_error);
                            }
                            Toast.makeText(CarPreferenceActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });
        RestHelper.getInstance().requestAsync(requestBuilder);
    }

    /**
     * Checks every section, shows inline errors, scrolls to a failing field, and returns true only
     * if all checks pass. The checks run in the order lease name, acquired, car details, car name,
     * and each failure overwrites yError. So if both the acquired group and the name fail, the
     * scroll goes to the name field.
     */
    private boolean validateData() {
        if (mCar == null) {
            return false;
        }
        // Zero means there is nothing to scroll to, so a failing view whose Y is exactly 0 also
        // leaves the scroll where it is.
        float yError = 0;
        // Unlike setCarDetails, this check accepts a dealer number with either a name or a
        // postcode. A failure shows a toast and never sets the scroll target.
        boolean isRetailerValid = mCar.getRetailer() != null
                && !Utils.isNullOrEmpty(mCar.getRetailer().getDealerNo())
                && (!Utils.isNullOrEmpty(mCar.getRetailer().getName()) || !Utils.isNullOrEmpty(mCar.getRetailer().getPostcode()));
        if (!isRetailerValid) {
            Toast.makeText(this, getResources().getString(R.string.error_car_preferences_please_find_new_retailer), Toast.LENGTH_SHORT).show();
        }
        retailerError.setVisibility(View.GONE);

        boolean isLeaseCompanyNameValid = true;
        // The lease company name is required only when the lease option is checked.
        if (iLeaseButton.isChecked() && TextUtils.isEmpty(leaseCompanyName.getText())) {
            isLeaseCompanyNameValid = false;
            leaseCompanyName.setError(getString(R.string.provide_lease_company_name));
            leaseCompanyName.setErrorVisibility(View.VISIBLE);
            yError = leaseCompanyName.getY();
        } else {
            leaseCompanyName.setErrorVisibility(View.GONE);
        }

        boolean isAcquiredValid = newCarButton.isChecked() || usedCarButton.isChecked();
        acquiredError.setVisibility(!isAcquiredValid ? View.VISIBLE : View.GONE);
        if (!isAcquiredValid) {
            yError = acquiredError.getY();
        }

        // FormValidator returns an error message or null, and that value goes to the details cell
        // as is.
        String error = FormValidator.validateCarDetailsForAddCar(mCar.getCarDetails(), this);
        boolean isCarDetailsValid = error == null;
        carDetailsView.setError(error);

        if (!isCarDetailsValid) {
            yError = carDetailsView.getY();
        }

        //This covers the scenario when users hasn't actually renamed an existing car.
        boolean isCarNameFieldValid = mCar.getDisplayName().equals(carNameField.getText()) || FormValidator.isCarNameFieldValid(carNameField, this);
        if (!isCarNameFieldValid) {
            yError = carNameField.getY();
        }
        if (yError != 0) {
            scrollView.smoothScrollTo(0, (int) yError);
        }

        return isCarNameFieldValid && isCarDetailsValid && isAcquiredValid && isLeaseCompanyNameValid && isRetailerValid;
    }

    /**
     * The isLoading guard and validation run first, so a failed or duplicate tap sends nothing.
     * The form values are then copied into mCar, and the car is PUT using a CreateUserProvider
     * built from it.
     */
    public void saveCarPreference() {
        if (isLoading() || !validateData()) {
            return;
        }

        // update the lease company name
        mCar.setCompanyCarLeasedFrom(leaseCompanyName.getText());
        showProgressBar();
        mCar.getCarDetails().setDisplayName(carNameField.getText());
        CreateUserProvider createUserProvider = new CreateUserProvider();
        // init is called only after the company name and display name have been written onto mCar,
        // so it receives the car with both set.
        createUserProvider.init(mCar);
        // keep a copy
        final Retailer retailer = mCar.getRetailer();
        // These values and the last EVC report are put back onto the car parsed from the response
        // before it is stored.
        final boolean isMulticoloredCar = mCar.isAffectedByEmissionsRecall();
        final FinancePlan financePlan = mCar.getFinancePlan();
        String url = FeedConfig.get("api/user/5.0/users/%s/cars/%s");
        RestHelper helper = RestHelper.getInstance();
        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(this)
                .setParserClass(OwnedCarParser.class)
                .setProvider(createUserProvider)
                .setMethod(Request.Method.PUT)
                .setUrl(String.format(url, AppConfig.getInstance().getMyVWUuid(), mCar.getId()))
                .setCallback(new RestResultCallback<CurrentCar>() {
                    @Override
                    public void onResponse(RestResponse<CurrentCar> response) {
                        // A response can carry data, an error, or both, so the two are handled one
                        // after the other and are not exclusive.
                        hideProgressBar();

                        CurrentCar car = response.getData();

                        if (car != null) {
                            // The request uses OwnedCarParser, and its result is treated as an
                            // OwnedCar.
                            OwnedCar car1 = (OwnedCar) car;
                            car1.setRetailer(retailer);

                            // Carry over the last EVC report and other offline model data to the new one
                            car1.setLastEVCReport(mCar.getLastEVCReport());
                            car1.setAffectedByEmissionsRecall(isMulticoloredCar);
                            car1.setFinancePlan(financePlan);

                            // If an image list is present, pick the matching car image from it
                            Map imageList = car1.getImageList();

                            if (imageList != null) {
                                String model = car1.getModel();
                                if (model != null) {
                                    model = model.toLowerCase();
                                }

                                // The image key comes from the lower-cased model and the car
                                // status. If the map has no entry for that key, get returns null
                                // and setImages receives null.
                                String imageKey = CarImagePreferences.getInstance().getCarImageKey(model, car1.getCarStatus());
                                String carHeroUrl = (String) imageList.get(imageKey);
                                car1.setImages(carHeroUrl);
                            }

                            // The local save runs asynchronously through enqueue, and finish()
                            // does not wait for it, so the saved toast appears after the screen
                            // has closed.
                            CarDaoImpl.getInstance().insertOrUpdateCar(car1).enqueue(new QueryResultCallback<Dao.CreateOrUpdateStatus>() {
                                @Override
                                public void onQueryDone(Dao.CreateOrUpdateStatus result) {
                                    Toast.makeText(CarPreferenceActivity.this, getString(R.string.toast_car_saved), Toast.LENGTH_SHORT).show();
                                }
                            });
                            finish();
                        }

                        RestError error = response.getError();
                        if (error != null) {
                            // A duplicate-name error code is shown inline on the name field, and
                            // other 400 responses show the server's message as a toast; any other
                            // error is not shown.
                            if ("mCar.displayName.unique".equals(error.getCode())) {
                                carNameField.setError(getString(R.string.rename_car_unique_error));
                                carNameField.setErrorVisibility(View.VISIBLE);
                            } else if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                                // Validation error returned by the server
                                String validationMessage = response.getError().getMessage();
                                Toast.makeText(CarPreferenceActivity.this, validationMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onError(RestResponse response) {
                        // A 401 sends the user to re-authentication tagged CAR_PREFERENCE_SAVE. On
                        // success onActivityResult calls saveCarPreference again, which validates
                        // the form once more before resending.
                        hideProgressBar();
                        if (response.volleyError != null && response.volleyError.networkResponse != null
                                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.CAR_PREFERENCE_SAVE);
                        }else {
                            String errorMessage = getString(R.string.update_car_failed);
                            if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                                errorMessage = getString(R.string.network_error);
                            }
                            Toast.makeText(CarPreferenceActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        helper.requestAsync(builder);
    }

    /**
     * Camera output location chosen in openImageIntent and read back in onActivityResult when the
     * result looks like a camera capture. As a static field it outlives this activity instance
     * within the process.
     */
    private static Uri outputFileUri;

    /**
     * Builds a chooser that offers a gallery pick plus one explicit capture intent per installed
     * camera app, each told to write its photo to outputFileUri.
     */
    private void openImageIntent() {

        // Determine Uri of camera image to save.
        final File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        outputFileUri = Uri.fromFile(new File(root, getImageFilename()));
        Log.e(outputFileUri.toString());

        // Camera.
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            // Setting the exact component makes the chooser list each camera app as its own entry.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_PICK);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select source");
        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, UPLOAD_IMAGE_CODE);
    }

    private String getImageFilename() {
        // A millisecond timestamp gives each capture a new file name.
        return System.currentTimeMillis() + ".png";
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the slide-out animation to match the slide-in set in initViewControllers.
        overridePendingTransition(0, R.anim.fragment_slide_out_bottom);
    }

    private final void setTypeface(RadioButton button) {
        Typeface regular = TypeFaceStore.getInstance().getCustomTypeFace(this, "fonts/VWText-Regular.otf");
        // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to keep it from
        // being scaled a second time.
        final float textSize = getResources().getDimension(R.dimen.text_size_default);

        button.setTypeface(regular);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * The VWRequestCode value becomes the request code, and onActivityResult matches it to retry
     * the save or the delete.
     */
    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        final Intent intent = new Intent(this, VWIdAuthenticationActivity.class);
        startActivityForResult(intent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The re-authentication results are checked first and return early, so a retry does not
        // fall through to the RESULT_OK branches below.
        if(requestCode == VWRequestCode.CAR_PREFERENCE_DELETE.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()){
            initiateDeleteRequest();
            return;
        }

        if(requestCode == VWRequestCode.CAR_PREFERENCE_SAVE.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()){
            saveCarPreference();
            return;
        }

        if (resultCode == RESULT_OK && requestCode == EDIT_CAR_CODE) {
            // Reloads the car from the database to pick up changes made by the edit screen;
            // afterEdit true keeps the typed name and the radio choices on screen.
            mCar = CarDaoImpl.getInstance().getCarById(OwnedCar.class, carId).proceed();
            setCarDetails(true);
        } else if (resultCode == RESULT_OK && requestCode == PREFERRED_RETAILER) {
            // User has edited the retailer, reload retailer from storage
            mRetailer = RetailerDaoImpl.getInstance().getRetailerByCarId(mCar.getId()).proceed();
            // Attaches the reloaded retailer to mCar so validateData and the save use it.
            mCar.setRetailer(mRetailer);
            setCarDetails(true);
        } else if (resultCode == RESULT_OK && requestCode == UPLOAD_IMAGE_CODE) {
            final boolean isCamera;
            // With no returned data or no data URI the result is treated as a camera capture,
            // since EXTRA_OUTPUT was set; a non-null action decides only when it equals
            // ACTION_IMAGE_CAPTURE, and otherwise the result is a gallery pick.
            if (data == null || data.getData() == null) {
                isCamera = true;
            } else {
                final String action = data.getAction();
                if (action == null) {
                    isCamera = false;
                } else {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }

            final Uri selectedImageUri;
            if (isCamera) {
                selectedImageUri = outputFileUri;
                if (selectedImageUri != null) {
                    Picasso.Listener listener = new Picasso.Listener() {

                        @Override
                        public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                            exception.printStackTrace();
                        }
                    };
                    Picasso picasso = new Picasso.Builder(this).listener(listener).build();
                    // Loads a 60 by 60 centre-cropped thumbnail into carImage, and the listener
                    // prints any load failure.
                    picasso.load(selectedImageUri.toString()).resize(60, 60).centerCrop().into(carImage);
                }
            } else {
                // A gallery pick supplies its own content URI, which Picasso loads directly.
                selectedImageUri = data.getData();
                Picasso.Listener listener = new Picasso.Listener() {

                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                        exception.printStackTrace();
                    }
                };
                Picasso picasso = new Picasso.Builder(this).listener(listener).build();
                picasso.load(selectedImageUri).resize(60, 60).centerCrop().into(carImage);
            }
            if (selectedImageUri != null) {
                Log.e("File path=" + selectedImageUri.toString());
            }
        }
    }
}
