package uk.co.daldazo.myvw;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import uk.co.daldazo.myvw.config.AppConfig;

/**
 * Application class of My VW. Holds the application singleton, initialises the configuration,
 * databases and tokens, and tracks whether any activity of the app is visible.
 */
public class VolkswagenApp extends Application {

    /**
     * Id of the notification channel local notifications are posted on
     */
    public static final String NOTIFICATION_CHANNEL_ID = "myvw_notifications";

    private static VolkswagenApp INSTANCE;

    private int mStartedActivities;

    public static VolkswagenApp getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        // must be first: util.Log, DAOs, preferences and enums read it while initialising
        INSTANCE = this;
        super.onCreate();

        AppConfig.getInstance().initializeAppConfig(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        initNotificationChannel();
    }

    /**
     * Creates the notification channel of the local notifications (Android 8+).
     */
    private void initNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.notification_title), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * @return true when at least one activity of the app is started (visible)
     */
    public boolean isAppInForeground() {
        return mStartedActivities > 0;
    }
}
