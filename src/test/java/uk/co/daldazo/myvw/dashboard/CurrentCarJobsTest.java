/*
 * Walks the current car's dashboard, its pages and its settings through the app with Robolectric.
 * Each test starts the API server, and most then sign in and open a car through openCar. The tests
 * check screen text, cars saved in the DAO, the server's state read as JSON through serverCar, and
 * intents sent outside the app. assertInOrder checks that texts appear in sequence on a screen.
 * Expected dates are built from today with date, so they move with the clock.
 */
package uk.co.daldazo.myvw.dashboard;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.ui.activity.AddressCaptureActivity;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CarAlertsActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CarPreferenceActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CurrentCarDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.DashboardContentActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.EVCMediaImageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The current car's dashboard, its pages and its settings: from the launcher, signed in as
 * owner@example.com, against the API stand-in (My Golf: keeper matched; Work Polo: keeper not matched,
 * emissions recall, contract hire ending). A tall screen keeps the whole dashboard menu laid out.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h2000dp")
public class CurrentCarJobsTest {

    @Before
    public void startApi() throws Exception {
        // Only the server is shared setup; each test launches its own host.
        ApiServer.start();
    }

    /** Signs in from the launcher and opens that car from the garage (the first tap selects it). */
    private static AppHost openCar(String name) throws Exception {
        AppHost host = new AppHost().launch();
        host.tap("Log in or sign up").signIn("owner@example.com");
        host.tap(name).tap(name);
        // Checks that the dashboard is on top before returning, so callers start there.
        host.top(CurrentCarDashboardActivity.class);
        return host;
    }

    /** The car of that id in the stand-in's state, or null. */
    private static JSONObject serverCar(String id) throws Exception {
        // Reads the whole state on each call and scans the cars by id. It returns null once the id
        // is gone, which the delete test relies on.
        JSONArray cars = new JSONObject(ApiServer.control("GET", "state", null)).getJSONArray("cars");
        for (int i = 0; i < cars.length(); i++) {
            if (id.equals(cars.getJSONObject(i).getString("id"))) {
                return cars.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Each text is searched from just past the end of the previous match, so texts must appear in
     * the given order without overlapping. For example, with ab then b on abb, the second search
     * starts at 2 and finds b there.
     */
    private static void assertInOrder(String screen, String... texts) {
        int from = 0;
        for (String text : texts) {
            int at = screen.indexOf(text, from);
            assertTrue(text + " after position " + from + " in " + screen, at >= 0);
            from = at + text.length();
        }
    }

    /**
     * Shifts today by the given days (negative for the past) and formats the result with the
     * pattern in the default locale.
     */
    private static String date(int daysFromToday, String pattern) {
        return LocalDate.now().plusDays(daysFromToday).format(DateTimeFormatter.ofPattern(pattern));
    }

    @Test
    public void dashboardShowsTheCarsHealthRetailerAndMenu() throws Exception {
        AppHost host = openCar("My Golf");

        String screen = host.describe();
        assertInOrder(screen, "Car health", "Annual service", "MOT test", "Tyres - Rear left", "Service history",
                "Service plan", "My latest EVC", "Finance", "Help & guides", "Milton Keynes Volkswagen");
        // My Golf shows no alerts banner.
        assertFalse(screen, screen.contains("alerts"));
        // The car opened on the dashboard is also saved locally, with the matched-keeper flag and
        // dealer number read back here.
        OwnedCar car = CarDaoImpl.getInstance().getCarById(OwnedCar.class, "c-golf").proceed();
        assertTrue(car.isDbgVinMatch());
        assertEquals("01234", car.getDealerNo());
    }

    /** The car's save encrypts it in place until it has written it: the dashboard binds the car only after that. */
    @Test
    public void dashboardBindsTheCarOnlyOnceItsSaveHasFinished() throws Exception {
        AppHost host = new AppHost().launch();
        host.tap("Log in or sign up").signIn("owner@example.com");
        host.tap("Work Polo");
        // From the second tap on, tasks handed to the AsyncTask executor are collected here
        // instead of run.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        host.tap("Work Polo");

        host.top(CurrentCarDashboardActivity.class);
        // Fails if nothing was held or if the health rows already show, so binding must wait for
        // the held work.
        assertFalse(host.describe(), held.isEmpty() || host.shows("Annual service"));
        // Restores the default executor, then replays the held tasks on the serial executor in the
        // order they were queued.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held) {
            AsyncTask.SERIAL_EXECUTOR.execute(task);
        }
        // settle() lets the posted results reach the UI before the screen is read.
        assertInOrder(host.settle().describe(), "Car health", "Annual service", "Book my car in");
    }

    @Test
    public void alertsOfTheCarAndItsHealthFromTheMenu() throws Exception {
        AppHost host = openCar("My Golf");
        host.tapRow("dashboard_list", "Car health");

        host.top(DashboardContentActivity.class);
        // The overdue date is three days back and the MOT date twenty days ahead, both written as
        // day, full month name and year.
        assertInOrder(host.describe(), "4", "Annual service", "Overdue since " + date(-3, "d MMMM yyyy"),
                "MOT test", "Due " + date(20, "d MMMM yyyy"), "Tyres - Rear left", "Tread at 2.5mm",
                "Brake fluid change");

        // Two back() calls return to the garage before the second car is opened with two taps.
        host.back().back().tap("Work Polo").tap("Work Polo");
        assertTrue(host.describe(), host.shows("3 alerts"));
        host.tap("alerts_banner");

        host.top(CarAlertsActivity.class);
        // The alerts screen lists the keeper, emissions and contract alerts in this order.
        assertInOrder(host.describe(), "Owner not recognised", "Emissions service action", "End of contract");
    }

    @Test
    public void serviceHistoryAndProvingOwnershipUnlocksIt() throws Exception {
        AppHost host = openCar("My Golf");
        host.tapRow("dashboard_list", "Service history");
        assertInOrder(host.describe(), "20 June 2023", "Major service", "15 June 2022", "10 January 2019",
                "Before your ownership");

        host.back().back().tap("Work Polo").tap("Work Polo");
        host.tapRow("dashboard_list", "Service history & plans");
        host.top(AddressCaptureActivity.class);
        // These details are accepted, so the server marks the car's keeper as matched.
        host.type("surname", "Autolease").type("postcode", "B1 1BB").tap("btn_update");

        host.top(CurrentCarDashboardActivity.class);
        assertTrue(serverCar("c-polo").getJSONObject("dbg").getBoolean("matched"));
        String screen = host.describe();
        // After the match the banner drops from 3 alerts to 2, and the locked menu row is gone.
        assertTrue(screen, screen.contains("Your details have been saved") && screen.contains("2 alerts"));
        assertFalse(screen, screen.contains("Service history & plans"));
    }

    @Test
    public void wrongSurnameIsNotRecognisedAndOffersCustomerCare() throws Exception {
        AppHost host = openCar("Work Polo");
        host.tapRow("dashboard_list", "Service history & plans");
        // A surname that is not accepted keeps the capture screen open.
        host.type("surname", "Smith").type("postcode", "B1 1BB").tap("btn_update");

        host.top(AddressCaptureActivity.class);
        assertTrue(host.describe(), host.shows("Sorry, that didn't work"));
        assertFalse(serverCar("c-polo").getJSONObject("dbg").getBoolean("matched"));
        host.tap("Call");
        // outside() reports what the app sent outside itself; the Call button must have sent a
        // dial intent with a tel: number.
        assertTrue(host.outside().toString(), host.outside().contains("android.intent.action.DIAL tel:0800717131"));
    }

    @Test
    public void servicePlanAndFinanceAgreement() throws Exception {
        AppHost host = openCar("My Golf");
        host.tapRow("dashboard_list", "Service plan");
        // The plan expiry is 430 days ahead, shown as dd/MM/yyyy.
        assertInOrder(host.describe(), "Volkswagen Service Plan", "Valid until " + date(430, "dd/MM/yyyy"));

        host.back().tapRow("dashboard_list", "Finance");
        assertTrue(host.describe(), host.shows("We could not find a finance agreement"));

        host.back().back().tap("Work Polo").tap("Work Polo");
        host.tapRow("dashboard_list", "Finance");
        // The contract hire end date is 60 days ahead.
        assertInOrder(host.describe(), "Contract Hire", date(60, "dd/MM/yyyy"));
    }

    @Test
    public void latestEvcReportAndItsImage() throws Exception {
        AppHost host = openCar("My Golf");
        host.tapRow("dashboard_list", "My latest EVC");

        assertInOrder(host.describe(), "Your full EVC report", "0 Urgent", "1 Advisory", "1 Healthy", "Brakes",
                "Tyres", "£95.00");
        // The image view is waited for before the tap, and the tap must open the full image
        // screen.
        host.waitFor("service_evc_report_image_view").tap("service_evc_report_image_view");
        host.top(EVCMediaImageActivity.class);
    }

    @Test
    public void ownersManualOpensTheCarsManual() throws Exception {
        AppHost host = openCar("My Golf");
        host.tapRow("dashboard_list", "Help & guides").tap("My owner's manual");

        // The manual opens outside the app; browserUrl gives the URL handed over.
        assertEquals("https://manuals.example/vw/golf/2015.pdf", host.browserUrl());
    }

    @Test
    public void renameTheCarThenDeleteIt() throws Exception {
        AppHost host = openCar("My Golf");
        host.tap("settings");
        host.top(CarPreferenceActivity.class);

        // An empty name shows the please_complete_car_name message and keeps the settings open.
        host.type("car_name_field", "").tap("done");
        assertTrue(host.describe(), host.shows(RuntimeEnvironment.getApplication().getString(R.string.please_complete_car_name)));
        host.type("car_name_field", "Family Golf").tap("done");
        // The rename is checked in the server's state.
        assertEquals("Family Golf", serverCar("c-golf").getString("displayName"));

        host.top(CurrentCarDashboardActivity.class);
        host.tap("settings").tap("delete_car_button").tap("I'm sure");

        host.top(NavigationActivity.class);
        // The delete removes the car both on the server and locally, and it is gone from the
        // garage list.
        assertNull(serverCar("c-golf"));
        assertNull(CarDaoImpl.getInstance().getCarById(OwnedCar.class, "c-golf").proceed());
        assertFalse(host.describe(), host.shows("Family Golf"));
    }
}
