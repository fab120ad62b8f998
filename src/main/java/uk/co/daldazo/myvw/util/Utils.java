/*
 * Static helpers for the UI layer. They format prices, size dialogs to the screen, open URLs in a
 * Custom Tab, filter collections, check for empty values, add calendar events, restrict typed
 * characters, confirm a phone call and read bundled JSON. The openWebPage overloads all end in the
 * six-animation version. The three public input-filter factories share one builder that works on a
 * regex pattern.
 */
package uk.co.daldazo.myvw.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.AnimRes;
import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;

public class Utils {
    public static String getFormattedDecimalPrice(double price) {
        // A positive price is formatted as UK currency, so 12.5 gives £12.50. Zero, negative
        // values and NaN return a fixed £0 with no pence.
        if (price > 0) {
            return NumberFormat.getCurrencyInstance(Locale.UK).format(price);
        } else {
            return "\u00a30";
        }
    }

    /**
     * Returns the dimensions of the Dialog as a fraction of the screen size, depending on the orientation
     */
    public static WindowManager.LayoutParams getDialogLayoutParams(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();

        android.graphics.Point size = new Point();
        display.getSize(size);

        // Landscape sizing: the width is the smaller of 550dp and 55% of the screen width, and the
        // height is 95% of the screen height.
        int dialogWidth = Math.min(DeviceUtils.dpToPx(activity, 550), (int) (size.x * 0.55f));
        int dialogHeight = (int) (size.y * 0.95f);

        // In portrait, both sides become 80% of the screen and the 550dp cap no longer applies.
        // For example, a 1080×1920 screen gives 864×1536.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialogWidth = (int) (size.x * 0.8f);
            dialogHeight = (int) (size.y * 0.8f);
        }

        // The size is written into the window's attributes object and returned, and the caller
        // applies it.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();

        lp.height = dialogHeight;
        lp.width = dialogWidth;

        return lp;
    }

    public static void openWebPage(Activity activity, String url) {
        openWebPage(activity, url, TransitionStyle.NONE);
    }

    public static void openWebPage(Activity activity, String url, TransitionStyle transitionStyle) {
        switch (transitionStyle) {
            // MODAL slides the tab in from the bottom and slides it out to the bottom. A resource
            // id of 0 means no animation for the screen underneath.
            case MODAL:
                openWebPage(activity, url, R.anim.fragment_slide_in_bottom, 0, 0, R.anim.fragment_slide_out_bottom);
                break;
            case BOTTOM_SLIDE_IN:
                openWebPage(activity, url, R.anim.fragment_slide_in_bottom, R.anim.fragment_slide_out_bottom, R.anim.fragment_slide_in_bottom, R.anim.fragment_slide_out_bottom);
                break;
            case RIGHT_SLIDE_IN:
                openWebPage(activity, url, R.anim.activity_pull_in_right, R.anim.activity_push_out_left, R.anim.activity_pull_in_left, R.anim.activity_push_out_right);
                break;
            case NONE:
            default:
                openWebPage(activity, url, 0, 0, 0, 0);
        }
    }

    /**
     * The four ids are the enter and exit animations used on open, then the enter and exit
     * animations used on close. Pass 0 for any of them to disable it.
     */
    public static void openWebPage(Activity activity, String url, @AnimRes int startEnter, @AnimRes int startExit, @AnimRes int endEnter, @AnimRes int endExit) {
        // A null URL is ignored without any message.
        if (url == null) {
            return;
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        builder.setToolbarColor(activity.getResources().getColor(R.color.grey));
        builder.setStartAnimations(activity, startEnter, startExit);
        builder.setExitAnimations(activity, endEnter, endExit);

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }


    public static <T> Collection<T> filter(Collection<T> target, IPredicate<T> predicate) {
        // Returns a new ArrayList of the elements the predicate accepts. Order is kept and the
        // input is left unchanged.
        Collection<T> result = new ArrayList<>();
        for (T element : target) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }

    public interface IPredicate<T> {

        boolean apply(T type);
    }

    public static boolean isNullOrEmpty(String value) {
        // Besides null, this treats whitespace-only text and the word null in any case as empty.
        // For example, "  " and "NULL" both return true.
        return (value == null || value.trim().length() == 0 || value.equalsIgnoreCase("null"));
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return (collection == null || collection.isEmpty());
    }

    public static void addCalendarEvent(Calendar calendar, String title, String description, Context context) {
        Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
        calendarIntent.setData(CalendarContract.Events.CONTENT_URI);
        calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendar.getTimeInMillis());
        // The event starts at the given time and lasts one hour.
        calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendar.getTimeInMillis() + AlarmManager.INTERVAL_HOUR);
        calendarIntent.putExtra(CalendarContract.Events.TITLE, title);
        calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        calendarIntent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

        context.startActivity(calendarIntent);

        // The toast appears as soon as the insert screen is launched, before the user has saved
        // the event.
        Toast.makeText(context, context.getString(R.string.added_to_calendar_message), Toast.LENGTH_SHORT).show();
    }

    @NonNull
    public static InputFilter getSpecialCharactersRestrictedInputFilter(final boolean allowSpaces){
        // Keeps letters and digits, and keeps spaces only if allowSpaces is true.
        return getInputFilterForPattern(allowSpaces, "[a-zA-Z0-9]", true);
    }

    @NonNull
    public static InputFilter getInputFilterRestrictedNumbers(final boolean allowSpaces){
        // hasToMatch is false, so the match is reversed: digits are removed and every other
        // character is kept.
        return getInputFilterForPattern(allowSpaces, "[0-9]", false);
    }

    public static InputFilter getInputFilterForNumbersOnly(final boolean allowSpaces) {
        // Keeps only digits, plus spaces if allowSpaces is true.
        return getInputFilterForPattern(allowSpaces, "[0-9]", true);
    }

    @NonNull
    private static InputFilter getInputFilterForPattern(final boolean allowSpaces, final String pattern, final boolean hasToMatch) {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                StringBuilder builder = new StringBuilder(end - start);
                boolean isCharAllowed = true;

                for (int i = start; i < end; i++) {
                    char character = source.charAt(i);
                    // A space is kept whenever allowSpaces is true. Any other character is kept
                    // when its match result equals hasToMatch. Each character is tested on its own
                    // as a one-character string.
                    if((allowSpaces && character ==  ' ')
                            || hasToMatch == Pattern.matches(pattern, character+"")) {
                        builder.append(character);
                    } else {
                        isCharAllowed = false;
                    }
                }

                // Returning null tells the framework to accept the typed text unchanged. Otherwise
                // only the kept characters are inserted, so typing ab-1 into the
                // letters-and-digits filter gives ab1.
                if (isCharAllowed) {
                    return null;
                }
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(builder);
                    // Spans are copied onto the filtered text only when the source is longer than
                    // end. Otherwise the plain builder is returned.
                    if (source.length() > end) {
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    }
                    return builder;
                } else {
                    return builder;
                }
            }
        };
    }

    public static void showCallConfirmationDialog(final String phoneNumber, final VWActivity context){

        CustomDialogFragment.DialogListener confirmListener = new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositiveButtonClick() {
                // Spaces are removed from the number before the tel: URI is built. ACTION_DIAL
                // opens the dialer with the number filled in but does not place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber.replace(" ","")));
                context.startActivity(intent);
            }

            @Override
            public void onNegativeButtonClick() {

            }
        };
        String cancel = context.getString(R.string.cancel);
        String call = context.getString(R.string.call);

        // The dialog has no title. Its message is the sure_to_call text with the phone number
        // inserted.
        CustomDialogFragment dialogFragment = CustomDialogFragment.create(
                null,
                String.format(context.getString(R.string.sure_to_call),
                        phoneNumber), call,
                cancel);
        dialogFragment.setDialogListener(confirmListener);
        dialogFragment.show(
                context.getSupportFragmentManager(),
                CustomDialogFragment.class.getSimpleName());
    }

    public static String getStaticJson(String fileName) {
        InputStream inputStream = Utils.class.getClassLoader().getResourceAsStream("assets/testdata/" + fileName);
        // The \A delimiter makes next() return the whole stream as a single token. The file is
        // read from assets/testdata on the class loader's classpath.
        return new java.util.Scanner(inputStream, "UTF-8").useDelimiter("\\A").next();

    }
}
