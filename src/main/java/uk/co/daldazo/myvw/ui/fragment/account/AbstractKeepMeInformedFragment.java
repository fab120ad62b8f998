/*
 * Base for preference screens that send a map of values from the subclass to the user endpoint in
 * a PUT when the save action is tapped. initViewControllers must run first, because it captures
 * the host as AccountContentActivity and registers this fragment as the save button's listener.
 * onClick then checks fieldsValid and the activity's loading flag before initUpdateRequest sends
 * the body from getAlertPreferencesProvider. A 200 with data caches the returned profile, and a
 * 401 opens VWIdAuthenticationActivity, with onActivityResult retrying the update after success.
 */
package uk.co.daldazo.myvw.ui.fragment.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.HashMap;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.UserProfileParser;
import uk.co.daldazo.myvw.rest.provider.AccountProvider;
import uk.co.daldazo.myvw.rest.provider.VWProvider;
import uk.co.daldazo.myvw.ui.activity.account.AccountContentActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.DeviceUtils;

public abstract class AbstractKeepMeInformedFragment extends VWFragment implements View.OnClickListener {

    /**
     * Assigned in initViewControllers, so it is null until that runs.
     */
    protected AccountContentActivity mActivity;


    @Override
    public void initViewControllers(final View view, final Bundle savedInstanceState) {

        mActivity = (AccountContentActivity) getActivity();
        mActivity.setTitle(getTitle());
        mActivity.setUpActionButton(getString(R.string.save), this);
    }


    @Override
    public void onClick(View v) {
        // Only a click from the view with id done saves; the save is skipped while the activity
        // reports loading, so a second tap during a request does not send another PUT.
        switch (v.getId()) {
            case R.id.done:
                DeviceUtils.hideKeyboard(getActivity());

                if (fieldsValid()) {
                    if (!mActivity.isLoading()) {
                        initUpdateRequest();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        // Skipped on tablets; on phones the host is cast to AccountContentActivity before
        // detaching.
        if (!DeviceUtils.isTablet()) {
            ((AccountContentActivity) getActivity()).updateNotificationStatus(); // Update the icons in the dashboard.
        }
        super.onDetach();
    }

    /**
     * Invoked for every response reaching onResponse, before the status check, so it runs even
     * when the backend did not return 200.
     */
    protected abstract void savePreference();

    /**
     * @return true if there are no validation errors in the fields, false otherwise.
     */
    protected abstract boolean fieldsValid();

    /**
     * @return the Screen title.
     */
    protected abstract String getTitle();

    /**
     * @return the provider content data.
     */
    protected abstract HashMap<String, String> getProviderData();

    private void initUpdateRequest() {

        // The progress bar is shown first; the success path hides it only when the fragment is
        // still added.
        mActivity.showProgressBar();

        final String myVWUuid = AppConfig.getInstance().getMyVWUuid();
        String url = String.format(FeedConfig.get("api/user/5.0/users/%s"), myVWUuid);

        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(mActivity)
                .setParserClass(UserProfileParser.class)
                .setUrl(url)
                .setMethod(Request.Method.PUT)
                .setProvider(getAlertPreferencesProvider())
                .setCallback(new RestResultCallback<UserProfile>() {
                    @Override
                    public void onResponse(RestResponse<UserProfile> response) {

                        // A response arriving after the fragment is removed returns here, before
                        // getString and getActivity, which need an attached fragment.
                        if (!isAdded()) {
                            return;
                        }

                        mActivity.hideProgressBar();
                        savePreference();
                        // Only a 200 with a parsed profile shows the toast and caches the profile;
                        // other codes still set RESULT_OK and close the screen.
                        if (response.getCode() == HttpURLConnection.HTTP_OK && response.getData() != null) {
                            Toast.makeText(mActivity, getString(R.string.your_account_details_are_saved), Toast.LENGTH_SHORT).show();
                            final UserProfile userProfile = response.getData();
                            // Save the updated preferences in the database after they are successfully updated on the backend.
                            UserProfileDaoImpl.getInstance().saveUserProfile(userProfile);
                        }
                        getActivity().setResult(Activity.RESULT_OK);
                        // Tablets finish the whole activity, while phones go back.
                        if (DeviceUtils.isTablet()) {
                            getActivity().finish();
                        } else {
                            getActivity().onBackPressed();
                        }
                    }

                    @Override
                    public void onError(RestResponse response) {
                        mActivity.hideProgressBar();
                        if (response.volleyError != null && response.volleyError.networkResponse != null
                                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.KMI_UPDATE);
                        } else {
                            // An error with no RestError body ends silently. Otherwise the message
                            // defaults to update_car_failed, becomes network_error for the
                            // no-network code, and becomes the server's own message for a 400.
                            RestError error = response.getError();
                            if (error == null) {
                                return;
                            }
                            String errorMessage = getString(R.string.update_car_failed);
                            if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                                errorMessage = getString(R.string.network_error);
                            }
                            if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                                errorMessage = error.getMessage();
                            }
                            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
                        }

                    }

                });

        RestHelper.getInstance().requestAsync(builder);
    }

    private VWProvider getAlertPreferencesProvider() {

        // Wraps the subclass's string map in an AccountProvider, which is sent as the PUT body.
        AccountProvider provider = new AccountProvider();

        HashMap<String, String> jsonMap = getProviderData();

        provider.init(jsonMap);
        return provider;
    }

    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        final Intent vwIdAuthenticationIntent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        startActivityForResult(vwIdAuthenticationIntent, requestCode.getCode());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the KMI_UPDATE code with a successful authentication retries the update; all other
        // results are ignored.
        if (requestCode == VWRequestCode.KMI_UPDATE.getCode()
                && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            initUpdateRequest();
        }
    }

}
