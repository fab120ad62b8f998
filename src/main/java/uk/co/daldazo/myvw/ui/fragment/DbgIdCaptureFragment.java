/*
 * Lets the user submit a postcode and surname so the server can match them against the owner
 * record of one car, whose id comes from the fragment arguments. The fields are prefilled from the
 * stored user profile, and the hint and button text change when the stored car already reports a
 * VIN match. Tapping update validates both fields, then POSTs them to an owner URL built from the
 * account uuid and the car id. A 201 tells the hosting AddressCaptureActivity to continue. A 401
 * renews the access token, or opens the sign-in screen, and on success reruns postOwnerDetails
 * through onActivityResult. The host must be a VWActivity, and it must be an
 * AddressCaptureActivity for the success and back paths.
 */
package uk.co.daldazo.myvw.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.HashMap;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.OwnerDetailsParser;
import uk.co.daldazo.myvw.rest.provider.IBaseProvider;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.service.auth.VWIDAuthenticationCallback;
import uk.co.daldazo.myvw.ui.activity.AddressCaptureActivity;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.addcar.ChooseAddCarTypeFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * The screen where the user enters postcode and surname to match the car owner details
 */
public class DbgIdCaptureFragment extends VWFragment implements View.OnClickListener {
    public static final String FRAGMENT_TYPE = "fragment_type";
    /**
     * Bundle key under which newInstance stores the car id and getExtras reads it back.
     */
    private static final String CAR_ID = "_carId";

    /**
     * Car whose owner is being matched; set only by getExtras and used for the stored-car lookup,
     * the request URL and the analytics events.
     */
    private String carId;
    private VWFormInputField postcodeInputField;
    private VWFormInputField surnameInputField;
    /**
     * Hosting activity captured in initViewControllers; onClick, postOwnerDetails and the
     * callbacks call it directly, so they rely on that method having run.
     */
    private VWActivity mActivity;
    private TextView updateButton;
    private TextView dbgIdCaptureHint;

    /**
     * The car id goes into the arguments rather than a field so it survives the fragment being
     * recreated.
     */
    public static VWFragment newInstance(String carId) {
        Bundle args = new Bundle();
        args.putString(CAR_ID, carId);

        VWFragment fragment = new DbgIdCaptureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public int getLayoutResourceId() {
        return R.layout.fragment_dbg_id_capture;
    }

    @Override public void getExtras() {
        Bundle args = getArguments();
        // Without arguments carId keeps its previous value, which is null for a new fragment.
        if (args != null) {
            carId = args.getString(CAR_ID);
        }
    }

    @Override public void initViewControllers(View view, Bundle savedInstanceState) {
        mActivity = (VWActivity) getActivity();
        dbgIdCaptureHint = view.findViewById(R.id.dbg_id_capture_message);
        postcodeInputField = view.findViewById(R.id.postcode);
        surnameInputField = view.findViewById(R.id.surname);
        updateButton = view.findViewById(R.id.btn_update);
        updateButton.setOnClickListener(this);

        // Both lookups are asynchronous; the fields are filled only when a stored profile exists,
        // so without one the inputs start empty.
        UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
            @Override public void onQueryDone(UserProfile userProfile) {
                if (userProfile != null) {
                    postcodeInputField.setText(userProfile.getPostcode());
                    surnameInputField.setText(userProfile.getSurname());
                }
            }
        });

        CarDaoImpl.getInstance().getCarById(OwnedCar.class, carId).enqueue(new QueryResultCallback<OwnedCar>() {
            @Override public void onQueryDone(OwnedCar car) {
                // A missing car or a car without a VIN match keeps the hint and label from the
                // layout.
                if (car != null && car.isDbgVinMatch()) {
                    dbgIdCaptureHint.setText(getString(R.string.service_history_and_plans_vin_match_hint));
                    updateButton.setText(getString(R.string.missing_details_enable_features_cta));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while the activity reports it is loading, so a request already in
        // flight is not posted again.
        if (mActivity.isLoading()) {
            return;
        }

        switch (view.getId()) {
            case R.id.btn_update:
                postOwnerDetails();
                break;
        }
    }

    /**
     * Check if there is any error in the input fields
     * @return true if there is at least 1 error, false otherwise
     */
    private boolean hasError(String surname, String postcode) {
        // Both fields are always checked, so every error shows at once; a field that now passes
        // has its earlier error hidden. Example: an empty postcode with surname Smith shows the
        // postcode "please complete" message, hides any surname error and returns true.
        boolean hasError = false;

        if (Utils.isNullOrEmpty(postcode)) {
            String formattedErrorMessage = String.format(getString(R.string.please_complete_formatted), getString(R.string.post_code).toLowerCase());
            postcodeInputField.setError(formattedErrorMessage);
            postcodeInputField.setErrorVisibility(View.VISIBLE);
            hasError = true;
        } else if (!FormValidator.isValidPostCode(postcode)) {
            String formattedErrorMessage = String.format(getString(R.string.please_enter_valid_formatted), getString(R.string.post_code).toLowerCase());
            postcodeInputField.setError(formattedErrorMessage);
            postcodeInputField.setErrorVisibility(View.VISIBLE);
            hasError = true;
        } else {
            postcodeInputField.setErrorVisibility(View.GONE);
        }

        if (Utils.isNullOrEmpty(surname)) {
            String formattedErrorMessage = String.format(getString(R.string.please_complete_formatted), getString(R.string.surname).toLowerCase());
            surnameInputField.setError(formattedErrorMessage);
            surnameInputField.setErrorVisibility(View.VISIBLE);
            hasError = true;
        } else {
            surnameInputField.setErrorVisibility(View.GONE);
        }

        return hasError;
    }

    /**
     * Post car owner details
     */
    public void postOwnerDetails() {
        // Values are trimmed before both validation and sending, so surrounding spaces never reach
        // the server.
        final String surname = surnameInputField.getText().trim();
        final String postcode = postcodeInputField.getText().trim();

        if (hasError(surname, postcode)) {
            return;
        }

        // The progress bar stays until a callback hides it: onResponse always does, while onError
        // does so only if the fragment is still added.
        mActivity.showProgressBar();

        IBaseProvider jsonProvider = getOwnerDetailsProvider(postcode, surname);

        // The path template goes through FeedConfig.get before formatting; its first %s takes the
        // account uuid from AppConfig and the second the car id.
        final String url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/%s/owner"),
                AppConfig.getInstance().getMyVWUuid(), carId);
        VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsDBGMatchStarted", "dbg-match",
                "1", carId);
        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(mActivity)
                .setParserClass(OwnerDetailsParser.class)
                .setUrl(url)
                .setMethod(Request.Method.POST)
                .setProvider(jsonProvider)
                .setCallback(new RestResultCallback<Object>() {
                    @Override
                    public void onResponse(RestResponse<Object> response) {
                        mActivity.hideProgressBar();
                        VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsDBGManualMatchSuccess", "dbg-match",
                                "1", carId);

                        // Only HTTP 201 counts as a saved match; moving on depends on the host
                        // being an AddressCaptureActivity.
                        if (response != null && response.getCode() == HttpURLConnection.HTTP_CREATED) {
                            //show toast message for successfully submitting the data
                            Toast.makeText(mActivity, mActivity.getString(R.string.toast_owner_details_saved), Toast.LENGTH_SHORT).show();
                            //notify the activity that the details were saved
                            ((AddressCaptureActivity) mActivity).onSuccessfulResponse();
                        } else {
                            RestError error = response.getError();
                            // A non-201 response without an error body is dropped, leaving the
                            // user on the form with the progress bar hidden.
                            if (error == null) {
                                return;
                            }

                            // An unrecognised owner opens a customer-care call dialog with the
                            // service number formatted into the message; any other error code is
                            // shown as a toast only when the status is 400.
                            if (error.getCode().equalsIgnoreCase("car.owner.not.recognised")) {
                                String message = String.format(getString(R.string.car_owner_not_recognised), getString(R.string.customer_service_number));
                                AppUtils.showCallCustomerCareDialog(mActivity, getString(R.string.sorry_that_didnt_work), message);
                            } else {
                                if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                                    // There was a Bad Request
                                    Toast.makeText(mActivity, response.getError().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(RestResponse error) {
                        //ignore the result if the fragment is no longer attached
                        if (!isAdded()) {
                            return;
                        }

                        mActivity.hideProgressBar();
                        // The status is read from the raw network response because a 401 arrives
                        // here as an error rather than through onResponse; the null checks cover
                        // failures that produced no HTTP response.
                        if (error.volleyError != null && error.volleyError.networkResponse != null
                                && error.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            //renew the authentication and retry the request in case 401 happened
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.CAR_DBG_POST_OWNER_DETAILS);
                        } else {
                            handleError(error);
                        }
                    }
                });

        // This only queues the request; the result arrives later in one of the callbacks above.
        RestHelper.getInstance().requestAsync(builder);
    }

    /**
     * Handles failures other than 401. A network outage gets a generic toast, and known error
     * codes show either the customer-care dialog or a validation toast quoting the service number.
     * A missing error body or an unknown code shows nothing.
     */
    private void handleError(RestResponse restResponse) {
        if (restResponse.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
            Toast.makeText(mActivity, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        if (restResponse.getError() == null) {
            return;
        }

        // Check for car owner not recognised.
        if ("car.owner.not.recognised".equals(restResponse.getError().getCode())) {

            String message = String.format(getString(R.string.car_owner_not_recognised_dialog_error), getString(R.string.customer_service_number));
            AppUtils.showCallCustomerCareDialog(mActivity, getString(R.string.sorry_that_didnt_work), message);

        } else if ("user.has_no_dbgId".equals(restResponse.getError().getCode()) ||
                "car.vin.blank.error".equals(restResponse.getError().getCode()) ||
                "car.owner.search.error".equals(restResponse.getError().getCode())) {
            String errorMessage = String.format(getString(R.string.dbg_validation_error), getString(R.string.customer_service_number));
            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
        } else if ("car.owner.search.error".equals(restResponse.getError().getCode())) {

            String message = String.format(getString(R.string.car_owner_search_error), mActivity.getResources().getString(R.string.customer_service_number));
            AppUtils.showCallCustomerCareDialog(mActivity, getString(R.string.error), message);
        }
    }

    /**
     * Override onBackPressed for this screen
     * It cancels the process and gets back past ChooseAddCarTypeFragment
     */
    @Override
    public void onBackPressed() {
        // The base handling runs first. The pop below finds its entry by the simple class name, so
        // ChooseAddCarTypeFragment must have been added to the back stack under that name.
        super.onBackPressed();

        ((AddressCaptureActivity) mActivity).onCancelProcess();

        //pop back to ChooseAddCarTypeFragment screen, popping that screen as well
        mActivity.getSupportFragmentManager().popBackStackImmediate(ChooseAddCarTypeFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Wraps the two trimmed values under the keys postCode and lastName in a SimpleJsonProvider,
     * which supplies the POST body.
     */
    private static IBaseProvider getOwnerDetailsProvider(String postcode, String surname) {
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("postCode", postcode);
        postParams.put("lastName", surname);
        SimpleJsonProvider provider = new SimpleJsonProvider();
        provider.init(postParams);
        return provider;
    }

    /**
     * Presents the VW ID authentication screen.
     */
    public void presentVWIDAuthenticationForRequestCode(final VWRequestCode requestCode) {
        // A silent token renewal is tried first. On success, onActivityResult is called directly
        // with the success code, so a renewed token and a completed sign-in screen share one retry
        // path. Either failure falls back to the interactive sign-in activity.
        VWIDAuthentication.getInstance().renewAccessToken(new VWIDAuthenticationCallback() {
            @Override
            public void onSuccess() {
                onActivityResult(requestCode.getCode(), VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode(), null);
            }

            @Override
            public void onSuccessNoMyVWAccount() {

            }

            @Override
            public void onFail() {
                vwidIntentForRequestCode(requestCode);
            }

            @Override
            public void onFailInvalidToken() {
                vwidIntentForRequestCode(requestCode);
            }
        });
    }

    private void vwidIntentForRequestCode(VWRequestCode requestCode) {
        Intent intent = new Intent(getContext(), VWIdAuthenticationActivity.class);
        // Started from the fragment, so the result returns to this fragment's onActivityResult
        // under the same request code.
        startActivityForResult(intent, requestCode.getCode());
    }

    /**
     * See @link Activity#onActivityResult(int, int, Intent)
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the owner-details request code together with a successful sign-in triggers the
        // retry; any other result, such as leaving sign-in without success, leaves the form as it
        // was.
        if (requestCode == VWRequestCode.CAR_DBG_POST_OWNER_DETAILS.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            postOwnerDetails();
        }
    }
}
