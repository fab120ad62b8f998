/*
 * Collects a phone number for SMS alerts about one car, validates it and sends it to the user's
 * car notifications endpoint. When the car has no mobile alert yet it creates one with POST, and
 * otherwise it updates the existing alert by id with PUT. The field is pre-filled from the stored
 * user profile. A successful response is saved through CarDaoImpl, and a confirmation fragment is
 * pushed carrying the sent number and the alert id. A 401 reply opens VW ID authentication, and a
 * successful return from it sends the same request again.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.HashMap;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.MobileAlert;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.MobileAlertParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.ui.activity.ContactConfirmationActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.util.Utils;

public class PhoneNotificationsFragment extends AbstractNotificationFragment implements RestResultCallback<MobileAlert> {

    /**
     * Captured when the request is sent rather than when the response arrives, so the confirmation
     * screen gets the number that was actually sent even if the field was edited while the request
     * was in flight.
     */
    private String mSentPhoneNumber;
    /**
     * Maximum number of characters the input length filter lets through.
     */
    private static final int PHONE_NUMBER_LENGTH = 30;

    public static PhoneNotificationsFragment newInstance(String carId) {
        PhoneNotificationsFragment fragment = new PhoneNotificationsFragment();
        Bundle args = getBundle(carId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The toolbar title belongs to the host activity, so it is set again each time this fragment
     * comes back to the top of the back stack.
     */
    @Override
    public void onBecomeTopBackStackFragment() {
        super.onBecomeTopBackStackFragment();
        initToolbar();
    }

    @Override
    public void initViewControllers(View v, Bundle savedInstanceState) {
        super.initViewControllers(v, savedInstanceState);
        initToolbar();
        mHint.setText(R.string.enter_number_for_alerts);
        mButton.setText(R.string.send_message);

        mInputField.setLabel(getString(R.string.phone));
        // Input filters run in array order: the length cap is applied first, then the numbers-only
        // filter.
        mInputField.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(PHONE_NUMBER_LENGTH), Utils.getInputFilterForNumbersOnly(false)});
        mInputField.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mInputField.getEditText().setHint(R.string.required);

        fillUserPhone();
    }

    /**
     * Loads the profile asynchronously and writes its phone into the field only when it is
     * non-empty; otherwise the field is left as it is.
     */
    private void fillUserPhone() {
        UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
            @Override
            public void onQueryDone(UserProfile result) {
                if(result != null && !Utils.isNullOrEmpty(result.getPhone())) {
                    mInputField.setText(result.getPhone());
                }
            }
        });
    }

    /**
     * Casts the host activity, so hosting this fragment in any other activity throws
     * ClassCastException.
     */
    private void initToolbar() {
        ((ContactConfirmationActivity) getActivity()).setToolbarTitle(getString(R.string.phone));
    }

    /**
     * Returns whether the number is valid and updates the error UI to match. Empty input gets its
     * own message; non-empty invalid input gets a generic message formatted with the lower-cased
     * word for phone.
     */
    @Override
    protected boolean isFieldValid(String mobileNumber) {
        if(FormValidator.isValidPhoneNumber(mobileNumber)) {
            mInputField.setErrorVisibility(View.GONE);
            return true;
        } else {
            String errorMessage;
            if (Utils.isNullOrEmpty(mobileNumber)) {
                errorMessage = getString(R.string.please_provide_a_valid_phone_number);
            } else {
                errorMessage = String.format(getString(R.string.please_provide_a_valid_number), getString(R.string.phone).toLowerCase());
            }
            mInputField.setError(errorMessage);
            mInputField.setErrorVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * Runs from the send button and again after a successful re-authentication; the number is read
     * and validated from the field each time.
     */
    private void sendPhoneNumberRequest() {
        // Hides any earlier error first, so a valid retry does not keep showing the old message.
        mInputField.setErrorVisibility(View.GONE);
        if (!isFieldValid(mInputField.getText())) {
            return;
        }
        mSentPhoneNumber = mInputField.getText();

        String REST_URL;
        HashMap<String, String> params = new HashMap<>();
        // Carries over the existing alert's email setting only when an alert exists; SMS is always
        // switched on.
        if (mCar != null && mCar.getMobileAlert() != null) {
            params.put("emailNotifications", String.valueOf(mCar.getMobileAlert().isEmailNotifications()));
        }
        params.put("smsNotifications", "true");
        params.put("mobile", mSentPhoneNumber);

        DefaultRequestProvider provider = new DefaultRequestProvider();
        provider.addHeader("Content-Type", "text/plain");
        provider.addHeader("Accept", "application/json");

        int method;
        // Example: a car with no MobileAlert goes to .../cars/{carId}/notifications with POST,
        // while a car whose alert has id 7 goes to .../notifications/7 with PUT.
        if (mCar == null || mCar.getMobileAlert() == null) {
            REST_URL = FeedConfig.get(String.format("api/user/5.0/users/%s/cars/%s/notifications", AppConfig.getInstance().getMyVWUuid(), mCarId), params);
            method = Request.Method.POST;
        } else {
            REST_URL = FeedConfig.get(String.format("api/user/5.0/users/%s/cars/%s/notifications/%s", AppConfig.getInstance().getMyVWUuid(), mCarId, mCar.getMobileAlert().getId()), params);
            method = Request.Method.PUT;
        }

        RestRequest.Builder request = new RestRequest.Builder()
                .setActivity(getActivity())
                .setMethod(method)
                .setParserClass(MobileAlertParser.class)
                .setUrl(REST_URL)
                .setProvider(provider)
                .setCallback(this);
        RestHelper.getInstance().requestAsync(request, true);

        // The progress bar is shown after queueing, and either callback hides it again.
        mActivity.showProgressBar();
    }

    @Override
    public void onClick(View v) {
        sendPhoneNumberRequest();
    }

    /**
     * The parsed alert's id is passed on to the confirmation screen, so the response must carry
     * data.
     */
    @Override
    public void onResponse(RestResponse<MobileAlert> response) {
        mActivity.hideProgressBar();
        MobileAlert data = response.getData();
        CarDaoImpl.getInstance().createOrUpdateEntity(MobileAlert.class, data).proceed();
        ConfirmPhoneNumberFragment fragment = ConfirmPhoneNumberFragment.newInstance(mCarId, mSentPhoneNumber, data.getId());
        mActivity.addFragment(fragment, ConfirmPhoneNumberFragment.class.getSimpleName());
    }

    /**
     * A 401 takes the user to authentication instead of showing a message. Any other failure shows
     * the response's own error message if it has one, and otherwise the generic server error text.
     */
    @Override
    public void onError(RestResponse response) {
        mActivity.hideProgressBar();
        if(response != null && response.volleyError != null && response.volleyError.networkResponse != null
                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
            presentVWIDAuthenticationForRequestCode(VWRequestCode.PHONE_NOTIFICATIONS);
            return;
        }
        String errorMessage = mActivity.getString(R.string.server_error);
        if (response != null && response.getError() != null) {
            errorMessage = response.getError().getMessage();
        }
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // Any failure to find or read the field is rethrown as a RuntimeException from
            // onDetach.
            childFragmentManager.get(this); // androidx renews it after onDetach, and fails on a null one

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The request code is what lets onActivityResult tell this authentication round trip apart
     * from others.
     */
    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent i = new Intent(getActivity(), VWIdAuthenticationActivity.class);
        startActivityForResult(i, requestCode.getCode());
    }
    /**
     * Retries only when both the request code and the success result match; cancelling
     * authentication leaves the screen unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == VWRequestCode.PHONE_NOTIFICATIONS.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            sendPhoneNumberRequest();
        }
    }

}
