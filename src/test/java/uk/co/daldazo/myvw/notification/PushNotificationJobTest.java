/*
 * Robolectric test of how the app handles broadcasts from the Airship push library. A
 * channel-updated broadcast with the create flag must register that channel for the signed-in
 * user, as read back from the server's control state. Opened-notification broadcasts carry a
 * bundle whose code and carId choose the screen. An EVC code leads through the current-car
 * dashboard to that booking's tracking screen. A delivery-tracking code leads to the ordered car's
 * content screen. push imitates delivery by adding the package category and settling the looper.
 */
package uk.co.daldazo.myvw.notification;

import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.AirshipReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.ui.activity.dashboard.OrderedCarContentActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.ServiceTrackingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Push notifications: the push channel is associated with the user when it is created; opening an
 * EVC push leads to the tracking screen of that car's booking, a delivery-tracking push to the order's progress.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PushNotificationJobTest {

    @Before
    public void startApi() throws Exception {
        ApiServer.start();
    }

    @Test
    public void channelIsAssociatedAndOpenedPushesShowTheBookingsTrackingAndTheOrdersProgress() throws Exception {
        AppHost host = new AppHost().launch().tap("Log in or sign up").signIn("owner@example.com");
        push(host, new Intent(AirshipReceiver.ACTION_CHANNEL_UPDATED)
                .putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, "channel-7").putExtra(AirshipReceiver.EXTRA_CHANNEL_CREATE_REQUEST, true));
        JSONObject channels = new JSONObject(ApiServer.control("GET", "state", null)).getJSONObject("push");
        // The server state maps each user id to its channels and their platform; channel-7 must be
        // stored as android for the owner.
        assertEquals("android", channels.getJSONObject("u-owner").getString("channel-7"));

        // the workshop has checked the booked car and awaits the owner's authority
        LocalRemindersJobTest.book("AB12CDE", 3);
        // The booking just made is expected first in the server's booking list; its id is checked
        // against the tracking screen's intent.
        long bookingId = new JSONArray(ApiServer.control("GET", "bookings", null)).getJSONObject(0).getLong("id");
        // Moving the booking to AWAITING_AUTHORITY before the push makes the tracking screen ask
        // the owner to respond.
        ApiServer.control("POST", "bookings/" + bookingId, "{\"status\":\"AWAITING_AUTHORITY\"}");

        Bundle message = new Bundle();
        message.putString("code", "evc.awaiting_authority");
        message.putString("carId", "c-golf");
        push(host, new Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED)
                .putExtra(AirshipReceiver.EXTRA_PUSH_MESSAGE_BUNDLE, message).putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, 3));

        Intent tracking = host.top(ServiceTrackingActivity.class).getIntent();
        // The tracking screen must sit above the dashboard and navigation, so going back leads
        // through the car rather than out of the app.
        assertTrue(host.describe(), host.describe().contains("stack: NavigationActivity > CurrentCarDashboardActivity > ServiceTrackingActivity"));
        // The intent carries the booking id and its status as fetched for carId c-golf; a missing
        // id would read as 0.
        assertEquals(bookingId, tracking.getLongExtra("_serviceId", 0));
        assertEquals("AWAITING_AUTHORITY", tracking.getStringExtra("_key_Service_status"));
        assertTrue(host.describe(), host.shows("Respond to 3 items"));

        // a delivery-tracking push opens the ordered car's progress
        message.putString("code", "vdt.build_in_progress");
        message.putString("carId", "c-troc");
        push(host, new Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED).putExtra(AirshipReceiver.EXTRA_PUSH_MESSAGE_BUNDLE, message));
        host.top(OrderedCarContentActivity.class);
        assertTrue(host.describe(), host.describe().contains("stack: NavigationActivity > OrderedCarDashboardActivity > OrderedCarContentActivity"));
        assertTrue(host.describe(), host.shows("Your car is being built"));
    }

    /** Delivers a broadcast as the push service would. */
    private static void push(AppHost host, Intent intent) {
        // The broadcast is sent with the app's package as its category, and the looper is settled
        // so the receiver and any activity it starts run before the assertions.
        intent.addCategory(RuntimeEnvironment.getApplication().getPackageName());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        host.settle();
    }
}
