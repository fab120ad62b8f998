/*
 * Drives the appointment summary step of a service booking. It loads the convenience options,
 * picks a default, and then loads date and time availability for the dealer. It keeps the summary
 * views, the footer and the next button in line with the chosen date, time slot, option and
 * addresses. Each result goes into the shared BookServiceDataHolder singleton, which later steps
 * and the booking request read. The screen depends on a fixed order: options first, then
 * availability, and only then can the next tap save the date and time and post the booking. On a
 * 401 it opens an authentication screen, and onActivityResult retries the request that failed.
 */
package uk.co.daldazo.myvw.ui.fragment.service.booking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.service.Address;
import uk.co.daldazo.myvw.model.service.BookingAvailability;
import uk.co.daldazo.myvw.model.service.ConvenienceOption;
import uk.co.daldazo.myvw.model.service.ConvenienceOptions;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.AvailabilityParser;
import uk.co.daldazo.myvw.rest.parser.ConvenienceOptionParser;
import uk.co.daldazo.myvw.rest.parser.VWStringParser;
import uk.co.daldazo.myvw.rest.provider.BookServiceProvider;
import uk.co.daldazo.myvw.rest.provider.IBaseProvider;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.booking.BookServiceActivity;
import uk.co.daldazo.myvw.ui.activity.booking.ConvenienceOptionsActivity;
import uk.co.daldazo.myvw.ui.activity.booking.OSBAddressDetailsActivity;
import uk.co.daldazo.myvw.ui.activity.booking.OSBDateTimeActivity;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.ErrorMap;
import uk.co.daldazo.myvw.util.Utils;

public class BookServiceAppointmentFragment extends VWFragment implements View.OnClickListener {


    /**
     * Request codes for the three picker screens started from onClick. onActivityResult tells the
     * results apart by these codes.
     */
    private static final int CONVENIENCE_OPTIONS = 14;
    private static final int DATE_AND_TIME = 15;
    private static final int ADDRESS_DETAILS = 16;

    /**
     * Host activity, cast in initViewControllers. Progress, footer, next button and navigation
     * calls all go through it, so the fragment works only inside a BookServiceActivity.
     */
    private BookServiceActivity mActivity;

    /**
     * Day the availability is fetched for and shown. It starts as now and is changed by the
     * options result, by the server's selected day, by the auto-jump to an available date and by
     * the date/time picker.
     */
    private Date mSelectedDate;
    /**
     * Position in mAvailableTimes. setDateTimeViews resets it to 0 when it falls outside the list.
     */
    private int mSelectedTimeIndex;
    private ArrayList<String> mAvailableTimes;
    private ConvenienceOption mSelectedOption;
    /**
     * Last availability response that was kept. fetchAvailability replaces it only when the new
     * response names a selected day, or when nothing is stored yet.
     */
    private BookingAvailability availability;
    /**
     * Convenience options read back from the data holder. Their service codes and MOT flag feed
     * the availability request.
     */
    private ConvenienceOptions mOptions;

    /**
     * Addresses are filled from the data holder, or seeded from the user profile, by
     * setAddressInfo. setNextButton checks them against FormValidator.
     */
    private Address mCollectionAddress;
    private Address mReturnAddress;

    private TextView timeTextView;
    private TextView dateTextView;
    private TextView convenienceOptionText1;
    private TextView convenienceOptionText2;
    private TextView convenienceOptionPrice;
    private LinearLayout addressSection;
    private TypefaceTextView collectionAddressTextView;
    private TypefaceTextView returnAddressTextView;

    public BookServiceAppointmentFragment() {}

    public static Fragment newInstance(){
        return new BookServiceAppointmentFragment();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_book_service_appointment;
    }

    @Override
    public void initViewControllers(View rootView, Bundle savedInstanceState) {
        // Reports the screen to analytics under the service-booking section before any view is set
        // up.
        VWAnalyticsTrackers.getInstance().trackState("service-booking/appointment-summary",
                "service-booking");

        // getActivity is cast without a check, so hosting this fragment anywhere else throws a
        // ClassCastException.
        mActivity = (BookServiceActivity)getActivity();

        dateTextView = (TextView)rootView.findViewById(R.id.appointment_date);
        timeTextView = (TextView)rootView.findViewById(R.id.appointment_time);


        convenienceOptionText1 = (TextView)rootView.findViewById(R.id.convenience_option_text_1);
        convenienceOptionText2 = (TextView)rootView.findViewById(R.id.convenience_option_text_2);
        convenienceOptionPrice = (TextView)rootView.findViewById(R.id.convenience_option_price);
        addressSection = (LinearLayout)rootView.findViewById(R.id.address_section);
        collectionAddressTextView = (TypefaceTextView)rootView.findViewById(R.id.collection_address);
        returnAddressTextView = (TypefaceTextView)rootView.findViewById(R.id.return_address);

        // The address views route to onClick, whose switch sends them to the address details
        // screen with the matching address type.
        collectionAddressTextView.setOnClickListener(this);
        returnAddressTextView.setOnClickListener(this);

        rootView.findViewById(R.id.select_date_time).setOnClickListener(this);
        rootView.findViewById(R.id.select_convenience_option).setOnClickListener(this);

        // The default date must exist before fetchConvenienceOptions. That chain ends in
        // fetchAvailability, which reads mSelectedDate to build its request.
        initializeDefaultDate();
        fetchConvenienceOptions();

    }

    /**
     * Sets the date to now only when none is held yet, so a date already set is kept. The time
     * index always goes back to the first slot.
     */
    private void initializeDefaultDate() {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        if (mSelectedDate == null) {
            mSelectedDate = cal.getTime();
        }
        mSelectedTimeIndex = 0;
    }

    /* Provider & Parser for getting convenience options*/
    private void fetchConvenienceOptions() {
        // Starts the chain. This response stores the options, sets the default option and then
        // calls fetchAvailability, so both requests run one after the other and never in parallel.
        mActivity.showProgressBar();

        String path = "api/user/booking/convenience-options?format=mobile";
        String url = FeedConfig.get(path);

        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(mActivity)
                .setParserClass(ConvenienceOptionParser.class)
                .setUrl(url)
                .setMethod(Request.Method.POST)
                .setProvider(getConvenienceOptionProvider())
                .setCallback(new RestResultCallback<ConvenienceOptions>() {
                    @Override
                    public void onResponse(RestResponse<ConvenienceOptions> response) {
                        // The progress bar is hidden before the isAdded check, so it never stays
                        // on screen after the fragment has been detached.
                        mActivity.hideProgressBar();
                        if (!isAdded()) {
                            return;
                        }

                        ConvenienceOptions options = response.getData();
                        // The options are stored in the data holder before the default is picked.
                        // availabilityProvider and onActivityResult read them back from there.
                        BookServiceDataHolder.getInstance().setConvenienceOptions(options);
                        setDefaultConvenienceOption(options);
                        // Any non-null options response resets the day to now, which drops a date
                        // set earlier. Availability is still fetched when options is null.
                        if (options != null){
                            mSelectedDate = new Date();
                        }
                        fetchAvailability();
                    }

                    @Override
                    public void onError(RestResponse response) {
                        mActivity.hideProgressBar();
                        if (!isAdded()) {
                            return;
                        }

                        // present correct error message if network not available
                        if (response.volleyError != null && response.volleyError.networkResponse != null
                                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // A 401 opens the authentication screen under this request's code, so
                            // a successful login makes onActivityResult call
                            // fetchConvenienceOptions again. Other failures show a toast, with the
                            // network message only when RestHelper reports no network.
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.BOOK_SERVICE_APPOINTMENT_CONVENIENCE_OPTIONS);
                        } else {
                            String errorMessage = getString(R.string.server_error);
                            if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                                errorMessage = getString(R.string.network_error);
                            }
                            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        RestHelper.getInstance().requestAsync(builder);
    }

    /**
     * Picks the first option of the first group that the key set yields, then prefers the first
     * option of a group keyed "Not required" (any letter case) if one exists. The size flag limits
     * the first pick to the first key, and idx stays 0. With groups ordered Courtesy car, Not
     * required, the result is Courtesy car's first option, then replaced by Not required's first
     * option. The chosen id goes to the data holder, and all four views are refreshed.
     */
    private void setDefaultConvenienceOption(ConvenienceOptions options) {
        if(options == null) return;

        Set set = options.getOptions().keySet();

        int size = 0;
        int idx = 0;
        for (Object eachKey : set) {
            if (size == 0) {
                mSelectedOption = options.getOptions().get(eachKey).get(idx);
                BookServiceDataHolder.getInstance().setSelectedConvenienceOptionId(mSelectedOption.getId());
                size ++;
            }
            if (eachKey.toString().equalsIgnoreCase("Not required")) {
                mSelectedOption = options.getOptions().get(eachKey).get(idx);
                BookServiceDataHolder.getInstance().setSelectedConvenienceOptionId(mSelectedOption.getId());
                break;
            }
        }

        setConvenienceOptionView();
        setDateTimeViews();
        setAddressInfo();
        setNextButton();
    }

    private void setConvenienceOptionView() {
        if(mSelectedOption == null) return;
        // Name, sub-heading and formatted price are shown together. Nothing changes when no option
        // is selected.
        convenienceOptionText1.setText(mSelectedOption.getName());
        convenienceOptionText2.setText(mSelectedOption.getSubHeading());
        convenienceOptionPrice.setText(Utils.getFormattedDecimalPrice(mSelectedOption.getPrice()));
    }

    private void setDateTimeViews() {
        // Builds the footer line from the weekday, two-digit day and month name. If there are
        // times, a space and the selected slot follow, then the step text, a space and the option
        // name. The footer text is passed alongside the osb_step_4 string.
        String date = DateUtils.getFormattedDate(mSelectedDate, "EEEE dd MMMM");
        dateTextView.setText(date);

        String time = null;
        if (mAvailableTimes != null && mAvailableTimes.size() > 0) {
            // With three slots and a stored index of 5, the index resets to 0 and the first slot
            // is shown. The reset is kept, so saveSelectedDateAndTime later reads the same slot.
            if (mSelectedTimeIndex >= mAvailableTimes.size()) {
                mSelectedTimeIndex = 0;
            }
            time = mAvailableTimes.get(mSelectedTimeIndex);
            timeTextView.setText(mAvailableTimes.get(mSelectedTimeIndex));

            date += ' ' + time;
        }

        String footerText = getString(R.string.osb_text_step_4) + ' ';

        if (mSelectedOption != null) {
            footerText += mSelectedOption.getName();
        }

        date += footerText;

        mActivity.setFooterText(date, getString(R.string.osb_step_4));
    }

    private void setNextButton() {
        // Next is enabled only when the selected day is available in the stored response, and when
        // every address the option requires (collection, return or both) passes FormValidator. A
        // null availability counts as unavailable.
        Boolean validAppointment = true;

        if (!isDateAvailable(availability, mSelectedDate)) {
            validAppointment = false;
        }
        if (mSelectedOption != null && mSelectedOption.isRequiresCollection() &&
                !FormValidator.isValidOSBAddress(mCollectionAddress)) {
            validAppointment = false;
        }
        if (mSelectedOption != null && mSelectedOption.isRequiresDelivery() &&
                !FormValidator.isValidOSBAddress(mReturnAddress)) {
            validAppointment = false;
        }
        // This runs after addAvailableTimes in the availability callback, so its result replaces
        // the unconditional enable done there.
        mActivity.setNextButton(validAppointment);
    }

    /* Provider for the convenience options request */
    private IBaseProvider getConvenienceOptionProvider() {
        // Body of the convenience options request: the retailer's dealer number and the selected
        // work items. It reads the car and retailer without null checks, so the data holder must
        // already hold them.
        BookServiceDataHolder dataHolder = BookServiceDataHolder.getInstance();
        SimpleJsonProvider provider = new SimpleJsonProvider();
        Map<String, Object> params = new HashMap<>();

        params.put("dealerNumber", dataHolder.getCar().getRetailer().getDealerNo());
        params.put("workOption", dataHolder.getSelectedWorks(dataHolder.getWorkOptions()));

        provider.init(params);
        return provider;
    }

    private IBaseProvider availabilityProvider(Date startDate) {
        BookServiceDataHolder dataHolder = BookServiceDataHolder.getInstance();
        // Caches the holder's options in mOptions, since the service code and MOT fields below
        // come from them.
        mOptions = dataHolder.getConvenienceOptions();

        SimpleJsonProvider provider = new SimpleJsonProvider();
        Map<String, Object> params = new HashMap<>();

        // dealerNumber is left out of the map when no car or retailer is set. The rest of the
        // request is still built.
        if(dataHolder.getCar() != null
                && dataHolder.getCar().getRetailer() != null){
            params.put("dealerNumber", dataHolder.getCar().getRetailer().getDealerNo());
        }

        // start from the first day of the month, but never before today
        Calendar cal = Calendar.getInstance();
        // If the day is the 20th of a later month, startDate becomes the 1st of that month. If the
        // day is in the current month, the 1st has already passed, so startDate becomes the
        // current moment instead.
        cal.setTime(startDate);
        cal.set(Calendar.DATE, 1);

        Calendar calendar = Calendar.getInstance();
        if(cal.getTime().compareTo(calendar.getTime()) < 0){
            cal = calendar;
        }

        Date startD = cal.getTime();
        String formattedDate = DateUtils.getFormattedDate(startD, "yyyy-MM-dd");
        params.put("startDate", formattedDate);
        params.put("selectedOption",
                String.valueOf(dataHolder.getSelectedConvenienceOptionId()));
        // date carries the exact day asked for, while startDate carries the clamped month start.
        // Both use yyyy-MM-dd.
        params.put("date", DateUtils.getFormattedDate(startDate, "yyyy-MM-dd"));
        // The option-dependent keys are sent only once an option is selected. Before that, the
        // request carries just the dealer, the start date, the day and the stored option id.
        if(mSelectedOption != null){
            // JSONObject.NULL is the org.json null value. It is sent as serviceCodes when the
            // options are missing or have no codes.
            Object serviceCodes = JSONObject.NULL;
            if(mOptions != null && !Utils.isNullOrEmpty(mOptions.getServiceCodes())){
                serviceCodes = mOptions.getServiceCodes();
            }
            params.put("serviceCodes", serviceCodes);
            params.put("isCollectionSelected", String.valueOf(mSelectedOption.isRequiresCollection()));
            params.put("isDeliverySelected", String.valueOf(mSelectedOption.isRequiresDelivery()));
            params.put("isLoanSelected", String.valueOf(mSelectedOption.isCourtesyOption()));
            params.put("isLiftSelected", String.valueOf(mSelectedOption.isCourtesyLift()));
            params.put("isMotSelected", String.valueOf(mOptions.isMotSelected()));
            // Postcode comes from the user profile. The value is null when the holder has no
            // profile.
            params.put("postcode", dataHolder.getUserProfile() != null ? dataHolder.getUserProfile().getPostcode() : null);
            params.put("otherChecks", dataHolder.getOtherChecksNote());
            // Marks a waiting job when the option's job code is "WAIT", ignoring letter case.
            params.put("isWaitingJobSelected", String.valueOf("WAIT".equalsIgnoreCase(mSelectedOption.getJobCode())));
        }

        provider.init(params);
        return provider;
    }

    /**
     * Linear search through every group's list for an option whose id matches. It returns null
     * when options is null or no option matches. It is used to turn the id stored in the holder
     * back into an option.
     */
    private ConvenienceOption getConvenienceOptionById(ConvenienceOptions options,
                                                       int id){
        if(options != null){
            Set set = options.getOptions().keySet();
            for(Object key : set) {
                List<ConvenienceOption> list = options.getOptions().get(key);
                for(ConvenienceOption opt : list) {
                    if (opt.getId() == id) {
                        return opt;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the available dates and times from back-end
     */
    public void fetchAvailability() {
        // The request is built from mSelectedDate as it is at call time. The auto-jump below
        // changes that field and calls this method again, which is how the next available day gets
        // loaded.
        mActivity.showProgressBar();

        String path = "api/user/booking/availability";
        String url = FeedConfig.get(path);

        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(mActivity)
                .setParserClass(AvailabilityParser.class)
                .setUrl(url)
                .setMethod(Request.Method.POST)
                .setProvider(availabilityProvider(mSelectedDate))
                .setCallback(new RestResultCallback<BookingAvailability>() {
                    @Override
                    public void onResponse(RestResponse<BookingAvailability> response) {
                        // When the fragment is detached, the progress bar is hidden before
                        // returning, so the recursive case cannot leave it on screen.
                        if (!isAdded()) {
                            mActivity.hideProgressBar();
                            return;
                        }

                        BookingAvailability availabilityRsp = response.getData();

                        // A response without a selected day keeps the earlier stored availability,
                        // unless nothing is stored yet.
                        if (!Utils.isNullOrEmpty(availabilityRsp.getSelectedDay()) ||
                                availability == null) {
                            availability = availabilityRsp;
                        }

                        // The dates are sorted relative to the current day so that the first entry
                        // is the nearest one on or after it.
                        List<Date> availableDates = getSortedAvailableDates(availability.getAvailableDates(),
                                mSelectedDate);

                        // When the day is unavailable but other dates exist, the day moves to the
                        // first sorted date and the fetch repeats. The progress bar stays on
                        // because it is not hidden on this path. The repeat stops once a response
                        // reports availability or lists no dates.
                        if (!availability.isAvailable() && !Utils.isNullOrEmpty(availableDates)) {
                            mSelectedDate = availableDates.get(0);
                            fetchAvailability();
                            return;
                        }

                        mActivity.hideProgressBar();

                        // The server's selected day overrides the local one, so the views show the
                        // day the server answered for.
                        if (!Utils.isNullOrEmpty(availability.getSelectedDay())){
                            mSelectedDate = DateUtils.getFormattedDate(availability.getSelectedDay());
                        }

                        // Times are rebuilt first, because setDateTimeViews reads mAvailableTimes
                        // and setNextButton reads the stored availability and addresses.
                        addAvailableTimes();
                        setDateTimeViews();
                        setAddressInfo();
                        setNextButton();
                    }

                    @Override
                    public void onError(RestResponse response) {
                        if(!isAdded())return;

                        mActivity.hideProgressBar();

                        // present correct error message if network not available
                        if (response.volleyError != null && response.volleyError.networkResponse != null
                                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // A 401 opens authentication under the availability code, and
                            // onActivityResult then calls fetchAvailability again. Other failures
                            // toast a network or server message.
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.BOOK_SERVICE_APPOINTMENT_AVAILABILITY);
                        } else {
                            String errorMessage = getString(R.string.server_error);
                            if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                                errorMessage = getString(R.string.network_error);
                            }
                            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        RestHelper.getInstance().requestAsync(builder);
    }

    /**
     * Parses each date string, then orders the list. Dates not before firstDate come first in
     * ascending order, followed by earlier dates in descending order. With firstDate on the 10th
     * and dates on the 5th, 12th, 15th and 8th, the result is 12, 15, 8, 5. Date.after compares
     * full timestamps, so the time of day in firstDate counts.
     */
    private List<Date> getSortedAvailableDates(final String[] availableDates, final Date firstDate) {
        List<Date> dateList = new ArrayList<>(availableDates.length);
        for (String availableDate: availableDates) {
            Date date = DateUtils.getFormattedDate(availableDate);
            dateList.add(date);
        }
        Collections.sort(dateList, new Comparator<Date>() {
            @Override
            public int compare(Date lhs, Date rhs) {
                boolean lhsBefore = firstDate.after(lhs);
                boolean rhsBefore = firstDate.after(rhs);
                if (lhsBefore != rhsBefore) {
                    return lhsBefore ? 1 : -1;
                }
                return (lhsBefore ? -1 : 1) * lhs.compareTo(rhs);
            }
        });
        return dateList;
    }

    @SuppressWarnings("unused")
    private ArrayAdapter<CharSequence> getArrayAdapter(String[] stringArray) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(mActivity,
                R.layout.vw_spinner_item, stringArray);

        adapter.setDropDownViewResource(R.layout.vw_spinner_dropdown_item);

        return adapter;
    }

    private void addAvailableTimes() {

        // Does nothing when no response is stored or the day is not available. mAvailableTimes
        // then keeps its previous contents.
        if (availability == null || !isDateAvailable(availability, mSelectedDate)) {
            return;
        }

        mAvailableTimes = new ArrayList<>();

        for (String availableTime: availability.getAvailableTimes()) {
            // Slots without a '.' are formatted with the hour-only pattern kk (hours 01 to 24).
            // Slots with a '.' also get minutes via kk.mm. AppUtils.getFormattedSlot turns each
            // one into display text.
            String timeFormat = "kk";
            if (availableTime.indexOf('.') != -1) {
                timeFormat = "kk.mm";
            }
            String formattedTime = AppUtils.getFormattedSlot(availableTime, timeFormat);
            mAvailableTimes.add(formattedTime);
        }

        // Enables next as soon as times are loaded. The setNextButton call that follows in the
        // availability callback can turn it off again.
        mActivity.setNextButton(true);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.select_convenience_option:
                Intent convenienceOptionIntent = new Intent(mActivity, ConvenienceOptionsActivity.class);
                // The picker gets the current option id so it can preselect it. Its answer comes
                // back as _selectedConvenienceOption under CONVENIENCE_OPTIONS.
                if (mSelectedOption != null) {
                    convenienceOptionIntent.putExtra("_preselectedOption", mSelectedOption.getId());
                }
                startActivityForResult(convenienceOptionIntent, CONVENIENCE_OPTIONS);
                mActivity.overridePendingTransition(0, 0);
                break;
            case R.id.select_date_time:
                // The date is passed as epoch milliseconds, together with the option id and time
                // index. The picker's result is read back from the data holder and the
                // _keySelectedTimeIndex extra.
                Intent selectDateTimeIntent = new Intent(mActivity, OSBDateTimeActivity.class);
                if (mSelectedDate != null) {
                    selectDateTimeIntent.putExtra("_keyPreselectedDate", mSelectedDate.getTime());
                }
                if (mSelectedOption != null) {
                    selectDateTimeIntent.putExtra("_keyPreselectedConvenienceOption", mSelectedOption.getId());
                }
                selectDateTimeIntent.putExtra("_keyPreselectedTimeIndex", mSelectedTimeIndex);
                startActivityForResult(selectDateTimeIntent, DATE_AND_TIME);
                mActivity.overridePendingTransition(0, 0);
                break;
            case R.id.collection_address:
                Intent collectionIntent = new Intent(mActivity, OSBAddressDetailsActivity.class);
                collectionIntent.putExtra("_keyAddressType", OSBAddressDetailsActivity.OSBAddressType.COLLECTION);

                // The return address switch is shown on the collection screen only when the option
                // also requires delivery. This line reads mSelectedOption without a null check.
                if (mSelectedOption.isRequiresDelivery()){
                    collectionIntent.putExtra("_keyDisplayReturnAddressSwitch", true);
                } else {
                    collectionIntent.putExtra("_keyDisplayReturnAddressSwitch", false);
                }
                startActivityForResult(collectionIntent, ADDRESS_DETAILS);
                mActivity.overridePendingTransition(0, 0);
                break;
            case R.id.return_address:
                Intent returnIntent = new Intent(mActivity, OSBAddressDetailsActivity.class);
                returnIntent.putExtra("_keyAddressType", OSBAddressDetailsActivity.OSBAddressType.RETURN);
                startActivityForResult(returnIntent, ADDRESS_DETAILS);
                mActivity.overridePendingTransition(0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Saves the day and the chosen slot in the data holder. It expects mAvailableTimes to have
     * been filled by addAvailableTimes and the index to be in range.
     */
    private void saveSelectedDateAndTime(){
        BookServiceDataHolder dataHolder = BookServiceDataHolder.getInstance();

        dataHolder.setSelectedDate(mSelectedDate);
        String selectedTime = mAvailableTimes.get(mSelectedTimeIndex);
        // Removes A, M, P in either case and spaces, then pads a one-digit hour. "9:30 AM" becomes
        // "9:30" and then "09:30". Text without a colon is stored as stripped, unpadded.
        selectedTime = selectedTime.replaceAll("[AMPamp ]", "");
        int idx = selectedTime.indexOf(":");
        if(idx != -1){
            String hour = selectedTime.substring(0, idx);
            if(hour.length() == 1){
                selectedTime = "0" + selectedTime;
            }
        }
        dataHolder.setSelectedTime(selectedTime);
    }

    /**
     * True when the response's own selected day matches the day (compared as yyyy-MM-dd, ignoring
     * case) and is marked available, or when the day appears in the available dates list. A null
     * response gives false.
     */
    private boolean isDateAvailable(BookingAvailability rsp, Date selectedDate) {
        if (rsp == null) {
            return false;
        }

        String formattedDate = DateUtils.getFormattedDate(selectedDate, "yyyy-MM-dd");
        if (rsp.getSelectedDay().equalsIgnoreCase(formattedDate) &&
                (rsp.isAvailable())) {

            return true;
        }
        for (String isoDate : rsp.getAvailableDates()) {
            if (isoDate.equalsIgnoreCase(formattedDate)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onNextButtonTapped(){
        // Without stored availability nothing is saved or posted. Either way the method returns
        // false, and navigation happens in the confirmation callback instead.
        if(availability != null) {
            saveSelectedDateAndTime();
            postBookingConfirmation();
        }
        return false;
    }

    /**
     * Hides the whole address section when the option needs neither collection nor delivery.
     * Otherwise it fills each required address and writes it back to the holder. A missing profile
     * is replaced by an empty one, so seeding an address never reads from null.
     */
    private void setAddressInfo(){
        if(mSelectedOption == null) return;

        if(!mSelectedOption.isRequiresDelivery() && !mSelectedOption.isRequiresCollection()){
            addressSection.setVisibility(View.GONE);
            return;
        } else {
            addressSection.setVisibility(View.VISIBLE);
        }

        UserProfile profile = BookServiceDataHolder.getInstance().getUserProfile();
        if(profile == null) { profile = new UserProfile(); }

        //Collection address
        if(mSelectedOption.isRequiresCollection()){
            // An address already in the holder is kept. Only a missing one is seeded from the
            // profile fields, so edits made on the address screen survive a refresh.
            mCollectionAddress = BookServiceDataHolder.getInstance().getCollectionAddress();
            if(mCollectionAddress == null) {
                mCollectionAddress = new Address();
                mCollectionAddress.setHouseNumber(profile.getHouseNumber());
                mCollectionAddress.setStreet(profile.getStreet());
                mCollectionAddress.setStreet2(profile.getStreet2());
                mCollectionAddress.setCity(profile.getCity());
                mCollectionAddress.setCounty(profile.getCounty());
                mCollectionAddress.setPostcode(profile.getPostcode());
            }
            BookServiceDataHolder.getInstance().setCollectionAddress(mCollectionAddress);
            // A valid address shows the bold label, a newline and the joined address. An invalid
            // one shows a grey bold label and the valid_address prompt in red.
            if(FormValidator.isValidOSBAddress(mCollectionAddress)){
                String adressText = getString(R.string.collection_address) + "\n" + getAddressString(mCollectionAddress);
                Spannable spannableText = new SpannableString(adressText);
                spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        getString(R.string.collection_address).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                collectionAddressTextView.setText(spannableText);
            } else {
                String adressText = getString(R.string.collection_address) + "\n" +
                        getString(R.string.valid_address);
                Spannable spannableText = new SpannableString(adressText);
                spannableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_gray_dark)),
                        0, getString(R.string.collection_address).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        getString(R.string.collection_address).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The red span starts at the label length. It adds 1 for the newline to cover the
                // prompt, so for a 17-character label and a 20-character prompt it runs from 17 to
                // 38, which is the whole text.
                spannableText.setSpan(new ForegroundColorSpan(Color.RED),
                        getString(R.string.collection_address).length(),
                        getString(R.string.collection_address).length() + getString(R.string.valid_address).length() + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                collectionAddressTextView.setText(spannableText);
            }

            collectionAddressTextView.setVisibility(View.VISIBLE);
        } else {
            collectionAddressTextView.setVisibility(View.GONE);
            // The holder's collection address is cleared when the option stops needing collection,
            // so the booking request no longer carries it.
            BookServiceDataHolder.getInstance().setCollectionAddress(null);
        }

        //Return address
        if(mSelectedOption.isRequiresDelivery()){
            // Same handling as the collection address, applied to the return address, with its own
            // label and holder field.
            mReturnAddress = BookServiceDataHolder.getInstance().getReturnAddress();
            if(mReturnAddress == null) {
                mReturnAddress = new Address();
                mReturnAddress.setHouseNumber(profile.getHouseNumber());
                mReturnAddress.setStreet(profile.getStreet());
                mReturnAddress.setStreet2(profile.getStreet2());
                mReturnAddress.setCity(profile.getCity());
                mReturnAddress.setCounty(profile.getCounty());
                mReturnAddress.setPostcode(profile.getPostcode());
            }
            BookServiceDataHolder.getInstance().setReturnAddress(mReturnAddress);
            if(FormValidator.isValidOSBAddress(mReturnAddress)){
                String adressText = getString(R.string.return_address) + "\n" + getAddressString(mReturnAddress);
                Spannable spannableText = new SpannableString(adressText);
                spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        getString(R.string.return_address).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                returnAddressTextView.setText(spannableText);
            } else {
                String adressText = getString(R.string.return_address) + "\n" +
                        getString(R.string.valid_address);
                Spannable spannableText = new SpannableString(adressText);
                spannableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_gray_dark)),
                        0, getString(R.string.return_address).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        getString(R.string.return_address).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableText.setSpan(new ForegroundColorSpan(Color.RED),
                        getString(R.string.return_address).length(),
                        getString(R.string.return_address).length() + getString(R.string.valid_address).length() + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                returnAddressTextView.setText(spannableText);
            }

            returnAddressTextView.setVisibility(View.VISIBLE);
        } else {
            returnAddressTextView.setVisibility(View.GONE);
            // The holder's return address is cleared when delivery is not required.
            BookServiceDataHolder.getInstance().setReturnAddress(null);
        }
    }

    /**
     * Joins the non-empty parts, putting ", " after each and "." after the postcode. House H,
     * street S and postcode P give "H, S, P.". Without a postcode the trailing ", " stays, and
     * when every part is empty the result is an empty string.
     */
    private String getAddressString(Address address){
        String retAddress = "";
        if (address.getHouseNumber() != null && address.getHouseNumber().length() > 0) {
            retAddress += address.getHouseNumber() + ", ";
        }
        if (address.getStreet() != null && address.getStreet().length() > 0) {
            retAddress += address.getStreet() + ", ";
        }
        if (address.getStreet2() != null && address.getStreet2().length() > 0) {
            retAddress += address.getStreet2() + ", ";
        }
        if(address.getCity() != null && address.getCity().length() > 0) {
            retAddress += address.getCity() + ", ";
        }
        if(address.getCounty() != null && address.getCounty().length() > 0) {
            retAddress += address.getCounty() + ", ";
        }
        if (address.getPostcode() != null && address.getPostcode().length() > 0) {
            retAddress += address.getPostcode() + ".";
        }
        return retAddress;
    }

    private void postBookingConfirmation() {
        mActivity.showProgressBar();

        BookServiceProvider provider = new BookServiceProvider();
        // The whole booking body comes from the data holder, so saveSelectedDateAndTime and the
        // address writes must run before this call.
        provider.init(BookServiceDataHolder.getInstance());

        String path = "api/user/booking/confirm";
        String url = FeedConfig.get(path);

        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(mActivity)
                .setParserClass(VWStringParser.class)
                .setUrl(url)
                .setMethod(Request.Method.POST)
                .setProvider(provider)
                .setCallback(new RestResultCallback<String>() {
                    @Override
                    public void onResponse(RestResponse<String> response) {
                        mActivity.hideProgressBar();

                        // A successful post moves the host on to the personal details step.
                        mActivity.presentPersonalDetails();
                    }

                    @Override
                    public void onError(RestResponse response) {
                        if(!isAdded())return;

                        mActivity.hideProgressBar();
                        // Recomputes next after a failed post, from the current day and addresses.
                        setNextButton();

                        // present correct error message if network not available
                        if (response.volleyError != null && response.volleyError.networkResponse != null
                                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // A 401 opens authentication under the confirmation code, and
                            // onActivityResult posts the booking again after login.
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.BOOK_SERVICE_APPOINTMENT_CONFIRMATION);
                        } else {
                            if(response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                                String errorMessage = getString(R.string.network_error);

                                Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                                return;
                            }


                            // Merges the date option, general and loan error maps. With putAll, a
                            // key present in a later map takes that map's message. ErrorMap then
                            // matches the response's errors against the merged map.
                            Map<String, Integer> allErrors = ErrorMap.getBookingDateOptionsMap();
                            Map<String, Integer> secondary = ErrorMap.getBookingGeneralErrorMap();
                            allErrors.putAll(secondary);
                            secondary = ErrorMap.getBookingLoanMap();
                            allErrors.putAll(secondary);
                            String error = ErrorMap.getErrorMessage(mActivity, allErrors, response.getErrors());
                            if (error != null) {
                                Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // When no mapped message is found for the errors, the flow moves on to
                            // personal details as it does on success.
                            mActivity.presentPersonalDetails();
                        }
                    }
                });

        RestHelper.getInstance().requestAsync(builder);
    }

    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode){
        Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        // The request code carries which request failed, so onActivityResult can retry that exact
        // call after a successful login.
        startActivityForResult(intent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The first three branches retry the request that hit the 401, and only on a successful
        // authentication result. The last three handle the picker screens on RESULT_OK.
        if(requestCode == VWRequestCode.BOOK_SERVICE_APPOINTMENT_CONVENIENCE_OPTIONS.getCode() &&
                resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()){

            //Login OK, retry to get convenience options
            fetchConvenienceOptions();
        } else if(requestCode == VWRequestCode.BOOK_SERVICE_APPOINTMENT_AVAILABILITY.getCode() &&
                resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()){

            //Login OK, retry to get availability
            fetchAvailability();
        } else if(requestCode == VWRequestCode.BOOK_SERVICE_APPOINTMENT_CONFIRMATION.getCode() &&
                resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()){

            //Login OK, retry to provide confirmation details
            postBookingConfirmation();
        } else if (resultCode == Activity.RESULT_OK && requestCode == DATE_AND_TIME) {
            // The time index comes from the intent, while the day and option id are read back from
            // the data holder where the picker stored them.
            mSelectedTimeIndex = data.getIntExtra("_keySelectedTimeIndex", 0);

            mOptions = BookServiceDataHolder.getInstance().getConvenienceOptions();
            mSelectedDate = BookServiceDataHolder.getInstance().getSelectedDate();
            int optionId = BookServiceDataHolder.getInstance().getSelectedConvenienceOptionId();
            mSelectedOption = getConvenienceOptionById(mOptions, optionId);
        } else if (resultCode == Activity.RESULT_OK && requestCode == CONVENIENCE_OPTIONS) {
            mOptions = BookServiceDataHolder.getInstance().getConvenienceOptions();
            // -1 means the picker returned no option. The stored id and mSelectedOption then keep
            // their earlier values.
            int optionId = data.getIntExtra("_selectedConvenienceOption", -1);

            if(optionId != -1) {
                BookServiceDataHolder.getInstance().setSelectedConvenienceOptionId(optionId);

                mSelectedOption = BookServiceDataHolder.getInstance().getSelectedConvenienceOption();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == ADDRESS_DETAILS) {
            // Both addresses are reloaded from the holder, since the address screen writes to the
            // holder rather than returning them in the intent.
            OSBAddressDetailsActivity.OSBAddressType type =
                    (OSBAddressDetailsActivity.OSBAddressType) data.getSerializableExtra("_keyAddressType");

            mCollectionAddress = BookServiceDataHolder.getInstance().getCollectionAddress();
            mReturnAddress = BookServiceDataHolder.getInstance().getReturnAddress();
        }

        // This runs after every result, including cancelled ones and authentication retries,
        // whenever an option is set. It refreshes the option row and fetches availability again,
        // and that callback redraws times, date, addresses and next.
        if(mSelectedOption != null) {
            setConvenienceOptionView();

            fetchAvailability();
        }
    }

}
