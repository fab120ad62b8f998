package uk.co.daldazo.myvw.ui.activity.dashboard;

import uk.co.daldazo.myvw.ui.fragment.dashboard.AbstractDashboardFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.OwnedCarDashboardFragment;

public class CurrentCarDashboardActivity extends CarDashboardActivity {

    @Override
    protected AbstractDashboardFragment getDashboardFragment() {
        String fragmentTag = OwnedCarDashboardFragment.class.getSimpleName();
        AbstractDashboardFragment fragment =
                (AbstractDashboardFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        return fragment == null ? new OwnedCarDashboardFragment() : fragment;
    }

    @Override
    protected Class getPreferencesActivityClass() {
        return CarPreferenceActivity.class;
    }
}
