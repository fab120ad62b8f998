/*
 * Shows a booked service that has not yet taken place: a header describing the drop-off and return
 * arrangements, an optional service plan summary, a date, time and retailer card, a list of
 * preparation tips and a retailer widget in the list footer. Each start fetches details for the
 * inherited dealerId, and the first retailer returned is bound into the footer widget. Because the
 * fetch and bindFooter can finish in either order, whichever runs second does the binding. A 401
 * reply opens an authentication screen and sets a flag so the next onStart skips its fetch; a
 * successful result refetches through onActivityResult.
 */
package uk.co.daldazo.myvw.ui.fragment.service.tracking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.Features;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.ConvenienceOptionStatus;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.cars.ServicePlan;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.service.tracking.RetailerHelper;
import uk.co.daldazo.myvw.service.tracking.ServiceTrackingHelper;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.adapter.ServiceCheckedInListAdapter;
import uk.co.daldazo.myvw.ui.customview.RetailerConnectWidget;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Service Tracking Upcoming fragment.
 */
public class ServiceTrackingUpcomingFragment extends ServiceTrackingBaseFragment {

    /**
     * First retailer from the latest successful fetch; stays null until a non-empty list arrives,
     * and bindFooter checks it to decide whether to bind the widget at once.
     */
    private Retailer retailer;

    /**
     * Replaced with a new helper on every fetch, so each request has its own instance.
     */
    private RetailerHelper retailerHelper;

    /*Header layout views*/
    private TypefaceTextView serviceHeaderTitle;
    /**
     * Receives the styled before and after text built by bindConvenienceOptions.
     */
    private TypefaceTextView serviceDescription;

    /*Upcoming service layout views*/
    private TypefaceTextView serviceTime, serviceDay, serviceMonth, serviceRetailerLocation, serviceWorkOptions, serviceNonRtcNote;

    /**
     * Hidden at the start of each bindServicePlan call and shown again only for a plan that has
     * not expired.
     */
    private TypefaceTextView servicePlanDescription;

    private BaseAdapter serviceTrackingAdapter;
    /**
     * Created in bindFooter; until then it is null, which is why every lifecycle forward and
     * bindMap checks it first.
     */
    private RetailerConnectWidget mRetailerWidget;
    /**
     * Collection date and time after slot formatting; checked for null before it is shown as the
     * service time.
     */
    private String formattedCollectionTime;
    /**
     * True from the moment the authentication screen is launched until the next onStart, so
     * returning from that screen does not start a second fetch.
     */
    private boolean awaitingAuthentication;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs on every attach, so re-attaching the fragment records the state again.
        VWAnalyticsTrackers.getInstance().trackState("service-tracking/upcoming", "service-tracking");
    }

    /**
     * Ids go into the arguments bundle rather than constructor fields, because Android re-creates
     * fragments with the no-argument constructor and restores only the arguments.
     */
    public static ServiceTrackingUpcomingFragment newInstance(String carId, String dealerId, long serviceId) {
        Bundle bundle = new Bundle();
        bundle.putString("_carId", carId);
        bundle.putLong("_serviceId", serviceId);
        bundle.putString("_dealerId", dealerId);
        ServiceTrackingUpcomingFragment fragment = new ServiceTrackingUpcomingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Pairs the two string arrays by index. The loop length comes from the first array, so the
     * second needs at least as many entries, and any extra entries in it are ignored.
     */
    private List<Pair<String, String>> getListData() {
        List<Pair<String, String>> list = new ArrayList<>();
        String[] array1 = getResources().getStringArray(R.array.service_booked_in_info1);
        String[] array2 = getResources().getStringArray(R.array.service_booked_in_info2);
        for (int i = 0; i < array1.length; i++) {
            list.add(Pair.create(array1[i], array2[i]));
        }
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Example: a 401 sets the flag and opens authentication; on return this start skips the
        // fetch and clears the flag, and onActivityResult fetches only if sign-in succeeded.
        if (!awaitingAuthentication)
            fetchRetailerDetails();
        awaitingAuthentication = false;
    }

    private void fetchRetailerDetails() {
        retailerHelper = new RetailerHelper();
        retailerHelper.fetchRetailerDetails(dealerId, new RestResultCallback<List<Retailer>>() {
            @Override
            public void onResponse(RestResponse<List<Retailer>> response) {
                List<Retailer> retailerList = response.getData();
                // Only the first retailer is used. A null or empty list leaves any earlier
                // retailer in place and binds nothing.
                if (retailerList != null && !retailerList.isEmpty()) {
                    retailer = retailerList.get(0);
                    // Fills a missing car id with this fragment's own carId before the retailer is
                    // handed to the widget.
                    if (Utils.isNullOrEmpty(retailer.getCarId())) {
                        retailer.setCarId(carId);
                    }
                    // Does nothing if the footer widget does not exist yet; bindFooter binds later
                    // because retailer is now set.
                    bindMap();
                }
            }

            @Override
            public void onError(RestResponse response) {
                // The reply can arrive after the fragment has been detached, and starting an
                // activity from a detached fragment throws, so errors are handled only while it is
                // added.
                if (isAdded()) {
                    // Only an HTTP 401 leads to re-authentication; every other failure leaves the
                    // footer unbound and shows nothing to the user.
                    if (response.getVolleyError() != null && response.getVolleyError().networkResponse != null
                            && response.getVolleyError().networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        presentVWIDAuthenticationForRequestCode(VWRequestCode.SERVICE_TRACKING_UPCOMING_RETAILER);
                    } else {
                        if (response.getError() == null) {
                            return;
                        }
                        response.getVolleyError().printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The widget takes host lifecycle events directly, so each callback is passed on once the
        // widget exists.
        if (mRetailerWidget != null)
            mRetailerWidget.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRetailerWidget != null)
            mRetailerWidget.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mRetailerWidget != null)
            mRetailerWidget.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRetailerWidget != null)
            mRetailerWidget.onDestroy();
    }

    @Override
    public BaseAdapter getListAdapter() {
        // Builds a new adapter on each call and keeps the latest one; the last constructor
        // argument is passed as true.
        serviceTrackingAdapter = new ServiceCheckedInListAdapter(getActivity(), getListData(), true);
        return serviceTrackingAdapter;
    }

    @Override
    public void bindHeader(View view) {
        // Everything except setTitleHeaderOrFooter depends on the status layout being present.
        if (serviceStatusLayout != null) {
            serviceStatusLayout.setVisibility(View.VISIBLE);
            serviceHeaderTitle = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_header_title);
            serviceDescription = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_description);
            servicePlanDescription = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_plan_description);
            String onTheDay = getString(R.string.on_the_day);
            serviceHeaderTitle.setText(onTheDay);
            // Example: a collection time of "9" uses pattern "yyyy-MM-dd kk", while "9.30"
            // switches to "yyyy-MM-dd kk.mm" so the minutes are parsed too. The pattern is applied
            // to the collection date and time joined by a space.
            String dateFormat = "yyyy-MM-dd kk";
            if (bookedServices.getCollectionTime().contains(".")) {
                dateFormat = "yyyy-MM-dd kk.mm";
            }
            formattedCollectionTime = AppUtils.getFormattedSlot(bookedServices.getCollectionDate() + " " + bookedServices.getCollectionTime(), dateFormat);
            bindConvenienceOptions(formattedCollectionTime);
            if (formattedCollectionTime != null) {
                bindConvenienceOptions(formattedCollectionTime);
            }
            // The service plan line appears only when the SERVICE_PLAN feature is enabled in the
            // app config.
            if (AppConfig.getInstance().isEnabled(Features.SERVICE_PLAN)) {
                bindServicePlan();
            }

            // Shown whenever the status layout exists, whatever the collection option.
            howtoPrepareLayout.setVisibility(View.VISIBLE);

            if (upcomingServiceLayout != null) {
                upcomingServiceLayout.setVisibility(View.VISIBLE);
                serviceTime = (TypefaceTextView) upcomingServiceLayout.findViewById(R.id.service_time);
                serviceDay = (TypefaceTextView) upcomingServiceLayout.findViewById(R.id.service_month_day);
                serviceMonth = (TypefaceTextView) upcomingServiceLayout.findViewById(R.id.service_month);
                serviceRetailerLocation = (TypefaceTextView) upcomingServiceLayout.findViewById(R.id.service_retailer_location);
                serviceWorkOptions = (TypefaceTextView) upcomingServiceLayout.findViewById(R.id.service_work_options);
                serviceAddCalendar = (TypefaceTextView) upcomingServiceLayout.findViewById(R.id.service_add_calendar);
                serviceNonRtcNote = (TypefaceTextView) upcomingServiceLayout.findViewById(R.id.service_tracking_non_rtc_note);
                // Retailers that are not RTC get an extra note naming the retailer, with
                // "Retailer" used when the name is null or empty.
                if (!bookedServices.getIsRTCRetailer()) {
                    serviceNonRtcNote.setVisibility(View.VISIBLE);
                    serviceNonRtcNote.setText(String.format(mActivity.getString(R.string.service_tracking_non_rtc_note), !Utils.isNullOrEmpty(bookedServices.getRetailerName()) ? bookedServices.getRetailerName() : "Retailer"));
                } else {
                    serviceNonRtcNote.setVisibility(View.GONE);
                }

                Calendar calendar = Calendar.getInstance();
                // The collection date is parsed as "yyyy-MM-dd", then shown as day of month, as a
                // number, and a month name from DateUtils.
                Date date = DateUtils.getStringToDate(bookedServices.getCollectionDate(), "yyyy-MM-dd");
                calendar.setTime(date);
                serviceDay.setText(calendar.get(Calendar.DAY_OF_MONTH) + "");
                serviceMonth.setText(DateUtils.getMonthName(date));
                if (formattedCollectionTime != null) {
                    serviceTime.setText(formattedCollectionTime);
                }
                serviceRetailerLocation.setText(bookedServices.getRetailerName());
                // Only the first value of the pair is shown.
                Pair<String, String> workTitle = ServiceTrackingHelper.getWorkTitle(bookedServices, getContext());
                serviceWorkOptions.setText(workTitle.first);

                // Taps on the add-to-calendar view go to this fragment's click handling.
                serviceAddCalendar.setOnClickListener(this);
            }
        }
        // Runs even when the status layout is absent.
        setTitleHeaderOrFooter(true);
    }

    /**
     * Builds two paragraphs, each under a heading: the description_before heading with the
     * drop-off text, then the description_after heading with the return text. Options at the
     * retailer use "<retailer name> at <time>", while collection and delivery options use an
     * address from getFormattedAddress. A collection option that matches none of the branches
     * leaves both texts empty, so only the headings appear. Both headings are made bold and white.
     */
    private void bindConvenienceOptions(String convenienceTime) {

        String descriptionBefore = "";
        String descriptionAfter = "";

        StringBuilder descriptionText = new StringBuilder();
        ConvenienceOptionStatus collectionOption = bookedServices.getCollectionOption();
        // collectionOption is dereferenced here, so the booking must always carry one.
        if (collectionOption.equals(ConvenienceOptionStatus.NO_CONVENIENCE_OPTION)) {

            String descriptionTextBefore = bookedServices.getRetailerName() + " at " + convenienceTime;
            descriptionBefore = String.format(getString(R.string.service_tracking_upcoming_details_before), descriptionTextBefore) + "\n";

            descriptionAfter = getString(R.string.service_tracking_upcoming_details_after);

        } else if (collectionOption.equals(ConvenienceOptionStatus.LOAN_CAR)) {

            String descriptionTextBefore = bookedServices.getRetailerName() + " at " + convenienceTime;
            descriptionBefore = String.format(getString(R.string.service_tracking_upcoming_details_before_loan_car_selected), descriptionTextBefore) + "\n";

            descriptionAfter = getString(R.string.service_tracking_upcoming_details_after);

        } else if (collectionOption.equals(ConvenienceOptionStatus.LOAN_CAR_SELF_INSURED)) {

            String descriptionTextBefore = bookedServices.getRetailerName() + " at " + convenienceTime;
            descriptionBefore = String.format(getString(R.string.service_tracking_upcoming_details_before_loan_car_selected), descriptionTextBefore) + "\n";

            descriptionAfter = getString(R.string.service_tracking_upcoming_details_after);

        } else if (collectionOption.equals(ConvenienceOptionStatus.COURTESY_LIFT)) {

            String descriptionTextBefore = bookedServices.getRetailerName() + " at " + convenienceTime;
            descriptionBefore = String.format(getString(R.string.service_tracking_upcoming_details_before_courtesy_lift), descriptionTextBefore) + "\n";

            descriptionAfter = getString(R.string.service_tracking_upcoming_details_after_courtesy_lift);

        } else if (collectionOption.equals(ConvenienceOptionStatus.COLLECT_AND_DELIVER)) {

            // Collect and deliver puts the collection address in the first paragraph and the
            // delivery address in the second.
            String descriptionTextBefore = getFormattedAddress(false);
            descriptionBefore = String.format(getString(R.string.service_tracking_upcoming_details_before_collect_and_return_car), descriptionTextBefore) + "\n";

            String descriptionTextAfter = getFormattedAddress(true);
            descriptionAfter = String.format(getString(R.string.service_tracking_upcoming_details_after_collect_and_return_car), descriptionTextAfter);

        } else if (collectionOption.equals(ConvenienceOptionStatus.COLLECT_ONLY)) {

            String descriptionTextBefore = getFormattedAddress(false);
            descriptionBefore = String.format(getString(R.string.service_tracking_upcoming_details_before_collect_and_return_car), descriptionTextBefore) + "\n";

            descriptionAfter = getString(R.string.service_tracking_upcoming_details_after);

        } else if (collectionOption.equals(ConvenienceOptionStatus.DELIVERY_ONLY)) {

            // Delivery only means the car is dropped at the retailer but returned to the delivery
            // address.
            String descriptionTextBefore = bookedServices.getRetailerName() + " at " + convenienceTime;
            descriptionBefore = String.format(getString(R.string.service_tracking_upcoming_details_before), descriptionTextBefore) + "\n";

            String descriptionTextAfter = getFormattedAddress(true);
            descriptionAfter = String.format(getString(R.string.service_tracking_upcoming_details_after_collect_and_return_car), descriptionTextAfter);
        }

        // Resulting layout: before heading, newline, descriptionBefore (which ends with its own
        // newline), after heading, newline, descriptionAfter.
        descriptionText.append(getString(R.string.description_before)).append("\n").append(descriptionBefore).append(getString(R.string.description_after)).append("\n").append(descriptionAfter);
        Spannable boldSpan = new SpannableString(descriptionText);
        boldSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.description_before).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan whiteSpanBefore = new ForegroundColorSpan(Color.WHITE);
        boldSpan.setSpan(whiteSpanBefore, 0, getString(R.string.description_before).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The offsets of the second heading come from the lengths of the first heading and
        // descriptionBefore, so any change to how the text is assembled above must be reflected
        // here.
        boldSpan.setSpan(new StyleSpan(Typeface.BOLD), getString(R.string.description_before).length() + descriptionBefore.length(), getString(R.string.description_before).length() + descriptionBefore.length() + getString(R.string.description_after).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan whiteSpanAfter = new ForegroundColorSpan(Color.WHITE);
        boldSpan.setSpan(whiteSpanAfter, getString(R.string.description_before).length() + descriptionBefore.length(), getString(R.string.description_before).length() + descriptionBefore.length() + getString(R.string.description_after).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        serviceDescription.setText(boldSpan);

    }

    /**
     * Joins house number, first address line, optional second line, city, optional county and
     * postcode with ", " and ends with a newline. Empty optional parts are skipped with their
     * separator. Example: no second line or county gives "12, High Street, Leeds, LS1 1AA\n".
     */
    private String getFormattedAddress(boolean isDelivery) {
        return !isDelivery ?
                bookedServices.getCollectionHouseNumber() + ", " +
                        bookedServices.getCollectionAddress1() + ", " +
                        (!Utils.isNullOrEmpty(bookedServices.getCollectionAddress2()) ? bookedServices.getCollectionAddress2() + ", " : "") +
                        bookedServices.getCollectionCity() + ", " +
                        (!Utils.isNullOrEmpty(bookedServices.getCollectionCounty()) ? bookedServices.getCollectionCounty() + ", " : "") +
                        bookedServices.getCollectionPostcode() + "\n" :
                bookedServices.getDeliveryHouseNumber() + ", " +
                        bookedServices.getDeliveryAddress1() + ", " +
                        (!Utils.isNullOrEmpty(bookedServices.getDeliveryAddress2()) ? bookedServices.getDeliveryAddress2() + ", " : "") +
                        bookedServices.getDeliveryCity() + ", " +
                        (!Utils.isNullOrEmpty(bookedServices.getDeliveryCounty()) ? bookedServices.getDeliveryCounty() + ", " : "") +
                        bookedServices.getDeliveryPostcode() + "\n";
    }

    private void bindServicePlan() {
        // Hidden first, so a missing or expired plan keeps the view hidden.
        servicePlanDescription.setVisibility(View.GONE);
        // The plan is read for the fragment's carId, and the result of proceed() is used directly
        // on the calling thread.
        ServicePlan servicePlan = CarDaoImpl.getInstance().getServicePlanByCarId(carId).proceed();
        if (servicePlan != null && !servicePlan.isServicePlanExpired()) {
            String text1 = getString(R.string.description_service_plan);
            String text2 = "";
            StringBuilder stringBuilder = new StringBuilder();
            // Product and end date give "heading\nproduct - expires dd/MM/yy"; an end date alone
            // gives "heading\nExpires dd/MM/yy"; a product alone gives "heading\nproduct".
            if (!Utils.isNullOrEmpty(servicePlan.getProduct())) {
                stringBuilder.append(text1);
                stringBuilder.append("\n");
                stringBuilder.append(servicePlan.getProduct());
            }
            if (servicePlan.getEndDate() != null) {
                // The plan's end date is stored as "yyyy-MM-dd" and shown as "dd/MM/yy".
                text2 = DateUtils.getFormattedDate(DateUtils.getStringToDate(servicePlan.getEndDate(), "yyyy-MM-dd"), "dd/MM/yy");
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" - ");
                    stringBuilder.append("expires ");
                    stringBuilder.append(text2);
                } else {
                    stringBuilder.append(text1);
                    stringBuilder.append("\n");
                    stringBuilder.append("Expires ");
                    stringBuilder.append(text2);
                }
            }
            SpannableString spannableString = new SpannableString(stringBuilder);
            // The bold, white range covers the heading text1, which each branch above puts at the
            // start of the builder.
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan whiteSpan = new ForegroundColorSpan(Color.WHITE);
            spannableString.setSpan(whiteSpan, 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            servicePlanDescription.setText(spannableString);
            servicePlanDescription.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindIndicator() {
        // The step indicator is hidden on phones only; tablets leave it as it is.
        if (!DeviceUtils.isTablet()) {
            mActivity.showIndicator(false);
        }
    }

    @Override
    public void bindFooter(ListView view) {
        // The widget is added as a list footer with 20dp of top padding, converted to pixels for
        // this device, and a background colour that differs between phone and tablet.
        mRetailerWidget = new RetailerConnectWidget(getActivity());
        mRetailerWidget.setCarId(carId);
        mRetailerWidget.setWidgetType(RetailerConnectWidget.Type.SERVICE_TRACKING);
        view.addFooterView(mRetailerWidget);
        int padding = DeviceUtils.dpToPx(getActivity(), 20);
        mRetailerWidget.setPadding(0, padding, 0, 0);

        if (!DeviceUtils.isTablet()) {
            mRetailerWidget.setBackgroundColor(getResources().getColor(R.color.default_page_bg));
        } else {
            mRetailerWidget.setBackgroundColor(getResources().getColor(R.color.window_title_grey));
        }
        // Binds now if the fetch finished first; otherwise the fetch callback binds once the
        // retailer arrives.
        if (retailer != null) {
            bindMap();
        }
    }

    private void bindMap() {
        if (mRetailerWidget != null) {
            mRetailerWidget.bind(mActivity, retailer);
        }
    }

    /**
     * Sets the flag before launching, so the onStart that follows return from the screen skips its
     * fetch.
     */
    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent authenticationIntent = new Intent(getActivity(), VWIdAuthenticationActivity.class);
        awaitingAuthentication = true;
        startActivityForResult(authenticationIntent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refetches only when this request code comes back with authentication success; a
        // cancelled or failed sign-in leaves the footer unbound until the next start.
        if (requestCode == VWRequestCode.SERVICE_TRACKING_UPCOMING_RETAILER.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            fetchRetailerDetails();
        }
    }
}
