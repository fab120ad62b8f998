/*
 * Plain JUnit checks of NotificationUtils.notificationCanBeDisplayed on reminders built in memory.
 * Each reminder starts yesterday and its event lies a given number of days ahead, so only the type
 * and the day count decide the result. A separate case moves the start time into the future to
 * show that it also blocks display.
 */
package uk.co.daldazo.myvw.notification;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * When a fired reminder is shown: on its reminder days before a future event, once its start time has come.
 */
public class NotificationUtilsTest {

    @Test
    public void carRemindersShowThirtySevenAndOneDayBeforeTheEvent() {
        assertTrue(shown(LocalNotificationType.CAR_HEALTH_MOT, 30));
        assertTrue(shown(LocalNotificationType.SERVICE_PLAN, 7));
        assertTrue(shown(LocalNotificationType.CAR_HEALTH_SERVICE, 1));
        // 8 days is not a reminder day, so a car reminder is not shown.
        assertFalse(shown(LocalNotificationType.CAR_HEALTH_MOT, 8));
    }

    @Test
    public void bookingRemindersShowOnlyTheDayBefore() {
        assertTrue(shown(LocalNotificationType.UPCOMING_SERVICE, 1));
        // Booking reminders skip the 7-day mark that car reminders use.
        assertFalse(shown(LocalNotificationType.UPCOMING_SERVICE, 7));
    }

    @Test
    public void nothingIsShownForAPastEventOrBeforeTheStartTime() {
        assertFalse(shown(LocalNotificationType.CAR_HEALTH_MOT, -1));
        LocalNotification early = reminder(LocalNotificationType.CAR_HEALTH_MOT, 7);
        // The event is 7 days ahead, a reminder day, so only the future start time blocks display.
        early.setStartTime(daysAhead(1));
        assertFalse(NotificationUtils.notificationCanBeDisplayed(early));
    }

    private static boolean shown(LocalNotificationType type, int daysToEvent) {
        return NotificationUtils.notificationCanBeDisplayed(reminder(type, daysToEvent));
    }

    private static LocalNotification reminder(LocalNotificationType type, int daysToEvent) {
        // The start is yesterday, so the start time never blocks these cases; the message content
        // plays no part.
        return LocalNotification.builder().id("car_" + type).carId("car").type(type)
                .startTime(daysAhead(-1)).eventTime(daysAhead(daysToEvent)).message("m").build();
    }

    private static Date daysAhead(int days) {
        // Keeps the current time of day, so offsets are whole days from now.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }
}
