/*
 * Shows the "all work complete" stage of service tracking. It builds a header with a step
 * indicator, a greeting that uses the customer's first name, and collection instructions picked
 * from the booked convenience option. It also adds a tappable line that opens the EVC full report
 * and a retailer widget as the list footer. Retailer details are requested on start, and the EVC
 * report is requested on tap unless the activity already holds one. If either request gets HTTP
 * 401, an authentication screen opens, and onActivityResult retries that same request once sign-in
 * succeeds. selectedOption is set while binding the header and decides whether the footer widget
 * shows a delivery view or the retailer.
 */
package uk.co.daldazo.myvw.ui.fragment.service.tracking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.enums.ConvenienceOptionStatus;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.service.tracking.EVCReportResultCallBack;
import uk.co.daldazo.myvw.service.tracking.RetailerHelper;
import uk.co.daldazo.myvw.service.tracking.ServiceInspectionHelper;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.retailer.RetailerDetailActivity;
import uk.co.daldazo.myvw.ui.adapter.ServiceCheckedInListAdapter;
import uk.co.daldazo.myvw.ui.customview.RetailerConnectWidget;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Log;
import uk.co.daldazo.myvw.util.Utils;

public class ServiceTrackingWorkCompleteFragment extends ServiceTrackingBaseFragment implements EVCReportResultCallBack {
    private TypefaceTextView moreInfoText;
    private RetailerConnectWidget mRetailerWidget;
    /**
     * Value 0 means pickup, 1 means the car is returned by delivery, and 2 means courtesy lift.
     * Only 1 changes what the footer and bindMap do. It stays 0 when there are no booked services
     * or the option matches none of the branches.
     */
    private int selectedOption = 0;
    private Retailer retailer;
    private TypefaceTextView servicePlanDescription;
    private TypefaceTextView serviceDescription;
    private TypefaceTextView retailerCloseTime;
    private String customerName;
    private RetailerHelper retailerHelper;
    private TypefaceTextView serviceHeaderTitle;
    private BaseAdapter serviceTrackingAdapter;
    private ServiceInspectionHelper helper;
    /**
     * Set just before the authentication screen is launched, so the onStart that follows does not
     * start a second retailer request. onStart clears it in every case.
     */
    private boolean awaitingAuthentication;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        VWAnalyticsTrackers.getInstance().trackState("service-tracking/work-complete", "service-tracking");
    }

    public ServiceTrackingWorkCompleteFragment() {
    }

    /**
     * Packs the four identifiers into the arguments bundle, so they survive when the system
     * recreates the fragment.
     */
    public static ServiceTrackingWorkCompleteFragment newInstance(String carId, String dealerId, long serviceId, String userId) {
        ServiceTrackingWorkCompleteFragment fragment = new ServiceTrackingWorkCompleteFragment();
        Bundle args = new Bundle();
        args.putString("_carId", carId);
        args.putLong("_serviceId", serviceId);
        args.putString("_dealerId", dealerId);
        args.putString("_userId", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // After returning from authentication the retry comes only from onActivityResult, so a
        // cancelled or failed sign-in leaves the retailer unfetched.
        if (!awaitingAuthentication)
            fetchRetailerDetails();
        // Cleared every time, so later starts fetch again as normal.
        awaitingAuthentication = false;
    }

    private void fetchRetailerDetails() {
        retailerHelper = new RetailerHelper();
        retailerHelper.fetchRetailerDetails(dealerId, new RestResultCallback<List<Retailer>>() {
            @Override
            public void onResponse(RestResponse<List<Retailer>> restResponse) {
                List<Retailer> data = restResponse.getData();
                // Only the first retailer in the list is used. A null or empty list leaves both
                // retailer and the widget untouched.
                if (null != data &&
                        !data.isEmpty()) {
                    retailer = data.get(0);
                    findRetailerContactLayout();
                    // The widget is normally created in bindFooter. This branch only covers a
                    // response that arrives before the footer exists, so that bindMap has a widget
                    // to bind.
                    if (mRetailerWidget == null) {
                        mRetailerWidget = new RetailerConnectWidget(getActivity());
                        mRetailerWidget.setWidgetType(RetailerConnectWidget.Type.SERVICE_TRACKING);
                    }
                    bindMap();
                }
            }

            @Override
            public void onError(RestResponse restResponse) {
                // Returns early when the fragment is detached, because launching an activity needs
                // an attached host.
                if (!isAdded()) {
                    return;
                }
                // A 401 triggers sign-in tagged with the retailer request code. Any other error
                // with an error body is only logged, and the user sees nothing.
                if (restResponse.getVolleyError().networkResponse != null
                        && restResponse.getVolleyError().networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    presentVWIDAuthenticationForRequestCode(VWRequestCode.SERVICE_TRACKING_RETAILER);
                } else if (restResponse.getError() != null) {
                    Log.e("Error while getting retailer details: " + restResponse.getError().toString());
                    restResponse.getVolleyError().printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The widget gets its lifecycle callbacks forwarded here and below. The null checks cover
        // callbacks that arrive before bindFooter or the retailer response has created it.
        if (mRetailerWidget != null) {
            mRetailerWidget.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRetailerWidget != null) {
            mRetailerWidget.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mRetailerWidget != null) {
            mRetailerWidget.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRetailerWidget != null) {
            mRetailerWidget.onDestroy();
        }
    }

    /**
     * Returns a fresh empty list, so the adapter built from it starts with no rows.
     */
    private List<Pair<String, String>> getListData() {
        List<Pair<String, String>> carDetails = new ArrayList<Pair<String, String>>();
        return carDetails;
    }

    @Override
    public BaseAdapter getListAdapter() {
        serviceTrackingAdapter = new ServiceCheckedInListAdapter(getActivity(),
                getListData(), false);
        return serviceTrackingAdapter;
    }

    @Override
    public void bindHeader(View serviceStatusLayout) {

        // Works on the inherited serviceStatusLayout field, not on the method parameter.
        if (null != this.serviceStatusLayout) {
            this.serviceStatusLayout.setVisibility(View.VISIBLE);
            this.serviceHeaderTitle = (TypefaceTextView) this.serviceStatusLayout.findViewById(R.id.service_header_title);
            this.serviceDescription = (TypefaceTextView) this.serviceStatusLayout.findViewById(R.id.service_description);
            this.servicePlanDescription = (TypefaceTextView) this.serviceStatusLayout.findViewById(R.id.service_plan_description);
            stepIndicator.setVisibility(View.VISIBLE);
            // A count of 3 with current index 2 places this screen at the last indicator.
            stepIndicator.setIndicatorCount(3, false);
            stepIndicator.setCurrentIndicator(2, true);
            this.serviceHeaderTitle.setText(getString(R.string.all_work_complete));
            // Fills the description asynchronously, once the stored profile has been read.
            updateServiceDescription();
            this.servicePlanDescription.setVisibility(View.GONE);
            feedPrepareText();
        }

        if (null != this.serviceCompleteLayout) {
            this.serviceCompleteLayout.setVisibility(View.VISIBLE);
            this.moreInfoText = (TypefaceTextView) this.serviceCompleteLayout.findViewById(R.id.service_complete_more_info);
            if (null != bookedServices) {
                // This can hide serviceCompleteLayout again when no closing time is set, even
                // though the line above made it visible.
                fillRetailerClosedTime();
                ConvenienceOptionStatus convenienceOptionStatus = bookedServices.getCollectionOption();
                // For example, COLLECT_AND_DELIVER sets selectedOption to 1 and shows the return
                // message, so bindFooter later shows the delivery view. An option that no branch
                // covers keeps the previous selectedOption and leaves moreInfoText unchanged.
                if (convenienceOptionStatus.equals(ConvenienceOptionStatus.NO_CONVENIENCE_OPTION) ||
                        convenienceOptionStatus.equals(ConvenienceOptionStatus.COLLECT_ONLY)) {
                    selectedOption = 0;
                    moreInfoText.setText(getString(R.string.service_tracking_all_work_complete_collect_message_pickup));
                } else if (convenienceOptionStatus.equals(ConvenienceOptionStatus.COLLECT_AND_DELIVER) ||
                        convenienceOptionStatus.equals(ConvenienceOptionStatus.DELIVERY_ONLY)) {
                    selectedOption = 1;
                    moreInfoText.setText(getString(R.string.service_tracking_all_work_complete_collect_message_return));
                } else if (convenienceOptionStatus.equals(ConvenienceOptionStatus.COURTESY_LIFT)) {
                    selectedOption = 2;
                    moreInfoText.setText(getString(R.string.service_tracking_all_work_complete_collect_message_courtesy_lift));
                }
            }
        }

    }

    private void updateServiceDescription() {
        UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
            @Override
            public void onQueryDone(UserProfile userProfile) {
                // The isAdded check matters because getString needs an attached context. A missing
                // profile leaves the description as the layout's default text.
                if(null == userProfile || !isAdded()){
                    return;
                }
                customerName = userProfile.getFirstName();
                // A null or empty first name is replaced by an empty string, so the format never
                // prints "null".
                serviceDescription.setText(String.format(getString(R.string.service_tracking_all_work_complete_message),
                        (!Utils.isNullOrEmpty(customerName)?customerName:"")));
            }
        });
    }

    private void fillRetailerClosedTime() {
        if (!Utils.isNullOrEmpty(bookedServices.getClosingTime())) {
            this.retailerCloseTime = (TypefaceTextView) this.serviceCompleteLayout.findViewById(R.id.pickup_time);
            this.serviceCompleteLayout.setVisibility(View.VISIBLE);
            // The pattern is picked from the separator: "17.30" uses "kk.mm", "17:30:00" uses
            // "kk:mm:ss", and a bare "17" uses "kk". The dot is checked first, so a value that
            // holds both separators gets "kk.mm".
            String dateFormat = "kk";
            if (bookedServices.getClosingTime().contains(".")) {
                dateFormat = "kk.mm";
            } else if (bookedServices.getClosingTime().contains(":")) {
                dateFormat = "kk:mm:ss";
            }
            String formattedSlot = AppUtils.getFormattedSlot(bookedServices.getClosingTime(), dateFormat);
            this.retailerCloseTime.setText(formattedSlot);
        } else {
            this.serviceCompleteLayout.setVisibility(View.GONE);
        }
    }

    private void feedPrepareText() {
        SpannableString titleSpannable;
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.service_tracking_evc_report_your_evc))
                .append("\n\n")
                .append(getString(R.string.service_tracking_evc_report_view_the_full_report));
        titleSpannable = new SpannableString(sb);
        // start is the offset where the second string begins. For example, if the first string is
        // 10 characters long, start is 12.
        int start = (getString(R.string.service_tracking_evc_report_your_evc) + "\n\n").length();
        titleSpannable.setSpan(new StyleSpan(Typeface.NORMAL), 0, (getString(R.string.service_tracking_evc_report_view_the_full_report).length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Shrinks only the second newline, at index start - 1, to 0.3 size, which narrows the
        // blank line between the two parts.
        titleSpannable.setSpan(new RelativeSizeSpan(0.3f), start - 1, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleSpannable.setSpan(new StyleSpan(Typeface.NORMAL), start, (getString(R.string.service_tracking_evc_report_view_the_full_report).length()) + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second part, from start to start plus its length, is drawn at 0.8 size. With start
        // 12 and a 20-character string, that covers indices 12 to 32.
        titleSpannable.setSpan(new RelativeSizeSpan(0.8f), start, (getString(R.string.service_tracking_evc_report_view_the_full_report).length()) + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        prepareTitle.setText(titleSpannable);
        prepareTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
        // Taps land in onClick, which opens or fetches the EVC report.
        prepareTitle.setOnClickListener(this);
        setTitleHeaderOrFooter(true);
    }

    @Override
    public void bindIndicator() {
        // Phones hide the activity's indicator; on tablets its state is left as it is.
        if (!DeviceUtils.isTablet()) {
            this.mActivity.showIndicator(false);
        }
    }

    @Override
    public void bindFooter(ListView listView) {
        // A new widget is made every time the footer is bound. If the retailer has already loaded,
        // bindMap binds it at once; otherwise the retailer response binds it later.
        mRetailerWidget = new RetailerConnectWidget(getActivity());
        mRetailerWidget.setWidgetType(RetailerConnectWidget.Type.SERVICE_TRACKING);
        listView.addFooterView(mRetailerWidget);
        // The 20 dp top padding is converted to pixels, for example 40 px at a density of 2.
        int padding = DeviceUtils.dpToPx(getActivity(), 20);
        mRetailerWidget.setPadding(0, padding, 0, 0);
        int color = !DeviceUtils.isTablet() ? R.color.default_page_bg : R.color.window_title_grey;
        mRetailerWidget.setBackgroundColor(getResources().getColor(color));

        // This relies on bindHeader having already set selectedOption. If the footer is bound
        // first, the value is still 0 and the retailer path is taken.
        if (selectedOption == 1) {
            mRetailerWidget.setWidgetType(RetailerConnectWidget.Type.SERVICE_TRACKING_DELIVERY);
            mRetailerWidget.bindRetailerBookedServices(mActivity, bookedServices);
        } else {
            bindMap();
        }
    }

    private void bindMap() {
        // Needs both a loaded retailer and a non-delivery option. With delivery, the widget keeps
        // the booked-services view and gets no click listener.
        if (null != retailer &&
                selectedOption != 1) {
            mRetailerWidget.setOnClickListener(this);
            mRetailerWidget.bind(mActivity, retailer);
        }
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        // A widget tap does nothing until the retailer has loaded.
        if (view == mRetailerWidget) {
            if (retailer != null) {
                RetailerDetailActivity.startActivity(getActivity(), retailer, carId);
            }
        } else if (view == this.prepareTitle) {
            fetchEVCReport();
        }
    }

    private void fetchEVCReport() {
        // A report the activity already holds is reused, so it is fetched only once. The progress
        // bar stays up until one of the callbacks below hides it.
        if (mActivity.getEvcReport() == null) {
            helper = new ServiceInspectionHelper();
            helper.fetchEVCReport(mActivity, userId, carId, serviceId, this);
            mActivity.showProgressBar();
        }else{ //report already held by the activity, open the full report directly
            ServiceTrackingEVCFullReportFragment serviceTrackingEVCFullReportFragment = ServiceTrackingEVCFullReportFragment.newInstance(carId, serviceId, userId, isResponded(), serviceStatus, dealerId);
            if (serviceTrackingEVCFullReportFragment != null) {
                this.mActivity.addFragment(serviceTrackingEVCFullReportFragment, R.id.content, serviceTrackingEVCFullReportFragment.getClass().getSimpleName(), true, R.anim.activity_pull_in_right, R.anim.activity_push_out_right);
            }
        }


    }

    @Override
    public void onEVCReportSuccess(EVCReport evcReport) {
        mActivity.hideProgressBar();
        // A null report only hides the progress bar, with no navigation.
        if (evcReport == null) {
            return;
        }
        // The report is cached on the activity, so the next tap opens the full report directly.
        mActivity.setEvcReport(evcReport);
        ServiceTrackingEVCFullReportFragment serviceTrackingEVCFullReportFragment = ServiceTrackingEVCFullReportFragment.newInstance(carId, serviceId, userId, isResponded(), serviceStatus, dealerId);
        if (serviceTrackingEVCFullReportFragment != null) {
            this.mActivity.addFragment(serviceTrackingEVCFullReportFragment, R.id.content, serviceTrackingEVCFullReportFragment.getClass().getSimpleName(), true, R.anim.activity_pull_in_right, R.anim.activity_push_out_right);
        }
    }

    @Override
    public void onEVCReportError(RestResponse restResponse) {
        mActivity.hideProgressBar();
        // A response with no error body is ignored, even if its status is 401, because this check
        // runs before the status check.
        if (restResponse == null ||
                restResponse.getError() == null) {
            return;
        }
        if (restResponse.getVolleyError().networkResponse != null
                && restResponse.getVolleyError().networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            presentVWIDAuthenticationForRequestCode(VWRequestCode.SERVICE_TRACKING_EVC_REPORT);
        } else {
            // Only these two error codes show a toast; every other code fails silently.
            if ("service.tracking.search.error".equalsIgnoreCase(restResponse.getError().getCode()) ||
                    "1000".equalsIgnoreCase(restResponse.getError().getCode())) {
                Toast.makeText(mActivity, R.string.service_tracking_evc_response_manheim_error, Toast.LENGTH_LONG).show();
            }
        }
    }


    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent idAuthIntent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        // Set before the launch, so that returning to this fragment does not trigger the onStart
        // retailer fetch.
        awaitingAuthentication = true;
        startActivityForResult(idAuthIntent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code picks which call to retry. Any result other than authentication success
        // does nothing.
        if (requestCode == VWRequestCode.SERVICE_TRACKING_EVC_REPORT.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            fetchEVCReport();
        } else if (requestCode == VWRequestCode.SERVICE_TRACKING_RETAILER.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            fetchRetailerDetails();
        }
    }

    @Override
    protected boolean isResponded() {
        return true;
    }
}
