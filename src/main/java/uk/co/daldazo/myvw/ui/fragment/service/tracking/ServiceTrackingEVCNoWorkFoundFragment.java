/*
 * Shows the inspection report for a service where no work was found. It displays a fixed
 * no-work-required header and message, the inspection items grouped by section, and a step
 * indicator, while hiding the inspection widget and prepare text. An analytics state is sent on
 * attach. feedListAdapter takes items from the host activity's report and groups them as header
 * rows, each followed by that section's sorted rows.
 */
package uk.co.daldazo.myvw.ui.fragment.service.tracking;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.ui.adapter.ServiceEVCFullReportListAdapter;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.Utils;

public class ServiceTrackingEVCNoWorkFoundFragment extends ServiceTrackingEVCAReadyFragment {

    /**
     * Starts empty, so a missing report gives an empty list, and a later call that finds no report
     * keeps the previous items.
     */
    private List<InspectionItem> inspectionItems = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Sent on every attach, after the superclass attaches.
        VWAnalyticsTrackers.getInstance().trackState("service-tracking/no-work-found", "service-tracking");
    }

    /**
     * Stores the arguments through setArguments so they survive recreation; no service status
     * argument is stored.
     */
    public static ServiceTrackingEVCNoWorkFoundFragment newInstance(String carid, String dealerid, long serviceNumber, String userid, boolean activityLauncherTab) {
        Bundle args = new Bundle();
        args.putString("_carId", carid);
        args.putLong("_serviceId", serviceNumber);
        args.putString("_dealerId", dealerid);
        args.putString("_userId", userid);
        args.putBoolean("_activityIntent", activityLauncherTab);
        ServiceTrackingEVCNoWorkFoundFragment fragment = new ServiceTrackingEVCNoWorkFoundFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void feedListAdapter() {
        if(mActivity.getEvcReport() != null) {
            inspectionItems = mActivity.getEvcReport().getInspectionItems();
        }
        serviceTrackingAdapter = new ServiceEVCFullReportListAdapter(mActivity, getCategorizedSortedInspectonList(), false);
        listView.setAdapter(serviceTrackingAdapter);
    }

    @Override
    protected void feedStepIndicators() {
            // Shown whether or not the customer has responded: three steps, with the second (index
            // 1) current.
            stepIndicator.setVisibility(View.VISIBLE);
            stepIndicator.setIndicatorCount(3, false);
            stepIndicator.setCurrentIndicator(1, true);
    }

    @Override
    protected void feedPrepareText() {
        prepareTitle.setVisibility(View.GONE);
    }

    @Override
    protected void feedInspectionWidget() {
        mInspectionWidget.setVisibility(View.GONE);
    }

    @Override
    protected void feedStatusLayout() {
        if (serviceStatusLayout != null) {
            serviceStatusLayout.setVisibility(View.VISIBLE);
            serviceHeaderTitle = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_header_title);
            serviceDescription = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_description);
            servicePlanDescription = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_plan_description);
            // Only the customer name varies; the description is a fixed string.
            String header = String.format(appContext.getString(R.string.service_tracking_no_work_required_title), customerName);
            serviceHeaderTitle.setText(header);
            serviceHeaderTitle.setVisibility(View.VISIBLE);
            serviceDescription.setText(appContext.getString(R.string.service_tracking_no_work_required_message));
            serviceDescription.setVisibility(View.VISIBLE);
            servicePlanDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same grouping as the full report, but the deduplicated list is not sorted, so
     * section order follows HashSet iteration, which has no defined order. Rows come from the full
     * list, keeping same-section items with a non-empty severity, sorted with the custom
     * comparator. Each item's section must be non-null.
     */
    private java.util.List<InspectionItem> getCategorizedSortedInspectonList() {
        java.util.List<InspectionItem> _finalList = new ArrayList<>();


        if (inspectionItems != null && inspectionItems.size() > 0) {
            final java.util.Set set1 = new java.util.HashSet(inspectionItems);
            java.util.List<InspectionItem> uniquelist = new java.util.ArrayList<>(set1);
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
                // A header row is added even when no item in its section has a severity.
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
}
