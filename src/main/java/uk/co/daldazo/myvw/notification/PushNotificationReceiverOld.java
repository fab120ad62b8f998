/*
 * Routes Airship push events for the app: when a push channel is created its id is stored in
 * AppConfig and the device is registered with the backend through PushNotificationService; the
 * other lifecycle callbacks only log. When a notification is opened, the "code" and "carId" values
 * in its push bundle choose a NotificationTypes constant, and EVC or VDT opens a car screen. The
 * chosen car is loaded from the local car store on a worker thread, and the screens are then
 * started on the main thread as a back stack rooted at NavigationActivity. For EVC, the user's
 * booked services are fetched first to decide whether a tracking screen goes on top.
 */
package uk.co.daldazo.myvw.notification;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.List;

import androidx.annotation.NonNull;
import androidx.core.app.TaskStackBuilder;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.db.CarImagePreferences;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.service.BookedService;
import uk.co.daldazo.myvw.service.tracking.BookedServiceCallBack;
import uk.co.daldazo.myvw.service.tracking.ServiceTrackingHelper;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CurrentCarDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.OrderedCarContentActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.OrderedCarDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.ServiceTrackingActivity;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Log;

/**
 * UrbanAirship
 */
@Deprecated
public class PushNotificationReceiverOld extends AirshipReceiver {

    @Override
    protected void onChannelCreated(@NonNull Context context, @NonNull String channelId) {
        // The id must be in AppConfig before associate runs, because associate reads it from
        // there; passing null means no caller is told the outcome.
        Log.i("Channel created. Channel Id:" + channelId + ".");
        AppConfig.getInstance().setUrbanAirShipChannelId(channelId);
        new PushNotificationService().associate(null);
    }

    @Override
    protected void onChannelUpdated(@NonNull Context context, @NonNull String channelId) {
        // Updates are only logged; the stored channel id and the association flag stay as they
        // are.
        Log.i("Channel created. Channel Id:" + channelId + ".");
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        Log.i("Channel registration failed.");
    }

    @Override
    protected void onPushReceived(@NonNull Context context, @NonNull PushMessage message, boolean notificationPosted) {
        // Only logged; notificationPosted reports whether a notification was shown for this
        // message.
        Log.i("Received push message. Alert: " + message.getAlert() + ". posted notification: " + notificationPosted);

    }

    @Override
    protected void onNotificationPosted(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        Log.i("Notification posted. Alert: " + notificationInfo.getMessage().getAlert() + ". NotificationId: " + notificationInfo.getNotificationId());
    }

    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        Log.i("Notification opened. Alert: " + notificationInfo.getMessage().getAlert() + ". NotificationId: " + notificationInfo.getNotificationId());

        // The push bundle carries the custom keys "code" and "carId"; if a key is absent,
        // getString gives null.
        Bundle extras = notificationInfo.getMessage().getPushBundle();
        String code = extras.getString("code");
        String carId = extras.getString("carId");

        // A null or unrecognised code yields null, so the method returns false and opens no
        // screen.
        NotificationTypes type = NotificationTypes.getTypByCode(code);
        if (type != null) {
            switch (type) {
                case EVC:
                    showEVCResultScreen(context, carId);
                    break;
                case VDT:
                    showVDTPage(context, carId);
                    break;

                // BOOK_A_SERVICE lands here: no screen is started, yet the method still returns
                // true because the type was recognised.
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo, @NonNull ActionButtonInfo actionButtonInfo) {
        Log.i("Notification action button opened. Button ID: " + actionButtonInfo.getButtonId() + ". NotificationId: " + notificationInfo.getNotificationId());
        // Button taps are only logged and always report false.
        return false;
    }

    @Override
    protected void onNotificationDismissed(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        Log.i("Notification dismissed. Alert: " + notificationInfo.getMessage().getAlert() + ". Notification ID: " + notificationInfo.getNotificationId());
    }

    /**
     * Same code-to-screen routing as the NotificationInfo overload, but it reads the bundle
     * straight from a PushMessage.
     */
    protected boolean onNotificationOpened(Context context, PushMessage notificationMessage, int number) {
        Bundle extras = notificationMessage.getPushBundle();
        String code = extras.getString("code");
        String carId = extras.getString("carId");

        NotificationTypes type = NotificationTypes.getTypByCode(code);
        if (type != null) {
            switch (type) {
                case EVC:
                    showEVCResultScreen(context, carId);
                    break;
                case VDT:
                    showVDTPage(context, carId);
                    break;

                default:
                    break;
            }
            return true;
        }
        return false;
    }


    /**
     * Builds one task whose bottom entry is always NavigationActivity, followed by the given
     * intents in order, so Back from the top screen walks down to navigation. Null intents are
     * skipped, which lets callers pass the optional phone-only screen unchanged. For example,
     * (dashboard, null) on a tablet gives NavigationActivity then the dashboard.
     */
    public static void startActivities(Context context, Intent... intents) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        Intent parentActivityIntent = new Intent(context, NavigationActivity.class);
        stackBuilder.addNextIntent(parentActivityIntent);
        for (Intent intent : intents) {
            if (intent != null) stackBuilder.addNextIntent(intent);
        }
        stackBuilder.startActivities();
    }

    /**
     * Intents are created on the calling thread, filled with extras in doInBackground once the
     * ordered car is loaded, and started from onPostExecute on the main thread.
     */
    private static void showVDTPage(final Context context, final String carId) {
        final Intent carDashboardIntentTemp = new Intent(context, OrderedCarDashboardActivity.class);
        // On tablets no separate content screen is stacked, so only the dashboard opens above
        // navigation.
        final Intent orderedCarContentIntentTemp = DeviceUtils.isTablet() ? null : new Intent(context, OrderedCarContentActivity.class);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // The database lookup runs on the thread-pool executor, so the car is read away
                // from the main thread.
                OrderedCar orderedCar = CarDaoImpl.getInstance().getCarById(OrderedCar.class, carId).proceed();

                // The hero image URL comes from a key built from the car's model and status, then
                // read from CarImagePreferences.
                String carImageKey = CarImagePreferences.getInstance().getCarImageKey(
                        orderedCar.getModel(),
                        orderedCar.getCarStatus());
                String heroImageUrl = CarImagePreferences.getInstance().get(carImageKey);

                Bundle extras = new Bundle();
                extras.putString("_carDisplayName", orderedCar.getDisplayName());
                extras.putString("_carId", orderedCar.getId());
                extras.putString("_carStatus", orderedCar.getCarStatus());
                extras.putString("hero_image_url", heroImageUrl);
                carDashboardIntentTemp.putExtras(extras);

                // Phone only: Intent.putExtras copies the bundle, so orderPhase and the
                // PROCESSING_ORDER target, added after the dashboard intent got its copy, reach
                // only the content screen.
                if (orderedCarContentIntentTemp != null) {
                    extras.putInt("orderPhase", AppUtils.getOrderProcessPhase(orderedCar.getDeliveryPhaseType()));
                    extras.putSerializable(OrderedCarContentActivity.TARGET_FRAGMENT, OrderedCarContentActivity.FragmentType.PROCESSING_ORDER);
                    orderedCarContentIntentTemp.putExtras(extras);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after doInBackground, so both intents are fully filled
                // before the stack starts.
                startActivities(context, carDashboardIntentTemp, orderedCarContentIntentTemp);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the owned car off the main thread, fills the dashboard and, on phones, tracking
     * intents with the same extras, then asks for the user's booked services for this car before
     * starting the screens.
     */
    public static void showEVCResultScreen(final Context context, final String carId) {
        final Intent carDashboardIntent = new Intent(context, CurrentCarDashboardActivity.class);
        final Intent serviceTrackingActivity = DeviceUtils.isTablet() ? null : new Intent(context, ServiceTrackingActivity.class);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                OwnedCar car = CarDaoImpl.getInstance().getCarById(OwnedCar.class, carId).proceed();

                String carImageKey = CarImagePreferences.getInstance().getCarImageKey(
                        car.getModel(),
                        car.getCarStatus());
                String heroImageUrl = CarImagePreferences.getInstance().get(carImageKey);

                Bundle extras = new Bundle();
                extras.putString("_carDisplayName", car.getDisplayName());
                extras.putString("_carId", car.getId());
                extras.putString("_carStatus", car.getCarStatus());
                extras.putString("hero_image_url", heroImageUrl);
                // Unlike the VDT path, the owned car's user id is also passed on.
                extras.putString("_userId", car.getUserId());
                carDashboardIntent.putExtras(extras);
                // The tracking intent receives the same five extras as the dashboard; service
                // details are added later.
                if (serviceTrackingActivity != null) {
                    serviceTrackingActivity.putExtras(extras);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // the push names only the car: its current booking, as the dashboard finds it, gives the tracking screen
                new ServiceTrackingHelper().getBookedServices(AppConfig.getInstance().getMyVWUuid(), carId, new BookedServiceCallBack() {
                    @Override
                    public void onBookedServicesSuccess(List<BookedService> bookedServices) {
                        // The helper picks one service from the returned list, or null when there
                        // is none to show.
                        BookedService service = new ServiceTrackingHelper().getRecentService(bookedServices);
                        // Service id, dealer number and booking status are added only when a phone
                        // tracking intent exists and a service was found.
                        if (serviceTrackingActivity != null && service != null) {
                            serviceTrackingActivity.putExtra("_serviceId", service.getId()).putExtra("_dealerId", service.getDealerNumber())
                                    .putExtra("_key_Service_status", service.getBookingStatus());
                        }
                        // Phone with a service: NavigationActivity, dashboard, tracking. With no
                        // service the null is skipped and only the dashboard opens.
                        startActivities(context, carDashboardIntent, service == null ? null : serviceTrackingActivity);
                    }

                    @Override
                    public void onBookedServicesError(RestError error) {
                        // Any failure fetching bookings still opens the dashboard, just without
                        // the tracking screen.
                        startActivities(context, carDashboardIntent);
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Each type owns the list of push "code" strings that select it; getTypByCode searches these
     * lists.
     */
    public enum NotificationTypes {
        BOOK_A_SERVICE("bas.service_booked", "bas.booking_amended", "bas.complete", "bas.offsite"),
        EVC("evc.no_work_found", "evc.awaiting_authority", "evc.authority_confirmed"),
        VDT("vdt.search_for_order", "vdt.processing_your_order", "vdt.with_the_factory", "vdt.build_week_confirmed", "vdt.build_in_progress", "vdt.in_transit", "vdt.in_transit", "vdt.in_transit", "vdt.arrived_in_uk", "vdt.your_car_has_arrived");
        String[] codes;

        NotificationTypes(String... codes) {
            this.codes = codes;
        }

        /**
         * Scans the types in declaration order and, within each, its codes, returning the first
         * case-insensitive match. For example, "VDT.IN_TRANSIT" gives VDT. equalsIgnoreCase
         * returns false for null, so a null code ends with null.
         */
        public static NotificationTypes getTypByCode(String code) {

            for (NotificationTypes type : NotificationTypes.values()) {
                for (String aCode : type.codes) {
                    if (aCode.equalsIgnoreCase(code)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }
}
