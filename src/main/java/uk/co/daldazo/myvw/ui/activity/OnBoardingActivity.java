package uk.co.daldazo.myvw.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.ui.fragment.OnBoardingFragment;

/**
 * Intro screen for signed out users. Hosts {@link OnBoardingFragment} (intro pager, VW ID sign in / sign up).
 */
public class OnBoardingActivity extends VWActivity {

    /**
     * Starts the onboarding screen as the root of a new task and finishes the caller.
     */
    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, OnBoardingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_onboarding;
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            addFragment(new OnBoardingFragment(), R.id.content, OnBoardingFragment.class.getSimpleName());
        }
    }
}
