/*
 * Confirms a phone number for SMS alerts on one car. The user types the numeric code they were
 * sent, and a PUT to the car's notification endpoint carries that code with the car's current
 * email setting. The MobileAlert in the reply is stored on the car and saved through the DAO. A
 * CONFIRMED SMS status ends the host activity with RESULT_OK; any other status keeps the screen
 * open for another try. A 401 reply sends the user to VWIdAuthenticationActivity, and a successful
 * return from it repeats the same request.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.HashMap;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.MobileAlert;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.MobileAlertParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.ui.activity.ContactConfirmationActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Asks the user for the verification code sent to the phone number and confirms it with the server.
 */
public class ConfirmPhoneNumberFragment extends AbstractNotificationFragment implements RestResultCallback<MobileAlert> {

    /**
     * Argument keys written by newInstance and read back by getExtras, so both sides stay in step.
     */
    private static final String KEY_PHONE_NUMBER = "phoneNumber";
    private static final String KEY_NOTIFICATION_ID = "notificationId";

    private String mPhoneNumber;
    private String mNotificationId;

    /**
     * Starts from the parent's bundle for the car id, then adds the phone number and notification
     * id.
     */
    public static ConfirmPhoneNumberFragment newInstance(String carId, String phoneNumber, String notificationId) {
        ConfirmPhoneNumberFragment fragment = new ConfirmPhoneNumberFragment();
        Bundle args = getBundle(carId);
        args.putString(KEY_PHONE_NUMBER, phoneNumber);
        args.putString(KEY_NOTIFICATION_ID, notificationId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Resets the toolbar title each time this fragment comes back to the top of the back stack,
     * because the title lives on the host activity.
     */
    @Override
    public void onBecomeTopBackStackFragment() {
        super.onBecomeTopBackStackFragment();
        initToolbar();
    }

    @Override
    public void getExtras() {
        super.getExtras();
        mPhoneNumber = getArguments().getString(KEY_PHONE_NUMBER);
        mNotificationId = getArguments().getString(KEY_NOTIFICATION_ID);
    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        super.initViewControllers(view, savedInstanceState);
        initToolbar();

        mHint.setText(String.format(getString(R.string.verification_code_sent_to_number), mPhoneNumber));
        mButton.setText(R.string.confirm);
        mButton.setOnClickListener(this);

        mInputField.setLabel(getString(R.string.verification_code));
        mInputField.setHint(getString(R.string.verification_code_hint));
        // The keyboard is numeric, and the length filter cuts the code off at 10 characters
        // instead of reporting an error.
        mInputField.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        mInputField.getEditText().setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(10) });
    }

    /**
     * Casts the host to ContactConfirmationActivity, so hosting this fragment anywhere else throws
     * ClassCastException.
     */
    private void initToolbar() {
        ((ContactConfirmationActivity) getActivity()).setToolbarTitle(getString(R.string.enter_verification_code));
    }

    /**
     * Rejects only a null or empty code; any other text passes and hides an error shown earlier.
     */
    @Override
    protected boolean isFieldValid(String input) {
        if (Utils.isNullOrEmpty(input)) {
            mInputField.setError(getString(R.string.please_complete_verification_code));
            mInputField.setErrorVisibility(View.VISIBLE);
            return false;
        }
        mInputField.setErrorVisibility(View.GONE);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is handled, and an invalid code returns before the progress bar
        // appears.
        switch (view.getId()) {
            case R.id.contactConfirmationSubmit:
                if (!isFieldValid(mInputField.getText())) {
                    return;
                }
                mActivity.showProgressBar();
                sendConfirmRequest();
                break;
        }
    }

    private void sendConfirmRequest() {
        DefaultRequestProvider provider = new DefaultRequestProvider();
        // Parameters go to FeedConfig.get along with the path, not into a body, and the header
        // marks the request as plain text.
        provider.addHeader("Content-Type", "text/plain");

        HashMap<String, String> params = new HashMap<String, String>();
        MobileAlert mobileAlert = mCar.getMobileAlert();
        // Keeps the car's stored email setting, or leaves that key out when no alert is stored;
        // SMS is always requested on, and smsAuthCode carries the typed code.
        if (mobileAlert != null) {
            params.put("emailNotifications", String.valueOf(mobileAlert.isEmailNotifications()));
        }
        params.put("smsNotifications", "true");
        params.put("smsAuthCode", mInputField.getText());

        // Without a car id or notification id no URL can be built, so the method returns quietly
        // before any request is made.
        if (Utils.isNullOrEmpty(mCarId) || Utils.isNullOrEmpty(mNotificationId)) {
            return;
        }
        String url = String.format("api/user/5.0/users/%s/cars/%s/notifications/%s", AppConfig.getInstance().getMyVWUuid(), mCarId, mNotificationId);
        String endpoint = FeedConfig.get(url, params);

        RestHelper.getInstance().requestAsync(new RestRequest.Builder()
                .setActivity(getActivity())
                .setMethod(Request.Method.PUT)
                .setParserClass(MobileAlertParser.class)
                .setUrl(endpoint)
                .setProvider(provider)
                .setCallback(this) , true);

        mActivity.showProgressBar();
    }

    @Override
    public void onResponse(RestResponse<MobileAlert> restResponse) {
        mActivity.hideProgressBar();

        MobileAlert alert = restResponse.getData();

        DeviceUtils.hideKeyboard(getActivity());

        // If the server reports SMS alerts as off, the confirm did not take, so the activity
        // finishes without RESULT_OK after a server error toast.
        if (!alert.isSmsNotifications()) {
            Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        // The alert is saved before the status check, so the stored car matches the server reply
        // even when the code was wrong.
        mCar.setMobileAlert(alert);
        CarDaoImpl.getInstance().insertOrUpdateCar(mCar).proceed();

        String smsStatus = alert.getSmsAuthorisedStatus();

        // Any status other than exactly CONFIRMED, including null, keeps the screen open with a
        // not-recognised toast.
        if (!"CONFIRMED".equals(smsStatus)) {
            Toast.makeText(getActivity(), R.string.verification_code_not_recognized, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            Toast.makeText(getActivity(), R.string.ordered_pref_saved, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onError(RestResponse restResponse) {
        mActivity.hideProgressBar();

        // The null checks let a response with no network reply fall through to the toast branch.
        if (restResponse != null && restResponse.volleyError != null && restResponse.volleyError.networkResponse != null
                && restResponse.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            presentVWIDAuthenticationForRequestCode(VWRequestCode.CONFIRM_PHONE);
        } else {
            // A parsed error body is read as a wrong code; a missing response or a missing error
            // is read as a server failure.
            String message = (restResponse != null && restResponse.getError() != null) ? getString(R.string.verification_code_not_recognized)
                    : getString(R.string.server_error);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The request code tells onActivityResult which action to repeat after sign-in.
     */
    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        startActivityForResult(intent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Resends only when the request code matches and authentication reports success; any other
        // result does nothing.
        if (requestCode == VWRequestCode.CONFIRM_PHONE.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            sendConfirmRequest();
        }
    }
}
