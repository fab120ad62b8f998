/*
 * Shows a ready vehicle check report for a booked service. The report is fetched once per activity
 * and cached on it, and the user's first name arrives from a separate asynchronous profile read;
 * whichever of the two finishes last fills the status header. bindHeader counts the urgent,
 * advisory and healthy items before the status text and footer button use those counts. A 401 from
 * the report request sends the user to VW ID sign-in, and a successful sign-in fetches the report
 * again through onActivityResult.
 */
package uk.co.daldazo.myvw.ui.fragment.service.tracking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.enums.Severity;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.service.EVCMedia;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.service.tracking.EVCReportResultCallBack;
import uk.co.daldazo.myvw.service.tracking.ServiceInspectionHelper;
import uk.co.daldazo.myvw.service.tracking.ServiceTrackingHelper;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.EVCMediaImageActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.ServiceTrackingActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.ServiceTrackingInspectionsActivity;
import uk.co.daldazo.myvw.ui.adapter.ServiceCheckedInListAdapter;
import uk.co.daldazo.myvw.ui.customview.ServiceInspectionsWidget;
import uk.co.daldazo.myvw.ui.customview.VideoThumbnailWidget;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Implements EVCReportResultCallBack so the fetch started in fetchEVCReport reports back to
 * onEVCReportSuccess or onEVCReportError.
 */
public class ServiceTrackingEVCAReadyFragment extends ServiceTrackingBaseFragment implements EVCReportResultCallBack {


    protected TypefaceTextView serviceHeaderTitle;
    protected TypefaceTextView serviceDescription;

    protected TypefaceTextView servicePlanDescription;
    protected BaseAdapter serviceTrackingAdapter;
    protected ServiceInspectionsWidget mInspectionWidget;
    protected String customerName;
    /**
     * Item counts per severity, filled by feedInspectionWidget and read by feedStatusLayout and
     * bindFooter; they stay 0 until a report has been bound.
     */
    protected int red = 0;
    protected int amber = 0;
    protected int green = 0;
    private ImageView mVideoImage;
    private VideoThumbnailWidget mVideoWidget;
    private ServiceInspectionHelper helper;
    /**
     * Set only once Glide has loaded the image, so the full-screen image activity is only opened
     * for an image that actually loaded.
     */
    private String evcImageUrl;
    /**
     * True while the VW ID sign-in screen is open, so the next onStart skips its own fetch and
     * leaves it to onActivityResult.
     */
    private boolean awaitingAuthentication;


    /**
     * Stores the four values in the arguments bundle under fixed keys; the same "_carId" and
     * "_serviceId" keys are used for the inspections intent in onClick.
     */
    public static ServiceTrackingEVCAReadyFragment newInstance(final String carId, final long serviceId, final String userId, final String serviceStatus) {
        final Bundle args = new Bundle();
        args.putString("_carId", carId);
        args.putLong("_serviceId", serviceId);
        args.putString("_userId", userId);
        args.putString("_key_Service_status", serviceStatus);
        final ServiceTrackingEVCAReadyFragment instance = new ServiceTrackingEVCAReadyFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The profile read is asynchronous and may finish before or after the report; the status
        // layout is only filled here if the report and booking are already present.
        UserProfileDaoImpl.getInstance().getUserProfile(userProfile -> {
            if (userProfile == null) {
                return;
            }
            customerName = userProfile.getFirstName();
            // isAdded guards against a callback arriving after the fragment has been detached.
            if (isAdded() && mActivity.getEvcReport() != null && bookedServices != null) feedStatusLayout(); // the report came first
        });

        // On return from sign-in onStart runs with the flag set, so it skips this fetch; the flag
        // is cleared at once so later starts fetch normally.
        if (!awaitingAuthentication)
            fetchEVCReport();
        awaitingAuthentication = false;
    }

    private void fetchEVCReport() {
        // A new helper is made on each call, but the request is only sent when the activity holds
        // no cached report, so a restart after a successful load makes no network call.
        helper = new ServiceInspectionHelper();
        if (mActivity.getEvcReport() == null) {
            helper.fetchEVCReport(mActivity, userId, carId, serviceId, this);
            mActivity.showProgressBar();
        }
    }

    /**
     * Always empty: the list only carries the header and footer views.
     */
    private List<Pair<String, String>> getListData() {
        return new ArrayList<>();
    }

    @Override
    public BaseAdapter getListAdapter() {
        feedListAdapter();
        return serviceTrackingAdapter;
    }

    protected void feedListAdapter() {
        serviceTrackingAdapter = new ServiceCheckedInListAdapter(getActivity(), getListData(), false);
    }

    @Override
    public void bindHeader(final View headerView) {
        // Without a report the whole list is hidden; onEVCReportSuccess calls this again once the
        // report arrives. The headerView argument is not read, which is why null can be passed.
        if (mActivity.getEvcReport() != null) {
            listView.setVisibility(View.VISIBLE);
            if (evcReportLayout != null) {
                evcReportLayout.setVisibility(View.VISIBLE);
                mInspectionWidget = evcReportLayout.findViewById(R.id.service_inspection_widget);
                // Must run before feedStatusLayout and bindFooter, because it sets red and amber,
                // which both read; if evcReportLayout is null the counts stay 0.
                feedInspectionWidget();
                feedVideoWidget();
            }
            feedStatusLayout();
            feedStepIndicators();
            feedPrepareText();
            setTitleHeaderOrFooter(true);
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    protected void feedPrepareText() {
        final StringBuilder fullMessage = new StringBuilder(mActivity.getString(R.string.service_tracking_evc_report_your_evc))
                .append("\n\n")
                .append(mActivity.getString(R.string.service_tracking_evc_report_view_the_full_report));
        final Spannable titleText = new SpannableString(fullMessage);


        // Offset where the second paragraph begins: the first string plus the two newlines.
        final int HEADER_START = (mActivity.getString(R.string.service_tracking_evc_report_your_evc) + "\n\n").length();
        final int HEADER_END = mActivity.getString(R.string.service_tracking_evc_report_view_the_full_report).length();

        titleText.setSpan(new StyleSpan(Typeface.NORMAL), HEADER_START, HEADER_END, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Shrink the blank line between the two paragraphs
        titleText.setSpan(new RelativeSizeSpan(0.3f), HEADER_START - 1, HEADER_START, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // These two spans cover the second paragraph: if the first string has 10 characters and
        // the second 20, HEADER_START is 12 and the span runs from 12 to 32, the end of the text,
        // drawn at 80% size.
        titleText.setSpan(new StyleSpan(Typeface.NORMAL), HEADER_START, HEADER_END + HEADER_START, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setSpan(new RelativeSizeSpan(0.8f), HEADER_START, HEADER_END + HEADER_START, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        prepareTitle.setText(titleText);

        prepareTitle.setCompoundDrawablesWithIntrinsicBounds(0,
                0,
                R.drawable.ic_arrow_right,
                0);
        // 20 dp is turned into pixels for the current screen density before being used as top and
        // bottom margins.
        final int margin = DeviceUtils.dpToPx(getActivity(), 20);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, margin, 0, margin);
        prepareTitle.setLayoutParams(params);
        // The click is handled in onClick, which opens the full report fragment.
        prepareTitle.setOnClickListener(this);

    }


    protected void feedStepIndicators() {
        stepIndicator.setVisibility(View.VISIBLE);
        // Three steps, with the second (index 1) marked current.
        stepIndicator.setIndicatorCount(3, false);
        stepIndicator.setCurrentIndicator(1, true);
    }

    protected void feedStatusLayout() {
        if (serviceStatusLayout != null) {
            serviceStatusLayout.setVisibility(View.VISIBLE);

            serviceHeaderTitle = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_header_title);
            serviceDescription = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_description);
            servicePlanDescription = (TypefaceTextView) serviceStatusLayout.findViewById(R.id.service_plan_description);


            // Uses bookedServices without a null check, so callers must only call this once the
            // booking is set; onStart and onEVCReportSuccess both check it first.
            final String respondByTime = ServiceTrackingHelper.getRespondByTime(bookedServices.getLastUpdated());

            // customerName is null until the profile callback has run; that callback calls this
            // method again to fill the name in.
            final String headerMessage = String.format(mActivity.getString(R.string.service_tracking_here_your_evc_report), customerName, respondByTime);


            serviceHeaderTitle.setText(headerMessage);
            serviceHeaderTitle.setVisibility(View.VISIBLE);

            String detailMessage = null;
            // Builds the counts sentence: with red 2 and amber 1 it is the urgent message for 2
            // followed by " and " and the advisory message for 1; with both 0 it stays null and an
            // empty string goes into the description.
            if (red != 0) {
                detailMessage = String.format(mActivity.getString(R.string.service_tracking_here_your_evc_report_urgent_message), red);
            }

            if (amber != 0) {
                if (detailMessage != null) {
                    detailMessage += " and " + String.format(mActivity.getString(R.string.service_tracking_here_your_evc_report_advisory_message), amber);
                } else {
                    detailMessage = String.format(mActivity.getString(R.string.service_tracking_here_your_evc_report_advisory_message), amber);
                }
            }

            if (mActivity.getEvcReport() != null) {
                // A non-empty technician name gets a trailing comma so it reads as a greeting
                // inside the message; otherwise nothing is inserted.
                final String technicianName = !Utils.isNullOrEmpty(mActivity.getEvcReport().getTechnicianName()) ?
                        mActivity.getEvcReport().getTechnicianName() + "," : "";
                final String descriptionText = String.format(mActivity.getString(R.string.service_tracking_here_your_evc_report_message), technicianName, detailMessage != null ? detailMessage : "");

                serviceDescription.setText(descriptionText);
                serviceDescription.setVisibility(View.VISIBLE);
            }


            servicePlanDescription.setVisibility(View.GONE);

        }
    }

    protected void feedVideoWidget() {
        if (mActivity.getEvcReport() != null) {
            mVideoWidget = evcReportLayout.findViewById(R.id.service_evc_report_video_widget);
            mVideoImage = evcReportLayout.findViewById(R.id.service_evc_report_image_view);

            final EVCMedia media = mActivity.getEvcReport().getVideo();
            // A video URL wins over an image URL; with neither, or with no media at all, both
            // views are hidden.
            if (media != null) {
                if (!Utils.isNullOrEmpty(media.getVideoUrl())) {
                    mVideoWidget.setVisibility(View.VISIBLE);
                    mVideoWidget.bind(mActivity, media.getThumbnailUrl(), media.getVideoUrl());
                } else if (!Utils.isNullOrEmpty(media.getImageUrl())) {
                    mVideoImage.setVisibility(View.VISIBLE);
                    Glide.with(mActivity)
                            .load(media.getImageUrl())
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    // On a failed load the image is hidden and made non-clickable;
                                    // returning false lets Glide go on with its default failure
                                    // handling.
                                    mVideoImage.setVisibility(View.GONE);
                                    mVideoImage.setOnClickListener(null);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // The URL is kept for onClick, and the click listener is
                                    // attached only now that the image has loaded.
                                    evcImageUrl = media.getImageUrl();
                                    mVideoImage.setOnClickListener(ServiceTrackingEVCAReadyFragment.this);
                                    mVideoImage.setVisibility(View.VISIBLE);
                                    return false;
                                }
                            }).into(mVideoImage);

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

    protected void feedInspectionWidget() {
        // Pairs are keyed by Severity name; keys that match none of the three severities are
        // ignored. With a null list the counts keep their previous values.
        final List<Pair<String, Integer>> pairList = ServiceInspectionHelper.getInspectionWithNumbers(mActivity.getEvcReport());
        if (pairList != null) {
            for (Pair<String, Integer> pair : pairList) {
                if (Severity.URGENT.name().equals(pair.first)) {
                    red = pair.second;
                } else if (Severity.ADVISORY.name().equals(pair.first)) {
                    amber = pair.second;
                } else if (Severity.HEALTHY.name().equals(pair.first)) {
                    green = pair.second;
                }
            }
        }

        // Called after the loop so the widget shows all three counts at once.
        mInspectionWidget.bind(red, amber, green);
    }

    @Override
    public void bindIndicator() {
        // The indicator is hidden on phones only; tablets keep it.
        if (!DeviceUtils.isTablet()) {
            mActivity.showIndicator(false);
        }
    }

    @Override
    public void bindFooter(final ListView listView) {

        if (mActivity.getEvcReport() != null) {

            // The respond button shows only while the report has not been answered; if there is no
            // report the button is left as it is.
            if (!isResponded()) {
                stickyBottomButton.setVisibility(View.VISIBLE);
                // Pluralises the total of urgent and advisory items: 1 gives "1 item", 3 gives "3
                // items". Healthy items are not counted.
                stickyBottomButton.setText(String.format(appContext.getString(R.string.service_tracking_evc_report_respond_to_items), (red + amber) > 1 ? ((red + amber) + " items") : ((red + amber) + " item")));

                stickyBottomButton.setOnClickListener(this);
            } else {
                stickyBottomButton.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; the three branches below match the views
        // this fragment wired up.
        super.onClick(v);
        if (v == prepareTitle) {
            // Passes the responded state so the full report can match it; the fragment is added
            // with the back stack flag set and a slide-in animation.
            final ServiceTrackingEVCFullReportFragment fragment = ServiceTrackingEVCFullReportFragment.newInstance(carId, serviceId, userId, isResponded(), serviceStatus, dealerId);
            if (fragment != null) {
                mActivity.addFragment(fragment,
                        R.id.content,
                        fragment.getClass().getSimpleName(),
                        true,
                        R.anim.activity_pull_in_right,
                        R.anim.activity_push_out_right);
            }
        } else if (v == stickyBottomButton) {
            Intent inspections = new Intent(getActivity(), ServiceTrackingInspectionsActivity.class);
            inspections.putExtra("_carId", carId);
            inspections.putExtra("_serviceId", serviceId);
            inspections.putExtra("_dealerId", dealerId);
            inspections.putExtra("_orderNumber", orderNumber);
            inspections.putExtra("_inspectionSubmitted", false);
            // Started from the activity, not the fragment, so the result goes to the activity
            // under RESULT_CODE_INSPECTION_ACTIVITY; the inspection is marked as not yet
            // submitted.
            mActivity.startActivityForResult(inspections, ServiceTrackingActivity.RESULT_CODE_INSPECTION_ACTIVITY);
        } else if (v == mVideoImage) {
            Intent imageActivity = new Intent(getActivity(), EVCMediaImageActivity.class);
            imageActivity.putExtra("_imageUrl", evcImageUrl);
            startActivity(imageActivity);
        }
    }

    @Override
    protected boolean isResponded() {
        // Returns the inherited responded field unchanged.
        return responded;
    }


    @Override
    public void onEVCReportSuccess(final EVCReport evcReport) {
        // The progress bar is hidden first so it also disappears when the report is null.
        mActivity.hideProgressBar();
        if (evcReport == null) {
            return;
        }
        // Caching the report on the activity makes later fetchEVCReport calls skip the request.
        mActivity.setEvcReport(evcReport);
        if (bookedServices != null) bindHeader(null); // else the booking's own read, still running, binds it
        // After bindHeader so the button label uses the counts it has just set.
        bindFooter(null);
        feedListAdapter();

    }

    @Override
    public void onEVCReportError(final RestResponse response) {
        // The callback can arrive after the fragment has left its activity, when mActivity may no
        // longer be usable.
        if (!isAdded()) {
            return;
        }
        mActivity.hideProgressBar();

        // Each link of the chain is null-checked, since a response can arrive without a Volley
        // error or without a network response.
        if (response != null && response.volleyError != null && response.volleyError.networkResponse != null
                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // An unauthorised reply leads to VW ID sign-in; the report is fetched again in
            // onActivityResult after a successful sign-in.
            presentVWIDAuthenticationForRequestCode(VWRequestCode.SERVICE_TRACKING_EVCA_EVC_REPORT);
        } else if (response != null && (response.getError() != null && ("service.tracking.search.error".equalsIgnoreCase(response.getError().getCode())
                || "1000".equalsIgnoreCase(response.getError().getCode())))) {


            // For these two error codes the activity is closed with RESULT_OK and a flag telling
            // the caller a response was already submitted. Any other error only hides the progress
            // bar and leaves the screen as it is.
            Toast.makeText(mActivity, R.string.service_tracking_evc_response_manheim_error, Toast.LENGTH_LONG).show();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("EVC_RESPONSE_ALREADY_SUBMITTED", true);
            mActivity.setResult(Activity.RESULT_OK, returnIntent);
            mActivity.finish();
        }

    }

    /**
     * Present VWID authentication for the given request code.
     *
     * @param VWRequestCode to identify request.
     */
    public void presentVWIDAuthenticationForRequestCode(final VWRequestCode VWRequestCode) {
        Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        // Set before launching so the onStart that follows the return sees it and does not fetch a
        // second time.
        awaitingAuthentication = true;
        // Started from the fragment so the result comes back to this fragment's onActivityResult
        // under the given request code.
        startActivityForResult(intent, VWRequestCode.getCode());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The report is fetched again only after a successful sign-in for this request; any other
        // result leaves the screen without a report.
        if (requestCode == VWRequestCode.SERVICE_TRACKING_EVCA_EVC_REPORT.getCode() &&
                resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            fetchEVCReport();
        }
    }
}
