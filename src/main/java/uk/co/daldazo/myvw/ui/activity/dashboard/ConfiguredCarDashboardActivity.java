/*
 * Configured-car variant of the car dashboard: it supplies the configured-car preferences screen
 * and the configured-car dashboard fragment to the CarDashboardActivity base.
 */
package uk.co.daldazo.myvw.ui.activity.dashboard;

import uk.co.daldazo.myvw.ui.fragment.dashboard.AbstractDashboardFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.ConfiguredCarDashboardFragment;

public class ConfiguredCarDashboardActivity extends CarDashboardActivity {
    @Override
    protected Class getPreferencesActivityClass() {
        return ConfiguredCarPreferenceActivity.class;
    }

    @Override
    protected AbstractDashboardFragment getDashboardFragment() {
        String mTag = ConfiguredCarDashboardFragment.class.getSimpleName();
        // Reuses a fragment already registered under this class's simple name, so recreating the
        // activity does not build a second dashboard fragment.
        AbstractDashboardFragment fragment = (AbstractDashboardFragment) getSupportFragmentManager().findFragmentByTag(mTag);
        if (fragment == null) {
            fragment = new ConfiguredCarDashboardFragment();
        }
        return fragment;
    }
}
