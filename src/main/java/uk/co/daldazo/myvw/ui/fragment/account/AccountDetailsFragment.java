/*
 * Displays the signed-in user's stored profile and lets them edit the phone number and address,
 * while title, name and email are shown read-only. The profile is loaded asynchronously from the
 * local database into `userProfile`. On save, `fieldsAreValid` checks the form and copies it into
 * that same object. `saveAccountDetails` then sends it through `UserProfileServiceImpl`, and on
 * HTTP 200 writes a copy back to the database. The screen also offers account removal: a
 * confirmation dialog leads to a DELETE request and then logout. A 401 from either request opens
 * the authentication screen, and `onActivityResult` replays the interrupted save or delete once
 * that screen reports success.
 */
package uk.co.daldazo.myvw.ui.fragment.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.Date;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.VWStringParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.service.auth.ResultCallback;
import uk.co.daldazo.myvw.service.auth.UserProfileServiceImpl;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.AccountContentActivity;
import uk.co.daldazo.myvw.ui.activity.account.AccountDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.AbstractDashboardActivity;
import uk.co.daldazo.myvw.ui.customview.AddressFormWidget;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.TransitionStyle;
import uk.co.daldazo.myvw.util.Utils;

public class AccountDetailsFragment extends VWFragment implements View.OnClickListener {

    /**
     * Set in `onAttach`. It is false under `AccountContentActivity`, copies the dashboard's
     * dual-mode flag under `AccountDashboardActivity`, and stays at its default false for any
     * other host. It decides whether save is wired to an in-layout button or to the host
     * activity's action button.
     */
    private boolean      isDualMode;
    private Spinner      mTitleSpinner;
    private VWFormInputField mFirstName, mLastName, mEmail;
    private AddressFormWidget mAddressWidget;
    private VWFormInputField  mTelephoneField;
    private String[]         mTitles;
    /**
     * Only read in `fieldsAreValid`, where a non-null value is formatted into the profile's date
     * of birth; while null, the stored date of birth is left as it is.
     */
    private Date             mCalendarSelectedDate;
    private VWActivity       mActivity;
    /**
     * Stays null until the database query in `initViewControllers` returns; while it is null,
     * binding and saving both do nothing.
     */
    private UserProfile      userProfile;
    private UserProfileServiceImpl userProfileService;
    public static AccountDetailsFragment newInstance() {
        AccountDetailsFragment fragment = new AccountDetailsFragment();
        // Gives the fragment an empty arguments bundle, so `getArguments()` is non-null even
        // though nothing is read from it here.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AccountContentActivity) {
            isDualMode = false;
        }
        else if (activity instanceof AccountDashboardActivity) {
            isDualMode = AbstractDashboardActivity.IS_DUAL_MODE;
        }
    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("account/my-details", "account");

        // Setup references for later
        userProfileService = new UserProfileServiceImpl();

        // Casts the host to `VWActivity`; the progress bar, loading check and string lookups used
        // later all go through this reference.
        mActivity = (VWActivity) getActivity();

        getActivity().setTitle(R.string.my_details);

        mTitleSpinner = (Spinner) view.findViewById(R.id.title_spinner);
        // Title, first name, last name and email are disabled here. They are still written back
        // into the profile on save, so they round-trip their loaded values unchanged.
        mTitleSpinner.setEnabled(false);
        mFirstName = view.findViewById(R.id.my_account_detail_first_name);
        mLastName = view.findViewById(R.id.my_account_detail_last_name);
        mEmail = view.findViewById(R.id.my_account_detail_email);

        mFirstName.getEditText().setEnabled(false);
        mLastName.getEditText().setEnabled(false);
        mEmail.getEditText().setEnabled(false);

        TextView privacyButton = view.findViewById(R.id.privacyPolicyButton);
        privacyButton.setOnClickListener(this);

        final int textColor = getResources().getColor(R.color.form_text_color);
        mFirstName.getEditText().setTextColor(textColor);
        mLastName.getEditText().setTextColor(textColor);
        mEmail.getEditText().setTextColor(textColor);

        TypefaceTextView whyCantChanged = view.findViewById(R.id.my_account_detail_why_can_not_change);
        whyCantChanged.setOnClickListener(this);

        mTelephoneField = view.findViewById(R.id.my_account_details_telephone);
        // Restricts the telephone field to the characters allowed by the numbers-only filter.
        // Format is still checked separately in `fieldsAreValid`.
        mTelephoneField.getEditText().setFilters(new InputFilter[]{Utils.getInputFilterForNumbersOnly(false)});

        mAddressWidget = view.findViewById(R.id.my_account_details_address_widget);
        mAddressWidget.getHouseNoField().setHint(getString(R.string.optional));

        // The spinner is built from this same array, so a spinner position is a valid index into
        // `mTitles`. Both the title matching in `bindAccountDetails` and the title write in
        // `fieldsAreValid` depend on that.
        mTitles = getResources().getStringArray(R.array.registration_titles);
        ArrayAdapter<String> titlesAdapter = new ArrayAdapter<>(getActivity(), R.layout.vw_spinner_item_disabled, mTitles);
        mTitleSpinner.setAdapter(titlesAdapter);
        // The callback hides the progress bar and fills the form. Until it fires, `userProfile` is
        // null and a save click is ignored.
        UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
            @Override
            public void onQueryDone(UserProfile profile) {
                mActivity.hideProgressBar();
                userProfile = profile;
                bindAccountDetails();
            }
        });

        if (isDualMode) {
            View saveDetailsBtn = view.findViewById(R.id.saveDetailsBtn);
            saveDetailsBtn.setOnClickListener(this);
        }
        else {
            ((AccountContentActivity) getActivity()).setUpActionButton(getString(R.string.save), this);
        }

        View accountSettingsRemoveMyAccount = view.findViewById(R.id.accountSettingsRemoveMyAccount);
        accountSettingsRemoveMyAccount.setOnClickListener(this);

    }

    /**
     * Copies the profile into the form. The stored title is matched case-insensitively: a stored
     * "mr" selects an entry "Mr". With no match, the spinner keeps its current selection, and that
     * entry is what a later save writes back as the title.
     */
    private void bindAccountDetails() {
        if (userProfile == null)
            return;
        mFirstName.setText(userProfile.getFirstName());
        mLastName.setText(userProfile.getSurname());
        mEmail.setText(userProfile.getEmail());
        mTelephoneField.setText(userProfile.getPhone());
        mAddressWidget.bindValues(userProfile.getHouseNumber(),
                userProfile.getStreet(),
                userProfile.getStreet2(),
                userProfile.getCity(),
                userProfile.getCounty(),
                userProfile.getPostcode());
        String title = userProfile.getTitle();
        for (int i = 0; i < mTitles.length; i++) {
            if (mTitles[i].equalsIgnoreCase(title)) {
                mTitleSpinner.setSelection(i);
                break;
            }
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_account_user_details;
    }

    @Override
    public void onClick(final View v) {
        // Hides the keyboard for every click, before dispatching on the view id.
        DeviceUtils.hideKeyboard(getActivity());
        switch (v.getId()) {
            case R.id.my_account_detail_why_can_not_change:
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.why_cant_i_change_my_name)
                        .setMessage(mActivity.getString(R.string.why_cant_i_change_this_copy))
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .show();
                break;

            case R.id.privacyPolicyButton:
                Utils.openWebPage(mActivity, getString(R.string.privacy_policy_url), TransitionStyle.BOTTOM_SLIDE_IN);
                return;

            // The action-button id and the in-layout button id both lead to the same save.
            case R.id.done:
            case R.id.saveDetailsBtn:
                saveAccountDetails();
                break;
            case R.id.accountSettingsRemoveMyAccount:
                showDeleteAccountDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the address check and the phone check without stopping at the first failure, so both
     * sets of errors can show at once. An empty phone number passes; a non-empty one must pass the
     * simple phone format check. Only when everything passes are the form values copied into
     * `userProfile`, so a failed validation leaves the profile object untouched.
     */
    private boolean fieldsAreValid() {
        String telephoneNumber = mTelephoneField.getText();
        boolean isValid = true;

        if (!mAddressWidget.validateFields(true)) {
            isValid = false;
        }

        if (!TextUtils.isEmpty(telephoneNumber) && !FormValidator.isValidSimplePhoneNumber(telephoneNumber)) {
            mTelephoneField.setError(getString(R.string.please_provide_a_valid_phone_number));
            mTelephoneField.setErrorVisibility(View.VISIBLE);
            isValid = false;
        }
        else {
            mTelephoneField.setErrorVisibility(View.GONE);
        }

        if (isValid) {
            // Uses the spinner position as an index into `mTitles`; this is valid because the
            // adapter was built from that array.
            userProfile.setTitle(mTitles[mTitleSpinner.getSelectedItemPosition()]);
            userProfile.setFirstName(mFirstName.getText());
            userProfile.setSurname(mLastName.getText());
            userProfile.setEmail(mEmail.getText());
            if (mCalendarSelectedDate != null) {
                userProfile.setDateOfBirth(AppUtils.getBackendDateFormat(mCalendarSelectedDate));
            }
            userProfile.setPhone(telephoneNumber);
            userProfile.setHouseNumber(mAddressWidget.getHouseNo());
            userProfile.setStreet2(mAddressWidget.getAddress2());
            userProfile.setStreet(mAddressWidget.getAddress1());
            userProfile.setCity(mAddressWidget.getTown());
            userProfile.setPostcode(mAddressWidget.getPostCode());
            userProfile.setCounty(mAddressWidget.getCounty());
        }
        return isValid;
    }

    private void saveAccountDetails() {
        // The null check comes first because `fieldsAreValid` writes into `userProfile`.
        // Validation runs before the loading check, so field errors still appear while a request
        // is in flight. The loading check stops a second save from being sent on top of the first.
        if (userProfile != null && fieldsAreValid() && !mActivity.isLoading()) {
            mActivity.showProgressBar();
            userProfileService.saveUserProfile(mActivity, userProfile, new ResultCallback<RestResponse <UserProfile>, RestResponse>() {
                @Override
                public void onSuccess(RestResponse<UserProfile> response) {
                    // Only an HTTP 200 leads to the database write and the confirmation toast.
                    if (response.getCode() == HttpURLConnection.HTTP_OK) {
                        // Save user profile to DB
                        UserProfileDaoImpl.getInstance().saveUserProfileAsync(userProfile.clone(), new QueryResultCallback<UserProfile>() {
                            @Override
                            public void onQueryDone(UserProfile profile) {
                                mActivity.hideProgressBar();
                                Toast.makeText(mActivity,
                                        mActivity.getString(R.string.your_account_details_are_saved),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void onError(RestResponse response) {
                    // Skips all UI work if the fragment is no longer attached when the error
                    // arrives.
                    if (!isAdded()) return;
                    mActivity.hideProgressBar();
                    // A 401 in Volley's network response sends the user to authenticate. The
                    // request code lets `onActivityResult` retry the save afterwards.
                    if (response.volleyError != null && response.volleyError.networkResponse != null
                            && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        presentVWIDAuthenticationForRequestCode(VWRequestCode.ACCOUNT_DETAILS_USER_PROFILE);
                    } else {
                        RestError error = response.getError();
                        // With no `RestError` attached, the progress bar is hidden but no message
                        // is shown.
                        if (error == null) {
                            return;
                        }
                        // The message starts as the generic server error. The network-unavailable
                        // code switches it to the network error. A 400 uses the server's own
                        // message instead. For example, a 500 with an error body shows the generic
                        // server-error text.
                        String errMsg = mActivity.getString(R.string.server_error);
                        if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE)
                        {
                            errMsg = mActivity.getString(R.string.network_error);
                        }
                        else if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST)
                        {
                            errMsg = error.getMessage();
                        }

                        Toast.makeText(mActivity, errMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
    /**
     * The dialog cannot be dismissed by tapping outside or pressing back, so the user must choose
     * a button. Only the positive button does anything, which is starting the removal request.
     */
    protected void showDeleteAccountDialog() {
        CustomDialogFragment customDialogFragment = CustomDialogFragment.create(getString(R.string.remove_my_account_dialog_title),
                getString(R.string.remove_my_account_dialog_message),
                getString(R.string.im_sure),
                getString(R.string.no));
        customDialogFragment.setDialogListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositiveButtonClick() {
                initiateRemoveAccountRequest();
            }

            @Override
            public void onNegativeButtonClick() {

            }
        });
        customDialogFragment.setCancelable(false);
        customDialogFragment.show(mActivity.getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }

    private void initiateRemoveAccountRequest() {
        // Inserts the stored user UUID into the `%s` slot of the configured users endpoint.
        String accountUpdateUrl = String.format(FeedConfig.get("api/user/5.0/users/%s"), AppConfig.getInstance().getMyVWUuid());
        // The DELETE response body is read with `VWStringParser`, and any successful response
        // leads to logout.
        RestHelper.getInstance().requestAsync(new RestRequest.Builder()
                .setActivity(mActivity)
                .setMethod(Request.Method.DELETE)
                .setUrl(accountUpdateUrl)
                .setProvider(new DefaultRequestProvider())
                .setParserClass(VWStringParser.class)
                .setCallback(new RestResultCallback<UserProfile>() {
                    @Override
                    public void onResponse(RestResponse<UserProfile> response) {
                        // Records the removal event, hides the progress bar, then logs out through
                        // `VWIDAuthentication`.
                        VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsAccountRemoved", "account/account-settings", "1");
                        mActivity.hideProgressBar();
                        VWIDAuthentication.getInstance().logout(mActivity, null);
                    }

                    @Override
                    public void onError(RestResponse response) {
                        // Only a 401 is acted on, by sending the user to authenticate before a
                        // retry. Other failures just hide the progress bar.
                        mActivity.hideProgressBar();
                        if (response.volleyError != null && response.volleyError.networkResponse != null
                                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.ACCOUNT_DELETE);
                        }
                    }
                }));
    }

    /**
     * The numeric code of the `VWRequestCode` becomes the request code, which `onActivityResult`
     * compares against to decide which action to replay.
     */
    public void presentVWIDAuthenticationForRequestCode(final VWRequestCode requestCode) {
        Intent intent = new Intent(getActivity(), VWIdAuthenticationActivity.class);
        startActivityForResult(intent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each check needs both the matching request code and the authentication-success result.
        // Any other result, such as the user backing out, replays nothing.
        if (requestCode == VWRequestCode.ACCOUNT_DETAILS_USER_PROFILE.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            this.saveAccountDetails();
        }
        if (requestCode == VWRequestCode.ACCOUNT_DELETE.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            initiateRemoveAccountRequest();
        }
    }

}
