/*
 * Static helpers that read and write single values in the app's default shared preferences,
 * reached through the VolkswagenApp instance. An app-rating flag is kept in a separate file
 * reached through an Activity. Each write opens an editor and commits it at once, so the value is
 * on disk when the method returns.
 */
package uk.co.daldazo.myvw.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.co.daldazo.myvw.VolkswagenApp;

public class VWSharedPreference {

    /**
     * Wipes only the default preferences; the app-rating file and the CarImagePreferences file
     * keep their entries.
     */
    public static void clearPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VolkswagenApp.getInstance());
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    public static void savePreference(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VolkswagenApp.getInstance());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Returns defaultValue when the key is absent. A key stored with another type, for example
     * through saveLongPreference, makes getString throw ClassCastException.
     */
    public static String getPreference(String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VolkswagenApp.getInstance());
        return prefs.getString(key, defaultValue);
    }

    public static void saveLongPreference(String key, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VolkswagenApp.getInstance());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    /**
     * The primitive from getLong is boxed, so the Long returned is never null; an absent key
     * yields defaultLongValue.
     */
    public static Long getLongPreference(String key, long defaultLongValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VolkswagenApp.getInstance());
        return prefs.getLong(key, defaultLongValue);
    }

    public static void saveBooleanPreference(String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VolkswagenApp.getInstance());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public static boolean getBooleanPreference(String key, boolean defaultBooleanValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VolkswagenApp.getInstance());
        return prefs.getBoolean(key, defaultBooleanValue);
    }

    /**
     * Uses its own private file rather than the default one, so values saved here are read back by
     * getAppRatingPreference with the same key and survive clearPreference. A null activity is
     * rejected before any file is opened.
     */
    public static void saveAppRatingPreference(Activity activity, String key, boolean value) {
        if (activity == null) {
            throw new IllegalStateException("activity cannot be null");
        }
        SharedPreferences prefs = activity.getSharedPreferences("app_rating_shared_preference_key", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public static boolean getAppRatingPreference(Activity activity, String key, boolean defaultBooleanValue) {
        if (activity == null) {
            throw new IllegalStateException("activity cannot be null");
        }
        SharedPreferences prefs = activity.getSharedPreferences("app_rating_shared_preference_key", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultBooleanValue);
    }
}
