/*
 * Shows the change-email form inside the account settings screen. It logs a screen view, binds the
 * new and confirm address fields that the base class declares, and registers itself as the click
 * handler for the host activity's toolbar action button. A click runs the base class's email check
 * and starts the update request only when that check passes.
 */
package uk.co.daldazo.myvw.ui.fragment.auth;

import android.os.Bundle;
import android.view.View;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.ui.activity.account.AccountContentActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.account.AbstractAccountSettingsFragment;

public class ChangeEmailFragment extends AbstractAccountSettingsFragment implements View.OnClickListener {

    private View updateButton;

    public static VWFragment newInstance() {
        return new ChangeEmailFragment();
    }

    @Override
    public void initViewControllers(View v, Bundle savedInstanceState) {

        VWAnalyticsTrackers.getInstance().trackState("account/account-settings/change-email", "account");

        mNewMailField = (VWFormInputField) v.findViewById(R.id.changeEmailNew);
        mConfirmMailField = (VWFormInputField) v.findViewById(R.id.changeEmailConfirm);

        // disable EditText longclick in order to prevent copy and paste
        mConfirmMailField.getEditText().setLongClickable(false);

        // set up toolbar
        getActivity().setTitle(getString(R.string.change_email_address));
        // The cast assumes the fragment is hosted by AccountContentActivity and would throw with
        // any other activity.
        updateButton = ((AccountContentActivity) getActivity()).getRightActionButton();
        updateButton.setOnClickListener(this);

        ((AccountContentActivity) getActivity()).setUpActionButton(getString(R.string.update), this);
    }

    @Override
    public void onClick(View v) {
        // Only a view with id done starts the update, and an email that fails the check sends no
        // request.
        if (v.getId() == R.id.done) {
            if (isEmailValid()) {
                initiateUpdateEmailRequest();
            }
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_change_email;
    }

}
