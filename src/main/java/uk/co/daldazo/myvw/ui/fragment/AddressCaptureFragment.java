/*
 * Shows a full-screen address form, prefilled from the locally stored user profile, and saves the
 * edited address for an existing user. On a save tap the form is validated and sent through
 * UserProfileServiceImpl. A good response stores the returned profile locally and notifies the
 * host, which must be an AddressCaptureActivity. A 401 reply starts a token renewal; a successful
 * renewal, or a successful sign-in screen, comes back through onActivityResult with the
 * ADDRESS_CAPTURE code and reruns the same save with the form's current contents.
 */
package uk.co.daldazo.myvw.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.service.Address;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.service.auth.ResultCallback;
import uk.co.daldazo.myvw.service.auth.UserProfileServiceImpl;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.service.auth.VWIDAuthenticationCallback;
import uk.co.daldazo.myvw.ui.activity.AddressCaptureActivity;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.AddressFormWidget;

/**
 * Displays a full screen address capture form for existing users.
 */
public class AddressCaptureFragment extends VWFragment implements View.OnClickListener {

    public static enum Type {
        LOGIN_ADDRESS_CAPTURE, SERVICE_HISTORY, MISSING_DETAILS
    }

    private VWActivity mActivity;
    private TextView dbgAddressCaptureTitle;
    private TextView dbgAddressCaptureHint;
    private AddressFormWidget addressFormWidget;
    private TextView finishButton;

    private String carId;

    /**
     * Stores the car id under "_carId", the key getExtras reads back, so both must change
     * together.
     */
    public static VWFragment newInstance(String carId) {
        Bundle args = new Bundle();
        args.putString("_carId", carId);
        AddressCaptureFragment fragment = new AddressCaptureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getExtras() {
        // With no arguments bundle, carId stays null rather than failing.
        Bundle extra = getArguments();
        if (extra != null) {
            this.carId = extra.getString("_carId");
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_dbg_address_capture;
    }

    @Override
    public void initViewControllers(View view, Bundle arguments) {
        // The host must be a VWActivity; the success path later also casts it to
        // AddressCaptureActivity, so any other host fails there.
        mActivity = (VWActivity) getActivity();
        addressFormWidget=(AddressFormWidget) view.findViewById(R.id.addressView);
        dbgAddressCaptureTitle = (TextView) view.findViewById(R.id.dbgAddressCaptureTitle);
        dbgAddressCaptureHint = (TextView) view.findViewById(R.id.dbgAddressCaptureHint);
        finishButton = (TextView) view.findViewById(R.id.btnFinish);
        finishButton.setOnClickListener(this);

        dbgAddressCaptureTitle.setText(R.string.add_address);
        dbgAddressCaptureHint.setText(R.string.address_capture_existing_user_hint);
        finishButton.setText(R.string.save_and_continue);

        // The form is filled inside the query callback rather than here, so it gets the stored
        // values only once the query reports back.
        UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
            @Override
            public void onQueryDone(UserProfile result) {
                addressFormWidget.bindValues(result);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the host reports it is loading, so a second tap during a save
        // does not send another request.
        if (mActivity.isLoading()) {
            return;
        }
        int viewId = v.getId();
        switch (viewId) {
            case R.id.btnFinish:
                handleFinishButtonClick();
                break;
        }
    }


    private void handleFinishButtonClick() {
        Address address = addressFormWidget.getAddress();
        // An invalid form returns before the progress bar is shown, so nothing needs undoing on
        // that path.
        boolean isValid = addressFormWidget.validateFields(true);
        if (!isValid) {
            return;
        }

        mActivity.showProgressBar();

        new UserProfileServiceImpl().saveUserProfile(mActivity, address, new ResultCallback<RestResponse<UserProfile>, RestResponse>() {

                    @Override
                    public void onSuccess(RestResponse<UserProfile> restResponse) {
                        // The reply can arrive after the fragment has left its activity; getString
                        // would then throw, so the reply is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        // A missing response or a response without a profile is treated as a
                        // failed update.
                        if (restResponse == null || restResponse.getData() == null) {
                            mActivity.hideProgressBar();
                            String error = getString(R.string.updating_your_details_problem);
                            Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                        } else {
                            String successMessage = getString(R.string.address_successfully_update);
                            Toast.makeText(mActivity, successMessage, Toast.LENGTH_SHORT).show();
                            ((AddressCaptureActivity)mActivity).onSuccessfulResponse();
                            UserProfileDaoImpl.getInstance().saveUserProfile(restResponse.getData());
                        }
                    }

                    @Override
                    public void onError(RestResponse response) {
                        if (!isAdded()) {
                            return;
                        }
                        mActivity.hideProgressBar();
                        // An unauthorised reply shows no toast; it hands over to token renewal,
                        // which can retry the save.
                        if (response.volleyError.networkResponse != null && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.ADDRESS_CAPTURE);
                            return;
                        }

                        // A failure that carries no error body is dropped silently, after the
                        // progress bar has already been hidden.
                        if (response.getError() == null) {
                            return;
                        }

                        String error = getString(R.string.updating_your_details_problem);
                        // The network-unavailable code swaps the generic update message for the
                        // network one; every other code keeps the generic text.
                        if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                            error = getString(R.string.network_error);
                        }
                        Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * On successful renewal onActivityResult is called directly with the success code, so the save
     * is retried at once. Either failure opens the sign-in screen, whose result arrives through
     * the same onActivityResult. The no-account outcome ends the flow.
     */
    public void presentVWIDAuthenticationForRequestCode(final VWRequestCode requestCode) {
        VWIDAuthentication.getInstance().renewAccessToken(new VWIDAuthenticationCallback() {
            @Override
            public void onSuccess() {
                onActivityResult(requestCode.getCode(), VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode(), null);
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
                // Nothing to do here.
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code paired with a success result reruns the save;
        // handleFinishButtonClick reads the form again rather than reusing the earlier address.
        if (requestCode == VWRequestCode.ADDRESS_CAPTURE.getCode()) {
            if (resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
                handleFinishButtonClick();
            }
        }
    }


}
