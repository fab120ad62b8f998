/*
 * Formats addresses, order phases, booking slot times and delimited text for display, and sets up
 * two UI helpers: a dialog that offers to dial the customer service number, and a text view with
 * one tappable, underlined link. The customer-address overloads unpack a profile or an address and
 * share one private builder. The retailer and department formatters each walk building name,
 * street, town and postcode in that order. Slot times go through DateUtils for parsing and
 * formatting, and concatenateStrings relies on hasValidItemsAfterIndex to decide line breaks.
 */
package uk.co.daldazo.myvw.util;

import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.VolkswagenApp;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.cars.RetailerDepartment;
import uk.co.daldazo.myvw.model.service.Address;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;

import static uk.co.daldazo.myvw.util.Utils.isNullOrEmpty;

public class AppUtils {

    /**
     * Accepts a house number made only of digits with at most one trailing letter, such as 12 or
     * 12A. A match puts a comma before the street; any other house number, such as a building
     * name, is followed by a space.
     */
    private static final String HOUSE_NUMBER_PATTERN = "^[0-9]+[a-zA-Z]?$";

    private AppUtils() {
        // Prevent mistakes
    }

    /**
     * Returns null for a null profile; otherwise the fields are laid out by the private overload.
     */
    public static String getCustomerAddress(UserProfile dbUserProfile) {
        if (dbUserProfile == null) {
            return null;
        }
        return getCustomerAddress(dbUserProfile.getHouseNumber(),
                dbUserProfile.getStreet(),
                dbUserProfile.getStreet2(),
                dbUserProfile.getCity(),
                dbUserProfile.getCounty(),
                dbUserProfile.getPostcode());
    }

    /**
     * Unlike the profile overload, this one reads the address without a null check, so the caller
     * must pass a non-null Address.
     */
    public static String getCustomerAddress(Address address) {
        return getCustomerAddress(address.getHouseNumber(),
                address.getStreet(),
                address.getStreet2(),
                address.getCity(),
                address.getCounty(),
                address.getPostcode());
    }

    /**
     * Builds a multi-line address. House number and street share the first line, then street2,
     * city and county each take a line ending in a newline, and the postcode is upper-cased last
     * with no trailing newline. Null or empty parts are skipped, so 12A, High St, Leeds, ls1 4ab
     * with no county gives 12A, High St\nLeeds\nLS1 4AB.
     */
    private static String getCustomerAddress(String houseNumber, String street, String street2,
                                             String city, String county, String postcode) {
        StringBuilder builder = new StringBuilder();
        if (!isNullOrEmpty(houseNumber)) {
            builder.append(houseNumber);
        }
        if (!isNullOrEmpty(street)) {
            Matcher matcher = null;

            if (!isNullOrEmpty(houseNumber)) {
                matcher = Pattern.compile(HOUSE_NUMBER_PATTERN).matcher(houseNumber);
            }

            // The matcher stays null when there is no house number, so the street then starts the
            // string with no separator; otherwise the pattern picks a comma or a space.
            builder.append(matcher != null ? (matcher.matches() ? ", " : " ") : "");
            builder.append(street);
            builder.append("\n");
        }
        if (!isNullOrEmpty(street2)) {
            builder.append(street2);
            builder.append("\n");
        }
        if (!isNullOrEmpty(city)) {
            builder.append(city);
            builder.append("\n");
        }
        if (!isNullOrEmpty(county)) {
            builder.append(county);
            builder.append("\n");
        }
        if (!isNullOrEmpty(postcode)) {
            builder.append(postcode.toUpperCase());
        }
        return builder.toString();
    }

    /**
     * Maps a backend process status to a display step from 1 to 7. Several statuses share a step:
     * the two early statuses give 1 and the three transit ones give 5.
     */
    public static int getOrderProcessPhase(String processPhase) {
        Map<String, Integer> processPhases = new HashMap<>();
        processPhases.put("SEARCH_FOR_ORDER", 1);
        processPhases.put("PROCESSING_YOUR_ORDER", 1);
        processPhases.put("WITH_THE_FACTORY", 2);
        processPhases.put("BUILD_WEEK_CONFIRMED", 3);
        processPhases.put("BUILD_IN_PROGRESS", 4);
        processPhases.put("IN_TRANSIT_A", 5);
        processPhases.put("IN_TRANSIT_B", 5);
        processPhases.put("IN_TRANSIT_C", 5);
        processPhases.put("ARRIVED_IN_UK", 6);
        processPhases.put("YOUR_CAR_HAS_ARRIVED", 7);

        // Matching ignores case because the input is upper-cased first, so in_transit_b gives 5.
        // Null, empty or unknown statuses give -1.
        Integer phase = TextUtils.isEmpty(processPhase) ? null : processPhases.get(processPhase.toUpperCase());
        return phase == null ? -1 : phase;
    }

    /**
     * Builds a multi-line retailer address. The building name always ends with a comma and
     * newline; the town is preceded by a comma and newline, and the postcode by a bare newline,
     * only when text already comes before them. For example Unit 4, Mill Rd, Leeds, LS1 gives Unit
     * 4,\nMill Rd,\nLeeds\nLS1.
     */
    public static String getRetailerAddress(Retailer retailer) {
        StringBuilder builder = new StringBuilder();
        if (!isNullOrEmpty(retailer.getBuildingName())) {
            builder.append(retailer.getBuildingName());
            builder.append(",");
            builder.append("\n");
        }
        if (!isNullOrEmpty(retailer.getStreet())) {
            builder.append(retailer.getStreet());
        }
        if (!isNullOrEmpty(retailer.getTown())) {
            if (builder.length() > 0) {
                builder.append(",");
                builder.append("\n");
            }
            builder.append(retailer.getTown());
        }
        if (!isNullOrEmpty(retailer.getPostcode())) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(retailer.getPostcode());
        }

        return builder.toString();
    }

    /**
     * Uses the same layout as getRetailerAddress, but trims the building name, street and town
     * (not the postcode).
     */
    public static String getDepartmentAddress(RetailerDepartment retailerDepartment) {
        StringBuilder builder = new StringBuilder();
        // A null department yields an empty string, not null.
        if (retailerDepartment == null) {
            return (builder.toString());
        }

        if (!isNullOrEmpty(retailerDepartment.getBuildingName())) {
            builder.append(retailerDepartment.getBuildingName().trim());
            builder.append(",");
            builder.append("\n");
        }
        if (!isNullOrEmpty(retailerDepartment.getStreet())) {
            builder.append(retailerDepartment.getStreet().trim());
        }
        if (!isNullOrEmpty(retailerDepartment.getTown())) {
            if (builder.length() > 0) {
                builder.append(",");
                builder.append("\n");
            }
            builder.append(retailerDepartment.getTown().trim());
        }
        if (!isNullOrEmpty(retailerDepartment.getPostcode())) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(retailerDepartment.getPostcode());
        }
        return builder.toString();
    }

    /**
     * Joins the same four department fields on one line with comma-space separators, trimming only
     * the building name and street. For example Unit 4, Mill Rd, Leeds, LS1 gives Unit 4, Mill Rd,
     * Leeds, LS1.
     */
    public static String getRetailerSingleLineAddress(RetailerDepartment retailerDepartment) {
        StringBuilder builder = new StringBuilder();

        if (!isNullOrEmpty(retailerDepartment.getBuildingName())) {
            builder.append(retailerDepartment.getBuildingName().trim());
            builder.append(",").append(" ");
        }
        if (!isNullOrEmpty(retailerDepartment.getStreet())) {
            builder.append(retailerDepartment.getStreet().trim());
        }
        if (!isNullOrEmpty(retailerDepartment.getTown())) {
            if (builder.length() > 0) {
                builder.append(",").append(" ");
            }
            builder.append(retailerDepartment.getTown());
        }
        if (!isNullOrEmpty(retailerDepartment.getPostcode())) {
            if (builder.length() > 0) {
                builder.append(",").append(" ");
            }
            builder.append(retailerDepartment.getPostcode());
        }
        return builder.toString();
    }


    /**
     * Formats as zero-padded day/month/four-digit year in the device's default time zone, so the
     * fifth of March becomes 05/03/ followed by the year. A null date gives null.
     */
    public static String getBackendDateFormat(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat("dd/MM/yyyy").format(date);
    }

    /**
     * Parses the slot with the given pattern, then prints it as a 12-hour time with an AM/PM
     * marker. Calendar.HOUR is the 12-hour field (0 to 11), so only 10 and 11 o'clock switch to
     * the hh pattern. In an English locale, 09:30 gives 9:30 AM and 22:15 gives 10:15 PM.
     */
    public static String getFormattedSlot(String mOpenSlot, String timeFormat) {
        Calendar dt = Calendar.getInstance();
        Date openDate = DateUtils.getStringToDate(mOpenSlot, timeFormat);
        dt.setTime(openDate);
        String fmtDateTime = "h:mm a";
        if (dt.get(Calendar.HOUR) >= 10) {
            fmtDateTime = "hh:mm a";
        }
        return DateUtils.getFormattedDate(dt.getTime(), fmtDateTime);
    }

    /**
     * Works like getFormattedSlot, but reads the slot string as a time in the given zone.
     * Formatting through DateUtils.getFormattedDate uses the device's default zone, so the result
     * is the slot converted to local time.
     */
    public static String getFormattedSlotTimezone(String mOpenSlot,
                                                  String timeFormat, TimeZone timeZone) {
        Calendar dt = Calendar.getInstance();
        Date openDate = DateUtils.getStringToDateWithTimeZome(mOpenSlot, timeFormat, timeZone);
        dt.setTime(openDate);
        String fmtDateTime = "h:mm a";
        if (dt.get(Calendar.HOUR) >= 10) {
            fmtDateTime = "hh:mm a";
        }
        return DateUtils.getFormattedDate(dt.getTime(), fmtDateTime);
    }

    /**
     * Joins the non-empty values with the delimiter. After each index listed in emptyLineIndexes
     * it starts a new line, but only if some non-empty value follows and text has already been
     * written. A delimiter never follows a newline, so a space delimiter, indexes [1] and values
     * A, B, C give A B\nC. A null values array gives an empty string.
     */
    public static String concatenateStrings(String delimiter, @Nullable List<Integer> emptyLineIndexes, String... values) {
        StringBuilder builder = new StringBuilder();

        if (values == null) {
            return ("");
        }

        for (int i = 0; i < values.length; i++) {

            // This is read before the current value is appended, so it reflects the previous
            // iteration. It suppresses the delimiter right after a line break, and it skips the
            // break at this index when the previous index already ended a line.
            boolean endsWithNewLine = builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n';
            if (!isNullOrEmpty(values[i])) {
                if (builder.length() > 0 && !endsWithNewLine) {
                    builder.append(delimiter);
                }
                builder.append(values[i]);
            }

            // An index whose own value is empty still triggers the break, so values A, empty, C
            // with indexes [1] give A\nC.
            if (emptyLineIndexes != null && emptyLineIndexes.contains(i) && !endsWithNewLine) {
                if (hasValidItemsAfterIndex(i, values) && builder.length() > 0) {
                    builder.append("\n");
                }
            }
        }
        return (builder.toString());
    }

    /**
     * Uses a single space as the delimiter.
     */
    @NonNull
    public static String concatenateStrings(@Nullable List<Integer> emptyLineIndexes, String... values) {
        return concatenateStrings(" ", emptyLineIndexes, values);
    }

    /**
     * Returns true as soon as a non-null, non-empty value appears after index. It returns false if
     * none does, including when index is the last position.
     */
    private static boolean hasValidItemsAfterIndex(int index, String... strings) {
        boolean hasValidItems = false;
        for (int i = index + 1; i < strings.length; i++) {
            if (isNullOrEmpty(strings[i])) {
                continue;
            }
            return (true);
        }
        return (hasValidItems);
    }

    /**
     * Returns a raw Comparator that defers to InspectionItem's own compareTo ordering.
     */
    public static Comparator getCustomInspectionComparator() {
        return new Comparator<InspectionItem>() {
            @Override
            public int compare(InspectionItem o1, InspectionItem o2) {
                return o1.compareTo(o2);
            }
        };
    }

    /**
     * Orders inspection items by section name. Every item whose trimmed section equals Other, in
     * any case, sorts after all others, and two Other sections compare equal. The remaining
     * sections compare on the untrimmed text with the case-sensitive String.compareTo, so Brakes,
     * other, Tyres sort as Brakes, Tyres, other. Sections must be non-null.
     */
    public static Comparator getInspectionCategoryComparator() {
        return new Comparator<InspectionItem>() {
            @Override
            public int compare(InspectionItem o1, InspectionItem o2) {
                boolean firstIsOther = "Other".equalsIgnoreCase(o1.getSection().trim());
                boolean secondIsOther = "Other".equalsIgnoreCase(o2.getSection().trim());
                if (firstIsOther && secondIsOther) {
                    return 0;
                } else if (firstIsOther) {
                    return 1;
                } else if ("Other".equalsIgnoreCase(o2.getSection().trim())) {
                    return -1;
                }
                return o1.getSection().compareTo(o2.getSection());
            }
        };
    }

    /**
     * Shows a dialog with Call and Cancel buttons on the activity's support fragment manager,
     * tagged with the dialog class's simple name. Cancel dismisses it. Call opens the dialer
     * pre-filled with the customer service number from resources, with its spaces removed for the
     * tel: URI. ACTION_DIAL only fills in the number and does not place the call.
     */
    public static void showCallCustomerCareDialog(final VWActivity activity, String title, String message) {
        final CustomDialogFragment dialogFragment = CustomDialogFragment.create(title, message,
                activity.getString(R.string.call), activity.getString(R.string.cancel));
        dialogFragment.setDialogListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onNegativeButtonClick() {
                dialogFragment.dismiss();
            }

            @Override
            public void onPositiveButtonClick() {
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + activity
                        .getString(R.string.customer_service_number).replace(" ", ""))));
            }
        });

        dialogFragment.show(activity.getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }

    /**
     * Shows message in the view with the first occurrence of link underlined and coloured blue.
     * When clickableSpan is not null, it is attached to the same range. If link does not occur,
     * the plain message is set and the movement method is left unchanged.
     */
    public static void prepareClickableLink(TypefaceTextView view, String message, String link, ClickableSpan clickableSpan) {
        int linkStartIndex = message.indexOf(link);
        if (linkStartIndex >= 0) {
            SpannableString spannableString = new SpannableString(message);
            if (clickableSpan != null) {
                spannableString.setSpan(clickableSpan, linkStartIndex, linkStartIndex + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            spannableString.setSpan(new UnderlineSpan(),
                    linkStartIndex, linkStartIndex + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(
                            ContextCompat.getColor(VolkswagenApp.getInstance(), R.color.text_color_blue)),
                    linkStartIndex, linkStartIndex + link.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod, the text view would not route taps to the ClickableSpan.
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(spannableString);
        } else {
            view.setText(message);
        }
    }
}
