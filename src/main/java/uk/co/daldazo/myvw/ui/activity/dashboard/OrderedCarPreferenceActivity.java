/*
 * Shows the settings of one ordered car: its order number, model, configuration summary and an
 * editable display name, with an option to delete the car. The car id arrives as an intent extra.
 * The car itself is loaded asynchronously from the local database, then fills the views and, when
 * order tracking is on, the tracking fragment. The toolbar's done button sends a PUT rename
 * request, and the delete button sends a DELETE request after a confirmation dialog; each success
 * updates the local database before leaving the screen. A 401 from either request opens VWID
 * authentication, and onActivityResult repeats the request that triggered it once authentication
 * succeeds.
 */
package uk.co.daldazo.myvw.ui.activity.dashboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.Features;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.cars.CarsListData;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.cars.OrderedCarDetails;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.OrderedCarParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.addcar.OrderTrackingNotificationsFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class OrderedCarPreferenceActivity extends VWActivity implements View.OnClickListener {

    // VIEW MEMBERS
    private TextView            mOrderNumber;
    private TextView            mModel;
    private TextView            mConfiguration;
    private VWFormInputField    mNameField;
    /**
     * Filled only by the database query callback in initViewControllers, so it stays null until
     * that query returns.
     */
    private OrderedCar          car;
    /**
     * Id of the car to show, read from the launching intent's "_carId" extra by getExtras. It is
     * used for the database lookup, for the tracking fragment and for the local delete after a
     * successful DELETE.
     */
    private String              carId;

    /** The OrderTrackingNotificationsFragment that allows enabling/disabling order tracking if the ORDER_TRACKING
     * feature is enabled.
     */
    private OrderTrackingNotificationsFragment mTrackingFragment;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_ordered_car_preference;
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {

        // Records the screen view once each time the views are set up.
        VWAnalyticsTrackers
                .getInstance()
                .trackState("ordered-car-dashboard/ordered-car-preferences", "ordered-car-dashboard");

        // overridden in order to get the existing activity to remain stationary
        overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);

        // On tablets the window takes dialog layout parameters from Utils, so this screen is shown
        // as a dialog over the previous activity rather than full screen.
        if(DeviceUtils.isTablet()){
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }

        // ASSIGN VIEW MEMBERS
        mOrderNumber = findViewById(R.id.orderedCarPrefOrderNumber);
        mModel = findViewById(R.id.orderedCarPrefModel);
        mConfiguration = findViewById(R.id.orderedCarPrefConfiguration);
        mNameField = findViewById(R.id.orderedCarPrefName);
        // Caps the display name at 20 characters, and the key listener on the next line accepts
        // only ASCII letters, digits and spaces. For example, typing "Golf-R" gives "GolfR"
        // because the hyphen is rejected.
        mNameField.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        mNameField.getEditText().setKeyListener(DigitsKeyListener.getInstance("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789"));

        //Ordered car item tracker
        if (AppConfig.getInstance().isEnabled(Features.ORDER_TRACKING)) {
            // The fragment is created from carId before the car has loaded; it gets the car later
            // through bindOrderedCar. When the feature is off, mTrackingFragment stays null.
            mTrackingFragment = OrderTrackingNotificationsFragment.newInstance(carId,
                    OrderTrackingNotificationsFragment.TrackingSourceScreen.CAR_PREFERENCES);
            addFragment(mTrackingFragment, R.id.content, mTrackingFragment.getClass().getSimpleName());
        }

        findViewById(R.id.orderedCarPrefDeleteThisCar).setOnClickListener(this);


        // On a fresh activity car is still null here, so the car is looked up by carId, and the
        // callback below fills every view from the result.
        if(car==null) {
            CarDaoImpl.getInstance()
                    .getCarById(OrderedCar.class, carId)
                    .enqueue(new QueryResultCallback<OrderedCar>() {
                        @Override
                        public void onQueryDone(OrderedCar result) {
                            car = result;

                            // Fills in the name only on first creation, so that after a recreation
                            // the field keeps the text it already holds and is not reset to the
                            // stored name.
                            if (savedInstanceState == null) {
                                mNameField.setText(car.getDisplayName());
                            }
                            // R.string.order is used as a format pattern, with the order number as
                            // its only argument.
                            String orderNumber = String.format(getString(R.string.order), car.getOrderNumber());
                            mOrderNumber.setText(orderNumber);

                            // POPULATE THE FIELDS
                            OrderedCarDetails details = car.getCarDetails();
                            if (details != null) {

                                // MODEL
                                String model = details.getModel();
                                // A null or empty model hides its row instead of showing a blank
                                // line.
                                if (Utils.isNullOrEmpty(model)) {
                                    mModel.setVisibility(View.GONE);
                                } else {
                                    mModel.setText(model);
                                }

                                // CONFIGURATION
                                String configuration;

                                // Joins the five detail values into one summary line through
                                // AppUtils.concatenateStrings. When that gives null or empty text,
                                // the configuration row is hidden.
                                configuration = AppUtils.concatenateStrings(Collections.singletonList(2),
                                        details.getEngineCapacity(),
                                        details.getTransmission(),
                                        details.getBodyStyle(),
                                        details.getColour(),
                                        details.getUpholstery());

                                if (Utils.isNullOrEmpty(configuration)) {
                                    mConfiguration.setVisibility(View.GONE);
                                } else {
                                    mConfiguration.setText(configuration);
                                }
                            }

                            // This null check matters because the fragment exists only when
                            // ORDER_TRACKING is enabled.
                            if (mTrackingFragment != null) {
                                // If tracking is enabled, bind the car to the fragment
                                mTrackingFragment.bindOrderedCar(car);
                            }
                        }
                    });
        }

        // CLOSE THE KEYBOARD WHENEVER TAPPING OUTSIDE OF IT
        DeviceUtils.hideKeyboardOnTapOutsideEditText(findViewById(R.id.container), this);

    }

    /**
     * Asks for confirmation before deleting. Only the positive button starts the DELETE request,
     * and both buttons dismiss the dialog.
     */
    private void showConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.are_you_sure)
                .setMessage(R.string.delete_car_dialog_message)
                .setPositiveButton(R.string.im_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        initiateDeleteRequest();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Sends a DELETE for this car, with a URL built from the stored user id and car.getId(), so
     * the car must already be loaded. onActivityResult also calls this again after a successful
     * re-authentication.
     */
    private void initiateDeleteRequest() {

        showProgressBar();

        // BUILD THE REQUEST
        String url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/%s"), AppConfig.getInstance().getMyVWUuid(), car.getId());

        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(this)
                .setUrl(url)
                .setMethod(Request.Method.DELETE)
                .setProvider(new DefaultRequestProvider())
                .setCallback(new RestResultCallback<CarsListData>() {

                    @Override
                    public void onResponse(RestResponse<CarsListData> response) {
                        hideProgressBar();
                        //Deleted car tracker
                        VWAnalyticsTrackers.getInstance()
                                .trackEvent("kVWAnalyticsCarDeleted", "ordered-car-dashboard/ordered-car-preferences", "Ordered Car", "1");
                        int code = response.getCode();
                        // Only 200 and 204 count as success. Any other status that reaches
                        // onResponse just hides the progress bar and leaves the screen as it is.
                        if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT) {
                            // DISPLAY A TOAST
                            Toast.makeText(OrderedCarPreferenceActivity.this, getString(R.string.toast_car_deleted), Toast.LENGTH_LONG).show();

                            // UPDATE THE LOCAL DATABASE
                            CarDaoImpl.getInstance()
                                    .deleteCarById(OrderedCar.class, carId)
                                    .proceed();

                            // REMOVE THIS ACTIVITY FROM THE STACK AND RELOAD DASHBOARD
                            Intent intent = new Intent(OrderedCarPreferenceActivity.this, NavigationActivity.class);
                            // If a NavigationActivity is already in the task, CLEAR_TOP finishes
                            // every activity above it, this one included, so back does not return
                            // to this car's screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onError(RestResponse response) {
                        hideProgressBar();

                        //Check if user has logged in
                        if(response.volleyError != null && response.volleyError.networkResponse != null
                                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.ORDERED_CAR_DELETE);
                            return;
                        }

                        String errorMsg = getString(R.string.server_error);
                        // Other errors show a generic server message, unless RestHelper reports
                        // that no network is available.
                        if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                            errorMsg = getString(R.string.network_error);
                        }
                        Toast.makeText(OrderedCarPreferenceActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                });

        RestHelper.getInstance().requestAsync(builder);
    }

    /**
     * Renames the ordered car with a PUT whose JSON body holds only displayName, addressed by
     * order number rather than car id. The new name is written into the in-memory car details
     * before the request is sent, so it stays there even if the request fails.
     */
    private void initiateRenameRequest() {

        showProgressBar();
        if (car.getCarDetails() != null) {
            car.getCarDetails().setDisplayName(mNameField.getText());
        }
        SimpleJsonProvider provider = new SimpleJsonProvider();
        HashMap<String, Object> displayNameMap = new HashMap<>();
        displayNameMap.put("displayName", mNameField.getText());
        provider.init(displayNameMap);

        // BUILD THE REQUEST
        String url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/ordered/%s"), AppConfig.getInstance().getMyVWUuid(), car.getOrderNumber());

        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(this)
                .setUrl(url)
                .setMethod(Request.Method.PUT)
                .setProvider(provider)
                .setParserClass(OrderedCarParser.class)
                .setCallback(new RestResultCallback<CurrentCar>() {

                    @Override
                    public void onResponse(RestResponse<CurrentCar> response) {
                        hideProgressBar();

                        // Null data means the rename was refused, and the RestError then decides
                        // whether an inline field error or a toast is shown.
                        if (response.getData() != null) {
                            // SAVE ORDERED CAR TO LOCAL DATABASE
                            CurrentCar item = response.getData();
                            // Saves the car object the server returned, not the locally edited
                            // one, and then closes the screen.
                            CarDaoImpl.getInstance().insertOrUpdateCar(item).enqueue();

                            // DISPLAY A TOAST
                            Toast.makeText(OrderedCarPreferenceActivity.this, R.string.toast_car_saved, Toast.LENGTH_SHORT).show();

                            // BACK BUTTON PRESSED
                            finish();

                        } else {

                            // ERROR TREATMENT
                            RestError error = response.getError();
                            if (error != null) {
                                // The "car.displayName.unique" code is shown as an inline error
                                // under the name field. Otherwise only a 400 shows the server's
                                // message as a toast, and any other status shows nothing.
                                if ("car.displayName.unique".equals(error.getCode())) {
                                    mNameField.setError(getString(R.string.rename_car_unique_error));
                                    mNameField.setErrorVisibility(View.VISIBLE);
                                } else if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                                    String message = error.getMessage();
                                    Toast.makeText(OrderedCarPreferenceActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(RestResponse response) {
                        hideProgressBar();

                        //Check if user has logged in
                        if(response.volleyError != null && response.volleyError.networkResponse != null
                                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.ORDERED_CAR_RENAME);
                            return;
                        }


                        String errorMsg = getString(R.string.server_error);
                        if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                            errorMsg = getString(R.string.network_error);
                        }
                        Toast.makeText(OrderedCarPreferenceActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                });

        RestHelper.getInstance().requestAsync(builder);
    }


    @Override
    public void initToolBar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0); // required to remove padding introduced in ActionBar
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // A custom toolbar layout replaces the standard title and up arrow. Its back and done
        // views are wired to onClick, and its cancel view is hidden.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // SETUP THIS ACTIVITY'S ACTION BAR TO DISPLAY A BACK BUTTON
        View backButton = toolbar.findViewById(R.id.back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        toolbar.findViewById(R.id.done).setOnClickListener(this);
        toolbar.findViewById(R.id.cancel).setVisibility(View.GONE);

        // OVERRIDE THE DEFAULT ACTION BAR TITLE
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.car_settings));
    }

    @Override
    public void getExtras(Intent extras) {
        // getStringExtra returns null when the extra is absent, which leaves carId null for the
        // lookup and the fragment.
        carId = extras.getStringExtra("_carId");
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back:
                onBackPressed();
                break;

            case R.id.done:
                // RENAME THE CAR IF NEEDED
                if (car != null && !Utils.isNullOrEmpty(car.getDisplayName()) &&
                        car.getDisplayName().equals(mNameField.getText())) {
                    finish();
                    break;
                }
                // Stops here when FormValidator rejects the field, leaving the screen open so the
                // user can correct the name.
                if (!FormValidator.isCarNameFieldValid(mNameField, this)) {
                    break;
                }
                // Catches an unchanged name that the first check let through, for example an empty
                // stored name matching an empty field if the validator accepts it. In that case
                // the screen stays open.
                if (mNameField.getText().equals(car.getDisplayName())) {
                    break;
                }

                initiateRenameRequest();
                break;

            case R.id.orderedCarPrefDeleteThisCar:
                // The dialog, not the click itself, starts the delete.
                showConfirmationDialog();
                break;

        }
    }

    // Launches VWID authentication; the outcome is handled in onActivityResult
    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode){

        // The integer value of the request code is what onActivityResult compares to choose which
        // request to repeat.
        Intent intent = new Intent(this, VWIdAuthenticationActivity.class);
        startActivityForResult(intent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a VWID_AUTHENTICATION_SUCCESS result repeats a request. Cancelled or failed
        // authentication leaves the screen unchanged, and request codes from other activities fall
        // through both branches.
        if(requestCode == VWRequestCode.ORDERED_CAR_DELETE.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()){
            initiateDeleteRequest();
        }else if(requestCode == VWRequestCode.ORDERED_CAR_RENAME.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()){
            initiateRenameRequest();
        }
    }

}
