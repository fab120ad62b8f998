/*
 * Supplies the shared CarDashboardActivity base with the ordered-car dashboard fragment and the
 * OrderedCarPreferenceActivity screen.
 */
package uk.co.daldazo.myvw.ui.activity.dashboard;

import uk.co.daldazo.myvw.ui.fragment.dashboard.AbstractDashboardFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.OrderedCarDashboardFragment;

public class OrderedCarDashboardActivity extends CarDashboardActivity {

    @Override
    protected AbstractDashboardFragment getDashboardFragment() {
        // A fragment the manager already holds under the class simple name is reused; a new one is
        // made only when none is found.
        AbstractDashboardFragment newOrderedCarFragment = (AbstractDashboardFragment) getSupportFragmentManager().findFragmentByTag(OrderedCarDashboardFragment.class.getSimpleName());
        return newOrderedCarFragment == null ? new OrderedCarDashboardFragment() : newOrderedCarFragment;
    }

    @Override
    protected Class getPreferencesActivityClass() {
        return OrderedCarPreferenceActivity.class;
    }

}
