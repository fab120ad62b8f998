package uk.co.daldazo.myvw.analytics;

import android.text.TextUtils;

import java.util.Arrays;

import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.Features;
import uk.co.daldazo.myvw.util.Log;

/**
 * Analytics facade: page views (states) and user actions (events). No analytics service is
 * wired in, so the tracked data is recorded to the log, and only when
 * {@link Features#ANALYTICS_TRACKER} is enabled.
 */
public class VWAnalyticsTrackers {

    private static VWAnalyticsTrackers INSTANCE;

    private VWAnalyticsTrackers() {
    }

    public static synchronized VWAnalyticsTrackers getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new VWAnalyticsTrackers();
        }
        return INSTANCE;
    }

    /**
     * Tracks a page view.
     *
     * @param statePath the page path, e.g. "address-capture"
     */
    public void trackState(String statePath) {
        trackState(statePath, null, null);
    }

    /**
     * Tracks a page view within a section of the app.
     */
    public void trackState(String statePath, String section) {
        trackState(statePath, section, null);
    }

    /**
     * Tracks a page view within a section of the app, for a vehicle (model or derivative).
     */
    public void trackState(String statePath, String section, String vehicle) {
        if (!isEnabled()) {
            return;
        }
        StringBuilder message = new StringBuilder("Analytics state: ").append(statePath);
        if (!TextUtils.isEmpty(section)) {
            message.append(", section: ").append(section);
        }
        if (!TextUtils.isEmpty(vehicle)) {
            message.append(", vehicle: ").append(vehicle);
        }
        Log.d(message.toString());
    }

    /**
     * Tracks a user action on a page.
     *
     * @param eventKey the event key, e.g. "kVWAnalyticsLoggedOut"
     * @param pageName the page the event happened on (may be null)
     * @param values   the event values
     */
    public void trackEvent(String eventKey, String pageName, String... values) {
        if (!isEnabled()) {
            return;
        }
        Log.d("Analytics event: " + eventKey + ", page: " + pageName
                + ", values: " + Arrays.toString(values));
    }

    private boolean isEnabled() {
        return Boolean.TRUE.equals(AppConfig.getInstance().isEnabled(Features.ANALYTICS_TRACKER));
    }
}
