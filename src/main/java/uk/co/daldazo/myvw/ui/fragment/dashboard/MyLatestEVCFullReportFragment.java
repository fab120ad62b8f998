/*
 * Shows the full report of a car's latest EVC report as a list with a header. The car id comes in
 * through newInstance's arguments and getExtras. initViewControllers builds the list header with
 * every section hidden, then loads the stored car asynchronously and passes it to bindData. When
 * the car has a last EVC report, bindData reveals the report and status sections and fills the
 * severity counts, the video or image thumbnail and the closed-date line. It also sets an adapter
 * whose rows come from getCategorizedSortedInspectonList. Tapping a loaded report image opens
 * EVCMediaImageActivity with the URL kept in evcImageUrl.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.Severity;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.service.EVCMedia;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.service.tracking.ServiceInspectionHelper;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.EVCMediaImageActivity;
import uk.co.daldazo.myvw.ui.adapter.ServiceEVCFullReportListAdapter;
import uk.co.daldazo.myvw.ui.customview.ServiceInspectionsWidget;
import uk.co.daldazo.myvw.ui.customview.VideoThumbnailWidget;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * @class MyLatestEVCFullReportFragment that will extent
 * VWFragment
 */
public class MyLatestEVCFullReportFragment extends VWFragment implements View.OnClickListener {

    // ================================================
    // UI Widgets
    // ================================================

    private TypefaceTextView stickyBottomButton;
    private View serviceStatusLayout;
    private View evcReportLayout;
    private View evcResponseLayout;
    private View serviceCompleteLayout;
    private View contactRetailerLayout;
    private View upcomingServiceLayout;
    private View howtoPrepareLayout;
    private VWActivity mActivity;
    private View listHeader;
    private View listTitle;
    private TypefaceTextView prepareTitle;
    private BaseAdapter serviceTrackingAdapter;
    private String carId;
    private ListView listView;
    private TypefaceTextView serviceHeaderTitle;
    private TypefaceTextView serviceDescription;
    private TypefaceTextView servicePlanDescription;

    private VideoThumbnailWidget mVideoWidget;

    private ServiceInspectionsWidget mInspectionWidget;

    /**
     * Inspection items of the last report. getListAdapter replaces this list and
     * getCategorizedSortedInspectonList reads it; it starts empty rather than null.
     */
    private List<InspectionItem> inspectionItems = new ArrayList<InspectionItem>();
    /**
     * Per-severity counts passed to the inspection widget. Each is overwritten only when the
     * helper returns a pair for that severity, so a missing severity keeps its earlier value,
     * which is zero at first.
     */
    private int red = 0;
    private int amber = 0;
    private int green = 0;

    private ImageView mVideoImage;
    /**
     * Set only once Picasso has loaded the report image, so onClick passes the URL of an image
     * that was displayed.
     */
    private String evcImageUrl;

    /**
     * Stores the car id under "_carId", the key getExtras reads back into carId.
     */
    public static MyLatestEVCFullReportFragment newInstance(String carId) {

        Bundle args = new Bundle();
        args.putString("_carId", carId);
        MyLatestEVCFullReportFragment fragment = new MyLatestEVCFullReportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // ================================================
    // VWFragment Implementation
    // ================================================

    @Override
    public final int getLayoutResourceId() {
        return R.layout.fragment_service_tracking_base;
    }

    @Override
    public final void initViewControllers(View rootView, Bundle savedInstanceState) {
        // The cast requires the host activity to be a VWActivity; mActivity is used later for
        // strings and the adapter inside the async callback.
        mActivity = (VWActivity) getActivity();
        VWAnalyticsTrackers.getInstance().trackState("current-car-dashboard/latest-evc", "current-car-dashboard");

        stickyBottomButton = (TypefaceTextView) rootView.findViewById(R.id.service_tracking_sticky_bottom_button);
        listView = (ListView) rootView.findViewById(R.id.service_tracking_list);

        // Generate the header view
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // Inflated with listView as parent but not attached, so layout params resolve against the
        // list while addHeaderView decides placement.
        listHeader = inflater.inflate(R.layout.service_tracking_list_header, listView, false);
        listTitle = inflater.inflate(R.layout.service_tracking_list_body_title, listView, false);
        prepareTitle = (TypefaceTextView) listTitle.findViewById(R.id.how_to_prepare_title);

        // The header is added with no data object and as not selectable, so it does not act as a
        // clickable list item.
        listView.addHeaderView(listHeader, null, false);

        serviceStatusLayout = listHeader.findViewById(R.id.service_status_layout);
        evcReportLayout = listHeader.findViewById(R.id.evc_report_layout);
        serviceCompleteLayout = listHeader.findViewById(R.id.service_complete_layout);
        contactRetailerLayout = listHeader.findViewById(R.id.contact_retailer_layout);
        upcomingServiceLayout = listHeader.findViewById(R.id.upcoming_service_layout);
        evcResponseLayout = listHeader.findViewById(R.id.evc_response_layout);
        howtoPrepareLayout = listHeader.findViewById(R.id.how_to_prepare_layout);

        // Initially hide all the service and evc views
        upcomingServiceLayout.setVisibility(View.GONE);
        serviceStatusLayout.setVisibility(View.GONE);
        evcReportLayout.setVisibility(View.GONE);
        evcResponseLayout.setVisibility(View.GONE);
        serviceCompleteLayout.setVisibility(View.GONE);
        contactRetailerLayout.setVisibility(View.GONE);
        howtoPrepareLayout.setVisibility(View.GONE);

        // Load the view with saved content
        CarDaoImpl.getInstance().getCarById(OwnedCar.class, carId).enqueue(new QueryResultCallback<OwnedCar>() {
            @Override
            public void onQueryDone(OwnedCar ownedCarResult) {
                if (ownedCarResult == null) {
                    return;
                }
                // bind data to views
                bindData(ownedCarResult);
            }
        });
    }

    @Override
    public void getExtras() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            carId = bundle.getString("_carId");
        }
    }

    /**
     * Without a last EVC report the whole list is hidden and nothing else is bound.
     */
    private void bindData(OwnedCar ownedCarResult) {

        if (ownedCarResult.getLastEVCReport() != null) {
            // We have an EVC report to show
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(getListAdapter(ownedCarResult.getLastEVCReport()));

            if (evcReportLayout != null) {
                evcReportLayout.setVisibility(View.VISIBLE);

                mInspectionWidget = (ServiceInspectionsWidget) evcReportLayout.findViewById(R.id.service_inspection_widget);
                feedInspectionWidget(ownedCarResult.getLastEVCReport());

                feedVideoWidget(ownedCarResult.getLastEVCReport());

            }
            stickyBottomButton.setVisibility(View.GONE);
            feedStatusLayout(ownedCarResult.getLastEVCReport());
            // Adds listTitle as a second header, between the report sections and the inspection
            // rows; the how-to-prepare title inside it is hidden right after.
            setTitleHeaderOrFooter(true);
            prepareTitle.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    private void feedStatusLayout(EVCReport evcReport) {

        if (serviceStatusLayout != null) {
            // Show the service  layout
            // And feed with correct text
            serviceStatusLayout.setVisibility(View.VISIBLE);

            serviceHeaderTitle = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_header_title);
            serviceDescription = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_description);
            servicePlanDescription = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_plan_description);

            String textToSet = mActivity.getString(R.string.service_tracking_evc_full_report);

            serviceHeaderTitle.setText(textToSet);
            serviceHeaderTitle.setVisibility(View.VISIBLE);


            // The closed date is parsed as a UTC timestamp ending in a literal 'Z'; a null or
            // empty value hides the description line instead.
            if (!Utils.isNullOrEmpty(evcReport.getClosedDate())) {
                Date closedDate = DateUtils.getStringToDateWithTimeZome(evcReport.getClosedDate(), "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
                // Calendar.getInstance uses the device's default time zone, so the hour and day
                // checks below see the local time of the parsed instant.
                Calendar c = Calendar.getInstance();
                c.setTime(closedDate);
                String format = "";

                // Calendar.HOUR runs 0 to 11, like pattern letter K; a single K is used below 10
                // and KK otherwise, so hour 9 prints as "9:30 AM" and hour 11 as "11:30 AM".
                if (c.get(Calendar.HOUR) < 10) {
                    format = "K" + ":mm a - EEEE ";
                } else {
                    format = "KK" + ":mm a - EEEE ";
                }

                // The day is built the same way, and its ordinal suffix is wrapped in quotes so
                // the pattern prints it as literal text: on day 3 the tail is d'rd' MMMM yyyy,
                // which prints "3rd" followed by month and year.
                if (c.get(Calendar.DAY_OF_MONTH) < 10) {
                    format = format + "d'";
                } else {
                    format = format + "dd'";
                }
                format = format + getDateSuffix(c.get(Calendar.DAY_OF_MONTH)) + "' MMMM yyyy";
                serviceDescription.setText(DateUtils.getFormattedDate(closedDate, format));
                serviceDescription.setVisibility(View.VISIBLE);
            } else {
                serviceDescription.setVisibility(View.GONE);
            }
            servicePlanDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Both branches build the same adapter from inspectionItems. Only a non-null report replaces
     * that list first, so a null report reuses whatever list was stored before.
     */
    private BaseAdapter getListAdapter(EVCReport latestEVC) {
        if (latestEVC != null) {
            inspectionItems = latestEVC.getInspectionItems();
            serviceTrackingAdapter = new ServiceEVCFullReportListAdapter(mActivity, getCategorizedSortedInspectonList(), false);
        } else {
            serviceTrackingAdapter = new ServiceEVCFullReportListAdapter(mActivity, getCategorizedSortedInspectonList(), false);
        }

        listView.setAdapter(serviceTrackingAdapter);

        return serviceTrackingAdapter;
    }

    /**
     * A video URL takes precedence over an image URL. With a video, the thumbnail widget binds the
     * thumbnail and video URLs. Otherwise an image URL is loaded by Picasso into mVideoImage. With
     * neither URL, or with no media at all, both views are hidden.
     */
    private void feedVideoWidget(EVCReport mostRecentEVC) {
        if (mostRecentEVC != null) {

            mVideoWidget = (VideoThumbnailWidget) evcReportLayout.findViewById(R.id.service_evc_report_video_widget);
            mVideoImage = (ImageView) evcReportLayout.findViewById(R.id.service_evc_report_image_view);

            final EVCMedia evcVideo = mostRecentEVC.getVideo();
            if (evcVideo != null) {
                if (!Utils.isNullOrEmpty(evcVideo.getVideoUrl())) {
                    mVideoWidget.setVisibility(View.VISIBLE);
                    mVideoWidget.bind(mActivity, evcVideo.getThumbnailUrl(), evcVideo.getVideoUrl());
                } else if (!Utils.isNullOrEmpty(evcVideo.getImageUrl())) {
                    // The image view is shown and made clickable only in onSuccess; onError hides
                    // it and removes the listener, so a failed load never opens the viewer.
                    Picasso.with(getActivity()).load(evcVideo.getImageUrl()).into(mVideoImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            evcImageUrl = evcVideo.getImageUrl();
                            mVideoImage.setOnClickListener(MyLatestEVCFullReportFragment.this);
                            mVideoImage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            mVideoImage.setVisibility(View.GONE);
                            mVideoImage.setOnClickListener(null);
                        }
                    });
                } else {
                    mVideoWidget.setVisibility(View.GONE);
                    mVideoImage.setVisibility(View.GONE);
                }

            } else {
                mVideoWidget.setVisibility(View.GONE);
                mVideoImage.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Counts the inspections per severity and binds the counts to the inspection widget.
     *
     * @param evcReport the report whose inspections are counted
     */
    private void feedInspectionWidget(EVCReport evcReport) {
        // The helper returns pairs of severity name and count. Names are matched against Severity
        // enum names: URGENT goes to red, ADVISORY to amber and HEALTHY to green, and any other
        // name is ignored. A null list binds the current counts unchanged.
        List<Pair<String, Integer>> inspectionWithNumbers = ServiceInspectionHelper.getInspectionWithNumbers(evcReport);

        if (inspectionWithNumbers != null) {

            for (Pair<String, Integer> p : inspectionWithNumbers) {
                if (Severity.URGENT.name().equals(p.first)) {
                    red = p.second;
                } else if (Severity.ADVISORY.name().equals(p.first)) {
                    amber = p.second;
                } else if (Severity.HEALTHY.name().equals(p.first)) {
                    green = p.second;
                }
            }
        }

        mInspectionWidget.bind(red, amber, green);
    }

    /**
     * Adds the same listTitle view either above or below the inspection rows; this class only
     * calls it with true.
     */
    private void setTitleHeaderOrFooter(boolean isHeader) {
        if (isHeader) {
            listView.addHeaderView(listTitle);
        } else {
            listView.addFooterView(listTitle);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the report image view gets this fragment as its click listener, and only after the
        // image has loaded.
        if (v == mVideoImage) {
            Intent homeScreenIntent = new Intent(getActivity(), EVCMediaImageActivity.class);
            homeScreenIntent.putExtra("_imageUrl", evcImageUrl);
            startActivity(homeScreenIntent);
        }
    }


    /**
     * Method to fetch the inspection with respect to section.
     *
     * @return The sorted list with respect to section and severity.
     */
    private List<InspectionItem> getCategorizedSortedInspectonList() {

        // For each distinct item, in category order, appends a new header item carrying that
        // item's section, followed by every item of that section with a non-empty severity, sorted
        // by the custom comparator. For example, item X in section A and item Y in section B, with
        // A sorting first, yield [header A, X, header B, Y]. A null or empty list gives an empty
        // result.
        List<InspectionItem> inspectionItemList = new ArrayList<InspectionItem>();

        if (null != inspectionItems && inspectionItems.size() > 0) {

            for (InspectionItem item : inspectionItems) {
                // The latest-EVC flag is set on the objects in inspectionItems themselves before
                // grouping.
                item.setLatestEVCItem(true);
            }

            // Duplicates are dropped using InspectionItem's equals and hashCode; the HashSet loses
            // the original order, which the category sort then replaces.
            Set<InspectionItem> inspectionItemSet = new HashSet<InspectionItem>(inspectionItems);

            List<InspectionItem> inspectionItemsUnique = new ArrayList<InspectionItem>(inspectionItemSet);

            // Sort the list based on inspection category
            Collections.sort(inspectionItemsUnique, AppUtils.getInspectionCategoryComparator());

            for (final InspectionItem itemUnique : inspectionItemsUnique) {
                // Filters the full list, not the distinct one. Items with a null or empty severity
                // get no rows, though they can still produce a section header through the distinct
                // list.
                List<InspectionItem> sectionInspectionItemList = (List<InspectionItem>) Utils.filter(inspectionItems, new Utils.IPredicate<InspectionItem>() {
                    public boolean apply(InspectionItem type) {
                        return type.getSection().equals(itemUnique.getSection()) && (!Utils.isNullOrEmpty(type.getSeverity()));
                    }
                });
                // Sort the list
                Collections.sort(sectionInspectionItemList, AppUtils.getCustomInspectionComparator());

                // The header row is a fresh item with only the section and the sectionHeader flag
                // set; unlike the real items, it is not flagged as a latest-EVC item.
                InspectionItem inspectionItem = new InspectionItem();
                inspectionItem.setSection(itemUnique.getSection());
                inspectionItem.setSectionHeader(true);

                inspectionItemList.add(inspectionItem);
                inspectionItemList.addAll(sectionInspectionItemList);
            }
        }
        return inspectionItemList;
    }

    /**
     * Returns the English ordinal suffix for a day of month: 1, 21 and 31 give "st", 2 and 22 give
     * "nd", 3 and 23 give "rd", and every other day, including 11 to 13, gives "th".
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
