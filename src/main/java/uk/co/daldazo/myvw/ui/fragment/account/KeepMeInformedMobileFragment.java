/*
 * Mobile-number step of the keep-me-informed flow. It labels the phone field, adds a clear button
 * and tooltip, and prefills the number from the stored profile. It also provides the hooks
 * declared by `AbstractKeepMeInformedFragment`: title, validation, the request fields that opt
 * into text messages, and the local flag recording that choice. Unlike the account details screen,
 * an empty number is rejected here.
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

public class KeepMeInformedMobileFragment extends AbstractKeepMeInformedFragment {
    private VWFormInputField mPhoneInputField;

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        super.initViewControllers(view, savedInstanceState);
        TextView keepMeInformedPhoneTitleHint = view.findViewById(R.id.keepMeInformedPhoneTitleHint);
        keepMeInformedPhoneTitleHint.setText(R.string.keep_me_informed_mobile_title_hint);
        mPhoneInputField = view.findViewById(R.id.keepMeInformedPhoneField);
        mPhoneInputField.setLabel(getString(R.string.phone));
        // The clear button empties the underlying edit text.
        view.findViewById(R.id.keepMeInformedPhoneClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPhoneInputField.getEditText().setText("");
            }
        });
        mPhoneInputField.setTooltipTitle(getString(R.string.kmi_tooltip_mobile));
        mPhoneInputField.setTooltipBody(getString(R.string.kmi_tooltip_mobile_summary));
        // Prefills the number when it returns. A null profile leaves the field empty, and a stored
        // number is shown even if it would fail validation.
        UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
            @Override
            public void onQueryDone(UserProfile profile) {
                if (profile != null) {
                    mPhoneInputField.setText(profile.getPhone());
                }
            }
        });
    }

    @Override
    protected String getTitle() {
        return getString(R.string.phone);
    }

    @Override
    protected boolean fieldsValid() {
        // Fails on an empty value or on one that fails the simple phone check. The message is
        // chosen by emptiness: an empty field gets the complete-number text, while a non-empty
        // invalid value gets the valid-phone text.
        if (TextUtils.isEmpty(mPhoneInputField.getText()) ||
                !FormValidator.isValidSimplePhoneNumber(mPhoneInputField.getText())) {
            mPhoneInputField.setErrorVisibility(View.VISIBLE);
            if (Utils.isNullOrEmpty(mPhoneInputField.getText())) {
                mPhoneInputField.setError(getString(R.string.please_complete_home_number));
            }
            else {
                mPhoneInputField.setError(getString(R.string.please_enter_valid_phone));
            }
            return false;
        }
        else {
            // On success the error is hidden, clearing any message left by an earlier failed
            // attempt.
            mPhoneInputField.setErrorVisibility(View.GONE);
            return true;
        }
    }

    @Override
    protected void savePreference() {
        // Records locally that text notifications were chosen.
        VWSharedPreference.saveBooleanPreference("notify_text", true);
    }

    @Override
    protected HashMap<String, String> getProviderData() {
        // Sends the entered number under `phone` and always adds `optInText` as the string "true".
        HashMap<String, String> postData = new HashMap<>();
        postData.put("phone", mPhoneInputField.getText());
        postData.put("optInText", "true");
        return postData;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_keep_me_informed_phone;
    }
}
