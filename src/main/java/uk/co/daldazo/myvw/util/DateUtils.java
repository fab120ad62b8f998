/*
 * Parses, formats and compares dates with java.text.SimpleDateFormat and java.util.Calendar,
 * creating a new formatter or calendar on each call so no formatter state is shared. The public
 * parsers log a bad string and return null, while the private time-of-day parser falls back to the
 * epoch. Day, week and month differences order their two arguments first and make the result
 * negative when the first date was later; getDiffInYears builds on getDiffInDays and clamps
 * negatives to 0. AppUtils uses the string-to-date parsers and getFormattedDate(Date, String) for
 * booking slot times.
 */
package uk.co.daldazo.myvw.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.daldazo.myvw.R;

import static uk.co.daldazo.myvw.util.Utils.isNullOrEmpty;

/**
 * Common Date utils
 */
public class DateUtils {

    private DateUtils() {
        // Prevent mistakes
    }

    /**
     * Builds the current hour and minute into an HH:mm string: 9:05 becomes 9:5, which the parser
     * still reads as 09:05. It compares this with boundaries parsed the same way, so all
     * comparisons happen on the same base day.
     */
    public static String getTimeOfDay(Context context) {
        Calendar rightNow = Calendar.getInstance();
        Date date = parseDate(rightNow.get(Calendar.HOUR_OF_DAY) + ":" + rightNow.get(Calendar.MINUTE));
        Date startOfTheDay = parseDate("00:00");
        Date noon = parseDate("12:00");
        Date evening = parseDate("17:00");
        Date endOfTheDay = parseDate("23:59");
        //We call it morning when time is between 12 AM to 12 PM
        if (!date.before(startOfTheDay) && date.before(noon)) {
            return (context.getString(R.string.morning));
        } else if (!date.before(noon) && date.before(evening)) { //We call it afternoon when time is between 12 PM to 5 PM
            return (context.getString(R.string.afternoon));
        } else if (!date.before(evening) && !date.after(endOfTheDay)) { //We call it evening when time is between 5 PM and 11:59 PM
            return (context.getString(R.string.evening));
        } else {
            return (null);
        }
    }

    /**
     * Parses HH:mm in the US locale. A string that fails to parse becomes the epoch instant new
     * Date(0), not null.
     */
    private static Date parseDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        try {
            return (sdf.parse(date));
        } catch (ParseException e) {
        }
        return (new Date(0l));
    }

    /**
     * Uses the device's default locale and time zone; a null date or an empty pattern gives null.
     */
    public static String getFormattedDate(Date date, String format) {
        if (date == null || isNullOrEmpty(format)) {
            return null;
        }
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * A null or empty string returns null without parsing, and a ParseException is logged and also
     * gives null. SimpleDateFormat.parse reads from the start of the string and may ignore
     * trailing text.
     */
    public static Date getStringToDate(String date, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date dateObj = null;
        try {
            if (!isNullOrEmpty(date)) {
                dateObj = formatter.parse(date);
            }
            return dateObj;
        } catch (ParseException e) {
            Log.e("Error in parsing string to date: ", e);
        }
        return (null);
    }

    /**
     * Reads the string as a time in the given zone. Unlike getStringToDate there is no empty
     * check; a ParseException is logged and gives null.
     */
    public static Date getStringToDateWithTimeZome(String date,
                                             String format, TimeZone timezome) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setTimeZone(timezome);
        try {
            return formatter.parse(date);
        } catch (ParseException e) {
            Log.e("Error in parsing string to date: ", e);
        }
        return (null);
    }

    /**
     * Returns the English ordinal suffix for a day number. 11, 12 and 13 take th; otherwise the
     * last digit decides, so 1 gives st, 22 gives nd, 23 gives rd and 30 gives th.
     */
    public static String getDayOfMonthSuffix(final int n) {
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * Gives whole years as whole days divided by 365 and truncated, so 730 days give 2 and 729
     * give 1. Null arguments, or c1 later than c2, give 0.
     */
    public static int getDiffInYears(Date c1, Date c2) {
        if (c1 == null || c2 == null) {
            return 0;
        }
        int diff = getDiffInDays(c1, c2);
        if (diff < 0) {
            return 0;
        }
        return diff / 365;
    }

    /**
     * Counts the one-month steps back it takes for the later date to stop being after the earlier
     * one, so any partial month counts as a full one. From the 10th of January to the 5th of
     * March, the steps go to the 5th of February (still after) and then the 5th of January, giving
     * 2. Equal dates give 0, and the result is negative if c1 was later.
     */
    public static int getDiffInMonths(Date c1, Date c2) {
        if (c1 == null || c2 == null) {
            return 0;
        }
        int m = 1;
        if (c1.after(c2)) {
            m = -1;
            Date tempDate = c1;
            c1 = c2;
            c2 = tempDate;
        }

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(c1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(c2);
        int diff = 0;

        while (cal2.after(cal1)) {
            cal2.add(Calendar.MONTH, -1);
            diff++;
        }
        return diff * m;
    }

    /**
     * Gives whole weeks between the two instants, truncated toward zero and signed by argument
     * order, so 13 days give 1 and 6 days give 0.
     */
    public static int getDiffInWeeks(Date c1, Date c2) {
        if (c1 == null || c2 == null) {
            return 0;
        }
        int m = 1;
        if (c1.after(c2)) {
            m = -1;
            Date tempDate = c1;
            c1 = c2;
            c2 = tempDate;
        }
        long diff = c1.getTime();
        // 604800000 ms = one week
        return (int) ((c2.getTime() - diff) / 604800000L) * m;
    }

    /**
     * Counts calendar-day differences from DAY_OF_YEAR and ignores time of day, so 23:00 and 01:00
     * the next day are one day apart.
     */
    public static int getDiffInDays(Date d1, Date d2) {
        if (d1 == null || d2 == null) {
            return 0;
        }

        //Order the dates, keeping the sign of the result
        int m = 1;
        if (d1.after(d2)) {
            m = -1;
            Date tempDate = d1;
            d1 = d2;
            d2 = tempDate;
        }

        // Calendar instances for two dates
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);

        //When dates are of same year
        if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
            return Math.abs(
                    c1.get(Calendar.DAY_OF_YEAR) -
                            c2.get(Calendar.DAY_OF_YEAR)
            ) * m;
        }

        if (c2.get(Calendar.YEAR) <= c1.get(Calendar.YEAR)) {
            Calendar temp = c1;
            c1 = c2;
            c2 = temp;
        }

        int days = 0;
        // This is read before the loop because the loop moves c2 back a year at a time, adding the
        // length of each year it lands in, from the year before d2's down to d1's year. The 31st
        // of December in a 365-day year to the 1st of January after gives 365 - 365 + 1 = 1.
        int dayOfYear2 = c2.get(Calendar.DAY_OF_YEAR);
        while (c2.get(Calendar.YEAR) > c1.get(Calendar.YEAR)) {
            c2.add(Calendar.YEAR, -1);
            days += c2.getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        return (days -
                c1.get(Calendar.DAY_OF_YEAR) +
                dayOfYear2) * m;
    }

    /**
     * Returns the short month name in the default locale, for example Mar in English.
     */
    public static String getMonthName(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat("MMM").format(date);
    }

    /**
     * Tries each pattern in order and returns the first successful parse; the trailing-Z ISO
     * pattern is read in UTC and the others in the default zone. Each failed pattern is logged, so
     * a dd/MM/yyyy string logs two errors before it is accepted. A string matching none gives
     * null.
     */
    public static Date getFormattedDate(String date) {
        if (date == null) {
            return null;
        }
        String[] formats = new String[]{
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd HH:mm:ss",
                "dd/MM/yyyy",
                "yyyy-MM-dd"
        };
        Date myDate = null;
        for (String format : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                if (format.endsWith("'Z'")) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                return sdf.parse(date);
            } catch (ParseException e) {
                Log.e("Error in formatting date: ", e);
            }
        }
        return myDate;
    }

    /**
     * Returns true only when the text parses with one of getFormattedDate's patterns and lies
     * strictly before the current moment. Null or empty text gives false.
     */
    public static boolean isValidPastDate(String deliveryDateText) {
        if (Utils.isNullOrEmpty(deliveryDateText)) {
            return false;
        }
        Date date = getFormattedDate(deliveryDateText);
        return (date != null && date.before(new Date()));
    }
}
