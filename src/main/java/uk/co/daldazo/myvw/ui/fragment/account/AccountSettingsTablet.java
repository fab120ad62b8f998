/*
 * Tablet account settings screen. The email is changed in place through new-email and confirm
 * fields held by `AbstractAccountSettingsFragment`, rather than on a separate screen. Account
 * removal uses the inherited delete dialog.
 */
package uk.co.daldazo.myvw.ui.fragment.account;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import uk.co.daldazo.myvw.R;

public class AccountSettingsTablet extends AbstractAccountSettingsFragment implements View.OnClickListener {

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        mNewMailField = view.findViewById(R.id.accountSettingsNewEmail);
        mConfirmMailField = view.findViewById(R.id.changeEmailConfirm);
        View submitTextView = view.findViewById(R.id.accountSettingsUpdateEmail);
        submitTextView.setOnClickListener(this);
        View accountSettingsRemoveMyAccount = view.findViewById(R.id.accountSettingsRemoveMyAccount);
        accountSettingsRemoveMyAccount.setOnClickListener(this);
        // Turning off long-click on the confirmation field removes its text-selection menu, so the
        // address cannot be pasted into it that way.
        mConfirmMailField.getEditText().setLongClickable(false);
        TextView currentEmail = view.findViewById(R.id.accountSettingsChangeEmail);
        // If the inherited profile is null at this point, the current-email text keeps whatever
        // the layout supplies.
        if (mUserProfile != null) {
            currentEmail.setText(mUserProfile.getEmail());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accountSettingsUpdateEmail:
                // The update request is sent only after the inherited email validation passes.
                if (isEmailValid()) {
                    initiateUpdateEmailRequest();
                }
                break;
            case R.id.accountSettingsRemoveMyAccount:
                showDeleteAccountDialog();
                break;
        }

    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_account_settings;
    }
}
