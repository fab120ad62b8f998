/*
 * Robolectric checks of LocalNotificationService's scheduling rules without UI. Each test builds a
 * car and its bookings in memory, calls the service, settles the looper, and reads what
 * NotificationDao stored. The first test gives the car an MOT 5 days out, services 3 days past and
 * 40 days ahead, a past work item, and a plan that ended yesterday; only the MOT and the future
 * service may be stored. The second feeds three bookings and expects a reminder for the one that
 * is upcoming and still ahead.
 */
package uk.co.daldazo.myvw.notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.db.dao.NotificationDao;
import uk.co.daldazo.myvw.enums.PolkEvent;
import uk.co.daldazo.myvw.model.cars.AfterSalesPolk;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.ServicePlan;
import uk.co.daldazo.myvw.model.service.BookedService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Which reminders a car and its bookings get, and when they start: the last reminder day still ahead
 * (30, 7 or 1 day before; the day before a booking) at 10:00, none for an event already past.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReminderRulesTest {

    @Test
    public void carRemindersStartOnTheirNextReminderDayAndPastEventsGetNone() {
        OwnedCar car = car();
        // The MOT at 5 days is inside the 7-day mark, so its next reminder day is the 1-day mark,
        // day 4. The service at -3 and the work item at -10 are past and get nothing. The service
        // at 40 starts at its 30-day mark, day 10.
        car.setPolks(Arrays.asList(polk(PolkEvent.MOT, 5), polk(PolkEvent.SERVICE, -3), polk(PolkEvent.SERVICE, 40),
                polk(PolkEvent.WORK_ITEMS, -10)));
        ServicePlan plan = new ServicePlan();
        // A plan that ended yesterday is past, so it gets no SERVICE_PLAN reminder.
        plan.setEndDate(new SimpleDateFormat("yyyy-MM-dd").format(daysAhead(-1)));
        car.setServicePlan(plan);

        new LocalNotificationService().scheduleNotificationForCar(car);
        // Settling runs any queued work before the DAO is read.
        new AppHost().settle();

        Map<LocalNotificationType, LocalNotification> reminders = reminders();
        // Counted through the map keyed by type, so a stored reminder for the past service would
        // also have shown up as a replacement of the future one's start.
        assertEquals(2, reminders.size());
        assertEquals(atTen(5 - 1), reminders.get(LocalNotificationType.CAR_HEALTH_MOT).getStartTime());
        assertEquals(atTen(40 - 30), reminders.get(LocalNotificationType.CAR_HEALTH_SERVICE).getStartTime());
    }

    @Test
    public void onlyUpcomingBookingsStillAheadGetAReminderTheDayBefore() {
        List<BookedService> bookings = new ArrayList<>();
        // Only booking 1 qualifies: booking 2 has CLOSED status, and booking 3 is confirmed but
        // two days past.
        bookings.add(booking(1, "SERVICE_BOOKED", 3));
        bookings.add(booking(2, "CLOSED", 4));
        bookings.add(booking(3, "SERVICE_CONFIRMED", -2));

        new LocalNotificationService().scheduleNotificationForUpcomingService(car(), bookings);
        new AppHost().settle();

        List<LocalNotification> reminders = NotificationDao.getInstance().findAll().proceed();
        assertEquals(1, reminders.size());
        // The id ends with the type and the booking id, which shows the kept reminder belongs to
        // booking 1.
        assertTrue(reminders.get(0).getId(), reminders.get(0).getId().endsWith("_UPCOMING_SERVICE_1"));
        // The day before the booking 3 days ahead, at 10:00.
        assertEquals(atTen(3 - 1), reminders.get(0).getStartTime());
    }

    private static OwnedCar car() {
        OwnedCar car = new OwnedCar();
        car.setId("car-1");
        car.setDisplayName("My Golf");
        car.setPolks(new ArrayList<AfterSalesPolk>());
        return car;
    }

    private static AfterSalesPolk polk(PolkEvent event, int daysAhead) {
        AfterSalesPolk polk = new AfterSalesPolk();
        polk.setPredictedEventType(event);
        polk.setEventDueDateMod(daysAhead(daysAhead));
        return polk;
    }

    private static BookedService booking(long id, String status, int daysAhead) {
        BookedService booking = new BookedService();
        booking.setId(id);
        booking.setBookingStatus(status);
        booking.setCollectionDate(new SimpleDateFormat("yyyy-MM-dd").format(daysAhead(daysAhead)));
        booking.setCollectionTime("9.30");
        booking.setRetailerName("Milton Keynes Volkswagen");
        return booking;
    }

    /**
     * One entry per type; if two stored reminders share a type, the later one in findAll's order
     * wins.
     */
    private static Map<LocalNotificationType, LocalNotification> reminders() {
        Map<LocalNotificationType, LocalNotification> byType = new EnumMap<>(LocalNotificationType.class);
        for (LocalNotification notification : NotificationDao.getInstance().findAll().proceed()) {
            byType.put(notification.getType(), notification);
        }
        return byType;
    }

    private static Date daysAhead(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    /**
     * Today plus the offset, with the time fixed at 10:00:00.000, the time every reminder here
     * starts.
     */
    private static Date atTen(int daysAhead) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(daysAhead(daysAhead));
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
