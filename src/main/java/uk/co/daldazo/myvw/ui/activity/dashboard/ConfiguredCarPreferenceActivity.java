/*
 * Lets the user rename or delete one configured car and shows its model and engine details. The
 * car is read synchronously from CarDaoImpl by the "_carId" extra and bound to the views. As a
 * SQLiteObserver, the screen rebinds whenever the DAO reports a changed ConfiguredCar. Rename
 * (PUT) and delete (DELETE) share processUpdateCall, which remembers the method and callback. On
 * an HTTP 401 either callback opens VWID authentication, and a successful result there replays the
 * remembered call. Opening slides up from the bottom, and finishing slides back down.
 */
package uk.co.daldazo.myvw.ui.activity.dashboard;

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
import com.j256.ormlite.dao.Dao;

import java.net.HttpURLConnection;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.SQLiteObserver;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.cars.ConfigurationDerivative;
import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.ConfiguredCarParser;
import uk.co.daldazo.myvw.rest.provider.ConfiguredCarProvider;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.TransitionStyle;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Car Preferences Screen for users car settings
 */
public class ConfiguredCarPreferenceActivity extends VWActivity implements View.OnClickListener, SQLiteObserver<ConfiguredCar> {

    /**
     * Name input, limited in initViewControllers to 20 characters from ASCII letters, digits and
     * space. Its text becomes the car name sent with every request.
     */
    private VWFormInputField mCarNameField;
    private TypefaceTextView mModelTrim;
    private TypefaceTextView mEngineTransmission;
    /**
     * Car being edited. It is loaded in initViewControllers, replaced by onChange, and may be null
     * when the lookup finds nothing.
     */
    private ConfiguredCar mCar;

    /**
     * Last request method and callback given to processUpdateCall, kept so onActivityResult can
     * resend the same request after authentication.
     */
    private RestResultCallback updateCallback;
    private int updateMethod;

    /**
     * Callback for the delete car request.
     * On success removes the car locally and returns to the navigation screen, on error shows a message to the user
     */
    private RestResultCallback deleteCarCallback = new RestResultCallback() {
        @Override
        public void onResponse(RestResponse response) {
            hideProgressBar();
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsCarDeleted", "configured-car-dashboard/configured-car-preferences", "Configured Car", "1");
            // Only 200 and 204 count as success. Any other code reaching onResponse ends with no
            // message, though the analytics event above is sent for every response.
            int code = response.getCode();
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT) {
                Toast.makeText(ConfiguredCarPreferenceActivity.this, R.string.toast_car_deleted, Toast.LENGTH_SHORT).show();
                // The local record is removed asynchronously, and NavigationActivity starts only
                // once that delete query reports done. CLEAR_TOP finishes any activities above an
                // existing NavigationActivity in the task.
                CarDaoImpl.getInstance().deleteCarById(ConfiguredCar.class, mCarId).enqueue(new QueryResultCallback<Void>() {
                    @Override
                    public void onQueryDone(Void result) {
                        Intent in = new Intent(ConfiguredCarPreferenceActivity.this, NavigationActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(in);
                    }
                });
            }
        }

        @Override
        public void onError(RestResponse response) {
            hideProgressBar();

            // A 401 starts VWID authentication instead of showing a toast. The request code is
            // CONFIGURED_CAR_UPDATE for delete as well, and onActivityResult replays whichever
            // call was remembered.
            if (response.volleyError != null && response.volleyError.networkResponse != null
                    && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                /**
                 * VWID Authentication
                 */
                presentVWIDAuthenticationForRequestCode(VWRequestCode.CONFIGURED_CAR_UPDATE);
                return;
            }

            String message = getString(R.string.server_error);
            // The generic server error text is replaced only when RestHelper reports that no
            // network is available.
            if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE){
                message = getString(R.string.network_error);
            }
            Toast.makeText(ConfiguredCarPreferenceActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Callback for the update car request.
     * On success stores the updated car and closes the screen, on error shows the error message to the user
     */
    private RestResultCallback<ConfiguredCar> updateCarCallback = new RestResultCallback<ConfiguredCar>() {
        @Override
        public void onResponse(RestResponse<ConfiguredCar> response) {
            hideProgressBar();
            if (response.getData() != null) {
                ConfiguredCar car = response.getData();
                // The car parsed from the response is given the local copy's configuration before
                // it is stored, so the saved record keeps that configuration.
                car.setConfiguration(mCar.getConfiguration());
                CarDaoImpl.getInstance().insertOrUpdateCar(car).enqueue(new QueryResultCallback<Dao.CreateOrUpdateStatus>() {
                    @Override
                    public void onQueryDone(Dao.CreateOrUpdateStatus result) {
                        Toast.makeText(ConfiguredCarPreferenceActivity.this, getString(R.string.toast_car_saved), Toast.LENGTH_SHORT).show();
                    }
                });
                // finish runs without waiting for the database write, so the saved toast can
                // appear after the screen has closed.
                finish();
            }
            // The error is checked independently of the data branch, so a response carrying both
            // data and an error stores the car and also reports the error.
            RestError error = response.getError();
            if (error != null) {
                // A duplicate name is shown inline under the name field. Other errors are shown,
                // as the server's message in a toast, only when the code is 400.
                if ("car.displayName.unique".equals(error.getCode())) {
                    //Display error message
                    mCarNameField.setError(getString(R.string.rename_car_unique_error));
                    mCarNameField.setErrorVisibility(View.VISIBLE);
                }
                //Parse Other Errors
                else if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    String message = response.getError().getMessage();
                    Toast.makeText(ConfiguredCarPreferenceActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onError(RestResponse<ConfiguredCar> response) {
            hideProgressBar();

            if (response.volleyError != null && response.volleyError.networkResponse != null
                    && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                /**
                 * VWID Authentication
                 */
                presentVWIDAuthenticationForRequestCode(VWRequestCode.CONFIGURED_CAR_UPDATE);
                return;
            }

            String message = getString(R.string.server_error);
            if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE){
                message = getString(R.string.network_error);
            }
            Toast.makeText(ConfiguredCarPreferenceActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Car id from the "_carId" extra. It is used for the database lookup, the request url and the
     * local delete.
     */
    private String mCarId;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_configured_car_preference;
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("configured-car-dashboard/configured-car-preferences", "configured-car-dashboard");
        overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);
        mCarNameField = (VWFormInputField) findViewById(R.id.configuredCarPrefeName);
        mCarNameField.getEditText().setFilters(
                new InputFilter[]{new InputFilter.LengthFilter(20)});
        // The key listener accepts only ASCII letters, digits and space as input characters.
        mCarNameField.getEditText().setKeyListener(DigitsKeyListener.getInstance("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789"));
        mModelTrim = (TypefaceTextView) findViewById(R.id.configuredCarPrefeModel);
        mEngineTransmission = (TypefaceTextView) findViewById(R.id.configuredCarPrefeEngine);

        findViewById(R.id.configuredCarPrefEditOnWeb).setOnClickListener(this);
        findViewById(R.id.configuredCarPrefDeleteThisCar).setOnClickListener(this);


        CarDaoImpl carDaoImpl = CarDaoImpl.getInstance();
        // Synchronous read on the calling thread. A null result leaves the views unbound, because
        // bindCar returns early.
        mCar = carDaoImpl.getCarById(ConfiguredCar.class, mCarId).proceed();
        bindCar();
    }

    @Override
    public void getExtras(Intent intent) {
        mCarId = intent.getStringExtra("_carId");
    }

    @Override
    public void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Done and back both go through onClick; the cancel view in the toolbar layout is hidden.
        toolbar.findViewById(R.id.done).setOnClickListener(this);
        toolbar.findViewById(R.id.back).setOnClickListener(this);
        toolbar.findViewById(R.id.back).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.cancel).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.car_settings));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.done:
            // The PUT is sent only when FormValidator accepts the name field; otherwise nothing is
            // sent.
            if (FormValidator.isCarNameFieldValid(mCarNameField, this))
                processUpdateCall(Request.Method.PUT, updateCarCallback);
            break;
        case R.id.configuredCarPrefDeleteThisCar:
            showDeleteCarConfirmationDialog();
            break;
        case R.id.back:
            finish();
            break;
        case R.id.configuredCarPrefEditOnWeb:
            // Before opening the edit page, two analytics events record the tap and the external
            // browser redirect.
            String url = getString(R.string.url_edit_my_configuration);
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsEditConfigurationButtonTapped", "configured-car-dashboard/configured-car-preferences", "1");
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsExternalLinkBrowserRedirected", "configured-car-dashboard/configured-car-preferences", url, "1");
            Utils.openWebPage(this, url, TransitionStyle.BOTTOM_SLIDE_IN);
            break;
        }
    }

    /**
     * Sends the configured car request with the given method (PUT updates, DELETE deletes).
     * Method and callback are kept so the call can be repeated after VWID authentication.
     */
    private void processUpdateCall(int method, RestResultCallback callback) {
        updateMethod = method;
        updateCallback = callback;
        showProgressBar();
        DeviceUtils.hideKeyboard(this);
        // The endpoint template comes from FeedConfig and is filled with the user's MyVW uuid,
        // then the car id. PUT and DELETE use the same url.
        String url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/configured/%s"), AppConfig.getInstance().getMyVWUuid(), mCarId);
        // The field text is copied into mCar before every call, DELETE included, so the provider
        // serializes whatever name is currently typed.
        mCar.setName(mCarNameField.getText());
        ConfiguredCarProvider provider = new ConfiguredCarProvider();
        provider.init(mCar);
        // Method and callback are read from the fields just set, so a retry through
        // onActivityResult builds the same kind of request.
        RestRequest.Builder request = new RestRequest.Builder().setUrl(url).setMethod(updateMethod)
                .setProvider(provider)
                .setParserClass(ConfiguredCarParser.class).setActivity(this)
                .setCallback(updateCallback);
        RestHelper.getInstance().requestAsync(request);
    }

    /**
     * Present confirmation dialog
     */
    private void showDeleteCarConfirmationDialog() {
        String dialogTitle = getString(R.string.delete_car_dialog_title);
        String cancelButtonTitle = getString(R.string.cancel);
        String okButtonTitle = getString(R.string.confirm);
        String messageBody = getString(R.string.delete_car_dialog_message);
        CustomDialogFragment customDialog = CustomDialogFragment.create(dialogTitle, messageBody,
                okButtonTitle, cancelButtonTitle);
        customDialog.setDialogListener(new CustomDialogFragment.DialogListener() {

            @Override
            public void onPositiveButtonClick() {
                // Confirming sends DELETE through the same path as an update, but with
                // deleteCarCallback.
                processUpdateCall(Request.Method.DELETE, deleteCarCallback);
            }

            @Override
            public void onNegativeButtonClick() {
                // Do nothing
            }
        });
        customDialog.show(getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }

    /**
     * Set Car Details to UI views
     */
    private void bindCar() {
        // With no car, the views keep their layout values. With a car but no derivative, only the
        // name field is filled.
        if (mCar == null) return;
        mCarNameField.setText(mCar.getDisplayName());
        ConfigurationDerivative derivative = mCar.getDerivative();
        if (derivative == null) return;

        //Bind trim level value if valid
        if (!Utils.isNullOrEmpty(derivative.getTrimTitle())) {
            mModelTrim.setText(derivative.getTrimTitle());
        } else {
            mModelTrim.setVisibility(View.GONE);
        }
        //Bind Engine Transmission with Efficiency correctly
        String trim = "";
        // Null or empty parts are skipped, and an engine or transmission part is followed by a
        // space. For example, engine "1.5 TSI", transmission "DSG" and no efficiency give "1.5 TSI
        // DSG " with a trailing space. If all three are empty, the view is hidden.
        trim += (!Utils.isNullOrEmpty(derivative.getEngineName())) ? derivative.getEngineName() + " " : "";
        trim += (!Utils.isNullOrEmpty(derivative.getTransmissions())) ? derivative.getTransmissions() + " " : "";
        trim += (!Utils.isNullOrEmpty(derivative.getEfficiencyLevel())) ? derivative.getEfficiencyLevel() : "";
        if (!Utils.isNullOrEmpty(trim)) {
            mEngineTransmission.setText(trim);
        } else {
            mEngineTransmission.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // listen for model changes
        CarDaoImpl carDaoImpl = CarDaoImpl.getInstance();
        // Registration lets onChange refresh the screen when a ConfiguredCar is written, such as
        // when the update callback stores the server's copy.
        carDaoImpl.registerObserver(ConfiguredCar.class, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregister from model changes
        CarDaoImpl carDaoImpl = CarDaoImpl.getInstance();
        // Unregistering stops the DAO from calling onChange on this destroyed activity.
        carDaoImpl.unregisterObserver(this);
    }

    @Override
    public void finish() {
        super.finish();
        // There is no enter animation for the screen below, and this screen slides out downwards
        // to match its bottom slide-in.
        overridePendingTransition(0, R.anim.fragment_slide_out_bottom);
    }

    @Override
    public void onChange(ConfiguredCar newValue) {
        // The new value replaces the edited car, and rebinding overwrites the name field with the
        // stored display name.
        mCar = newValue;
        bindCar();
    }


    /**
     * VWID Authentication
     */
    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent intent = new Intent(this, VWIdAuthenticationActivity.class);
        // The enum's code is the request code that onActivityResult matches.
        startActivityForResult(intent, requestCode.getCode());
    }

    /**
     * VWID Authentication
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful authentication for this request code replays the call. Any other
        // result sends no request and leaves the screen as it is.
        if (requestCode == VWRequestCode.CONFIGURED_CAR_UPDATE.getCode()) {
            if (resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
                processUpdateCall(updateMethod, updateCallback);
            }
        }
    }
}
