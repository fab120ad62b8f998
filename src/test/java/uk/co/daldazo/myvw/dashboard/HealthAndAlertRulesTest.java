/*
 * Tests two rule sets without signing in. The first is PolkState's mapping from a due date to a
 * health state and colour. The second is the car alerts screen, built from a car saved straight
 * into the DAO. The API server is still started before each test. inDays gives dates relative to
 * now, and color resolves colour resources for the comparisons.
 */
package uk.co.daldazo.myvw.dashboard;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.Calendar;
import java.util.Date;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.PolkState;
import uk.co.daldazo.myvw.model.cars.FinancePlan;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.ui.activity.dashboard.CarAlertsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Car health's due-date rule (how soon an item is due gives its state and colour) and the car alerts' rules
 * (an emissions recall is urgent; parity reached with the contract ending makes one alert).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HealthAndAlertRulesTest {

    @Before
    public void startApi() throws Exception {
        ApiServer.start();
    }

    /**
     * Adds the days to the current calendar date; negative values go back.
     */
    private static Date inDays(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    private static int color(int res) {
        // Resolves a colour resource to its int value, so it can be compared with a state's color
        // field and a drawable's colour.
        return RuntimeEnvironment.getApplication().getResources().getColor(res);
    }

    @Test
    public void dueDateGivesTheHealthStateAndColour() {
        Date now = new Date();
        // A date three days past is LATE.
        assertEquals(PolkState.LATE, PolkState.getDatesState(now, inDays(-3)));
        // anything due within three months counts in months (a few days away is one month ahead): amber
        assertEquals(PolkState.MONTH_AHEAD, PolkState.getDatesState(now, inDays(3)));
        // 150 days ahead is past three months, and 400 days ahead is past a year.
        assertEquals(PolkState.MORE_THAN_THREE_MONTHS_AHEAD, PolkState.getDatesState(now, inDays(150)));
        assertEquals(PolkState.YEAR_AHEAD, PolkState.getDatesState(now, inDays(400)));
        assertEquals(color(R.color.health_red), PolkState.LATE.color);
        assertEquals(color(R.color.health_amber), PolkState.MONTH_AHEAD.color);
        assertEquals(color(R.color.health_green), PolkState.MORE_THAN_THREE_MONTHS_AHEAD.color);
    }

    @Test
    public void emissionsRecallIsUrgentAndParityWithContractEndingIsOneAlert() {
        OwnedCar car = new OwnedCar();
        car.setId("c-test");
        car.setDisplayName("Test car");
        car.setModel("Golf");
        // The recall flag and both finance flags are set, so the screen has an emissions alert and
        // the combined parity case.
        car.setAffectedByEmissionsRecall(true);
        FinancePlan plan = new FinancePlan();
        plan.setFinanceParityReached(true);
        plan.setFinanceEndOfContractApproaching(true);
        car.setFinancePlan(plan);
        // Saved locally first, because the alerts screen is then started for this id.
        CarDaoImpl.getInstance().insertOrUpdateCar(car).proceed();

        // The alerts screen is started directly with the car id and CURRENT status extras.
        AppHost host = new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), CarAlertsActivity.class)
                .putExtra("_carId", "c-test").putExtra("_carStatus", "CURRENT"));

        String screen = host.describe();
        assertTrue(screen, host.shows(RuntimeEnvironment.getApplication().getString(R.string.parity_eoc_message)));
        // Parity reached with the contract ending gives the parity message, and no separate End of
        // contract alert.
        assertFalse(screen, screen.contains("End of contract"));
        ListView list = host.top(CarAlertsActivity.class).findViewById(R.id.car_alerts_listview);
        // The first row is the emissions alert, checked by its title and by its red severity
        // background.
        View emissions = list.getChildAt(0);
        assertEquals("Emissions service action", ((TextView) emissions.findViewById(R.id.car_alert_title)).getText().toString());
        assertEquals(color(R.color.health_red), ((ColorDrawable) emissions.findViewById(R.id.car_alert_severity).getBackground()).getColor());
    }
}
