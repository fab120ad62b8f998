/*
 * Shows one inspection item from a service's EVC report, chosen by the inspection id passed in the
 * arguments. On each start it reuses the report held by the host activity, or asks
 * ServiceInspectionHelper to fetch it. The success callback stores the report on the activity and
 * fills the views from the matching item. An unauthorised error opens VW ID sign-in, and the
 * awaitingAuthentication flag makes the next onStart skip its fetch so that onActivityResult can
 * retry after a successful sign-in. Tapping the media link plays the item's video in an external
 * player, or opens its image in EVCMediaImageActivity.
 */
package uk.co.daldazo.myvw.ui.fragment.service.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.enums.Severity;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.service.EVCMedia;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.service.tracking.EVCReportResultCallBack;
import uk.co.daldazo.myvw.service.tracking.ServiceInspectionHelper;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.EVCMediaImageActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.ServiceTrackingInspectionsActivity;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.Utils;

public class ServiceTrackingInspectionsDetailFragment extends VWFragment
        implements EVCReportResultCallBack, View.OnClickListener {

    private Context appContext;
    private long serviceId;
    private String carId, inspectionId;
    /**
     * Set by feedDetails to the first item whose id equals inspectionId; the loop only overwrites
     * it on a match, and onClick ignores taps while it is null.
     */
    private InspectionItem actualItem;
    private TextView subTitleTextView, messageTextView, whyTextView, titleTextView, whyTitleTextView, watchTextView;
    private ServiceTrackingInspectionsActivity mActivity;
    private LinearLayout serviceItemsLayout;
    private View watchDividerView;
    /**
     * True between launching the authentication screen and the next onStart, so that start does
     * not fetch while sign-in is still being handled.
     */
    private boolean awaitingAuthentication;

    //
    //==================================================================================================================
    // CONSTRUCTORS

    public ServiceTrackingInspectionsDetailFragment() {

    }

    //
    //==================================================================================================================
    // INSTANTIATOR

    public static ServiceTrackingInspectionsDetailFragment newInstance(String carId, long serviceId, String inspectionId) {

        // These keys must match the ones read back in getExtras, or the fields stay null or zero.
        Bundle args = new Bundle();
        args.putString("_carId", carId);
        args.putLong("_serviceId", serviceId);
        args.putString("_inspectionId", inspectionId);

        ServiceTrackingInspectionsDetailFragment fragment = new ServiceTrackingInspectionsDetailFragment();
        fragment.setArguments(args);

        return fragment;
    }

    //
    //==================================================================================================================
    // LIFECYCLE METHODS

    @Override
    public void onStart() {

        super.onStart();

        // After returning from sign-in, onActivityResult decides whether to fetch, so this start
        // skips it and clears the flag for later starts.
        if (!awaitingAuthentication)
            fetchEVCReport();
        awaitingAuthentication = false;
    }

    //
    //==================================================================================================================
    // HELPER METHODS

    private void fetchEVCReport() {
        // A report already stored on the host activity is reused without a network call; otherwise
        // the progress bar is shown and is hidden again by either onEVCReportSuccess or
        // onEVCReportError.
        if (mActivity.getEvcReport() == null) {
            ServiceInspectionHelper serviceInspectionHelper = new ServiceInspectionHelper();
            serviceInspectionHelper.fetchEVCReport(mActivity, AppConfig.getInstance().getMyVWUuid(), carId, serviceId, this);
            mActivity.showProgressBar();
        } else
            feedDetails(mActivity.getEvcReport().getInspectionItems());
    }

    //
    //==================================================================================================================
    // INHERITED METHODS


    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {

        VWAnalyticsTrackers.getInstance().trackState("single-inspection-details" ,"service-tracking/service-in-progress/evc-full-report");
        // The host must be a ServiceTrackingInspectionsActivity, or this cast throws;
        // fetchEVCReport and both callbacks rely on mActivity being set here.
        mActivity = (ServiceTrackingInspectionsActivity) getActivity();
        appContext = mActivity.getApplicationContext();
        serviceItemsLayout = (LinearLayout) view.findViewById(R.id.service_tracking_evc_response_items_layout);
        titleTextView = (TextView) view.findViewById(R.id.evc_response_confirm_title);
        subTitleTextView = (TextView) view.findViewById(R.id.evc_response_confirm_text);
        messageTextView = (TextView) view.findViewById(R.id.evc_confirm_message_text);
        watchTextView = (TextView) view.findViewById(R.id.evc_response_confirm_watch_video);
        watchDividerView = view.findViewById(R.id.evc_response_confirm_divider_2);

        whyTextView = (TextView) view.findViewById(R.id.evc_response_confirm_why_is_this);
        whyTitleTextView = (TextView) view.findViewById(R.id.evc_response_confirm_why_is_this_title);
        // The shared layout's sticky price bar has no use on a single-item screen, so it is
        // removed from the layout flow.
        view.findViewById(R.id.service_tracking_sticky_price_layout).setVisibility(View.GONE);
    }

    @Override
    public void getExtras() {

        super.getExtras();
        // Without arguments, carId and inspectionId stay null and serviceId stays 0, so
        // feedDetails finds no matching item.
        Bundle bundle = getArguments();

        if (bundle != null) {
            carId = bundle.getString("_carId");
            serviceId = bundle.getLong("_serviceId");
            inspectionId = bundle.getString("_inspectionId");
        }
    }

    @Override
    public void onEVCReportSuccess(EVCReport report) {

        mActivity.hideProgressBar();

        // A null report leaves the views unfilled and stores nothing, so the next start fetches
        // again.
        if (report == null)
            return;

        // Stored on the host so that later starts, including those of other fragments of the
        // activity, reuse it instead of fetching.
        mActivity.setEvcReport(report);

        feedDetails(report.getInspectionItems());
    }

    @Override
    public void onEVCReportError(RestResponse response) {

        mActivity.hideProgressBar();

        // Each link of the chain is null-checked because errors without an HTTP response, such as
        // timeouts, carry no networkResponse.
        if (response != null && response.volleyError != null && response.volleyError.networkResponse != null
                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            presentVWIDAuthenticationForRequestCode(VWRequestCode.SERVICE_TRACKING_INSPECTIONS_EVC_REPORT);
            return;
        }

        // A failed search leaves nothing to show, so the user is told and the host activity
        // closes; any other error only hides the progress bar.
        if (response != null && "service.tracking.search.error".equalsIgnoreCase(response.getError().getCode())) {
            Toast.makeText(mActivity, R.string.service_tracking_evc_response_manheim_error, Toast.LENGTH_LONG).show();
            mActivity.finish();
            return;
        }
    }

    @Override
    public void onClick(View view) {

        if (view == watchTextView && actualItem != null) {

            // The mode follows the label set in feedDetails: the watch_video text plays the video,
            // and any other text (view_image) opens the image.
            if (getString(R.string.watch_video).equals(watchTextView.getText())) {

                String videoUrl = actualItem.getVideo().getVideoUrl();

                VWAnalyticsTrackers.getInstance().trackEvent(
                        "kVWAnalyticsVideoPlayStarted", "single-inspection-details" ,"1" , videoUrl, null, "EVC Summary");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Setting the video/mp4 type lets the system match installed video players rather
                // than a browser.
                intent.setDataAndType(Uri.parse(videoUrl), "video/mp4");

                // Checking for a handler first avoids the ActivityNotFoundException that
                // startActivity throws when nothing can play the intent.
                if (canOpenVideoMP4Url(intent)) {
                    mActivity.startActivity(intent);
                } else {
                    Toast.makeText(mActivity, "No video players found!", Toast.LENGTH_SHORT).show();
                }

            } else {

                String imageUrl = actualItem.getVideo().getImageUrl();
                Intent intent = new Intent(getActivity(), EVCMediaImageActivity.class);
                // EVCMediaImageActivity receives the picture address under the "_imageUrl" extra.
                intent.putExtra("_imageUrl", imageUrl);
                mActivity.startActivity(intent);
            }
        }
    }

    //
    //==================================================================================================================
    // HELPER METHODS

    private void feedDetails(List<InspectionItem> inspectionItemList) {

        for (InspectionItem item : inspectionItemList) {
            if (item.getItemId().equals(inspectionId)) {
                actualItem = item;
                break;
            }
        }

        if (actualItem != null) {

            // A severity other than URGENT or ADVISORY (compared ignoring case) keeps the layout's
            // default colours, subtitle and message.
            serviceItemsLayout.setVisibility(View.VISIBLE);

            // Change the background colour of the layout according to the severity
            if (Severity.URGENT.toString().equalsIgnoreCase(actualItem.getSeverity())) {

                // The first child and the title are tinted together so the header reads as one
                // coloured band.
                serviceItemsLayout.getChildAt(0).setBackgroundColor(appContext.getResources().getColor(R.color.health_red));
                titleTextView.setBackgroundColor(appContext.getResources().getColor(R.color.health_red));
                subTitleTextView.setText(appContext.getString(R.string.urgent));
                messageTextView.setText(appContext.getString(R.string.service_tracking_evc_response_urgent_info));

            } else if (Severity.ADVISORY.toString().equalsIgnoreCase(actualItem.getSeverity())) {

                serviceItemsLayout.getChildAt(0).setBackgroundColor(appContext.getResources().getColor(R.color.health_amber));
                titleTextView.setBackgroundColor(appContext.getResources().getColor(R.color.health_amber));
                subTitleTextView.setText(appContext.getString(R.string.advisory));
                messageTextView.setText(appContext.getString(R.string.service_tracking_evc_response_advisory_info));
            }

            // A missing part becomes empty, so section "Brakes" with a null subsection shows
            // "Brakes - ".
            titleTextView.setText((actualItem.getSection() != null ? actualItem.getSection() : "") + " - " + (actualItem.getSubSection() != null ? actualItem.getSubSection() : ""));

            EVCMedia video = actualItem.getVideo();

            // A video URL takes precedence over an image URL; with neither, the link and its
            // divider are hidden and no click listener is attached.
            if (video != null) {

                watchTextView.setVisibility(View.VISIBLE);
                watchDividerView.setVisibility(View.VISIBLE);

                if (!Utils.isNullOrEmpty(video.getVideoUrl())) {
                    watchTextView.setOnClickListener(this);
                    watchTextView.setText(appContext.getString(R.string.watch_video));
                } else if (!Utils.isNullOrEmpty(video.getImageUrl())) {
                    watchTextView.setOnClickListener(this);
                    watchTextView.setText(appContext.getString(R.string.view_image));
                } else {
                    watchTextView.setVisibility(View.GONE);
                    watchDividerView.setVisibility(View.GONE);
                }

            } else {
                watchTextView.setVisibility(View.GONE);
                watchDividerView.setVisibility(View.GONE);
            }

            // The "why" heading and its text are shown or hidden together, so the heading never
            // appears without an explanation.
            if (!Utils.isNullOrEmpty(actualItem.getExplanation())) {
                whyTextView.setVisibility(View.VISIBLE);
                whyTitleTextView.setVisibility(View.VISIBLE);
                whyTextView.setText(actualItem.getExplanation());
            } else {
                whyTextView.setVisibility(View.GONE);
                whyTitleTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With flags 0, queryIntentActivities lists every activity able to handle the intent; one or
     * more means a player exists.
     */
    private boolean canOpenVideoMP4Url(Intent intent) {
        PackageManager packageManager = mActivity.getPackageManager();
        List<ResolveInfo> activityList = packageManager.queryIntentActivities(intent, 0);
        return activityList.size() > 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title is restored after returning from the video, image or
        // sign-in screens.
        mActivity.changeTitle(getString(R.string.your_service));
    }

    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        // The flag is raised before the launch so that the onStart after returning skips its own
        // fetch.
        awaitingAuthentication = true;
        startActivityForResult(intent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful sign-in for this request retries the fetch; any other result fetches
        // nothing now, and because onStart clears the flag, the next start fetches normally.
        if (requestCode == VWRequestCode.SERVICE_TRACKING_INSPECTIONS_EVC_REPORT.getCode()) {

            if (resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
                fetchEVCReport();
            }
        }
    }

    //
    //==================================================================================================================
    // ABSTRACT METHOD

    @Override
    public final int getLayoutResourceId() {
        return R.layout.fragment_service_tracking_inspection_details;
    }
}
