/*
 * Builds explicit intents for the app's screens and starts them from an activity that the caller
 * passes in, so every call site uses the same extra keys, request codes and transitions. Each
 * static method targets one activity class, copies its arguments into string-keyed extras, then
 * calls startActivity or startActivityForResult. Screens started for a result report back under a
 * VWRequestCode value; the address capture launch sends that result to the given fragment instead.
 * The class keeps no state of its own, though the booking launch first stores the preferred
 * retailer in the BookServiceDataHolder singleton.
 */
package uk.co.daldazo.myvw.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.CarImagePreferences;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.service.BookedService;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.ui.activity.account.RegistrationActivity;
import uk.co.daldazo.myvw.ui.activity.booking.BookServiceActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CarAlertsActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CarHealthActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CurrentCarDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.ServiceTrackingActivity;
import uk.co.daldazo.myvw.ui.fragment.AddressCaptureFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;

/**
 * This class is used to facilitate the starting of other activities.
 */
public class ActivityLauncher {

    /**
     * Private, so the class is only used through its static methods.
     */
    private ActivityLauncher() {
    }

    public static void launchOnBoardingActivity(final Activity activity, final Bundle bundle) {
        Intent intent = new Intent(activity, OnBoardingActivity.class);
        // A null bundle is skipped, so the target starts with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    public static void launchRegistrationActivity(final Activity activity, final Bundle bundle) {
        Intent intent = new Intent(activity, RegistrationActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    public static void launchCarAlertsActivity(Activity activity, String carId, String carStatus, boolean ownerNotRecognised) {
        Intent alertsIntent = new Intent(activity, CarAlertsActivity.class);
        alertsIntent.putExtra("_carId", carId);
        alertsIntent.putExtra("_carStatus", carStatus);
        alertsIntent.putExtra("_key_owner_not_recognised", ownerNotRecognised);
        activity.startActivity(alertsIntent);
        // Passing 0 for both animations turns off the window transition for this launch; the call
        // must follow startActivity to apply to it.
        activity.overridePendingTransition(0, 0);
    }

    public static void launchServiceBooking(final Activity activity, final String carId, final String imageUrl, final Retailer retailer) {
        Intent bookingIntent = new Intent(activity, BookServiceActivity.class);
        bookingIntent.putExtra("_carId", carId);
        bookingIntent.putExtra("hero_image_url", imageUrl);
        // The retailer goes through the shared holder rather than the intent; with a null
        // retailer, whatever the holder already held is left unchanged.
        if (retailer != null)
            BookServiceDataHolder.getInstance().setPreferredRetailer(retailer);
        activity.startActivityForResult(bookingIntent, VWRequestCode.SERVICE_BOOKING.getCode());
    }

    public static void launchServiceTracking(final Activity activity, final String carId, final String userId, final BookedService service) {
        Intent trackingIntent = new Intent(activity, ServiceTrackingActivity.class);
        trackingIntent.putExtra("_carId", carId);
        // service must be non-null, because its id, dealer number, order number and booking status
        // are all read here.
        trackingIntent.putExtra("_serviceId", service.getId());
        trackingIntent.putExtra("_dealerId", service.getDealerNumber());
        trackingIntent.putExtra("_userId", userId);
        trackingIntent.putExtra("_orderNumber", service.getOrderNumber());
        trackingIntent.putExtra("_key_Service_status", service.getBookingStatus());
        activity.startActivityForResult(trackingIntent, VWRequestCode.EVC_ALREADY_SUBMITTED.getCode());
    }

    public static void launchCarHealth(final Activity activity, final String carId, final String imageUrl) {
        Intent intent = new Intent(activity, CarHealthActivity.class);
        intent.putExtra("_carId", carId);
        intent.putExtra("hero_image_url", imageUrl);
        activity.startActivityForResult(intent, VWRequestCode.CAR_HEALTH.getCode());
    }

    public static void launchDbgCaptureActivity(final Activity activity, final VWFragment fragment, final String carId, final AddressCaptureFragment.Type type) {
        Intent intent = new Intent(activity, AddressCaptureActivity.class);
        intent.putExtra("_carId", carId);
        intent.putExtra(AddressCaptureActivity.KEY_FRAGMENT_TYPE, type);
        // Started from the fragment, so the result arrives in that fragment's onActivityResult
        // under UPDATED_DBG; activity only serves as the intent's context.
        fragment.startActivityForResult(intent, VWRequestCode.UPDATED_DBG.getCode());
    }

    public static void launchNavigationActivity(final Activity activity) {
        Intent intent = new Intent(activity, NavigationActivity.class);
        // CLEAR_TOP removes any activities above an existing NavigationActivity in the task.
        // RESULT_OK is set so that a caller which started this activity for a result sees success
        // when it finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.setResult(Activity.RESULT_OK);
        activity.startActivity(intent);
    }

    public static void launchCarDashboard(final Activity activity, Car car) {

        // The hero image key is built from the model and status, then looked up in the car's image
        // map; a key missing from the map sends a null URL extra.
        String carImageKey = CarImagePreferences.getInstance().getCarImageKey(car.getModel(), car.getCarStatus());
        String heroImageUrl = car.getImageList().get(carImageKey);

        Intent intent = new Intent(activity, CurrentCarDashboardActivity.class);
        intent.putExtra("_carDisplayName", car.getDisplayName())
                .putExtra("_carId", car.getId())
                .putExtra("_carModel", car.getModel())
                .putExtra("hero_image_url", heroImageUrl)
                .putExtra("_carStatus",
                        car.getCarStatus());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_fade_in_anim,
                R.anim.activity_fade_out_anim);
    }
}
