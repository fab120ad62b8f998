/*
 * Account dashboard screen built on AbstractDashboardActivity, passing the hero image URL from its
 * launching intent to the dashboard fragment as arguments. In dual mode the account details
 * fragment sits in the right pane beside the dashboard. Otherwise, editing details opens
 * AccountContentActivity on the MY_ACCOUNT_DETAILS screen. A static flag records whether an
 * instance has been launched and not yet destroyed.
 */
package uk.co.daldazo.myvw.ui.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.ui.activity.dashboard.AbstractDashboardActivity;
import uk.co.daldazo.myvw.ui.fragment.account.AccountDashboardFragment;
import uk.co.daldazo.myvw.ui.fragment.account.AccountDetailsFragment;
import uk.co.daldazo.myvw.ui.fragment.account.OnEditDetailsClickListener;
import uk.co.daldazo.myvw.ui.fragment.dashboard.AbstractDashboardFragment;

/**
 * Activity to host the Account Dashboard.
 *
 * @see AccountDetailsFragment
 */
public class AccountDashboardActivity extends AbstractDashboardActivity implements OnEditDetailsClickListener {

    /**
     * Set true in startActivity before the activity exists and back to false in onDestroy; being
     * static, it is shared by every instance.
     */
    public static boolean IS_RUNNING = false;
    private String mHeroImageUrl;

    @Override
    public void getExtras(Intent intent) {
        super.getExtras(intent);

        // Same key that startActivity writes and getFragmentArguments passes on to the fragment.
        mHeroImageUrl = intent.getStringExtra("hero_image_url");
    }

    @Override
    protected Bundle getFragmentArguments() {
        Bundle bundle = new Bundle();
        bundle.putString("hero_image_url", mHeroImageUrl);
        return bundle;
    }

    public static void startActivity(Activity context, String heroImageUrl) {
        IS_RUNNING = true;
        // No transition for the outgoing screen before the launch, then the fade pair is applied
        // to the launch itself.
        context.overridePendingTransition(0, 0);
        final Intent intent = new Intent(context, AccountDashboardActivity.class);
        intent.putExtra("hero_image_url", heroImageUrl);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.activity_fade_in_anim, R.anim.activity_fade_out_anim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VWAnalyticsTrackers.getInstance().trackState("account", "navigation");
        mTitle.setText(getString(R.string.my_account));
        // The view with id settings is hidden rather than removed, so the header keeps its layout.
        View backButton = findViewById(R.id.settings);
        backButton.setVisibility(View.INVISIBLE);

        // Only on first creation; a restored instance already has the right-pane fragment back
        // from the fragment manager.
        if (savedInstanceState == null && IS_DUAL_MODE) {
            addFragment(AccountDetailsFragment.newInstance(), R.id.dashboard_content_right_wrap,
                    AccountDetailsFragment.class.getSimpleName(), false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IS_RUNNING = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected AbstractDashboardFragment getDashboardFragment() {

        String tag = AccountDashboardFragment.class.getSimpleName();

        // Reuses the dashboard fragment restored under its tag, and creates a new one only when
        // none is found.
        AbstractDashboardFragment fragment = (AbstractDashboardFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (fragment == null) {
            fragment = new AccountDashboardFragment();
        }

        return fragment;
    }

    @Override
    public void onEditDetailsClick() {
        // replaceFragment swaps whatever is in the right pane for a fresh account details
        // fragment.
        if (IS_DUAL_MODE) {
            replaceFragment(AccountDetailsFragment.newInstance(), R.id.dashboard_content_right_wrap,
                    AccountDetailsFragment.class.getSimpleName(), false);
        } else {
            final Intent intent = new Intent(this, AccountContentActivity.class);
            intent.putExtra(AccountContentActivity.FRAGMENT_TYPE_EXTRA,
                    AccountContentActivity.AccountDetailsType.MY_ACCOUNT_DETAILS);
            startActivity(intent);
        }
    }

}
