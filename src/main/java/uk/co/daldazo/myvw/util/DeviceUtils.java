package uk.co.daldazo.myvw.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.VolkswagenApp;

/**
 * Device related helpers: form factor, screen size, unit conversion, keyboard and storage.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Whether the app runs with the tablet (sw600dp, dual pane) layouts.
     */
    public static boolean isTablet() {
        return VolkswagenApp.getInstance().getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Converts density independent pixels to pixels.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the screen size in pixels as {width, height}.
     */
    public static int[] getScreenDimensions(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return new int[]{size.x, size.y};
    }

    /**
     * Hides the soft keyboard of the activity's window.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the soft keyboard when the user touches any view of the tree other than a text field.
     */
    public static void hideKeyboardOnTapOutsideEditText(View view, final Activity activity) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hideKeyboardOnTapOutsideEditText(group.getChildAt(i), activity);
            }
        }
    }

    /**
     * Whether the external storage is mounted and writable.
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The device id sent in the x-access-device-id header.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(VolkswagenApp.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
