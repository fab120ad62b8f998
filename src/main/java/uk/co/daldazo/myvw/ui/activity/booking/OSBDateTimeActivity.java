/*
 * Lets the user pick a service appointment day and time slot for one convenience option, using
 * retailer availability fetched from the back-end. The intent extras seed the selected day, option
 * and time index; fetchAvailability then posts a request built from the shared
 * BookServiceDataHolder, and its callback fills the date spinner and the time list. Picking
 * another day in the spinner resets the time index and fetches again. Done writes the day and
 * option back to the holder and returns only the checked time index. A 401 response opens VW ID
 * authentication, and a successful result from it repeats the fetch.
 */
package uk.co.daldazo.myvw.ui.activity.booking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.service.BookingAvailability;
import uk.co.daldazo.myvw.model.service.ConvenienceOption;
import uk.co.daldazo.myvw.model.service.ConvenienceOptions;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.AvailabilityParser;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Online service booking: picks the appointment date and time slot from the retailer availability
 * for the selected convenience option. The date and option go to {@link BookServiceDataHolder},
 * the time slot index is returned as "_keySelectedTimeIndex".
 */
public class OSBDateTimeActivity extends VWActivity implements View.OnClickListener {

    /**
     * Day whose times are shown; set from the intent, the spinner, the server's selected day or
     * the first available day.
     */
    private Date mSelectedDate;
    private int mConvenienceOptionId;
    /**
     * Preselected slot; reset to 0 whenever the day changes and clamped in bindTimes when it is
     * past the end of the list.
     */
    private int mSelectedTimeIndex;

    /**
     * Sorted ascending; bindDates may insert the selected day at index 0, so spinner positions
     * always index this list.
     */
    private List<Date> mAvailableDates = new ArrayList<>();
    private List<String> mAvailableTimes = new ArrayList<>();

    private Spinner mDateSpinner;
    private ListView mTimeList;
    private TextView mNoTimesText;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_osb_date_time;
    }

    @Override
    public void getExtras(Intent intent) {
        // Without the extra the current time is used.
        mSelectedDate = new Date(intent.getLongExtra("_keyPreselectedDate", System.currentTimeMillis()));
        // Falls back to the option already stored in the holder.
        mConvenienceOptionId = intent.getIntExtra("_keyPreselectedConvenienceOption",
                BookServiceDataHolder.getInstance().getSelectedConvenienceOptionId());
        mSelectedTimeIndex = intent.getIntExtra("_keyPreselectedTimeIndex", 0);
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        // Slide-in entry; finish plays the matching slide-out.
        overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);

        if (DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }

        mDateSpinner = (Spinner) findViewById(R.id.osb_date_spinner);
        mTimeList = (ListView) findViewById(R.id.osb_time_list);
        mNoTimesText = (TextView) findViewById(R.id.osb_no_times);
        // Single choice mode is what lets saveDateAndTime read getCheckedItemPosition.
        mTimeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Date date = mAvailableDates.get(position);
                // Selecting the day already shown, as when bindDates sets the spinner to the
                // current day, must not start another fetch, or binding and fetching would loop.
                if (!isSameDay(date, mSelectedDate)) {
                    mSelectedDate = date;
                    mSelectedTimeIndex = 0;
                    fetchAvailability();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        fetchAvailability();
    }

    @Override
    public void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ((TextView) toolbar.findViewById(R.id.title)).setText(R.string.osb_appointment);
        // Back and done are handled in onClick; cancel is not used on this screen.
        toolbar.findViewById(R.id.back).setOnClickListener(this);
        toolbar.findViewById(R.id.done).setOnClickListener(this);
        toolbar.findViewById(R.id.cancel).setVisibility(View.GONE);
    }

    /**
     * Gets the available dates and the times of the selected date from back-end
     */
    private void fetchAvailability() {
        // The overlay blocks input and makes isLoading true, so Done is ignored until a response
        // arrives.
        showProgressBar();

        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(this)
                .setParserClass(AvailabilityParser.class)
                .setUrl(FeedConfig.get("api/user/booking/availability"))
                .setMethod(Request.Method.POST)
                .setProvider(getAvailabilityProvider())
                .setCallback(new RestResultCallback<BookingAvailability>() {
                    @Override
                    public void onResponse(RestResponse<BookingAvailability> response) {
                        BookingAvailability availability = response.getData();
                        // No parsed data counts as a server error; the previous lists stay as they
                        // were.
                        if (availability == null) {
                            hideProgressBar();
                            Toast.makeText(OSBDateTimeActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        mAvailableDates = getSortedDates(availability.getAvailableDates());
                        // Example: selected day the 14th, not available, dates 16th and 18th: the
                        // 16th becomes selected and the request repeats. That second request ends
                        // the chain, because the first available day now equals the selected day,
                        // so an unavailable answer falls through to binding with no times.
                        if (!availability.isAvailable() && !mAvailableDates.isEmpty()
                                && !isSameDay(mAvailableDates.get(0), mSelectedDate)) {
                            // the chosen date is not available, show the first available one
                            mSelectedDate = mAvailableDates.get(0);
                            mSelectedTimeIndex = 0;
                            // The progress overlay is left up here; the new fetch shows it again.
                            fetchAvailability();
                            return;
                        }

                        hideProgressBar();
                        // A selected day sent by the server overrides the local choice.
                        if (!Utils.isNullOrEmpty(availability.getSelectedDay())) {
                            mSelectedDate = DateUtils.getFormattedDate(availability.getSelectedDay());
                        }
                        bindDates();
                        // An unavailable day binds an empty list, which shows the no-times text.
                        bindTimes(availability.isAvailable() ? availability.getAvailableTimes() : new String[0]);
                    }

                    @Override
                    public void onError(RestResponse response) {
                        hideProgressBar();
                        // Only an HTTP 401 leads to sign in; onActivityResult repeats the fetch
                        // when it succeeds.
                        if (response.volleyError != null && response.volleyError.networkResponse != null
                                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            Intent authenticateIntent = new Intent(OSBDateTimeActivity.this, VWIdAuthenticationActivity.class);
                            startActivityForResult(authenticateIntent, VWRequestCode.BOOK_SERVICE_APPOINTMENT_AVAILABILITY.getCode());
                        } else {
                            // Other failures only show a toast, choosing between network and
                            // server wording by the response code.
                            int errorMessage = response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE
                                    ? R.string.network_error : R.string.server_error;
                            Toast.makeText(OSBDateTimeActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        RestHelper.getInstance().requestAsync(builder);
    }

    /**
     * Same request body as the appointment summary uses for the availability
     */
    private SimpleJsonProvider getAvailabilityProvider() {
        // The request body is assembled from the shared booking state plus this screen's day and
        // option.
        BookServiceDataHolder dataHolder = BookServiceDataHolder.getInstance();
        ConvenienceOptions options = dataHolder.getConvenienceOptions();
        ConvenienceOption option = getConvenienceOption(options, mConvenienceOptionId);

        Map<String, Object> params = new HashMap<>();
        // The dealer number is sent only when both the car and its retailer are known.
        if (dataHolder.getCar() != null && dataHolder.getCar().getRetailer() != null) {
            params.put("dealerNumber", dataHolder.getCar().getRetailer().getDealerNo());
        }

        // start from the first day of the month, but never before today
        Calendar start = Calendar.getInstance();
        start.setTime(mSelectedDate);
        start.set(Calendar.DATE, 1);
        Calendar today = Calendar.getInstance();
        if (start.getTime().compareTo(today.getTime()) < 0) {
            start = today;
        }
        params.put("startDate", DateUtils.getFormattedDate(start.getTime(), "yyyy-MM-dd"));
        params.put("selectedOption", String.valueOf(mConvenienceOptionId));
        params.put("date", DateUtils.getFormattedDate(mSelectedDate, "yyyy-MM-dd"));
        // The option-dependent fields are sent only when the option id is found among the loaded
        // options.
        if (option != null) {
            // An empty service code list is sent as JSON null rather than left out.
            Object serviceCodes = JSONObject.NULL;
            if (!Utils.isNullOrEmpty(options.getServiceCodes())) {
                serviceCodes = options.getServiceCodes();
            }
            params.put("serviceCodes", serviceCodes);
            params.put("isCollectionSelected", String.valueOf(option.isRequiresCollection()));
            params.put("isDeliverySelected", String.valueOf(option.isRequiresDelivery()));
            params.put("isLoanSelected", String.valueOf(option.isCourtesyOption()));
            params.put("isLiftSelected", String.valueOf(option.isCourtesyLift()));
            params.put("isMotSelected", String.valueOf(options.isMotSelected()));
            if (dataHolder.getUserProfile() != null) {
                params.put("postcode", dataHolder.getUserProfile().getPostcode());
            }
            params.put("otherChecks", dataHolder.getOtherChecksNote());
            // True only when the option's job code is WAIT, compared without case.
            params.put("isWaitingJobSelected", String.valueOf("WAIT".equalsIgnoreCase(option.getJobCode())));
        }

        SimpleJsonProvider provider = new SimpleJsonProvider();
        provider.init(params);
        return provider;
    }

    /**
     * Searches every group in the options map; null when the options are not loaded or no option
     * has the id.
     */
    private ConvenienceOption getConvenienceOption(ConvenienceOptions options, int id) {
        if (options == null) {
            return null;
        }
        for (List<ConvenienceOption> list : options.getOptions().values()) {
            for (ConvenienceOption option : list) {
                if (option.getId() == id) {
                    return option;
                }
            }
        }
        return null;
    }

    /**
     * Entries that getFormattedDate cannot parse are dropped; sorting puts the earliest day at
     * index 0 for the fallback in the response handler.
     */
    private List<Date> getSortedDates(String[] availableDates) {
        List<Date> dates = new ArrayList<>();
        if (availableDates != null) {
            for (String availableDate : availableDates) {
                Date date = DateUtils.getFormattedDate(availableDate);
                if (date != null) {
                    dates.add(date);
                }
            }
        }
        Collections.sort(dates);
        return dates;
    }

    /**
     * Builds spinner labels in the same order as mAvailableDates and finds the selected day among
     * them.
     */
    private void bindDates() {
        int selected = -1;
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < mAvailableDates.size(); i++) {
            labels.add(DateUtils.getFormattedDate(mAvailableDates.get(i), "EEEE dd MMMM"));
            if (isSameDay(mAvailableDates.get(i), mSelectedDate)) {
                selected = i;
            }
        }
        // Example: dates 16th and 18th with the 14th selected become 14th, 16th, 18th, with
        // position 0 selected, so the chosen day stays visible even when it has no slots.
        if (selected == -1) {
            mAvailableDates.add(0, mSelectedDate);
            labels.add(0, DateUtils.getFormattedDate(mSelectedDate, "EEEE dd MMMM"));
            selected = 0;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.vw_spinner_item, labels);
        adapter.setDropDownViewResource(R.layout.vw_spinner_dropdown_item);
        mDateSpinner.setAdapter(adapter);
        // Passing false sets the selection without animation.
        mDateSpinner.setSelection(selected, false);
    }

    /**
     * Replaces the slot labels for the current day and restores the checked slot.
     */
    private void bindTimes(String[] times) {
        mAvailableTimes = new ArrayList<>();
        for (String availableTime : times) {
            // A slot containing a dot, such as "10.30", is read as hours and minutes; one without,
            // such as "10", as hours only.
            String timeFormat = availableTime.indexOf('.') != -1 ? "kk.mm" : "kk";
            mAvailableTimes.add(AppUtils.getFormattedSlot(availableTime, timeFormat));
        }

        mTimeList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, mAvailableTimes));
        mNoTimesText.setVisibility(mAvailableTimes.isEmpty() ? View.VISIBLE : View.GONE);
        if (!mAvailableTimes.isEmpty()) {
            // Example: a stored index of 5 with three slots falls back to the first slot.
            if (mSelectedTimeIndex >= mAvailableTimes.size()) {
                mSelectedTimeIndex = 0;
            }
            mTimeList.setItemChecked(mSelectedTimeIndex, true);
        }
    }

    private boolean isSameDay(Date first, Date second) {
        // Compares only the calendar day, so different times of day on the same date count as
        // equal.
        return DateUtils.getFormattedDate(first, "yyyy-MM-dd").equals(DateUtils.getFormattedDate(second, "yyyy-MM-dd"));
    }

    private void saveDateAndTime() {
        int timeIndex = mTimeList.getCheckedItemPosition();
        // Done does nothing while a fetch runs, with no slot checked, or with an index outside the
        // current list.
        if (isLoading() || timeIndex == ListView.INVALID_POSITION || timeIndex >= mAvailableTimes.size()) {
            return;
        }

        BookServiceDataHolder dataHolder = BookServiceDataHolder.getInstance();
        // Day and option go to the shared holder; the caller receives only the slot index, which
        // refers to the times shown for this saved day.
        dataHolder.setSelectedDate(mSelectedDate);
        dataHolder.setSelectedConvenienceOptionId(mConvenienceOptionId);

        Intent data = new Intent();
        data.putExtra("_keySelectedTimeIndex", timeIndex);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.done:
                saveDateAndTime();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results, such as a cancelled sign in, leave the screen as it was.
        if (requestCode == VWRequestCode.BOOK_SERVICE_APPOINTMENT_AVAILABILITY.getCode()
                && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            fetchAvailability();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the exit slides down, mirroring the entry set in
        // initViewControllers.
        overridePendingTransition(0, R.anim.fragment_slide_out_bottom);
    }
}
