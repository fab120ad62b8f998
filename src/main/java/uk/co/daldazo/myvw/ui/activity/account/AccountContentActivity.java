/*
 * Hosts one account-related screen, chosen by the AccountDetailsType in the launching intent, with
 * a toolbar title and an optional right action button that hosted fragments can set up. getExtras
 * reads the type and an optional car id. initViewControllers then binds the toolbar views, applies
 * dialog layout params on tablets, registers for back-stack changes and, on first creation only,
 * adds the matching fragment. Whenever the back stack changes, the fragment now on top is told it
 * has become the top fragment.
 */
package uk.co.daldazo.myvw.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.ui.activity.dashboard.DashboardContentActivity;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.account.AccountDetailsFragment;
import uk.co.daldazo.myvw.ui.fragment.account.AccountSettingsPhone;
import uk.co.daldazo.myvw.ui.fragment.account.KeepMeInformedAddressFragment;
import uk.co.daldazo.myvw.ui.fragment.account.KeepMeInformedMobileFragment;
import uk.co.daldazo.myvw.ui.fragment.account.KeepMeInformedTelephoneFragment;
import uk.co.daldazo.myvw.ui.fragment.account.NotificationsAndPreferencesFragment;
import uk.co.daldazo.myvw.ui.fragment.addcar.OrderTrackingNotificationsFragment;
import uk.co.daldazo.myvw.ui.fragment.auth.ChangeEmailFragment;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Activity used to host the Account related fragments
 *
 * @see AccountDetailsFragment
 * @see AccountSettingsPhone
 */
public class AccountContentActivity extends DashboardContentActivity implements FragmentManager.OnBackStackChangedListener,
        android.app.FragmentManager.OnBackStackChangedListener {

    /**
     * Public so other screens can build the launching intent; read back in getExtras.
     */
    public static final String FRAGMENT_TYPE_EXTRA = "fragment_type_extra";
    public static final String KEY_CAR_ID = "carId";
    private TextView mActionButton;
    private TextView mTitle;
    private String carId;

    /**
     * Type of the Fragment which should be displayed
     */
    public enum AccountDetailsType {
        MY_ACCOUNT_DETAILS,
        ACCOUNT_SETTINGS,
        MY_ACCOUNT_CHANGE_EMAIL,
        ACCOUNT_NOTIFICATIONS_PREFERENCES,
        KMI_TEXT,
        KMI_PHONE,
        KMI_POST,
        ORDER_TRACKING_NOTIFICATIONS,
        PRIVACY_POLICY
    }

    /**
     * Set only from the launching intent in getExtras and switched on in initViewControllers, so
     * the intent must carry FRAGMENT_TYPE_EXTRA; a switch on a null enum throws
     * NullPointerException.
     */
    private AccountDetailsType detailsType;

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getSupportFragmentManager();
        // Index of the newest entry: with three entries it is 2, and an empty stack gives -1,
        // which returns without doing anything.
        int last = fm.getBackStackEntryCount() - 1;
        if (last < 0) return;

        FragmentManager.BackStackEntry topFragment = fm.getBackStackEntryAt(last);
        // Looks the fragment up by the back-stack entry's name, so it is only found when the
        // fragment was pushed with its tag as the entry name; otherwise the lookup gives null and
        // the callback is skipped.
        final VWFragment fragment = (VWFragment) fm.findFragmentByTag(topFragment.getName());
        if (fragment != null) {
            fragment.onBecomeTopBackStackFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.activity_pull_in_right, R.anim.activity_push_out_left);
        mActionButton = (TextView) findViewById(R.id.done);
        mTitle = (TextView) findViewById(R.id.title);

        if (DeviceUtils.isTablet()) {
            // On tablets the window takes its layout params from Utils.getDialogLayoutParams.
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }

        // Registered here so later back-stack changes reach onBackStackChanged above.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // A restored instance skips this, because the fragment manager brings back the fragments
        // it held before.
        if (savedInstanceState == null) {
            switch (detailsType) {
                case MY_ACCOUNT_DETAILS:
                    addFragment(AccountDetailsFragment.newInstance(), R.id.content, AccountDetailsFragment.class.getSimpleName());
                    return;
                case ACCOUNT_SETTINGS:
                    addFragment(new AccountSettingsPhone(), R.id.content, NotificationsAndPreferencesFragment.class.getSimpleName());
                    return;
                case MY_ACCOUNT_CHANGE_EMAIL:
                    addFragment(ChangeEmailFragment.newInstance(), R.id.content, ChangeEmailFragment.class.getSimpleName());
                    return;
                case ACCOUNT_NOTIFICATIONS_PREFERENCES:
                    addFragment(new NotificationsAndPreferencesFragment(), R.id.content, NotificationsAndPreferencesFragment.class.getSimpleName());
                    return;
                case ORDER_TRACKING_NOTIFICATIONS:
                    // Only this case uses carId, passing ACCOUNT as the screen the tracking
                    // settings were opened from.
                    addFragment(OrderTrackingNotificationsFragment.newInstance(carId, OrderTrackingNotificationsFragment.TrackingSourceScreen.ACCOUNT), R.id.content, OrderTrackingNotificationsFragment.class.getSimpleName());
                    return;
                case KMI_PHONE:
                    addFragment(new KeepMeInformedTelephoneFragment(), R.id.content, KeepMeInformedTelephoneFragment.class.getSimpleName());
                    return;
                case KMI_POST:
                    addFragment(new KeepMeInformedAddressFragment(), R.id.content, KeepMeInformedAddressFragment.class.getSimpleName());
                    return;
                case KMI_TEXT:
                    addFragment(new KeepMeInformedMobileFragment(), R.id.content, KeepMeInformedMobileFragment.class.getSimpleName());
                    return;
            }
        }
    }

    public void updateNotificationStatus() {
        // Does nothing when no fragment is registered under this tag, for example when a different
        // account screen is showing.
        NotificationsAndPreferencesFragment fragment = (NotificationsAndPreferencesFragment) getSupportFragmentManager().findFragmentByTag(NotificationsAndPreferencesFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.reloadUserProfile();
        }
    }

    public void addFragment(Fragment fragment, String tag) {
        addFragment(fragment, R.id.content, tag, true, R.anim.fragment_slide_in_bottom, R.anim.fragment_slide_out_bottom);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the toolbar TextView bound in initViewControllers instead of the activity
        // title; a call made before that runs finds mTitle still null.
        mTitle.setText(title);
    }

    @Override
    public void getExtras(Intent intent) {
        detailsType = (AccountDetailsType) intent.getSerializableExtra(FRAGMENT_TYPE_EXTRA);
        carId = intent.getStringExtra(KEY_CAR_ID);
    }

    /**
     * Lets hosted fragments reach the right-hand toolbar button directly.
     */
    public View getRightActionButton() {
        return mActionButton;
    }

    /**
     * Each call makes the button visible and replaces the text and listener set by any earlier
     * call.
     */
    public void setUpActionButton(String uiString, View.OnClickListener onClickListener) {
        mActionButton.setVisibility(View.VISIBLE);
        mActionButton.setText(uiString);
        mActionButton.setOnClickListener(onClickListener);
    }
}
