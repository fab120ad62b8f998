/*
 * Runs the app end to end through AppHost against ApiServer and follows one booking from the
 * tracking screen to the retailer. Before each test, bookedIn signs in and books a free slot over
 * the API, and stores the booking id in mBookingId. Each test then sets that booking's status, and
 * sometimes its inspection items, through workshop. It opens the tracking screen from the
 * dashboard widget and checks two things: what the screen shows, and the booking as the server now
 * holds it, read through booking and inspection. A status change is only seen after the next
 * openTracking or reopenTracking, because the dashboard fetches the booking as it opens.
 */
package uk.co.daldazo.myvw.tracking;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowInstrumentation;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CurrentCarDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.EVCMediaImageActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.ServiceTrackingActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.ServiceTrackingInspectionsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Track a booked service and respond to its EVC report: from the garage through the dashboard widget,
 * with the stand-in's workshop control moving the booking along.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ServiceTrackingJobsTest {

    /**
     * These two items go straight after a status field, so a caller writes the status, then this
     * constant, then the closing brace. Item 0 is the URGENT brakes item and item 1 the ADVISORY
     * wipers item; that order is why approve-then-defer is checked as Approved then Deferred. With
     * these items the screen offers 2 items to respond to.
     */
    private static final String URGENT_AND_ADVISORY = ",\"inspectionItems\":["
            + "{\"section\":\"Brakes\",\"subSection\":\"Front pads\",\"severity\":\"URGENT\",\"itemPrice\":129},"
            + "{\"section\":\"Wipers\",\"subSection\":\"Front blades\",\"severity\":\"ADVISORY\",\"itemPrice\":29}]";

    /**
     * Signed-in host, made fresh for each test in bookedIn and used by every helper.
     */
    private AppHost mHost;
    /**
     * Id returned by the book call; workshop and booking both use it to target and find this
     * test's booking.
     */
    private long mBookingId;

    @Before
    public void bookedIn() throws Exception {
        // The server must be running before the app launches, because sign-in and the booking
        // calls below go through it.
        ApiServer.start();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a phone in hand: lists keep their headers on top
        // Signing in stores the access token that the API calls below send with each request.
        mHost = new AppHost().launch().tap("Log in or sign up").signIn("owner@example.com");
        String token = AppConfig.getInstance().getAccessToken().getToken();
        // The booking uses the date and first time this availability answer offers, so it always
        // asks for a slot the server reports as free.
        JSONObject free = new JSONObject(ApiServer.call("POST", "/api/user/booking/availability",
                "{\"dealerNumber\":\"01234\",\"selectedOption\":1}", token));
        JSONObject body = new JSONObject().put("dealerNumber", "01234").put("registrationNumber", "AB12CDE")
                .put("engineCapacity", "1.4").put("collectionOption", 1).put("workOption", "102,101")
                .put("collectionDate", free.getString("date")).put("collectionTime", free.getJSONArray("times").getString(0))
                .put("phoneNumber", "07700900123").put("emailAddress", "owner@example.com").put("firstName", "Oliver").put("lastName", "Owen");
        // Only the bookingId is kept from the reply; the rest of the booking is read back later
        // through booking().
        mBookingId = new JSONObject(ApiServer.call("POST", "/api/user/booking/book", body.toString(), token)).getLong("bookingId");
    }

    @Test
    public void bookedServiceIsFollowedFromUpcomingToComplete() throws Exception {
        openTracking();
        assertTrue(mHost.describe(), mHost.shows("On the day") && mHost.shows("Milton Keynes Volkswagen"));
        mHost.tap("Add to calendar").tap("Confirm");
        mHost.tap("Call 01908 000002").tap("Call");
        // The calendar and dial taps leave the app as intents, so outside() records them and they
        // are checked as action-and-data strings.
        assertTrue(mHost.outside().toString(), mHost.outside().contains("android.intent.action.INSERT content://com.android.calendar/events"));
        assertTrue(mHost.outside().toString(), mHost.outside().contains("android.intent.action.DIAL tel:01908000002"));

        // No inspection items are sent with this status, and the screen then offers 3 items to
        // respond to.
        workshop("{\"status\":\"AWAITING_AUTHORITY\"}");
        reopenTracking();
        assertTrue(mHost.describe(), mHost.shows("Respond to 3 items") && mHost.shows("Sam Turner"));

        workshop("{\"status\":\"COMPLETE\"}");
        reopenTracking();
        assertTrue(mHost.describe(), mHost.shows("All work complete"));
    }

    @Test
    public void evcReportIsAnsweredAndSentToTheRetailer() throws Exception {
        workshop("{\"status\":\"AWAITING_AUTHORITY\"" + URGENT_AND_ADVISORY + "}");
        openTracking();
        mHost.tap("Respond to 2 items").top(ServiceTrackingInspectionsActivity.class);
        mHost.tap("View image").top(EVCMediaImageActivity.class);
        mHost.back();
        // Approve and defer apply to the items in turn, so the first (urgent) is approved and the
        // second deferred.
        mHost.tap("evc_response_approve_button").tap("evc_response_defer_button").tap("evc_response_review_selections_button");

        // Sending with no password shows a prompt and leaves the server untouched, so the first
        // item is still Pending.
        mHost.tap("evc_response_review_send_retailer_button");
        assertTrue(mHost.describe(), mHost.shows("Please enter your password."));
        assertEquals("Pending", inspection().getJSONArray("inspectionItems").getJSONObject(0).getString("outcomeStatus"));

        mHost.type("evc_response_review_send_retailer_password", "secret").tap("evc_response_review_send_retailer_button");

        mHost.top(NavigationActivity.class);
        assertTrue(mHost.describe(), mHost.shows("Your selections have been sent to your retailer"));
        JSONArray items = inspection().getJSONArray("inspectionItems");
        assertEquals("Approved", items.getJSONObject(0).getString("outcomeStatus"));
        assertEquals("Deferred", items.getJSONObject(1).getString("outcomeStatus"));
        // A successful send also moves the booking itself to AUTHORITY_CONFIRMED.
        assertEquals("AUTHORITY_CONFIRMED", booking().getString("bookingStatus"));
    }

    @Test
    public void reportAnsweredElsewhereReturnsToTheRefreshedDashboard() throws Exception {
        workshop("{\"status\":\"AWAITING_AUTHORITY\"" + URGENT_AND_ADVISORY + "}");
        openTracking();
        mHost.tap("Respond to 2 items");
        mHost.tap("evc_response_approve_button").tap("evc_response_defer_button").tap("evc_response_review_selections_button");
        // The booking is confirmed server-side after the selections are reviewed but before they
        // are sent. The send that follows must therefore meet a report that was already answered.
        workshop("{\"status\":\"AUTHORITY_CONFIRMED\"}");

        mHost.type("evc_response_review_send_retailer_password", "secret").tap("evc_response_review_send_retailer_button");
        assertTrue(mHost.describe(), mHost.shows("You have already sent your response for this EVC."));
        mHost.tap("OK");

        // After OK the app returns to the dashboard, which shows the confirmed booking as in
        // progress.
        mHost.top(CurrentCarDashboardActivity.class);
        assertTrue(mHost.describe(), mHost.shows("Your service is in progress"));
    }

    @Test
    public void reportWithOnlyHealthyItemsOpensItsResponse() throws Exception {
        workshop("{\"status\":\"AWAITING_AUTHORITY\",\"inspectionItems\":["
                + "{\"section\":\"Tyres\",\"subSection\":\"Front tyres\",\"severity\":\"HEALTHY\",\"itemPrice\":0}]}");
        openTracking();
        // A report with only healthy items must not print any missing value as the text null
        // anywhere on the screen.
        assertFalse(mHost.describe(), mHost.describe().contains("null"));

        // Healthy items are not counted, so the button reads 0 item, and it still has to open the
        // inspections screen.
        mHost.tap("Respond to 0 item").top(ServiceTrackingInspectionsActivity.class);
    }

    private void openTracking() {
        // Ends by checking that the tracking activity is on top, so a failed tap path fails the
        // test here.
        mHost.tap("My Golf").tap("My Golf").tap("car_dashboard_widget").top(ServiceTrackingActivity.class);
    }

    /** Back to the garage and in again: the dashboard fetches the booking as the workshop left it. */
    private void reopenTracking() {
        // Two backs leave the tracking screen and the dashboard, so openTracking starts again from
        // where it expects to be.
        mHost.back().back();
        openTracking();
    }

    private void workshop(String json) throws Exception {
        // Posts the JSON to this booking's control path; only the fields it names are sent.
        ApiServer.control("POST", "bookings/" + mBookingId, json);
    }

    private JSONObject booking() throws Exception {
        // Reads the whole server state and picks this booking by id. A missing booking raises
        // AssertionError, so the test fails with a clear message rather than a null.
        JSONArray bookings = new JSONObject(ApiServer.control("GET", "state", null)).getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            if (bookings.getJSONObject(i).getLong("id") == mBookingId) {
                return bookings.getJSONObject(i);
            }
        }
        throw new AssertionError("no booking " + mBookingId);
    }

    private JSONObject inspection() throws Exception {
        // The inspection object holds inspectionItems, each with the outcomeStatus the tests
        // check.
        return booking().getJSONObject("inspection");
    }
}
