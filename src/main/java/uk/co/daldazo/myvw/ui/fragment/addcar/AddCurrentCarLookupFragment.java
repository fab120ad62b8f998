/*
 * Looks up a typed registration number for the add-car flow and hands the returned car details to
 * the host activity. A Continue click checks the number's format, then checks whether it is
 * already among the locally stored current cars. Only then does it send an asynchronous GET to the
 * user's car-details endpoint, and this fragment receives the result as the REST callback. A
 * successful response stores the details on AddCarActivity and pushes
 * AddCurrentCarDetailsFragment. A 401 renews the VW ID token and replays the same lookup through
 * onActivityResult, using the number kept in registrationNo.
 */
package uk.co.daldazo.myvw.ui.fragment.addcar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.CarDetailsParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.service.auth.VWIDAuthenticationCallback;
import uk.co.daldazo.myvw.ui.activity.AddCarActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.ErrorMap;
import uk.co.daldazo.myvw.util.Utils;

public class AddCurrentCarLookupFragment extends VWFragment implements View.OnClickListener,
        RestResultCallback<CarDetails> {

    /**
     * Host activity, cast in onCreate, so this fragment can only be attached to an AddCarActivity;
     * the cast throws ClassCastException otherwise.
     */
    private AddCarActivity mActivity;

    private VWFormInputField registrationNoField;

    /**
     * Last number sent by getVehicleDetails, kept so a lookup that failed with 401 can be resent
     * unchanged after re-authentication.
     */
    private String registrationNo;

    public static Fragment create(Bundle bundle) {
        Fragment fragment = new AddCurrentCarLookupFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_registrion_lookup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (AddCarActivity) getActivity();
    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        // Analytics.
        uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers
                .getInstance().trackState("add-a-car/add-current-car/registration-number-lookup","add-a-car");

        registrationNoField = view.findViewById(R.id.vwRegistrationForm);
        // Input is forced to capitals, capped at 8 characters and passed through the app's
        // special-character filter, so what reaches validation is already short and upper case.
        registrationNoField.getEditText().setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(8), Utils.getSpecialCharactersRestrictedInputFilter(false)});

        // hide label
        registrationNoField.setLabelVisibility(View.GONE);

        Button continueBtn = view.findViewById(R.id.continueBtn);
        continueBtn.setOnClickListener(this);

        View infoButton = view.findViewById(R.id.info_button);
        infoButton.setOnClickListener(this);

        registrationNoField.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Strips every space as the user types, for example "AB12 CDE" becomes "AB12CDE".
            // setText triggers this watcher again, but the second pass finds no spaces, so the
            // loop stops. The caret is moved to the end because replacing the text would otherwise
            // leave it at the start.
            @Override
            public void afterTextChanged(Editable s) {
                final String trimmed = s.toString().replaceAll(" ", "");
                if (!s.toString().equals(trimmed)) {
                    registrationNoField.setText(trimmed);
                    registrationNoField.getEditText().setSelection(trimmed.length());
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.continueBtn:
                // ignore clicks while loading
                if (mActivity.isLoading()) return;

                String regNo = registrationNoField.getText();
                if (validateRegistrationNumber(regNo)) {

                    // Analytics.
                    uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsCarRegistrationSearchClicked", "find-retailer", "1");

                    // The duplicate check runs before any network call, so an already stored
                    // number is rejected locally with an inline error.
                    if (!isCarAdded(regNo)) {
                        mActivity.showProgressBar();
                        // The number is upper-cased before it is put in the URL and stored in
                        // registrationNo, so a retry after re-authentication sends the same form.
                        getVehicleDetails(regNo.toUpperCase());
                        DeviceUtils.hideKeyboard(getActivity());
                    } else {
                        showError(getString(R.string.registration_number_already_added));
                    }
                }
                break;
            case R.id.info_button:
                mActivity.showInformationActivity(getString(R.string.add_car_tooltip_regno), getString(R.string.add_car_tooltip_regno_summary));
                break;
            default:
                break;
        }
    }

    /**
     * Loads all stored current cars synchronously (proceed() runs the DAO query) and compares
     * registrations case-insensitively; with no stored cars it returns false. The double cast
     * converts the DAO's list type to List<CurrentCar>.
     */
    private boolean isCarAdded(String registrationNumber) {
        for (CurrentCar c : (List<CurrentCar>) (List) CarDaoImpl.getInstance().getCurrentCars().proceed()) {
            if (registrationNumber.equalsIgnoreCase(c.getCarDetails().getRegistrationNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * FormValidator returns null for a valid number and a message otherwise; a valid number also
     * hides any error left from an earlier attempt.
     */
    public boolean validateRegistrationNumber(String regNo) {
        String error = FormValidator.validateRegistrationNumber(regNo, mActivity);
        if (error != null) {
            showError(error);
            return false;
        } else {
            registrationNoField.setErrorVisibility(View.GONE);
            return true;
        }
    }

    /**
     * Shows the message under the field, makes any web URLs in it tappable and shakes the input to
     * draw attention.
     */
    private void showError(String error) {
        registrationNoField.setError(error);
        registrationNoField.setErrorVisibility(View.VISIBLE);
        registrationNoField.getErrorView().setMovementMethod(LinkMovementMethod.getInstance());
        Linkify.addLinks(registrationNoField.getErrorView(), Linkify.WEB_URLS);

        Animation shake = AnimationUtils.loadAnimation(mActivity, R.anim.anim_shake);
        registrationNoField.getEditText().startAnimation(shake);
    }

    private void getVehicleDetails(String regNo) {
        registrationNo = regNo;

        // The endpoint template from FeedConfig is filled with the signed-in user's UUID and then
        // the registration number, in that order.
        String uri = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/details/%s"), AppConfig.getInstance().getMyVWUuid(), regNo);
        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(mActivity)
                .setParserClass(CarDetailsParser.class)
                .setUrl(uri)
                .setMethod(Request.Method.GET)
                .setProvider(new DefaultRequestProvider())
                .setCallback(this);
        RestHelper.getInstance().requestAsync(builder);

    }

    /**
     * The progress bar is hidden first on every response. When the response carries no details,
     * nothing else changes and the user stays on this screen.
     */
    @Override
    public void onResponse(RestResponse<CarDetails> response) {
        mActivity.hideProgressBar();
        if (response.getData() != null) {
            CarDetails details = response.getData();
            if (details != null) {
                mActivity.setVehicleDetails(details);
                VWFragment fragment = (VWFragment) AddCurrentCarDetailsFragment.create(null);
                mActivity.addFragment(fragment, AddCurrentCarDetailsFragment.class.getSimpleName());
                DeviceUtils.hideKeyboard(mActivity);
            }
        }
    }


    @Override
    public void onError(RestResponse response) {

        // Skips the work when the fragment is no longer attached, because getString and the view
        // fields below need it.
        if (!isAdded()) return;

        mActivity.hideProgressBar();

        if (response.volleyError != null && response.volleyError.networkResponse != null
                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {//401 - unauthorised
            // An HTTP 401 from the server means the session token is no longer accepted, so
            // authentication is refreshed instead of showing an error.
            presentVWIDAuthenticationForRequestCode(VWRequestCode.CAR_ADD_DETAILS);
        } else {

            // With no network a short toast is shown and the field's error text is left as it was.
            if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                Toast.makeText(mActivity, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // Server error codes are mapped to messages by the registration-lookup table; unmapped
            // errors fall back to the generic lookup error string.
            Map<String, Integer> errorMap = ErrorMap.getRegistrationLookupMap();

            String errorMessage = ErrorMap.getErrorMessage(mActivity,
                    errorMap, response.getErrors(), R.string.reg_lookup_server_error);

            registrationNoField.setError(errorMessage);
            registrationNoField.setErrorVisibility(View.VISIBLE);
        }

    }

    /**
     * Tries a silent token renewal first. On success onActivityResult is called directly with the
     * success code, which replays the request. On failure or an invalid token, the VW ID login
     * screen is started for a result under the same request code, so its outcome arrives in
     * onActivityResult. onSuccessNoMyVWAccount does nothing, so the lookup is not retried in that
     * case.
     */
    public void presentVWIDAuthenticationForRequestCode(final VWRequestCode requestCode) {
        VWIDAuthentication vwidAuthentication = VWIDAuthentication.getInstance();
        vwidAuthentication.renewAccessToken(new VWIDAuthenticationCallback() {
            @Override
            public void onSuccess() {
                AddCurrentCarLookupFragment.this.onActivityResult(requestCode.getCode(), VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode(), null);
            }

            @Override
            public void onFail() {
                Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
                startActivityForResult(intent, requestCode.getCode());
            }

            @Override
            public void onFailInvalidToken() {
                Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
                startActivityForResult(intent, requestCode.getCode());
            }

            @Override
            public void onSuccessNoMyVWAccount() {

            }

        });
    }


    /**
     * Only the CAR_ADD_DETAILS request code combined with an authentication-success result resends
     * the lookup; every other result is left to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //call add car details request, which previously returned 401 - unauthorised
        if (requestCode == VWRequestCode.CAR_ADD_DETAILS.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            getVehicleDetails(registrationNo);
        }

    }

}
