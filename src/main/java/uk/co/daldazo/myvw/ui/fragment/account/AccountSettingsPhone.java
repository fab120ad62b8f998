/*
 * Phone-layout account settings screen. It shows the current email from the profile held by
 * `AbstractAccountSettingsFragment`. The email cell opens `ChangeEmailFragment`, and the
 * remove-account row uses the inherited delete dialog.
 */
package uk.co.daldazo.myvw.ui.fragment.account;

import android.os.Bundle;
import android.view.View;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.ui.activity.account.AccountContentActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormCell;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.auth.ChangeEmailFragment;

public class AccountSettingsPhone extends AbstractAccountSettingsFragment implements View.OnClickListener {

    private VWFormCell emailForm;

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {

        VWAnalyticsTrackers.getInstance().trackState("account/account-settings", "account");
        emailForm = view.findViewById(R.id.accountSettingsChangeEmail);
        // Binds the profile before the click listeners are attached; with no profile yet, the
        // email cell keeps its layout value.
        bindUserProfile();

        emailForm.setOnClickListener(this);
        View accountSettingsRemoveMyAccount = view.findViewById(R.id.accountSettingsRemoveMyAccount);
        accountSettingsRemoveMyAccount.setOnClickListener(this);

        getActivity().setTitle(R.string.account_settings);
    }

    @Override
    protected void bindUserProfile() {
        // Lets the parent bind its part first, then adds the email when `mUserProfile` is present.
        super.bindUserProfile();
        if (mUserProfile != null) {
            emailForm.setValue(mUserProfile.getEmail());
        }
    }

    @Override
    public void onClick(View view) {

        VWFragment fragment = null;
        switch (view.getId()) {
            case R.id.accountSettingsChangeEmail:
                fragment = ChangeEmailFragment.newInstance();
                break;
            case R.id.accountSettingsRemoveMyAccount:
                showDeleteAccountDialog();
                break;
        }

        // Only the change-email case sets `fragment`. The removal case shows a dialog and adds
        // nothing to the back stack.
        if (fragment != null) {
            ((AccountContentActivity) getActivity()).addFragment(fragment, R.id.content, fragment.getClass().getSimpleName(), true, R.anim.activity_pull_in_right, R.anim.activity_push_out_right);
        }
    }

    @Override
    public void onBecomeTopBackStackFragment() {
        super.onBecomeTopBackStackFragment();
        getActivity().setTitle(getString(R.string.account_settings));
        ((AccountContentActivity) getActivity()).getRightActionButton().setVisibility(View.INVISIBLE);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_account_settings;
    }
}
