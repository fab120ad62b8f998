/*
 * Runs the sign-up form. initViewControllers binds the title spinner, the name, email, postcode
 * and phone fields and four contact-preference switches, caps input lengths, fills and locks the
 * email field from the stored user profile, and wires two tappable links. The sign-up button calls
 * initiateRegistrationRequest, which validates the form through step1FieldsValid and skips the
 * request while the activity is loading. It then builds a RegisterUserProvider from the form
 * through getRegistrationProvider and sends it through AuthenticationService. On success the host
 * activity finishes with the registration result code and the first name. On error a toast or an
 * inline email error is shown.
 */
package uk.co.daldazo.myvw.ui.fragment.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.HashMap;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.VolkswagenApp;
import uk.co.daldazo.myvw.analytics.AppsFlyerTracker;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.provider.RegisterUserProvider;
import uk.co.daldazo.myvw.rest.provider.VWProvider;
import uk.co.daldazo.myvw.service.auth.AuthenticationService;
import uk.co.daldazo.myvw.service.auth.ResultCallback;
import uk.co.daldazo.myvw.ui.activity.InformationActivity;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.customview.VWFormSpinner;
import uk.co.daldazo.myvw.ui.customview.VWSwitchExclusive;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.TransitionStyle;
import uk.co.daldazo.myvw.util.Utils;

public class RegistrationFragment extends VWFragment implements View.OnClickListener {

    private VWFormInputField    mFirstNameField;
    private VWFormInputField    mSurNameField;
    private VWFormInputField    mEmailField;
    private VWFormInputField    mPostCodeField;
    private VWFormInputField    mPhoneField;

    private VWFormSpinner       mTitleSpinner;

    private ScrollView mScrollView;
    private VWSwitchExclusive mPostSwitch;
    private VWSwitchExclusive mTelephoneSwitch;
    private VWSwitchExclusive mTextMsgSwitch;
    private VWSwitchExclusive mEmailSwitch;

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        VWAnalyticsTrackers.getInstance().trackState("registration", "welcome");
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_registration;
    }

    /**
     * Host activity, cast once in initViewControllers and null before then; the request callbacks
     * and the privacy link use it for loading state, progress, result, finish and the web page.
     */
    private VWActivity mActivity   = null;

    @Override
    public void initViewControllers(View v, Bundle savedInstanceState) {

        mActivity = (VWActivity) getActivity();

        mScrollView = (ScrollView) v.findViewById(R.id.registrationScrollView);
        mTitleSpinner = (VWFormSpinner) v.findViewById(R.id.title_spinner);
        mFirstNameField = (VWFormInputField) v.findViewById(R.id.registrationFieldFirstName);
        mSurNameField = (VWFormInputField) v.findViewById(R.id.registrationFieldSurname);
        mEmailField = (VWFormInputField) v.findViewById(R.id.registrationFieldEmail);
        mPostCodeField = (VWFormInputField) v.findViewById(R.id.registrationFieldPostCode);
        mPhoneField = (VWFormInputField) v.findViewById(R.id.registrationFieldPhone);
        mPostSwitch = (VWSwitchExclusive) v.findViewById(R.id.postPreference);
        mTelephoneSwitch = (VWSwitchExclusive) v.findViewById(R.id.telephonePreference);
        mTextMsgSwitch = (VWSwitchExclusive) v.findViewById(R.id.textMessagePreference);
        mEmailSwitch = (VWSwitchExclusive) v.findViewById(R.id.emailPreference);

        // Set the filters
        mFirstNameField.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        mSurNameField.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        // The postcode keeps at most 10 characters and also passes through the Utils
        // special-character filter, whose flag is passed as true.
        mPostCodeField.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(10), Utils.getSpecialCharactersRestrictedInputFilter(true)});
        // The phone field is limited only by length here, while its format is checked later by
        // FormValidator in step1FieldsValid.
        mPhoneField.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(13)});

        // The stored profile's email arrives through a callback, so the field may still be empty
        // for a moment after the views are bound.
        UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
            @Override
            public void onQueryDone(UserProfile userProfile) {
                mEmailField.setText(userProfile.getEmail());
            }
        });
        // Only the inner EditText is disabled, so the user cannot edit the address and the value
        // from the stored profile is the one validated and sent.
        mEmailField.getEditText().setEnabled(false);

        String[] elements = getResources().getStringArray(R.array.registration_titles);

        // The titles come from the registration_titles array, and the selected item's text is what
        // isValidTitle checks and what the profile gets.
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.vw_spinner_item, elements);
        adapter.setDropDownViewResource(R.layout.vw_spinner_dropdown_item);

        mTitleSpinner.setAdapter(adapter);

        v.findViewById(R.id.registrationSignUpButton).setOnClickListener(this);

        TypefaceTextView tv = v.findViewById(R.id.keep_me_informed_description);
        String initialText = getString(R.string.account_keep_me_informed_hint);
        // This phrase is passed to AppUtils.prepareClickableLink together with the full hint text
        // and the span that opens the information screen.
        String textToModify = "for more detail tap here";

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, and Android requires that flag outside an activity context.
                Intent intent = new Intent(getContext(), InformationActivity.class)
                        .putExtra("key_title", getString(R.string.keep_me_informed))
                        .putExtra("key_message", getString(R.string.account_keep_me_informed_hint_tooltip))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            }
        };
        AppUtils.prepareClickableLink(tv, initialText, textToModify, span);

        tv = v.findViewById(R.id.keep_me_informed_footnote);
        initialText = getString(R.string.account_keep_me_informed_footnote);
        textToModify = "privacy statement";

        ClickableSpan fightSpecialSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the privacy policy URL from the host activity with a bottom slide-in
                // transition.
                Utils.openWebPage(mActivity, getString(R.string.privacy_policy_url),
                        TransitionStyle.BOTTOM_SLIDE_IN);
            }
        };
        AppUtils.prepareClickableLink(tv, initialText, textToModify, fightSpecialSpan);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.registrationSignUpButton) {
            initiateRegistrationRequest();
        }
    }

    /**
     * Checks every field and switch even after one fails, so all errors show at once, and returns
     * false if any failed. It also paints or clears each error and scrolls to a failing field.
     */
    private boolean step1FieldsValid() {
        String title = mTitleSpinner.getSelectedItem().toString();
        String surname = mSurNameField.getText().trim();
        String firstName = mFirstNameField.getText().trim();
        String email = mEmailField.getText().trim();
        String postCode = mPostCodeField.getText().trim();

        boolean fieldValid = true;
        // Holds -1 while no field has failed; otherwise it holds the Y position of the field to
        // scroll to.
        float y = -1.0f;

        // An invalid title only turns the label and the selected text red. It records the scroll
        // position but does not request focus.
        if (!FormValidator.isValidTitle(title, getActivity())) {
            y = mTitleSpinner.getY();
            mTitleSpinner.getLabelView().setTextColor(getResources().getColor(R.color.red));
            ((TextView) mTitleSpinner.getSpinner().getSelectedView()).setTextColor(getResources().getColor(R.color.red));
            fieldValid = false;
        } else {
            mTitleSpinner.getLabelView().setTextColor(getResources().getColor(R.color.form_label_color));
        }

        // The first-name check takes the scroll target and focus whenever it fails. From the
        // surname on, a failing field takes them only while fieldValid is still true, so an
        // earlier failure keeps them.
        if (!FormValidator.isValidFirstName(firstName)) {
            y = mFirstNameField.getY();
            mFirstNameField.getEditText().requestFocus();
            mFirstNameField.setError(String.format(getString(R.string.please_complete_formatted), getString(R.string.first_name).toLowerCase()));
            mFirstNameField.setErrorVisibility(View.VISIBLE);
            fieldValid = false;
        } else {
            mFirstNameField.setErrorVisibility(View.GONE);
        }

        if (!FormValidator.isValidLastName(surname)) {
            if (fieldValid) {
                y = mSurNameField.getY();
                mSurNameField.getEditText().requestFocus();
            }
            mSurNameField.setError(String.format(getString(R.string.please_complete_formatted),
                    getString(R.string.last_name).toLowerCase()));
            mSurNameField.setErrorVisibility(View.VISIBLE);
            fieldValid = false;
        } else {
            mSurNameField.setErrorVisibility(View.GONE);
        }

        String phone = mPhoneField.getText();
        // && binds tighter than ||, so the phone fails when the text or telephone switch is yes
        // and the number is invalid, or when any non-empty number is invalid. With both switches
        // on no and an empty phone it passes; with the entry abc it fails whatever the switches
        // say.
        if ((mTextMsgSwitch.switchState() == VWSwitchExclusive.SwitchExclusiveState.POSITIVE
                || mTelephoneSwitch.switchState() == VWSwitchExclusive.SwitchExclusiveState.POSITIVE) && !FormValidator.isValidPhoneNumber(phone)
                || !Utils.isNullOrEmpty(phone) && !FormValidator.isValidPhoneNumber(phone)) {
            if (fieldValid) {
                y = mPhoneField.getY();
                mPhoneField.getEditText().requestFocus();
            }
            mPhoneField.setError(getString(R.string.please_provide_a_valid_phone_number));
            mPhoneField.setErrorVisibility(View.VISIBLE);
            fieldValid = false;
        } else {
            mPhoneField.setErrorVisibility(View.GONE);
        }

        if (!FormValidator.isValidEmail(email)) {
            if (fieldValid) {
                y = mEmailField.getY();
                mEmailField.getEditText().requestFocus();
            }
            // An empty email gets the please-complete message, and a non-empty but malformed one
            // gets the valid-address message; the postcode check below follows the same rule.
            String messageToSet = TextUtils.isEmpty(email) ?
                    String.format(getString(R.string.please_complete_formatted), getString(R.string.email).toLowerCase())
                    : getString(R.string.please_enter_valid_email_address);
            mEmailField.setError(messageToSet);
            mEmailField.setErrorVisibility(View.VISIBLE);
            fieldValid = false;
        } else {
            mEmailField.setErrorVisibility(View.GONE);
        }

        if (!FormValidator.isValidPostCode(postCode)) {
            if (fieldValid) {
                y = mPostCodeField.getY();
                mPostCodeField.getEditText().requestFocus();
            }
            String messageToSet = TextUtils.isEmpty(postCode) ?
                    String.format(getString(R.string.please_complete_formatted), getString(R.string.post_code).toLowerCase())
                    : getString(R.string.postcode_not_valid);
            mPostCodeField.setError(messageToSet);
            mPostCodeField.setErrorVisibility(View.VISIBLE);
            fieldValid = false;
        } else {
            mPostCodeField.setErrorVisibility(View.GONE);
        }

        // The scroll happens before the switch checks, so an unselected switch marks the form
        // invalid without moving the view.
        if (y != -1.0f) {
            mScrollView.smoothScrollTo(0, (int) y);
        }

        // Each of the four preference switches must be set to yes or no, and leaving any one
        // unselected fails the form.
        if (mEmailSwitch.switchState() == VWSwitchExclusive.SwitchExclusiveState.UNSELECTED) {
            mEmailSwitch.showError(true);
            fieldValid = false;
        } else {
            mEmailSwitch.showError(false);
        }

        if (mTelephoneSwitch.switchState() == VWSwitchExclusive.SwitchExclusiveState.UNSELECTED) {
            mTelephoneSwitch.showError(true);
            fieldValid = false;
        } else {
            mTelephoneSwitch.showError(false);
        }

        if (mPostSwitch.switchState() == VWSwitchExclusive.SwitchExclusiveState.UNSELECTED) {
            mPostSwitch.showError(true);
            fieldValid = false;
        } else {
            mPostSwitch.showError(false);
        }

        if (mTextMsgSwitch.switchState() == VWSwitchExclusive.SwitchExclusiveState.UNSELECTED) {
            mTextMsgSwitch.showError(true);
            fieldValid = false;
        } else {
            mTextMsgSwitch.showError(false);
        }

        return fieldValid;
    }

    private void initiateRegistrationRequest() {

        // Validation runs before the loading check, so errors are still painted while an earlier
        // request is in flight.
        final boolean step1Valid = step1FieldsValid();
        // The first name is read now so that the success callback puts the value from the time of
        // submission into the result.
        final String firstName = mFirstNameField.getText().trim();

        if (!step1Valid) {
            return;
        }

        /**
         * A new request is not started while a previous one is still being processed
         */
        if (mActivity.isLoading()) {
            return;
        }

        // The progress bar is hidden again at the start of both callbacks.
        mActivity.showProgressBar();

        VWProvider provider = getRegistrationProvider();


        AuthenticationService.getInstance().register(provider, new ResultCallback<UserProfile, RestResponse>() {
            @Override
            public void onSuccess(UserProfile profile) {

                mActivity.hideProgressBar();

                // finish with the registration result
                Intent intent = new Intent();
                intent.putExtra("first_name", firstName);
                // The caller receives REG_SUCCESS with the first name in the first_name extra, and
                // the activity is then finished.
                mActivity.setResult(VWResultCode.REG_SUCCESS.getCode(), intent);

                mActivity.finish();

                // Both analytics events are sent only on success, after finish has been called.
                // The AppsFlyer event carries an empty value map.
                VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsEventSignUpButtonTapped","registration","1","true");

                HashMap<String, Object> eventValue = new HashMap<>();
                AppsFlyerTracker.getInstance().trackEvent(
                        VolkswagenApp.getInstance().getApplicationContext(),
                        "accountCreate", eventValue);

            }

            @Override
            public void onError(RestResponse error) {

                mActivity.hideProgressBar();

                RestError restError = error.getError();
                // An error without a RestError body ends here, with the progress bar hidden and no
                // message shown.
                if (restError == null) {
                    return;
                }

                String message;

                // A network-unavailable code is checked first, so it shows the network toast
                // whatever the error body's code is.
                if (error.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {

                    message = mActivity.getString(R.string.network_error);
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

                } else if ("registerCommand.username.unique".equals(restError.getCode())) {

                    // A duplicate username is shown inline under the email field, and the form
                    // scrolls back up to that field instead of showing a toast.
                    message = getString(R.string.register_command_username_unique);
                    mEmailField.setError(message);
                    mEmailField.setErrorVisibility(View.VISIBLE);
                    mScrollView.smoothScrollTo(0, (int) mEmailField.getY());
                    return;

                } else {

                    // Any other error shows the server's own message in a short toast.
                    message = restError.getMessage();
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * A switch set to POSITIVE gives true, and anything else gives false. Because step1FieldsValid
     * runs first and rejects unselected switches, false here always means the user chose no.
     */
    private VWProvider getRegistrationProvider() {

        Boolean permission_email = mEmailSwitch.switchState() == VWSwitchExclusive.SwitchExclusiveState.POSITIVE;
        Boolean permission_phone = mTelephoneSwitch.switchState() == VWSwitchExclusive.SwitchExclusiveState.POSITIVE;
        Boolean permission_post = mPostSwitch.switchState() == VWSwitchExclusive.SwitchExclusiveState.POSITIVE;
        Boolean permission_text = mTextMsgSwitch.switchState() == VWSwitchExclusive.SwitchExclusiveState.POSITIVE;

        // Text fields are trimmed before they go into the profile, while the title is taken from
        // the spinner as it stands.
        UserProfile userProfile = UserProfile.builder()
                .title(mTitleSpinner.getSelectedItem().toString())
                .firstName(mFirstNameField.getText().trim())
                .surname(mSurNameField.getText().trim())
                .email(mEmailField.getText().trim())
                .postcode(mPostCodeField.getText().trim())
                .phone(mPhoneField.getText().trim())
                .optInEmail(permission_email)
                .optInPhone(permission_phone)
                .optInPost(permission_post)
                .optInText(permission_text)
                .build();

        RegisterUserProvider provider = new RegisterUserProvider();
        // The provider is initialised with the profile before it is returned, and register uses it
        // in that state.
        provider.init(userProfile);

        return provider;
    }
}
