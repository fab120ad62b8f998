/*
 * Account dashboard list whose rows open the details, settings and notifications screens or ask to
 * confirm logout. A tapped row is matched by comparing its text with string resources, so the
 * items array and those strings must agree. In dual mode the chosen fragment replaces the
 * right-hand pane of AccountDashboardActivity; otherwise AccountContentActivity is started with
 * the screen type as an extra. The host must be an AccountDashboardActivity that also implements
 * OnEditDetailsClickListener.
 */
package uk.co.daldazo.myvw.ui.fragment.account;

import android.animation.IntEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.ui.activity.account.AccountContentActivity;
import uk.co.daldazo.myvw.ui.activity.account.AccountDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.AbstractDashboardActivity;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.AbstractDashboardFragment;

public class AccountDashboardFragment extends AbstractDashboardFragment {

    private OnEditDetailsClickListener mListener;
    private AccountDashboardActivity accountDashboardActivity;
    private boolean isDualMode;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_account_dashboard;
    }

    @Override
    protected int getListId() {
        return R.id.account_dashboard_list;
    }

    @Override
    protected int getListHeaderResId() {
        return R.layout.fragment_account_dashboard_list_header;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // This cast sits outside the try, so a host that is not an AccountDashboardActivity
            // fails here with a plain ClassCastException; only the listener cast below gets the
            // explanatory message.
            accountDashboardActivity = (AccountDashboardActivity) context;
        }
        try {
            if (context instanceof Activity) {
                mListener = (OnEditDetailsClickListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnEditDetailsClickListener");
        }
    }

    @Override
    public void initViewControllers(View view, Bundle bundle) {
        super.initViewControllers(view, bundle);
        // The static flag is copied once during view setup, so a later change to it is not seen
        // until the views are set up again.
        isDualMode = AbstractDashboardActivity.IS_DUAL_MODE;
    }

    @Override
    protected String[] getDataArray() {
        return getResources().getStringArray(R.array.account_list_items);
    }

    @Override
    protected IntEvaluator getHeroImageEvaluator(final View header) {
        return new AbstractDashboardFragment.HeightEvaluator(header);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Taps are ignored while the host reports loading, so nothing is highlighted or opened.
        if (mActivity.isLoading()) {
            return;
        }

        // Row 0 is treated as the header: the selection index is position minus one, so tapping
        // the header marks -1 and stops. For example, position 2 selects and reads mListData[1].
        mListAdapter.setSelectedIndex(position - 1);
        mListAdapter.notifyDataSetChanged();

        if (position == 0) {
            return;
        }

        String itemSelected = mListData[position - 1];

        // The comparison ignores case; a row whose text matches none of the four strings is only
        // highlighted.
        if (itemSelected.equalsIgnoreCase(getString(R.string.log_out))) {
            showLogoutConfirmationDialog();
        } else if (itemSelected.equalsIgnoreCase(getString(R.string.my_details))) {
            showFragment(AccountContentActivity.AccountDetailsType.MY_ACCOUNT_DETAILS, AccountDetailsFragment.newInstance());
        } else if (itemSelected.equalsIgnoreCase(getString(R.string.account_settings))) {
            showFragment(AccountContentActivity.AccountDetailsType.ACCOUNT_SETTINGS, new AccountSettingsTablet());
        } else if (itemSelected.equalsIgnoreCase(getString(R.string.notifications_and_preferences))) {
            showFragment(AccountContentActivity.AccountDetailsType.ACCOUNT_NOTIFICATIONS_PREFERENCES, new NotificationsAndPreferencesFragment());
        }

    }

    private void showFragment(AccountContentActivity.AccountDetailsType accountDetailsType, VWFragment mFragment) {
        if (isDualMode) {
            // The null check applies only in dual mode; the single-pane path ignores the fragment
            // and passes only the type.
            if (mFragment == null)
                return;
            accountDashboardActivity.replaceFragment(
                    mFragment,
                    R.id.dashboard_content_right_wrap,
                    mFragment.getClass().getSimpleName(),
                    false);

        } else {
            Intent accountDetailsIntent = new Intent(accountDashboardActivity, AccountContentActivity.class);
            // The enum type is passed as a serializable extra, so the new activity decides which
            // screen to show.
            accountDetailsIntent.putExtra("fragment_type_extra", accountDetailsType);
            startActivity(accountDetailsIntent);
        }
    }

    /**
     * Confirming records the logout analytics event and then logs out; cancelling does nothing.
     * Unlike the dialogs in the settings base class, this one keeps its default cancelable
     * setting.
     */
    private void showLogoutConfirmationDialog() {
        final String title = getString(R.string.confirm_logout);
        final String negativeLabel = getString(R.string.cancel);
        final String positiveLabel = getString(R.string.confirm);
        final String message = getString(R.string.are_you_sure_you_want_to_logout);

        CustomDialogFragment dialogFragment = CustomDialogFragment.create(title,
                message,
                positiveLabel,
                negativeLabel);

        dialogFragment.setDialogListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositiveButtonClick() {
                VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsLoggedOut", "account/account-settings", "1");
                // Logout
                VWIDAuthentication auth = VWIDAuthentication.getInstance();
                auth.logout(mActivity, null);
            }

            @Override
            public void onNegativeButtonClick() {
                // Do Nothing
            }

        });
        dialogFragment.show(mActivity.getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }

}
