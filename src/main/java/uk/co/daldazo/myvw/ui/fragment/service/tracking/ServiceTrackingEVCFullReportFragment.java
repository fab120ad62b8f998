/*
 * Shows the full inspection report for a booked service as a list grouped by section, and sends an
 * analytics state matching the service status when the header is bound. feedListAdapter takes the
 * inspection items from the host activity's report, groups them into header rows followed by
 * sorted item rows, and hands them to the list adapter. feedStatusLayout picks its text by whether
 * the customer has responded. Before that it shows a respond-by header and a count of urgent and
 * advisory items; after that it shows the last-updated time with an ordinal day. The red, amber
 * and green counts are read here, never set.
 */
package uk.co.daldazo.myvw.ui.fragment.service.tracking;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.enums.ServiceStatus;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.service.tracking.ServiceTrackingHelper;
import uk.co.daldazo.myvw.ui.adapter.ServiceEVCFullReportListAdapter;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.Utils;

public class ServiceTrackingEVCFullReportFragment extends ServiceTrackingEVCAReadyFragment {

    /**
     * Holds the items from the last report seen. It starts empty, so grouping yields an empty list
     * when no report was ever present, and a later call that finds no report keeps the previous
     * items.
     */
    private List<InspectionItem> inspectionItems = new ArrayList<>();


    /**
     * Packs each argument under its key in a Bundle passed through setArguments, so Android can
     * restore them if the fragment is recreated.
     */
    public static ServiceTrackingEVCFullReportFragment newInstance(String carId, long serviceId, String userId, boolean activityLauncherTab, String serviceStatus, String dealerId) {
        Bundle args = new Bundle();
        args.putString("_carId", carId);
        args.putLong("_serviceId", serviceId);
        args.putString("_userId", userId);
        args.putBoolean("_activityIntent", activityLauncherTab);
        args.putString("_key_Service_status", serviceStatus);
        args.putString("_dealerId", dealerId);
        ServiceTrackingEVCFullReportFragment fragment = new ServiceTrackingEVCFullReportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void bindHeader(View headerview) {
        super.bindHeader(headerview);
        // Analytics is sent each time the header is bound, after the superclass binding.
        trackOmnitureAnalytics();
    }

    private void trackOmnitureAnalytics() {

        // With no status, nothing is tracked.
        if(serviceStatus == null) {
            return;
        }

        // The status text must name a ServiceStatus constant, ignoring case, or valueOf throws
        // IllegalArgumentException. Statuses other than the four checked below send nothing.
        ServiceStatus evcServiceStatus = ServiceStatus.valueOf(serviceStatus.toUpperCase());

        if(evcServiceStatus == ServiceStatus.NO_WORK_FOUND) {
            VWAnalyticsTrackers.getInstance().trackState("service-tracking/no-work-found/evc-full-report", "service-tracking");
        }
        else if(evcServiceStatus == ServiceStatus.SERVICE_IN_PROGRESS) {
            VWAnalyticsTrackers.getInstance().trackState("service-tracking/service-in-progress/evc-full-report", "service-tracking");
        }
        else if(evcServiceStatus == ServiceStatus.AWAITING_AUTHORITY) {

            // Without a report, neither the state nor the event is sent for this status.
            if(mActivity.getEvcReport() == null) {
                return;
            }

            boolean has_video = mActivity.getEvcReport().getVideo() != null && !Utils.isNullOrEmpty(mActivity.getEvcReport().getVideo().getVideoUrl());

            VWAnalyticsTrackers.getInstance().trackState("service-tracking/awaiting-authority", "service-tracking");

            // The event carries the red, amber and green counts and whether the report has a
            // non-empty video URL, each as text. For example, red 2, amber 1, green 5 and a video
            // give "2", "1", "5", "true".
            VWAnalyticsTrackers.getInstance().trackEvent(
                    "kVWAnalyticsViewingMyEVCReport",
                    "service-tracking/awaiting-authority",
                    "1",
                    String.valueOf(red),
                    String.valueOf(amber),
                    String.valueOf(green),
                    String.valueOf(has_video),
                    dealerId
            );
        }
        else if(evcServiceStatus == ServiceStatus.COMPLETE) {
            VWAnalyticsTrackers.getInstance().trackState("service-tracking/work-complete/evc-full-report", "service-tracking");
        }

    }

    @Override
    protected void feedListAdapter() {
        if(mActivity.getEvcReport() != null) {
            inspectionItems = mActivity.getEvcReport().getInspectionItems();
        }
        // The adapter gets the grouped list: one header row per section entry, then that section's
        // rows.
        serviceTrackingAdapter = new ServiceEVCFullReportListAdapter(mActivity, getCategorizedSortedInspectonList(), false);
        listView.setAdapter(serviceTrackingAdapter);
    }


    @Override
    protected void feedStepIndicators() {
        // Once the customer has responded, the indicator is left as it is.
        if (!isResponded()) {
            stepIndicator.setVisibility(View.VISIBLE);
            // Three steps, with the second (index 1) current.
            stepIndicator.setIndicatorCount(3, false);
            stepIndicator.setCurrentIndicator(1, false);
        }

    }

    @Override
    protected void feedPrepareText() {
        prepareTitle.setVisibility(View.GONE);
    }

    @Override
    protected void feedStatusLayout() {
        if (serviceStatusLayout != null) {
            serviceStatusLayout.setVisibility(View.VISIBLE);
            // Looks the three text views up inside the status layout on each call, so they belong
            // to the layout currently shown.
            serviceHeaderTitle = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_header_title);
            serviceDescription = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_description);
            servicePlanDescription = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_plan_description);
            if (!isResponded()) {
                String timeText = ServiceTrackingHelper.getRespondByTime(bookedServices.getLastUpdated());
                String header = String.format(mActivity.getString(R.string.service_tracking_here_your_evc_report), customerName, timeText);
                serviceHeaderTitle.setText(header);
                serviceHeaderTitle.setVisibility(View.VISIBLE);

                // Builds the urgent and advisory clause. Red 2 and amber 0 give only the urgent
                // text; red 1 and amber 3 give the urgent text, " and ", then the advisory text;
                // both zero leave it null, and an empty string is used instead.
                String red_amber_statement = null;
                if (red != 0) {
                    red_amber_statement = String.format(mActivity.getString(R.string.service_tracking_here_your_evc_report_urgent_message), red);
                }
                if (amber != 0) {
                    if (red_amber_statement != null) {
                        red_amber_statement += " and " + String.format(mActivity.getString(R.string.service_tracking_here_your_evc_report_advisory_message), amber);
                    } else {
                        red_amber_statement = String.format(mActivity.getString(R.string.service_tracking_here_your_evc_report_advisory_message), amber);
                    }
                }
                // The description is set only when a report exists; otherwise the view keeps its
                // earlier text and visibility.
                if(mActivity.getEvcReport() != null ) {
                    // A technician name gets a trailing comma; a null or empty name contributes an
                    // empty string.
                    String technicianNameWithComma = Utils.isNullOrEmpty(mActivity.getEvcReport().getTechnicianName()) ? "" : mActivity.getEvcReport().getTechnicianName() + ",";
                    String description = String.format(mActivity.getString(R.string.service_tracking_here_your_evc_report_message), technicianNameWithComma, red_amber_statement != null ? red_amber_statement : "");

                    serviceDescription.setText(description);
                    serviceDescription.setVisibility(View.VISIBLE);
                }
            } else {
                String header = mActivity.getString(R.string.service_tracking_evc_full_report);
                serviceHeaderTitle.setText(header);
                serviceHeaderTitle.setVisibility(View.VISIBLE);
                // lastUpdated is parsed as a UTC timestamp in the form yyyy-MM-dd'T'HH:mm:ss'Z'.
                Date UTCDate = DateUtils.getStringToDateWithTimeZome(bookedServices.getLastUpdated(), "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));

                final Calendar cal = Calendar.getInstance();
                // Calendar.getInstance uses the device's default time zone, so the hour and day
                // checks below are made in local time.
                cal.setTime(UTCDate);
                // Single-digit hours and days are shown without a leading zero
                String pattern = "KK:mm a - EEEE ";
                // Calendar.HOUR runs from 0 to 11, matching the K field, so noon shows as 0:xx PM.
                // Example: 9:05 PM on a Tuesday the 3rd builds "K:mm a - EEEE d'rd' MMMM yyyy".
                if (cal.get(Calendar.HOUR) < 10) {
                    pattern = pattern.replace("KK", "K");
                }
                if (cal.get(Calendar.DATE) < 10) {
                    pattern += "d'";
                } else {
                    pattern += "dd'";
                }
                // The suffix sits between single quotes, so the formatter prints it literally.
                String description = DateUtils.getFormattedDate(UTCDate, pattern + getDateSuffix(cal.get(Calendar.DATE)) + "' MMMM yyyy");
                serviceDescription.setText(description);
                serviceDescription.setVisibility(View.VISIBLE);

            }
            // The plan description is hidden in both branches.
            servicePlanDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Groups the items by section for the list. A HashSet drops duplicates using InspectionItem's
     * equals and hashCode, and the remaining items are sorted with the category comparator to set
     * the section order. For each of them, rows are drawn from the full list, not the deduplicated
     * one, keeping only same-section items with a non-empty severity, sorted with the custom
     * comparator. Each item's section must be non-null for the equals call.
     */
    private java.util.List<InspectionItem> getCategorizedSortedInspectonList() {
        java.util.List<InspectionItem> _finalList = new ArrayList<>();


        if (inspectionItems != null && inspectionItems.size() > 0) {
            final java.util.Set set1 = new java.util.HashSet(inspectionItems);
            java.util.List<InspectionItem> uniquelist = new java.util.ArrayList<>(set1);
            java.util.Collections.sort(uniquelist, AppUtils.getInspectionCategoryComparator());
            for (final InspectionItem inspectionItem : uniquelist) {
                List<InspectionItem> filteredList = (List<InspectionItem>) Utils.filter(inspectionItems, new Utils.IPredicate<InspectionItem>() {
                    @Override
                    public boolean apply(InspectionItem item) {
                        return item.getSection().equals(inspectionItem.getSection())
                                && !Utils.isNullOrEmpty(item.getSeverity());
                    }
                });
                java.util.Collections.sort(filteredList, AppUtils.getCustomInspectionComparator());
                // Section header row, followed by the section's items
                InspectionItem emptyObject = new InspectionItem();
                emptyObject.setSection(inspectionItem.getSection());
                emptyObject.setSectionHeader(true);
                // A section whose items all lack a severity still gets its header row, with
                // nothing after it.
                _finalList.add(emptyObject);
                _finalList.addAll(filteredList);

            }
        }

        // Null or empty input gives an empty list.
        return _finalList;
    }

    @Override
    public void bindFooter(ListView listView) {
        // Only delegates to the superclass.
        super.bindFooter(listView);
    }

    /**
     * Gives the English ordinal suffix for a day of the month: 1, 21 and 31 give "st", 2 and 22
     * give "nd", 3 and 23 give "rd", and 11, 12 and 13 fall to the default and give "th".
     */
    private String getDateSuffix(int day) {
        switch (day) {
            case 1:
            case 21:
            case 31:
                return "st";
            case 2:
            case 22:
                return "nd";
            case 3:
            case 23:
                return "rd";
            default:
                return "th";

        }
    }

}
