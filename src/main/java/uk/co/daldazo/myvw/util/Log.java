package uk.co.daldazo.myvw.util;

import android.content.pm.ApplicationInfo;

import uk.co.daldazo.myvw.VolkswagenApp;

/**
 * Wrapper class around the logging utils.  This allows toggling of logging from essentially
 * the same place.
 */

public final class Log {
    private static final String TAG = "Volkswagen";
    /**
     * Set once from the debuggable flag when the class loads, so the application instance must
     * exist before the first log call. It is public and not final, so it can be changed at
     * runtime.
     */
    public static boolean LOG_ENABLED;

    static {
        //we enable logging only on DEBUG mode.
        ApplicationInfo info = VolkswagenApp.getInstance().getApplicationInfo();
        LOG_ENABLED = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private Log() {
    }

    /**
     * Print an information message.
     */
    public static void i(String message) {
        if (LOG_ENABLED) {
            // Splits the message into chunks of at most 2000 characters. For example, 4500
            // characters give chunks 0-2000, 2000-4000 and 4000-4500. A length that is an exact
            // multiple, such as 4000, also emits a final empty chunk.
            for (int i = 0; i <= message.length() / 2000; i++) {
                int start = i * 2000;
                int end = (i + 1) * 2000;
                end = end > message.length() ? message.length() : end;
                android.util.Log.i(TAG, message.substring(start, end));
            }
        }
    }

    /**
     * Print a debug message.
     */
    public static void d(String message) {
        if (LOG_ENABLED) {
            for (int i = 0; i <= message.length() / 2000; i++) {
                int start = i * 2000;
                int end = (i + 1) * 2000;
                end = end > message.length() ? message.length() : end;
                android.util.Log.d(TAG, message.substring(start, end));
            }
        }
    }

    /**
     * Print a warning message at debug level.
     */
    public static void w(String message) {
        if (LOG_ENABLED) {
            android.util.Log.d(TAG, message);
        }
    }

    /**
     * Print a verbose message at information level.
     */
    public static void v(String message) {
        if (LOG_ENABLED) {
            android.util.Log.i(TAG, message);
        }
    }

    /**
     * Print a warning message.
     */
    public static void w(String message, Exception ex) {
        if (LOG_ENABLED) {
            android.util.Log.w(TAG, message);
        }
    }

    /**
     * Print an error message.
     */
    public static void e(String message) {
        if (LOG_ENABLED) {
            android.util.Log.e(TAG, message);
        }
    }

    /**
     * Print an error message.
     */
    public static void e(String message, Exception e) {
        if (LOG_ENABLED) {
            android.util.Log.e(TAG, message, e);
        }
    }

    /**
     * Print an error message.
     */
    public static void e(Throwable t) {
        if (LOG_ENABLED) {
            // The whole stack trace is logged as the message text.
            android.util.Log.e(TAG, android.util.Log.getStackTraceString(t));
        }
    }

}
