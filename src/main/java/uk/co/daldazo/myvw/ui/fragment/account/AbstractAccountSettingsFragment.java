/*
 * Loads the signed-in user's profile when the fragment attaches and hands it to subclasses through
 * bindUserProfile. It reads the profile from the local store first and downloads it from the
 * network only when the store returns nothing. It also validates and sends email-change and
 * account-deletion requests to the user endpoint keyed by the stored uuid, and builds
 * password-change bodies. When the profile download, the email update or the deletion fails with
 * HTTP 401, VWIdAuthenticationActivity is opened with a matching request code, and
 * onActivityResult reruns that same action once authentication succeeds. The progress bar and
 * dialogs go through the attached VWActivity held in mActivity.
 */
package uk.co.daldazo.myvw.ui.fragment.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.HashMap;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.VWStringParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.rest.provider.VWProvider;
import uk.co.daldazo.myvw.service.auth.ResultCallback;
import uk.co.daldazo.myvw.service.auth.UserProfileServiceImpl;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.util.ErrorMap;
import uk.co.daldazo.myvw.util.Utils;

public abstract class AbstractAccountSettingsFragment extends VWFragment {

    /**
     * These input fields are read by the validation and request methods below but are never
     * assigned in this class, so a subclass must set them before any of those methods runs.
     */
    protected VWFormInputField mOldPasswordField;
    protected VWFormInputField mNewPasswordField;
    protected VWFormInputField mConfirmPasswordField;
    protected VWFormInputField mNewMailField;
    protected VWFormInputField mConfirmMailField;
    /**
     * Set either from the local store or from a download, and null until one of them returns;
     * bindUserProfile is the first point where it is known to be filled.
     */
    protected UserProfile mUserProfile;
    /**
     * Host captured in onAttach and used for the progress bar, dialogs, string lookups and as the
     * activity of every request built here.
     */
    private VWActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes any Activity host is a VWActivity; a non-activity context leaves
        // mActivity null, which only the download callbacks check for.
        if (context instanceof Activity) {
            mActivity = (VWActivity) context;
        }

        UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
            @Override
            public void onQueryDone(UserProfile queryResult) {
                // A null store result is the only trigger for a network download; a stored profile
                // is bound without contacting the server.
                if (queryResult != null) {
                    mUserProfile = queryResult;
                    bindUserProfile();
                } else {
                    downloadUserProfile();
                }

            }
        });
    }

    /**
     * Called each time a profile arrives, from the store, from a download or from the download
     * repeated after re-authentication, so subclass bindings must tolerate being run more than
     * once.
     */
    protected void bindUserProfile() {
        /* Subclasses bind the profile to their views */
    }

    protected void downloadUserProfile() {
        // On success with data the profile is stored, the progress bar hidden and the views bound,
        // in that order; a success whose data is null changes nothing, not even the progress bar.
        // On error the progress bar is hidden and only a 401 leads anywhere.
        UserProfileServiceImpl userProfileService = new UserProfileServiceImpl();
        userProfileService.getUserProfile(getActivity(), new ResultCallback<RestResponse<UserProfile>, RestResponse>() {
            @Override
            public void onSuccess(RestResponse<UserProfile> success) {
                UserProfile userProfile = success.getData();
                if (userProfile != null) {
                    mUserProfile = userProfile;
                    if (mActivity != null) {
                        mActivity.hideProgressBar();
                    }
                    bindUserProfile();
                }
            }

            @Override
            public void onError(RestResponse failure) {
                if (mActivity != null) {
                    mActivity.hideProgressBar();
                }
                // The status is read only when both the Volley error and its network response
                // exist, so failures with no server response, such as a dropped connection, end
                // silently without the re-login path.
                if (failure.volleyError != null && failure.volleyError.networkResponse != null
                        && failure.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    presentVWIDAuthenticationForRequestCode(VWRequestCode.ACCOUNT_USER_PROFILE);
                }
            }
        });
    }

    /**
     * The body carries three keys: the uuid from AppConfig and both passwords exactly as passed
     * in, with no trimming or checking here.
     */
    public VWProvider getChangePasswordProvider(String oldPassword, String newPassword) {
        SimpleJsonProvider jsonProvider = new SimpleJsonProvider();
        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", AppConfig.getInstance().getMyVWUuid());
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        jsonProvider.init(params);
        return jsonProvider;
    }

    /**
     * Every field is checked, without stopping at the first failure, and each error is shown or
     * hidden, so all problems appear at once; for example, an empty old password plus a mismatched
     * confirmation shows two errors and returns false.
     */
    private boolean isPasswordValid() {
        String oldPassword = mOldPasswordField.getText().trim();
        String newPassword = mNewPasswordField.getText().trim();
        String confirmPassword = mConfirmPasswordField.getText().trim();
        boolean isValid = true;

        if (TextUtils.isEmpty(oldPassword)) {
            mOldPasswordField.setError(getString(R.string.please_complete_old_password));
            mOldPasswordField.setErrorVisibility(View.VISIBLE);
            isValid = false;
        } else {
            mOldPasswordField.setErrorVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(newPassword)) {
            mNewPasswordField.setError(getString(R.string.please_complete_new_password));
            mNewPasswordField.setErrorVisibility(View.VISIBLE);
            isValid = false;
        } else {
            // No error text is set here when FormValidator rejects the new password; this branch
            // only clears isValid.
            if (!FormValidator.validatePasswordField(mNewPasswordField, getContext())) {
                isValid = false;
            } else {
                mNewPasswordField.setErrorVisibility(View.GONE);
            }
        }

        // Uses the trimmed values, so "abc " and "abc" count as matching; two empty strings also
        // match, leaving the empty-new-password error as the only flag.
        if (!newPassword.equals(confirmPassword)) {
            mConfirmPasswordField.setError(getString(R.string.passwords_dont_match));
            mConfirmPasswordField.setErrorVisibility(View.VISIBLE);
            isValid = false;
        } else {
            mConfirmPasswordField.setErrorVisibility(View.GONE);
        }

        return isValid;
    }

    protected void initiateUpdateEmailRequest() {

        // The email is taken untrimmed, unlike the password fields, and it is read again on every
        // call, including the retry after re-authentication.
        String email = mNewMailField.getText();
        String url = String.format(FeedConfig.get("api/user/5.0/users/%s"), AppConfig.getInstance().getMyVWUuid());
        VWProvider jsonProvider = getChangeEmailProvider(email);

        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(mActivity)
                .setUrl(url)
                .setMethod(Request.Method.PUT)
                .setParserClass(VWStringParser.class)
                .setProvider(jsonProvider)
                .setCallback(new RestResultCallback<String>() {
                    @Override
                    public void onResponse(RestResponse<String> response) {
                        mActivity.hideProgressBar();
                        // Only a 200 shows the success dialog; any other code reaching onResponse
                        // just hides the progress bar.
                        if (response.getCode() == HttpURLConnection.HTTP_OK) {
                            showSuccessDialog();
                        }
                    }

                    @Override
                    public void onError(RestResponse response) {
                        mActivity.hideProgressBar();
                        // A 401 asks for authentication under ACCOUNT_EMAIL_UPDATE, and
                        // onActivityResult then calls this method again.
                        if (response.volleyError != null && response.volleyError.networkResponse != null
                                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.ACCOUNT_EMAIL_UPDATE);
                        } else {
                            // The message is null only when the response is null; otherwise it is
                            // shown under the new email field.
                            String errorMessage = updateEmailErrorMessage(response);
                            if (errorMessage == null) {
                                return;
                            }
                            response.getError();
                            mNewMailField.setError(errorMessage);
                            mNewMailField.setErrorVisibility(View.VISIBLE);
                        }
                    }

                });
        // The progress bar is shown before queueing, and every callback path above hides it.
        mActivity.showProgressBar();
        RestHelper.getInstance().requestAsync(builder, true);

    }

    /**
     * @param response The error encountered on update email request
     * @return an error message
     */
    protected String updateEmailErrorMessage(final RestResponse response) {
        // Starts from the network_error text and swaps in the mapped login message only when the
        // response is not the no-network code and carries an error code; for example, a no-network
        // response with an error code still yields network_error.
        if (response == null) {
            return null;
        }
        String errorMessage = mActivity.getString(R.string.network_error);
        if (response.getCode() != RestHelper.NETWORK_NOT_AVAILABLE && (response.getError() != null) && (response.getError().getCode() != null)) {
            String code = response.getError().getCode();
            errorMessage = ErrorMap.getLoginErrorMessage(mActivity, code);
        }
        return errorMessage;
    }


    /**
     * The body carries only the email key; the user is chosen by the uuid in the URL.
     */
    private VWProvider getChangeEmailProvider(String email) {
        SimpleJsonProvider jsonProvider = new SimpleJsonProvider();
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        jsonProvider.init(params);
        return jsonProvider;
    }

    /**
     * A single-button dialog that is not cancelable, so back and outside taps cannot dismiss it,
     * and its OK button logs the user out.
     */
    private void showSuccessDialog() {
        CustomDialogFragment dialogFragment = CustomDialogFragment.create(getString(R.string.email_updated),
                "",
                getString(R.string.btn_ok),
                null);
        dialogFragment.setDialogListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositiveButtonClick() {
                VWIDAuthentication auth = VWIDAuthentication.getInstance();
                auth.logout(mActivity, null);
            }

            @Override
            public void onNegativeButtonClick() {
            }

        });
        dialogFragment.setCancelable(false);
        dialogFragment.show(mActivity.getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }

    /**
     * Deletion is only sent from the positive button; the negative button and the non-cancelable
     * setting leave the account untouched.
     */
    protected void showDeleteAccountDialog() {
        CustomDialogFragment dialogFragment = CustomDialogFragment.create(getString(R.string.remove_my_account_dialog_title),
                getString(R.string.remove_my_account_dialog_message),
                getString(R.string.im_sure),
                getString(R.string.no));
        dialogFragment.setDialogListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositiveButtonClick() {
                initiateRemoveAccountRequest();
            }

            @Override
            public void onNegativeButtonClick() {
            }

        });
        dialogFragment.setCancelable(false);
        dialogFragment.show(mActivity.getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }

    /**
     * Any response reaching onResponse is treated as a completed deletion, without looking at its
     * status code: it records the analytics event, hides the progress bar and logs out.
     */
    private void initiateRemoveAccountRequest() {
        final String myVWUuid = AppConfig.getInstance().getMyVWUuid();
        String url = String.format(FeedConfig.get("api/user/5.0/users/%s"), myVWUuid);
        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(mActivity)
                .setMethod(Request.Method.DELETE)
                .setUrl(url)
                .setProvider(new DefaultRequestProvider())
                .setParserClass(VWStringParser.class)
                .setCallback(new RestResultCallback<UserProfile>() {
                    @Override
                    public void onResponse(RestResponse<UserProfile> response) {
                        VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsAccountRemoved", "account/account-settings", "1");
                        mActivity.hideProgressBar();
                        VWIDAuthentication auth = VWIDAuthentication.getInstance();
                        auth.logout(mActivity, null);
                    }

                    @Override
                    public void onError(RestResponse response) {
                        mActivity.hideProgressBar();
                        // A 401 asks for authentication under ACCOUNT_DELETE; other errors only
                        // hide the progress bar.
                        if (response.volleyError != null && response.volleyError.networkResponse != null
                                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.ACCOUNT_DELETE);
                        }
                    }

                });
        RestHelper.getInstance().requestAsync(builder);
    }

    /**
     * @return true if both email fields are not empty and valid and the same, false otherwise.
     */
    protected boolean isEmailValid() {
        // The text is read untrimmed straight from the EditText, and checks stop at the first
        // failure in this order: new empty, new format, confirm empty, confirm format, match. At
        // most one field ends with an error.
        final String newEmail = mNewMailField.getEditText().getText().toString();
        final String confirmNewEmail = mConfirmMailField.getEditText().getText().toString();

        // Set no error in the fields.
        mNewMailField.setErrorVisibility(View.GONE);
        mConfirmMailField.setErrorVisibility(View.GONE);

        if (Utils.isNullOrEmpty(newEmail)) {
            mNewMailField.setError(getString(R.string.please_complete_email));
            mNewMailField.setErrorVisibility(View.VISIBLE);
            return false;
        }

        if (!FormValidator.isValidEmail(newEmail)) {
            mNewMailField.setError(getString(R.string.please_enter_valid_email_address));
            mNewMailField.setErrorVisibility(View.VISIBLE);
            return false;
        }

        if (Utils.isNullOrEmpty(confirmNewEmail)) {
            mConfirmMailField.setError(getString(R.string.please_confirm_new_mail));
            mConfirmMailField.setErrorVisibility(View.VISIBLE);
            return false;
        }

        if (!FormValidator.isValidEmail(confirmNewEmail)) {
            mConfirmMailField.setError(getString(R.string.please_enter_valid_email_address));
            mConfirmMailField.setErrorVisibility(View.VISIBLE);
            return false;
        }


        if (!newEmail.equalsIgnoreCase(confirmNewEmail)) {
            mConfirmMailField.setError(getString(R.string.the_emails_you_entered_dont_match));
            mConfirmMailField.setErrorVisibility(View.VISIBLE);
            return false;
        }

        return true;
    }

    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        // The request code travels with the launch, and because the fragment starts the activity,
        // its onActivityResult receives the outcome.
        final Intent vwIdAuthenticationIntent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        startActivityForResult(vwIdAuthenticationIntent, requestCode.getCode());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each known code reruns its action only when the result is VWID_AUTHENTICATION_SUCCESS;
        // any other result, such as a cancelled login, drops the action.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VWRequestCode.ACCOUNT_EMAIL_UPDATE.getCode()
                && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            initiateUpdateEmailRequest();
        } else if (requestCode == VWRequestCode.ACCOUNT_DELETE.getCode()
                && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            initiateRemoveAccountRequest();
        } else if (requestCode == VWRequestCode.ACCOUNT_USER_PROFILE.getCode()
                && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            downloadUserProfile();
        }
    }

}
