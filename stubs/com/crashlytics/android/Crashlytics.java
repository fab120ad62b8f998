/*
 * Stand-in for Fabric Crashlytics (com.crashlytics:crashlytics): the crash reporting service is
 * not part of this build, so the breadcrumbs and caught exceptions the app reports are written
 * to the device log instead.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /**
     * Records a breadcrumb message.
     */
    public static void log(String message) {
        // Only printed to logcat; the real Crashlytics.log keeps the message for the next crash
        // report and does not print it.
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * Records a caught (non-fatal) exception.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}
