/*
 * Screen where the user confirms a telephone number to opt in to phone contact. When the view is
 * set up, the input field is prefilled from the stored user profile, and a clear button empties
 * it. The overridden hooks then validate the number, mark the phone opt-in as true under the key
 * that NotificationsAndPreferencesFragment reads, and supply the phone and optInPhone values as
 * request data.
 */
package uk.co.daldazo.myvw.ui.fragment.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.util.Utils;

public class KeepMeInformedTelephoneFragment extends AbstractKeepMeInformedFragment {
    private VWFormInputField mPhoneInputField;

    @Override
    public void initViewControllers(View fragmentView, Bundle savedInstanceState) {
        super.initViewControllers(fragmentView, savedInstanceState);
        ((TextView) fragmentView.findViewById(R.id.keepMeInformedPhoneTitleHint)).setText(R.string.keep_me_informed_telephone_title_hint);
        this.mPhoneInputField = (VWFormInputField) fragmentView.findViewById(R.id.keepMeInformedPhoneField);
        this.mPhoneInputField.setLabel(getString(R.string.phone));
        fragmentView.findViewById(R.id.keepMeInformedPhoneClear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                KeepMeInformedTelephoneFragment.this.mPhoneInputField.getEditText().setText("");
            }
        });
        this.mPhoneInputField.setTooltipTitle(getString(R.string.signup_tooltip_phone));
        this.mPhoneInputField.setTooltipBody(getString(R.string.signup_tooltip_phone_summary));
        // The profile is fetched through a callback, so the field is filled only once the query
        // finishes; a null profile leaves the field as it was.
        UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
            public void onQueryDone(UserProfile userProfile) {
                if (userProfile != null) {
                    KeepMeInformedTelephoneFragment.this.mPhoneInputField.setText(userProfile.getPhone());
                }
            }
        });
    }

    @Override
    protected boolean fieldsValid() {
        if (TextUtils.isEmpty(this.mPhoneInputField.getText())
                || !FormValidator.isValidSimplePhoneNumber(this.mPhoneInputField.getText())) {
            this.mPhoneInputField.setErrorVisibility(View.VISIBLE);
            if (Utils.isNullOrEmpty(this.mPhoneInputField.getText())) {
                this.mPhoneInputField.setError(getString(R.string.please_complete_home_number));
            } else {
                this.mPhoneInputField.setError(getString(R.string.please_enter_valid_phone));
            }
            return false;
        }
        this.mPhoneInputField.setErrorVisibility(View.GONE);
        return true;
    }

    @Override
    protected void savePreference() {
        // Stores true under the same phone key that NotificationsAndPreferencesFragment reads into
        // its telephone switch, so returning there shows the switch as on.
        VWSharedPreference.saveBooleanPreference(NotificationsAndPreferencesFragment.NOTIFICATION_PHONE_PREFERENCE_KEY, true);
    }

    @Override
    protected HashMap<String, String> getProviderData() {
        HashMap<String, String> data = new HashMap<>();
        data.put("phone", this.mPhoneInputField.getText());
        data.put("optInPhone", "true");
        return data;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.telephone_number);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_keep_me_informed_phone;
    }
}
