/*
 * Robolectric job tests for ordered cars, run against the API server. Its control endpoints set
 * order phases and expose the server state, the SMS codes and the outbox. Each test signs in from
 * the launcher and drives screens through AppHost by visible text or view names. It checks both
 * the screen description and the server's JSON state, matching the state as raw substrings. One
 * test checks the phase-to-step mapping directly through AppUtils.
 */
package uk.co.daldazo.myvw.ordered;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.ui.activity.ContactConfirmationActivity;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CurrentCarDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.OrderedCarContentActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.OrderedCarDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.OrderedCarPreferenceActivity;
import uk.co.daldazo.myvw.ui.fragment.AppRatingDialogFragment;
import uk.co.daldazo.myvw.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Follow an ordered car, move it to current cars, rename or remove it, order-tracking alerts:
 * from the launcher (garage -> "My new T-Roc", order 1000000001 at BUILD_IN_PROGRESS) against the API stand-in,
 * whose /control/orders plays the factory and /control/sms the SMS gateway.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OrderedCarJobsTest {

    /**
     * Control path for the single order the tests drive. Posting {} moves it on by one phase,
     * while posting a phase sets that phase.
     */
    private static final String ORDER = "orders/1000000001";

    @Before
    public void startApi() throws Exception {
        ApiServer.start();
    }

    private static AppHost openTheOrderedCar() throws Exception {
        AppHost host = new AppHost().launch();
        host.tap("Log in or sign up").signIn("owner@example.com");
        return host.tap("My new T-Roc");
    }

    /**
     * Reads the screen description once and puts all of it in the failure message, so a miss shows
     * what was on screen instead.
     */
    private static void assertShows(AppHost host, String... texts) {
        String screen = host.describe();
        for (String text : texts) {
            assertTrue(text + " not on " + screen, screen.contains(text));
        }
    }

    /**
     * Raw JSON text of the server state. Assertions match exact substrings, so they depend on its
     * key order and spacing.
     */
    private static String state() throws Exception {
        return ApiServer.control("GET", "state", null);
    }

    @Test
    public void orderedCarShowsItsStepAndOrderThenTheNextStepOnceTheFactoryMovesIt() throws Exception {
        AppHost host = openTheOrderedCar().tap("Not now");
        assertShows(host, "Being built", "Order no. 1000000001", "Ravenna Blue Art Velours Black");

        host.tap("Your order").top(OrderedCarContentActivity.class);
        assertShows(host, "T-Roc 1.5 TSI Style DSG", "Your car is being built.");

        host.back();
        // Moves the order on from BUILD_IN_PROGRESS (step 4) while the content screen is still
        // open. The garage seen after going back must already show step 5.
        ApiServer.control("POST", ORDER, "{}");
        host.back().top(NavigationActivity.class);
        assertShows(host, "Step 5 of 7: Your car has left the factory.");
        // Relaunching and reopening the car shows the new phase on its dashboard as well.
        host.launch().tap("My new T-Roc").top(OrderedCarDashboardActivity.class);
        assertShows(host, "In transit");
    }

    @Test
    public void deliveryPhasesMapToTheSevenSteps() {
        String[] phases = {"SEARCH_FOR_ORDER", "PROCESSING_YOUR_ORDER", "WITH_THE_FACTORY", "BUILD_WEEK_CONFIRMED",
                "BUILD_IN_PROGRESS", "IN_TRANSIT_A", "IN_TRANSIT_B", "in_transit_c", "ARRIVED_IN_UK", "YOUR_CAR_HAS_ARRIVED"};
        // Both search and processing give step 1, and all three transit phases give step 5.
        // Matching ignores case, as in_transit_c shows, and the empty phase gives -1.
        int[] steps = {1, 1, 2, 3, 4, 5, 5, 5, 6, 7};
        for (int i = 0; i < phases.length; i++) {
            assertEquals(phases[i], steps[i], AppUtils.getOrderProcessPhase(phases[i]));
        }
        assertEquals(-1, AppUtils.getOrderProcessPhase(""));
    }

    @Test
    public void deliveredCarMovesToCurrentCarsWithoutAskingAgainForARatingTheUserDeclined() throws Exception {
        // Set before launch, so the car is already at the arrived phase when the garage first
        // loads it.
        ApiServer.control("POST", ORDER, "{\"phase\": \"YOUR_CAR_HAS_ARRIVED\"}");
        AppHost host = new AppHost().launch();
        // "No, thanks" earlier: AppRatingDialogFragment keeps that in its own preferences file
        VWSharedPreference.saveAppRatingPreference(host.top(), AppRatingDialogFragment.APP_RATING_PREFERENCE_KEY, false);
        host.tap("Log in or sign up").signIn("owner@example.com");
        host.tap("My new T-Roc");
        assertShows(host, "Hooray! Your T-Roc is with your retailer", "Your car is ready for you.");

        host.tap("Move my car");
        assertShows(host, "Your car is now in your current cars.");
        host.tap("OK").top(CurrentCarDashboardActivity.class);

        // The server must list the car as CURRENT for the owner. Locally it must be found as an
        // OwnedCar and no longer as an OrderedCar.
        assertTrue(state().contains("\"id\": \"c-troc\", \"userId\": \"u-owner\", \"carStatus\": \"CURRENT\""));
        assertNotNull(CarDaoImpl.getInstance().getCarById(OwnedCar.class, "c-troc").proceed());
        assertNull(CarDaoImpl.getInstance().getCarById(OrderedCar.class, "c-troc").proceed());
    }

    @Test
    public void migrationRefusedByTheServerAsksForTheRegistrationAndRejectsAnEmptyOne() throws Exception {
        // At ARRIVED_IN_UK the server refuses the move, which makes the app ask for a registration
        // number.
        ApiServer.control("POST", ORDER, "{\"phase\": \"ARRIVED_IN_UK\"}");
        AppHost host = openTheOrderedCar().tap("Move my car");

        // The empty entry is refused; the state check below shows the car stays ORDERED on the
        // server.
        host.type("registrationNumber", "").tap("dialogPositiveButton");

        assertShows(host, "Please enter your registration number.");
        assertTrue(state().contains("\"id\": \"c-troc\", \"userId\": \"u-owner\", \"carStatus\": \"ORDERED\""));
    }

    @Test
    public void orderedCarIsRenamedThenRemoved() throws Exception {
        AppHost host = openTheOrderedCar().tap("Not now").tap("settings");

        // The new name must appear on the dashboard and also be saved to the server.
        host.type("orderedCarPrefName", "Our T-Roc").tap("done").top(OrderedCarDashboardActivity.class);
        assertShows(host, "Our T-Roc");
        assertTrue(state().contains("\"displayName\": \"Our T-Roc\""));

        host.tap("settings").tap("Remove this car").tap("I'm sure").top(NavigationActivity.class);
        assertFalse(host.shows("Our T-Roc"));
        // After removal the car's id appears nowhere in the server state.
        assertFalse(state().contains("c-troc"));
    }

    @Test
    public void orderAlertsGoByEmailAndBySmsOnlyOnceTheTextedCodeIsEntered() throws Exception {
        AppHost host = openTheOrderedCar().tap("Not now").tap("settings");
        host.check("orderTrackingEmailSwitch", true);
        // Turning on messages opens contact confirmation; submitting without typing uses the
        // profile's number.
        host.check("orderTrackingMessagesSwitch", true).top(ContactConfirmationActivity.class);
        host.tap("contactConfirmationSubmit"); // the number from the profile
        assertShows(host, "We have sent a verification code to 07700900123.");

        host.tap("Confirm");
        assertShows(host, "Please enter the verification code.");
        // A wrong code keeps SMS authorisation PENDING on the server.
        host.type("Verification code", "000000").tap("Confirm");
        assertShows(host, "Sorry, that code was not recognised.");
        assertTrue(state().contains("\"smsAuthorisedStatus\": \"PENDING\""));

        // The real code is read from the server's SMS record for that number.
        String code = new JSONObject(ApiServer.control("GET", "sms?mobile=07700900123", null)).getString("code");
        host.type("Verification code", code).tap("Confirm").top(OrderedCarPreferenceActivity.class);
        assertShows(host, "owner@example.com", "07700900123");
        assertTrue(state().contains("\"smsAuthorisedStatus\": \"CONFIRMED\", \"smsNotifications\": true, \"emailNotifications\": true"));

        // Moving the order on must queue one alert per channel, by email and by SMS, and both
        // alerts begin with the order number.
        ApiServer.control("POST", ORDER, "{}");
        String outbox = ApiServer.control("GET", "outbox", null);
        assertTrue(outbox, outbox.contains("\"type\": \"email\", \"to\": \"owner@example.com\", \"text\": \"Order 1000000001"));
        assertTrue(outbox, outbox.contains("\"type\": \"sms\", \"to\": \"07700900123\", \"text\": \"Order 1000000001"));
    }
}
