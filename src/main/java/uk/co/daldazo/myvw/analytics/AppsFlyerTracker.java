package uk.co.daldazo.myvw.analytics;

import android.content.Context;

import java.util.Map;

import uk.co.daldazo.myvw.util.Log;

/**
 * Install attribution / in-app event tracker. No attribution service is wired in, so events
 * are recorded to the log.
 */
public class AppsFlyerTracker {

    private static AppsFlyerTracker INSTANCE;

    private AppsFlyerTracker() {
    }

    public static synchronized AppsFlyerTracker getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AppsFlyerTracker();
        }
        return INSTANCE;
    }

    /**
     * Tracks an in-app event with its values.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d("AppsFlyer event: " + eventName + ", values: " + eventValues);
    }
}
