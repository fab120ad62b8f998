package uk.co.daldazo.myvw.notification;

import java.util.Date;

import uk.co.daldazo.myvw.util.DateUtils;

/**
 * Rules for when local reminders are shown. A reminder's alarm repeats daily from its start
 * time; it is shown only on the days that are a set number of days before its event.
 */
public final class NotificationUtils {

    /** Days before the event on which a reminder is shown, largest first. */
    private static final int[] REMINDER_DAYS = {30, 7, 1};
    private static final int[] UPCOMING_SERVICE_REMINDER_DAYS = {1};

    private NotificationUtils() {
    }

    /**
     * Whether the notification should be shown now: its event is still ahead, its start time
     * has come and today is one of its reminder days.
     */
    public static boolean notificationCanBeDisplayed(LocalNotification notification) {
        Date eventTime = notification.getEventTime();
        Date now = new Date();
        if (eventTime == null || now.after(eventTime)) {
            return false;
        }
        if (notification.getStartTime() != null && now.before(notification.getStartTime())) {
            return false;
        }
        int daysToEvent = DateUtils.getDiffInDays(now, eventTime);
        for (int day : getReminderDays(notification.getType())) {
            if (day == daysToEvent) {
                return true;
            }
        }
        return false;
    }

    /**
     * The days before the event on which a notification of this type is shown, largest first.
     */
    static int[] getReminderDays(LocalNotificationType type) {
        return type == LocalNotificationType.UPCOMING_SERVICE ? UPCOMING_SERVICE_REMINDER_DAYS : REMINDER_DAYS;
    }
}
