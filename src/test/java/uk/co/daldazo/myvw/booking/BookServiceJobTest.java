package uk.co.daldazo.myvw.booking;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.text.SimpleDateFormat;
import java.util.Locale;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.ui.activity.booking.BookServiceActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CurrentCarDashboardActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Book a service: garage, My Golf, "Book my car in", the six steps, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BookServiceJobTest {

    @Before
    public void startApi() throws Exception {
        ApiServer.start();
    }

    @Test
    public void bookingWithCollectionAndDeliveryIsShownOnTheDashboard() throws Exception {
        AppHost host = toAppointment(signedIn());
        // Picks collection and delivery in the options dialog, which requires a collection address
        // next.
        host.tap("select_convenience_option").tap("Collect & Deliver").tap("Done");
        host.tap("collection_address").type("House number or name", "7").type("Address line 1", "Silbury Boulevard").tap("Done");
        // Passes the appointment step and then the two following steps, which submits the booking.
        host.tap("Next").tap("next_button").tap("next_button");
        // Dismisses the confirmation and declines the next offer, after which the car dashboard
        // should be in front.
        host.tap("OK").tap("Later");

        host.top(CurrentCarDashboardActivity.class);
        // The server lists bookings in order, and this one is the only booking made in this test.
        JSONObject booking = new JSONArray(ApiServer.control("GET", "bookings", null)).getJSONObject(0);
        assertEquals("Collect & Deliver", booking.getString("collectionOption"));
        assertEquals("Silbury Boulevard", booking.getJSONObject("collectionAddress").getString("address1"));
        String day = booking.getString("collectionDate");
        // collectionDate is in yyyy-MM-dd form; the substrings make the day, month and two-digit
        // year that the dashboard shows as dd/MM/yy after the retailer name.
        assertTrue(host.describe(), host.shows("Milton Keynes Volkswagen " + day.substring(8) + "/" + day.substring(5, 7) + "/" + day.substring(2, 4)));
    }

    @Test
    public void appointmentMovesPastADayThatOtherBookingsFilled() throws Exception {
        AppHost host = signedIn();
        JSONObject free = availability();
        JSONArray times = free.getJSONArray("times");
        // Fills the first six times of the first free day, which assumes that day offers at least
        // six times.
        for (int i = 0; i < 6; i++) {
            book(free.getString("date"), times.getString(i));
        }
        // Once the first day is full, the server offers a later first free date.
        String next = availability().getString("date");

        toAppointment(host);

        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        // The format the appointment step uses for dates: full weekday, day number and full month
        // name.
        SimpleDateFormat shown = new SimpleDateFormat("EEEE d MMMM", Locale.UK);
        assertFalse(host.describe(), host.shows(shown.format(iso.parse(free.getString("date")))));
        assertTrue(host.describe(), host.shows(shown.format(iso.parse(next))));
    }

    @Test
    public void emptyFirstNameStopsThePersonalDetailsStep() throws Exception {
        AppHost host = toAppointment(signedIn()).tap("Next");
        // Clears the first name that was filled in before continuing.
        host.type("First name", "").tap("next_button");

        assertTrue(host.describe(), host.shows("Check your details"));
        // The message is built from the same format string with "first name", so it matches the
        // app's text.
        assertTrue(host.describe(), host.shows(RuntimeEnvironment.getApplication().getString(R.string.please_complete_formatted, "first name")));
    }

    @Test
    public void refusedBookingShowsEachErrorInItsSection() throws Exception {
        AppHost host = toAppointment(signedIn()).tap("Next");
        // A number with an extension is accepted on the device but refused by the server, which
        // maps it to the details section below.
        host.type("Telephone number", "01908 123456 #1234").tap("next_button");
        BookServiceDataHolder chosen = BookServiceDataHolder.getInstance();
        // Books the slot the user picked, read from BookServiceDataHolder, so it is already taken
        // when the app submits.
        book(new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(chosen.getSelectedDate()), chosen.getSelectedTime());

        // Submits, so the server refuses both the taken slot and the phone number.
        host.tap("next_button");

        BookServiceActivity screen = host.top(BookServiceActivity.class);
        assertEquals(screen.getString(R.string.bookingflowcommand_collectionoption_collectiontime_not_available), error(screen, R.id.errorView_date_options));
        assertEquals(screen.getString(R.string.bookingCommand_phoneNumber_matches_invalid), error(screen, R.id.errorView_my_details));
        // error() returns null for a hidden error view, so these sections report no error.
        assertEquals(null, error(screen, R.id.errorView_my_car));
        assertEquals(null, error(screen, R.id.errorView_my_retailer));
        // Only the booking made directly above was stored.
        assertEquals(1, new JSONArray(ApiServer.control("GET", "bookings", null)).length());
    }

    @Test
    public void fullServiceWithTheMotIsPricedAsTheServiceTheUserChose() throws Exception {
        // Stops at the work step to choose the service.
        AppHost host = signedIn().tap("My Golf").tap("My Golf").tap("Book my car in").tap("Next").tap("Next");
        host.tap("Full service");

        // The price shown for the full service, which includes the MOT.
        assertTrue(host.describe(), host.shows("£433.85"));
    }

    private static AppHost signedIn() throws Exception {
        return new AppHost().launch().tap("Log in or sign up").signIn("owner@example.com");
    }

    /** From the garage through the vehicle, retailer and work steps (the work the stand-in proposes for the car). */
    private static AppHost toAppointment(AppHost host) {
        // Three Next taps pass the vehicle, retailer and work steps.
        return host.tap("My Golf").tap("My Golf").tap("Book my car in").tap("Next").tap("Next").tap("Next");
    }

    private static String error(BookServiceActivity screen, int id) {
        TextView view = (TextView) screen.findViewById(id);
        // Hidden error views count as no error, even if they still hold old text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static JSONObject availability() throws Exception {
        // Asks for availability at dealer 01234 with collection option 1; the reply holds the
        // first free date and its list of times.
        return new JSONObject(ApiServer.call("POST", "/api/user/booking/availability",
                "{\"dealerNumber\":\"01234\",\"selectedOption\":1}", AppConfig.getInstance().getAccessToken().getToken()));
    }

    /** Another booking at the same retailer (the owner's Work Polo), dropped off at that slot. */
    private static void book(String date, String time) throws Exception {
        // Every field the booking endpoint needs, with collection option 1 for drop-off.
        JSONObject body = new JSONObject().put("dealerNumber", "01234").put("registrationNumber", "CD34EFG")
                .put("engineCapacity", "1.0").put("collectionOption", 1).put("collectionDate", date).put("collectionTime", time)
                .put("phoneNumber", "07700900123").put("emailAddress", "owner@example.com").put("firstName", "Oliver").put("lastName", "Owen");
        // Sent with the signed-in user's token, so the booking is made as the same user.
        ApiServer.call("POST", "/api/user/booking/book", body.toString(), AppConfig.getInstance().getAccessToken().getToken());
    }
}
