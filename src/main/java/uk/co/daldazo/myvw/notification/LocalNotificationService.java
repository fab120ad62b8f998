/*
 * Turns a car's predicted events, service plan end and upcoming bookings into daily-repeating
 * reminders, then reconciles them with the ones stored for that car. Each schedule method builds a
 * fresh list in memory and hands it to updateNotificationsForCar, which queries NotificationDao
 * asynchronously and, in the callback, cancels and deletes outdated rows before saving and
 * scheduling the new list through LocalNotificationManager. Reminder ids are the car id joined
 * with the type, plus the booking id for bookings, so a rebuild yields the same id for the same
 * reminder. The other public methods read stored rows and cancel or re-arm alarms to match them.
 */
package uk.co.daldazo.myvw.notification;

import android.app.AlarmManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.VolkswagenApp;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.NotificationDao;
import uk.co.daldazo.myvw.enums.PolkEvent;
import uk.co.daldazo.myvw.enums.ServiceStatus;
import uk.co.daldazo.myvw.model.cars.AfterSalesPolk;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.ServicePlan;
import uk.co.daldazo.myvw.model.service.BookedService;
import uk.co.daldazo.myvw.service.tracking.ServiceTrackingHelper;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.Log;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Schedules, re-schedules and cancels the local reminders of the user's cars (MOT, service due,
 * recommended work, service plan end and upcoming bookings). Reminders are kept in the
 * {@link NotificationDao} and their alarms are set with the {@link LocalNotificationManager}.
 */
public class LocalNotificationService {

    /** Hour of the day at which reminders fire. */
    private static final int REMINDER_HOUR = 10;
    private static final String SERVICE_PLAN_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Passed as a format argument, so the formatted MOT and service plan messages still contain a
     * literal %d.
     */
    private static final String DAYS_PLACEHOLDER = "%d";

    /**
     * Types owned by scheduleNotificationForCar; updateNotificationsForCar only touches stored
     * rows of the set it is given, so this set and BOOKING_TYPES must not overlap or each rebuild
     * would cancel the other's reminders.
     */
    private static final Set<LocalNotificationType> CAR_TYPES = EnumSet.of(
            LocalNotificationType.CAR_HEALTH_MOT,
            LocalNotificationType.CAR_HEALTH_SERVICE,
            LocalNotificationType.CAR_HEALTH_RECOMMENDED,
            LocalNotificationType.SERVICE_PLAN);
    private static final Set<LocalNotificationType> BOOKING_TYPES = EnumSet.of(
            LocalNotificationType.UPCOMING_SERVICE);

    private final LocalNotificationManager mManager = new LocalNotificationManager();
    private final NotificationDao mDao = NotificationDao.getInstance();

    /**
     * Schedules the car's MOT, service, recommended work and service plan reminders.
     */
    public void scheduleNotificationForCar(OwnedCar car) {
        if (car == null) {
            return;
        }
        List<LocalNotification> notifications = new ArrayList<LocalNotification>();
        String carName = getCarName(car);

        // Each polk reminder uses the fixed id carId_TYPE, so only the earliest due event of each
        // kind gets a reminder and a rebuild replaces it rather than adding a second one.
        addPolkNotification(notifications, car, PolkEvent.MOT, LocalNotificationType.CAR_HEALTH_MOT,
                getString(R.string.local_notification_mot, carName, DAYS_PLACEHOLDER));
        addPolkNotification(notifications, car, PolkEvent.SERVICE, LocalNotificationType.CAR_HEALTH_SERVICE,
                getString(R.string.local_notification_service, carName));
        addPolkNotification(notifications, car, PolkEvent.WORK_ITEMS, LocalNotificationType.CAR_HEALTH_RECOMMENDED,
                getString(R.string.local_notification_recommended_work, carName));

        ServicePlan servicePlan = car.getServicePlan();
        if (servicePlan != null) {
            // A null end date is dropped by addNotification, so the new list then has no service
            // plan reminder for this car.
            Date endDate = DateUtils.getStringToDate(servicePlan.getEndDate(), SERVICE_PLAN_DATE_FORMAT);
            addNotification(notifications, car.getId(), car.getId() + "_" + LocalNotificationType.SERVICE_PLAN,
                    LocalNotificationType.SERVICE_PLAN, endDate,
                    getString(R.string.local_notification_service_plan, carName, DAYS_PLACEHOLDER));
        }

        updateNotificationsForCar(car.getId(), CAR_TYPES, notifications);
    }

    /**
     * Schedules a reminder for each of the car's upcoming bookings. Does nothing when the
     * bookings are unknown (null).
     */
    public void scheduleNotificationForUpcomingService(OwnedCar car, List<BookedService> services) {
        // A null list returns before the update, so stored booking reminders stay; an empty list
        // still runs it, indexOf finds nothing, and every stored UPCOMING_SERVICE reminder of the
        // car is cancelled.
        if (car == null || services == null) {
            return;
        }
        List<LocalNotification> notifications = new ArrayList<LocalNotification>();
        ServiceTrackingHelper trackingHelper = new ServiceTrackingHelper();
        String carName = getCarName(car);

        for (BookedService service : services) {
            // Skips bookings with no status, a status isServiceUpcoming rejects, or a booking
            // already in the past; valueOf needs an exact ServiceStatus constant name and throws
            // IllegalArgumentException for any other string.
            if (Utils.isNullOrEmpty(service.getBookingStatus())
                    || !ServiceTrackingHelper.isServiceUpcoming(ServiceStatus.valueOf(service.getBookingStatus()))
                    || trackingHelper.isServiceInPast(service)) {
                continue;
            }
            // The booking id in the reminder id keeps one reminder per booking, so two bookings
            // for the same car do not share an id.
            addNotification(notifications, car.getId(),
                    car.getId() + "_" + LocalNotificationType.UPCOMING_SERVICE + "_" + service.getId(),
                    LocalNotificationType.UPCOMING_SERVICE, getServiceDate(service),
                    getString(R.string.local_notification_upcoming_service, carName, service.getRetailerName()));
        }

        updateNotificationsForCar(car.getId(), BOOKING_TYPES, notifications);
    }

    /**
     * Sets the alarms of all the stored reminders again (after a reboot).
     */
    public void reScheduleNotifications() {
        // Only re-arms alarms from the stored rows; nothing is recomputed or saved, so the stored
        // start and event times are used as they are.
        mDao.findAll().enqueue(new QueryResultCallback<List<LocalNotification>>() {
            @Override
            public void onQueryDone(List<LocalNotification> result) {
                mManager.schedule(result);
            }
        });
    }

    /**
     * Cancels a reminder and removes it.
     */
    public void cancelNotification(String notificationId) {
        // The alarm is cancelled from a notification that carries only the id; the stored row is
        // not read first.
        mManager.cancel(LocalNotification.builder().id(notificationId).build());
        mDao.delete(notificationId).enqueue();
    }

    /**
     * Cancels and removes the reminders of a car.
     */
    public void cancelNotificationsForCar(final String carId) {
        mDao.findAllNotificationsForCar(carId).enqueue(new QueryResultCallback<List<LocalNotification>>() {
            @Override
            public void onQueryDone(List<LocalNotification> result) {
                // Alarms are cancelled using the rows the query returned, then all rows of the car
                // are deleted in one call.
                cancel(result);
                mDao.deleteByCarId(carId).enqueue();
            }
        });
    }

    /**
     * Cancels and removes the reminders of cars that are no longer in the user's car list.
     */
    public void unScheduleNotificationForDeletedCars(List<Car> currentCars) {
        final Set<String> carIds = new HashSet<String>();
        // A null car list leaves the id set empty, so every stored reminder counts as belonging to
        // a removed car and is cancelled.
        if (currentCars != null) {
            for (Car car : currentCars) {
                carIds.add(car.getId());
            }
        }
        mDao.findAll().enqueue(new QueryResultCallback<List<LocalNotification>>() {
            @Override
            public void onQueryDone(List<LocalNotification> result) {
                if (Utils.isNullOrEmpty(result)) {
                    return;
                }
                List<LocalNotification> deleted = new ArrayList<LocalNotification>();
                for (LocalNotification notification : result) {
                    if (!carIds.contains(notification.getCarId())) {
                        deleted.add(notification);
                    }
                }
                if (!deleted.isEmpty()) {
                    Log.d("Cancelling " + deleted.size() + " local notification(s) of removed cars");
                    cancel(deleted);
                    mDao.deleteMultiple(deleted).enqueue();
                }
            }
        });
    }

    /**
     * Cancels and removes all reminders (on logout).
     */
    public void cancelAllNotifications() {
        // The alarms are cleared by the manager directly rather than from the stored rows, and the
        // delete is queued without waiting for anything.
        mManager.cancelAll();
        mDao.deleteAll().enqueue();
    }

    // ================================================================================
    // Private
    // ================================================================================

    /**
     * Replaces the car's stored reminders of the given types with the new ones: the ones no longer
     * wanted are cancelled, the new ones are saved and scheduled. A reminder the user already
     * opened stays opened while its event is unchanged.
     */
    private void updateNotificationsForCar(String carId, final Set<LocalNotificationType> types,
                                           final List<LocalNotification> notifications) {
        mDao.findAllNotificationsForCar(carId).enqueue(new QueryResultCallback<List<LocalNotification>>() {
            @Override
            public void onQueryDone(List<LocalNotification> result) {
                List<LocalNotification> stale = new ArrayList<LocalNotification>();
                if (result != null) {
                    for (LocalNotification existing : result) {
                        // Rows of types outside the given set belong to the other schedule method
                        // and are left alone.
                        if (!types.contains(existing.getType())) {
                            continue;
                        }
                        // indexOf matches by LocalNotification.equals; a stored row with no match
                        // in the new list is outdated.
                        int index = notifications.indexOf(existing);
                        if (index < 0) {
                            stale.add(existing);
                        } else if (existing.isClicked()
                                && existing.getEventTime().equals(notifications.get(index).getEventTime())) {
                            // If the stored MOT reminder was opened and its event time is
                            // unchanged, the replacement keeps isClicked true; if the MOT date
                            // moved, it keeps the false set by addNotification.
                            notifications.get(index).setClicked(true);
                        }
                    }
                }
                if (!stale.isEmpty()) {
                    Log.d("Cancelling " + stale.size() + " outdated local notification(s) for car " + stale.get(0).getCarId());
                    cancel(stale);
                    mDao.deleteMultiple(stale).enqueue();
                }
                if (!notifications.isEmpty()) {
                    // Every new notification is saved and scheduled, including ones matching
                    // stored rows, so an existing reminder is passed on again with its new times.
                    mDao.save(notifications).enqueue();
                    mManager.schedule(notifications);
                    Log.d("Scheduled " + notifications.size() + " local notification(s) for car " + notifications.get(0).getCarId());
                }
            }
        });
    }

    /**
     * Adds a reminder for the earliest upcoming polk of the given event.
     */
    private void addPolkNotification(List<LocalNotification> notifications, OwnedCar car, PolkEvent event,
                                     LocalNotificationType type, String message) {
        // Takes the earliest polk of the event that is due after now; for due dates 10 days ago,
        // in 40 days and in 90 days it picks the one in 40 days, and with none left dueDate stays
        // null.
        Date now = new Date();
        Date dueDate = null;
        for (AfterSalesPolk polk : car.getPolks()) {
            Date date = polk.getEventDueDateMod();
            if (polk.getPredictedEventType() == event && date != null && date.after(now)
                    && (dueDate == null || date.before(dueDate))) {
                dueDate = date;
            }
        }
        addNotification(notifications, car.getId(), car.getId() + "_" + type, type, dueDate, message);
    }

    /**
     * Adds a reminder when its event is ahead and at least one of its reminder days is still to come.
     */
    private void addNotification(List<LocalNotification> notifications, String carId, String id,
                                 LocalNotificationType type, Date eventTime, String message) {
        // Events at or before now are dropped, as are events with no reminder moment left, so such
        // a reminder never enters the list.
        if (eventTime == null || !eventTime.after(new Date())) {
            return;
        }
        Date startTime = getStartTime(eventTime, NotificationUtils.getReminderDays(type));
        if (startTime == null) {
            return;
        }
        // The alarm repeats every day from startTime; NotificationUtils.notificationCanBeDisplayed
        // holds the rule for which days it is shown.
        notifications.add(LocalNotification.builder()
                .id(id)
                .carId(carId)
                .type(type)
                .startTime(startTime)
                .eventTime(eventTime)
                .repeatInterval(AlarmManager.INTERVAL_DAY)
                .isClicked(false)
                .message(message)
                .build());
    }

    /**
     * The first reminder moment still to come: {@link #REMINDER_HOUR} o'clock on one of the
     * reminder days before the event, or null if none is left.
     */
    private static Date getStartTime(Date eventTime, int[] reminderDays) {
        Date now = new Date();
        // Tries the reminder days in the given order, largest first, and returns the first 10:00
        // moment that is neither past nor after the event; with days 30, 7, 1, at noon ten days
        // before an event at 09:00, the 30-day moment is past so the 7-day one is returned, while
        // at 11:00 the day before all three are past and the result is null.
        for (int days : reminderDays) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(eventTime);
            // Calendar.add on DAY_OF_YEAR rolls over month and year ends, so 30 days back from
            // early in a month lands in an earlier month.
            calendar.add(Calendar.DAY_OF_YEAR, -days);
            calendar.set(Calendar.HOUR_OF_DAY, REMINDER_HOUR);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date fireTime = calendar.getTime();
            if (!fireTime.before(now) && !fireTime.after(eventTime)) {
                return fireTime;
            }
        }
        return null;
    }

    /**
     * The booking's collection date and time ("yyyy-MM-dd" + "kk" or "kk.mm").
     */
    private static Date getServiceDate(BookedService service) {
        String date = service.getCollectionDate();
        String time = service.getCollectionTime();
        // A missing date or time gives null, which addNotification drops, so the booking gets no
        // reminder.
        if (Utils.isNullOrEmpty(date) || Utils.isNullOrEmpty(time)) {
            return null;
        }
        // A time with a dot, like 9.30, uses kk.mm; one without, like 14, is read as a whole hour,
        // with kk the 1-24 hour field; both parts are trimmed and joined by one space.
        String format = time.contains(".") ? "yyyy-MM-dd kk.mm" : "yyyy-MM-dd kk";
        return DateUtils.getStringToDate(date.trim() + " " + time.trim(), format);
    }

    private void cancel(List<LocalNotification> notifications) {
        // Null-safe so callbacks can pass a query result straight in.
        if (notifications == null) {
            return;
        }
        for (LocalNotification notification : notifications) {
            mManager.cancel(notification);
        }
    }

    private static String getCarName(Car car) {
        // Falls back to the model when the display name is null or empty.
        return TextUtils.isEmpty(car.getDisplayName()) ? car.getModel() : car.getDisplayName();
    }

    private static String getString(int resId, Object... args) {
        // Needs the application singleton set in VolkswagenApp.onCreate; before that getInstance
        // returns null.
        return VolkswagenApp.getInstance().getString(resId, args);
    }
}
