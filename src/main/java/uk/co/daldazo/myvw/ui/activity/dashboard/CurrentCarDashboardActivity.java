/*
 * Supplies the shared CarDashboardActivity base with the owned-car dashboard fragment and the
 * CarPreferenceActivity screen, and passes activity results on to that fragment.
 */
package uk.co.daldazo.myvw.ui.activity.dashboard;

import android.content.Intent;

import uk.co.daldazo.myvw.ui.fragment.dashboard.AbstractDashboardFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.OwnedCarDashboardFragment;

public class CurrentCarDashboardActivity extends CarDashboardActivity {

    @Override
    protected AbstractDashboardFragment getDashboardFragment() {
        // The fragment is looked up under its class simple name, so a copy already held by the
        // fragment manager is reused; a new OwnedCarDashboardFragment is made only when none is
        // found.
        String fragmentTag = OwnedCarDashboardFragment.class.getSimpleName();
        AbstractDashboardFragment fragment =
                (AbstractDashboardFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        return fragment == null ? new OwnedCarDashboardFragment() : fragment;
    }

    @Override
    protected Class getPreferencesActivityClass() {
        return CarPreferenceActivity.class;
    }

    /** Booking, car health and tracking are started by this activity: their results are the dashboard fragment's. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base class handles the result first, then the dashboard fragment gets the same
        // request code, result code and data.
        mFragment.onActivityResult(requestCode, resultCode, data);
    }
}
