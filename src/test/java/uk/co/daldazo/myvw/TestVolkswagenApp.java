package uk.co.daldazo.myvw;

import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import uk.co.daldazo.myvw.config.FeedConfig;

/**
 * Robolectric picks this up in place of VolkswagenApp (its "Test" naming rule) to give the device
 * what a real one has before the app starts: an ANDROID_ID, from which the app derives its key.
 * With -Dapi.port the API stand-in listens elsewhere than config.properties says (parallel runs).
 */
public class TestVolkswagenApp extends VolkswagenApp {

    /** The app's singletons: Robolectric keeps static fields from one test to the next, a new process would not. */
    private static final String[] SINGLETONS = {"config.AppConfig", "crypto.CipherUtils", "service.auth.VWIDAuthentication",
            "db.dao.UserProfileDaoImpl", "db.dao.CarDaoImpl", "db.dao.ServiceTrackingDaoImpl", "db.dao.RetailerDaoImpl",
            "db.dao.NotificationDao", "db.CarImagePreferences", "rest.NetworkManager", "rest.RestHelper",
            "service.booking.BookServiceDataHolder", "util.LocationUtils"};

    @Override
    public void onCreate() {
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName("uk.co.daldazo.myvw." + name);
                for (Field field : type.getDeclaredFields()) {
                    // Clears only static fields holding an instance of their own class, so no
                    // instance built in an earlier test is seen by this one.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                // A listed name that no longer resolves fails the run here instead of leaving its
                // instance behind.
                throw new IllegalStateException(e);
            }
        }
        // Must come before super.onCreate, which derives the app's key from ANDROID_ID.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4e60");
        super.onCreate();
        // Set after super.onCreate so this authority is the one in force, not the port from
        // config.properties.
        if (System.getProperty("api.port") != null) {
            FeedConfig.authority = "localhost:" + ApiServer.PORT;
        }
    }
}
