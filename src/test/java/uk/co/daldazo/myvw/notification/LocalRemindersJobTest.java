/*
 * End-to-end check of locally scheduled car reminders under Robolectric with a paused looper,
 * where AppHost.settle runs queued work. The test signs in and books a service a few days ahead
 * through the server's booking API. It then opens the car dashboard and reads back the reminders
 * stored in NotificationDao, keyed by type. It pulls the MOT reminder forward, fires its alarm
 * through ShadowAlarmManager, opens the posted notification and checks that a second fire posts
 * nothing. Finally it clears the alarms, sends the boot broadcast, and deletes the car, expecting
 * both the alarms and the stored reminders to be gone. book is shared with
 * PushNotificationJobTest.
 */
package uk.co.daldazo.myvw.notification;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.db.dao.NotificationDao;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CurrentCarDashboardActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.daldazo.myvw.notification.LocalNotificationType.CAR_HEALTH_MOT;
import static uk.co.daldazo.myvw.notification.LocalNotificationType.CAR_HEALTH_RECOMMENDED;
import static uk.co.daldazo.myvw.notification.LocalNotificationType.SERVICE_PLAN;
import static uk.co.daldazo.myvw.notification.LocalNotificationType.UPCOMING_SERVICE;

/**
 * Local reminders: scheduled from the car's dashboard, posted when the alarm fires, opened from the
 * notification, re-armed after a reboot and cancelled with the car.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LocalRemindersJobTest {

    /**
     * Taken from the Robolectric application for each test instance, so the alarm and notification
     * shadows inspected below belong to this test's run.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AlarmManager mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void startApi() throws Exception {
        ApiServer.start();
    }

    @Test
    public void carRemindersAreScheduledShownOpenedReArmedAndCancelledWithTheCar() throws Exception {
        AppHost host = new AppHost().launch().tap("Log in or sign up").signIn("owner@example.com");
        // Booked at least 3 days ahead, so the day-before reminder for it still lies in the future
        // when scheduling happens.
        String bookedOn = book("AB12CDE", 3);
        host.tap("My Golf").tap("My Golf").top(CurrentCarDashboardActivity.class);

        // stand-in: MOT due in 20 days, brake fluid in 200, plan ends in 430, the booking; annual service overdue
        Map<LocalNotificationType, LocalNotification> reminders = reminders();
        assertEquals(EnumSet.of(CAR_HEALTH_MOT, CAR_HEALTH_RECOMMENDED, SERVICE_PLAN, UPCOMING_SERVICE), reminders.keySet());
        // Each start is the last reminder day still ahead, at 10:00. An MOT due in 20 days is
        // already past its 30-day mark, so the 7-day mark gives day 13. Brake fluid at 200 days
        // and the plan at 430 days use the 30-day mark, giving days 170 and 400.
        assertEquals(atTen(20 - 7), reminders.get(CAR_HEALTH_MOT).getStartTime());
        assertEquals(atTen(200 - 30), reminders.get(CAR_HEALTH_RECOMMENDED).getStartTime());
        assertEquals(atTen(430 - 30), reminders.get(SERVICE_PLAN).getStartTime());
        assertEquals(bookedOn, day(reminders.get(UPCOMING_SERVICE).getEventTime()));
        // The booking reminder starts the day before; adding one day's milliseconds to its start
        // must land on the booking day.
        assertEquals(bookedOn, day(new Date(reminders.get(UPCOMING_SERVICE).getStartTime().getTime() + AlarmManager.INTERVAL_DAY)));
        // One alarm per stored reminder.
        assertEquals(4, shadowOf(mAlarms).getScheduledAlarms().size());

        // a week before the MOT (the reminder moved to now), with the app in the background, the alarm goes off
        host.home();
        LocalNotification mot = reminders.get(CAR_HEALTH_MOT);
        // A start of now and an event seven days ahead put the reminder on a 7-day reminder day.
        // The alarm's intent identifies the reminder only by id, so the new times are saved before
        // firing.
        mot.setStartTime(new Date());
        mot.setEventTime(new Date(System.currentTimeMillis() + 7 * AlarmManager.INTERVAL_DAY));
        NotificationDao.getInstance().save(mot).proceed();
        fire(mot);
        List<Notification> posted = shadowOf(mNotifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Your My Golf is due its MOT in 7 day(s). Book it in with your Volkswagen retailer.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel named by the posted notification must already have been created.
        assertNotNull(mNotifications.getNotificationChannel(notification.getChannelId()));

        // tapping it opens the app, and the opened reminder is not shown again
        host.start(shadowOf(notification.contentIntent).getSavedIntent());
        host.top(NavigationActivity.class);
        // Opening marks the stored reminder as clicked; the second fire below relies on this flag
        // to post nothing.
        assertTrue(NotificationDao.getInstance().findOneById(mot.getId()).proceed().isClicked());
        host.home();
        // Clearing posted notifications first means an empty list afterwards can only come from
        // the second fire.
        mNotifications.cancelAll();
        fire(mot);
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());

        // a reboot clears the alarms; the boot broadcast sets them again
        mAlarms.cancelAll();
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertEquals(4, shadowOf(mAlarms).getScheduledAlarms().size());

        // deleting the car cancels its reminders
        host.tap("My Golf").tap("My Golf").tap("settings").tap("delete_car_button").tap("I'm sure");
        host.top(NavigationActivity.class);
        assertTrue(shadowOf(mAlarms).getScheduledAlarms().isEmpty());
        assertTrue(reminders().isEmpty());
    }

    /**
     * Keyed by type, so a later reminder of the same type in findAll's order would replace an
     * earlier one. The car here has at most one reminder per type.
     */
    private Map<LocalNotificationType, LocalNotification> reminders() {
        Map<LocalNotificationType, LocalNotification> byType = new EnumMap<>(LocalNotificationType.class);
        for (LocalNotification notification : NotificationDao.getInstance().findAll().proceed()) {
            byType.put(notification.getType(), notification);
        }
        return byType;
    }

    /** Fires the alarm set for that reminder, as the alarm service would. */
    private void fire(LocalNotification reminder) {
        // Finds the alarm whose PendingIntent carries this reminder's id extra. It fires only the
        // first match, then settles so the receiver's work runs before the caller asserts.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mAlarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (reminder.getId().equals(intent.getStringExtra(LocalNotificationManager.PARAM_NOTIFICATION_ID))) {
                shadowOf(mAlarms).fireAlarm(alarm);
                new AppHost().settle();
                return;
            }
        }
        // Fails the test when the reminder has no scheduled alarm, for example after it was
        // cancelled.
        throw new AssertionError("no alarm for " + reminder.getId());
    }

    /**
     * Today's date plus the offset with the time fixed at 10:00:00.000; for example, atTen(13) is
     * 13 days from today at ten.
     */
    private static Date atTen(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, daysFromToday);
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static String day(Date date) {
        // Local calendar day in the same form the server uses for booking dates, so the two can be
        // compared as strings.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** Books the car in at its retailer's first free slot at least that many days ahead; returns the day. */
    static String book(String registration, int daysAhead) throws Exception {
        // Needs a signed-in session, because the token comes from the app's stored config.
        String token = AppConfig.getInstance().getAccessToken().getToken();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_YEAR, daysAhead);
        // The availability answer gives a date and a list of times; the first time on that date is
        // booked.
        JSONObject free = new JSONObject(ApiServer.call("POST", "/api/user/booking/availability",
                new JSONObject().put("dealerNumber", "01234").put("selectedOption", 1).put("startDate", day(from.getTime())).toString(), token));
        JSONObject body = new JSONObject().put("dealerNumber", "01234").put("registrationNumber", registration)
                .put("engineCapacity", "1.4").put("collectionOption", 1).put("collectionDate", free.getString("date"))
                .put("collectionTime", free.getJSONArray("times").getString(0)).put("phoneNumber", "07700900123")
                .put("emailAddress", "owner@example.com").put("firstName", "Oliver").put("lastName", "Owen");
        String answer = ApiServer.call("POST", "/api/user/booking/book", body.toString(), token);
        // An answer beginning with "HTTP" fails the test and shows that answer as the message.
        assertFalse(answer, answer.startsWith("HTTP"));
        return free.getString("date");
    }
}
