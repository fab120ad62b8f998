/*
 * Shows the customer's reviewed EVC inspection choices as one list, with an approved section, its
 * total and a deferred section, and sends those choices to the retailer with a PUT request.
 * onStart loads the report from the host activity's cached copy or over the network into
 * inspectionItems. getCategorizedSortedInspectonList turns that list into the sectioned rows. The
 * send button checks the password field before the request is sent. A 401 from either call opens
 * the authentication activity and sets awaitingAuthentication, and onActivityResult uses the
 * request code to retry the call that failed.
 */
package uk.co.daldazo.myvw.ui.fragment.service.tracking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.enums.InspectionConfirmationStatus;
import uk.co.daldazo.myvw.enums.Severity;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.EVCReportParser;
import uk.co.daldazo.myvw.rest.provider.InspectionItemsProvider;
import uk.co.daldazo.myvw.service.tracking.EVCReportResultCallBack;
import uk.co.daldazo.myvw.service.tracking.ServiceInspectionHelper;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.ServiceTrackingInspectionsActivity;
import uk.co.daldazo.myvw.ui.adapter.ServiceEVCFullReportListAdapter;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceButton;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * A simple {@link VWFragment} subclass. Use the {@link ServiceTrackingEVCResponseConfirmationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ServiceTrackingEVCResponseConfirmationFragment extends VWFragment implements EVCReportResultCallBack,
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Has the header view added in initViewControllers at position 0, so adapter indexes are one
     * less than list positions.
     */
    private ListView listView;
    private LinearLayout bottomLayout;
    private VWFormInputField sendRetailerPassword;
    private TypefaceButton sendRetailerButton;
    private TypefaceTextView sendForgotPassword;
    private TextView mTitle, mDescription;

    /**
     * The host activity, cast in initViewControllers. Every later step uses it for the cached
     * report, the progress bar, the loading check, navigation and the activity result.
     */
    private ServiceTrackingInspectionsActivity mActivity;

    /**
     * Read from the arguments in getExtras. Both are used in the fetch URL, the submit URL and the
     * detail fragment arguments.
     */
    private String carId;
    private long serviceId;

    /**
     * Set only by feedDetails. onItemClick reads it to map list positions to rows, including the
     * synthetic heading rows.
     */
    private BaseAdapter serviceTrackingAdapter;
    /**
     * A fresh list holding the report's items. The InspectionItem objects are the same instances
     * as in the report, so flags set on them here also change the activity's cached report.
     */
    private List<InspectionItem> inspectionItems;
    /**
     * Set just before the authentication activity starts. It stops the next onStart from fetching
     * on its own, so the retry is left to onActivityResult; onStart then clears it so later starts
     * fetch again.
     */
    private boolean awaitingAuthentication;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ServiceTrackingEVCResponseConfirmationFragment.
     */
    public static ServiceTrackingEVCResponseConfirmationFragment newInstance(String carId, long serviceId) {

        // These keys must match the ones read back in getExtras.
        Bundle args = new Bundle();
        args.putString("_carId", carId);
        args.putLong("_serviceId", serviceId);

        ServiceTrackingEVCResponseConfirmationFragment fragment = new ServiceTrackingEVCResponseConfirmationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ServiceTrackingEVCResponseConfirmationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning from another screen reloads the list from the cache or
        // the network unless authentication is pending.
        if (!awaitingAuthentication)
            fetchEVCReport();
        awaitingAuthentication = false;
    }

    private void fetchEVCReport() {
        // When the activity already holds the report, it is shown at once with no request.
        // Otherwise the result arrives later in onEVCReportSuccess or onEVCReportError, and both
        // hide the progress bar shown below.
        if (mActivity.getEvcReport() == null) {
            ServiceInspectionHelper helper = new ServiceInspectionHelper();
            helper.fetchEVCReport(mActivity, AppConfig.getInstance().getMyVWUuid(), carId, serviceId, this);
            mActivity.showProgressBar();
        } else {
            inspectionItems = new ArrayList<>();
            inspectionItems.addAll(mActivity.getEvcReport().getInspectionItems());
            feedDetails();
        }
    }

    @Override
    public final int getLayoutResourceId() {
        return R.layout.fragment_service_tracking_inspections_review;
    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        // Assumes the host is ServiceTrackingInspectionsActivity; any other host throws
        // ClassCastException here.
        mActivity = (ServiceTrackingInspectionsActivity) getActivity();

        VWAnalyticsTrackers.getInstance().trackState("evc-response-confirmation", "service-tracking");

        listView = (ListView) view.findViewById(R.id.service_tracking_inspection_review_list);
        bottomLayout = (LinearLayout) view.findViewById(R.id.service_tracking_evc_response_send_retailer_layout);
        sendRetailerPassword = (VWFormInputField) bottomLayout.findViewById(R.id.evc_response_review_send_retailer_password);
        sendRetailerButton = (TypefaceButton) bottomLayout.findViewById(R.id.evc_response_review_send_retailer_button);
        sendForgotPassword = (TypefaceTextView) bottomLayout.findViewById(R.id.evc_response_review_forgotten_password_button);
        sendRetailerButton.setOnClickListener(this);
        sendForgotPassword.setOnClickListener(this);

        // Inflated against listView but not attached, so it gets list layout params; addHeaderView
        // then adds it as a row that cannot be selected.
        ViewGroup root = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.service_tracking_evc_review_header, listView, false);
        listView.addHeaderView(root, null, false);

        mTitle = (TextView) root.findViewById(R.id.service_tracking_inspection_review_title);
        mDescription = (TextView) root.findViewById(R.id.service_tracking_inspection_review_description);

        // The title row is hidden. The description text has the customer service number filled
        // into its format placeholder.
        mTitle.setVisibility(View.GONE);
        String str = String.format(getString(R.string.service_tracking_evc_report_review_message), getString(R.string.customer_service_number));
        mDescription.setText(str);
    }

    @Override
    public void getExtras() {
        super.getExtras();
        Bundle extras = getArguments();
        // With no arguments, carId stays null and serviceId stays 0, and both go into the request
        // URLs unchanged.
        if (null != extras) {
            carId = extras.getString("_carId");
            serviceId = extras.getLong("_serviceId");
        }
    }

    @Override
    public void onEVCReportSuccess(EVCReport report) {
        mActivity.hideProgressBar();
        // A null report only hides the progress bar; whatever list is already shown stays as it
        // is.
        if (report == null) return;


        inspectionItems = new ArrayList<>();
        inspectionItems.addAll(report.getInspectionItems());
        feedDetails();
    }

    @Override
    public void onEVCReportError(RestResponse response) {
        mActivity.hideProgressBar();
        // A 401 opens authentication with the request code that onActivityResult later maps back
        // to fetchEVCReport.
        if (null != response && response.volleyError != null && response.volleyError.networkResponse != null
                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            presentVWIDAuthenticationForRequestCode(VWRequestCode.SERVICE_TRACKING_CONFIRMATION_EVC_REPORT);
        } else if (null != response && "service.tracking.search.error".equalsIgnoreCase(response.getError().getCode())) {
            Toast.makeText(mActivity, R.string.service_tracking_evc_response_manheim_error, Toast.LENGTH_LONG).show();
            mActivity.finish();
        }
    }

    private void feedDetails() {
        // If the view is not bound yet, the items stay in inspectionItems but nothing is shown.
        // The password and send controls appear only once a list has been set.
        if (listView != null) {
            serviceTrackingAdapter = new ServiceEVCFullReportListAdapter(getActivity(), getCategorizedSortedInspectonList(), false);
            listView.setAdapter(serviceTrackingAdapter);
            listView.setOnItemClickListener(this);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example trace: A approved urgent 100, B approved advisory 50, C deferred urgent 30, D
     * approved with another severity 20. The total adds every approved item (170, D included). The
     * rows come out as approved heading, A and B in comparator order, total 170, deferred heading,
     * C; D is not listed.
     */
    private List<InspectionItem> getCategorizedSortedInspectonList() {
        List<InspectionItem> customInspection = new ArrayList<>();

        if (inspectionItems != null && inspectionItems.size() > 0) {

            double totalPrice = 0.0;
            // Marks every item, listed or not, for review-page display before the sections are
            // built.
            for (InspectionItem item : inspectionItems) {
                if (InspectionConfirmationStatus.APPROVED.toString().equalsIgnoreCase(item.getOutcomeStatus())) {
                    totalPrice = totalPrice + item.getItemPrice();
                }
                item.setReviewPage(true);
            }

            List<InspectionItem> approvedInspections = (List<InspectionItem>) Utils.filter(inspectionItems, new Utils.IPredicate<InspectionItem>() {
                @Override
                public boolean apply(InspectionItem inspectionItem) {
                    return !Utils.isNullOrEmpty(inspectionItem.getOutcomeStatus()) &&
                            InspectionConfirmationStatus.APPROVED.toString().equalsIgnoreCase(inspectionItem.getOutcomeStatus()) &&
                            (Severity.URGENT.toString().equalsIgnoreCase(inspectionItem.getSeverity()) ||
                                    Severity.ADVISORY.toString().equalsIgnoreCase(inspectionItem.getSeverity()));
                }
            });

            // A heading is added only when its section has items, and the total row appears only
            // with the approved section, so an empty report gives an empty list.
            if (approvedInspections != null && approvedInspections.size() > 0) {
                //Add Approved Heading
                InspectionItem approvedHeading = new InspectionItem();
                approvedHeading.setSection(getString(R.string.service_tracking_evc_report_approved_work));
                approvedHeading.setSectionHeader(true);
                approvedHeading.setReviewPage(true);
                customInspection.add(approvedHeading);
                Collections.sort(approvedInspections, AppUtils.getCustomInspectionComparator());
                customInspection.addAll(approvedInspections);

                //Add Total Price
                InspectionItem totalPriceHeading = new InspectionItem();
                totalPriceHeading.setSection(getString(R.string.service_tracking_evc_response_total_price));
                totalPriceHeading.setSectionHeader(true);
                totalPriceHeading.setReviewPage(true);
                totalPriceHeading.setItemPrice(totalPrice);
                totalPriceHeading.setSectionHeaderPrice(true);
                customInspection.add(totalPriceHeading);
            }


            //Add Deferred Heading
            List<InspectionItem> deferredInspections = (List<InspectionItem>) Utils.filter(inspectionItems, new Utils.IPredicate<InspectionItem>() {
                // Matches only DEFERRED outcomes with URGENT or ADVISORY severity, compared
                // without regard to case, as in the approved filter.
                @Override
                public boolean apply(InspectionItem inspectionItem) {
                    return InspectionConfirmationStatus.DEFERRED.toString().equalsIgnoreCase(inspectionItem.getOutcomeStatus()) &&
                            !Utils.isNullOrEmpty(inspectionItem.getOutcomeStatus()) &&
                            (Severity.URGENT.toString().equalsIgnoreCase(inspectionItem.getSeverity()) ||
                                    Severity.ADVISORY.toString().equalsIgnoreCase(inspectionItem.getSeverity()));
                }
            });
            if (deferredInspections != null && deferredInspections.size() > 0) {
                InspectionItem deferredHeading = new InspectionItem();
                deferredHeading.setSection(getString(R.string.service_tracking_evc_report_deferred_work));
                deferredHeading.setSectionHeader(true);
                deferredHeading.setReviewPage(true);
                customInspection.add(deferredHeading);
                Collections.sort(deferredInspections, AppUtils.getCustomInspectionComparator());
                customInspection.addAll(deferredInspections);
            }
        }
        return customInspection;
    }

    private void showAlreadySubmittedDialog() {
        // It is called from an async network callback, and getString and the fragment manager need
        // this fragment to still be attached.
        if (!isAdded())
            return;

        String cancel = getString(R.string.cancel);
        String tryAgain = getString(R.string.alert_button_ok);
        //-- Present a custom dialog to handle repeat attempts to submit the customer selections
        final CustomDialogFragment alreadySubmittedDialog = CustomDialogFragment.create(mActivity.getString(R.string.service_tracking_evc_response_evc_already_submitted_title), mActivity.getString(R.string.service_tracking_evc_response_evc_already_submitted_text), tryAgain, cancel);
        alreadySubmittedDialog.setDialogListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositiveButtonClick() {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("EVC_RESPONSE_ALREADY_SUBMITTED", true);
                mActivity.setResult(Activity.RESULT_OK, returnIntent);
                mActivity.finish();
            }

            @Override
            public void onNegativeButtonClick() {

            }
        });
        alreadySubmittedDialog.show(mActivity.getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }

    private void initiateLoginRequest() {
        hideKeyboard(sendRetailerPassword);

        // Only the trimmed text is checked for emptiness; the password value itself is not passed
        // to sendSelectedInspectionToRetailer.
        if (Utils.isNullOrEmpty(sendRetailerPassword.getText().trim())) {
            sendRetailerPassword.setError(getString(R.string.please_enter_your_password));
            sendRetailerPassword.setErrorVisibility(View.VISIBLE);
            return;
        }
        sendSelectedInspectionToRetailer();
        mActivity.showProgressBar();
        // The error is cleared only after a non-empty entry, so a previous "enter your password"
        // message disappears once a request is made.
        sendRetailerPassword.setErrorVisibility(View.GONE);
    }

    private void hideKeyboard(View view) {
        if (view != null && mActivity != null && isAdded()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An empty adapter means no report has been shown yet, so taps are ignored.
        if (serviceTrackingAdapter.getCount() == 0)
            return;

        // Example: tapping the first row below the header gives position 1, which becomes index 0,
        // the approved heading, and is ignored by the header check below.
        position = position - 1;  // Subtract 1 Incase of Header
        if (position >= serviceTrackingAdapter.getCount())
            return;
        InspectionItem item = (InspectionItem) serviceTrackingAdapter.getItem(position);
        if (item.isSectionHeader()) {
            return;
        }

        // Opens the detail screen for the tapped item using the same car and service ids as this
        // screen, with slide animations.
        ServiceTrackingInspectionsDetailFragment serviceTrackingConfirmationFragment = ServiceTrackingInspectionsDetailFragment.newInstance(carId, serviceId, item.getItemId());
        if (null != serviceTrackingConfirmationFragment) {
            mActivity.addFragment(serviceTrackingConfirmationFragment, R.id.content, serviceTrackingConfirmationFragment.getClass().getSimpleName(),
                    true, R.anim.activity_pull_in_right, R.anim.activity_push_out_right);
        }
    }

    /**
     * Builds the PUT body from every item with a non-empty outcome status and URGENT or ADVISORY
     * severity. This covers the approved and deferred rows shown, and any other non-empty status
     * as well.
     */
    private InspectionItemsProvider getJsonProvider() {



        List<InspectionItem> selectedInspections = (List<InspectionItem>) Utils.filter(inspectionItems, new Utils.IPredicate<InspectionItem>() {
            @Override
            public boolean apply(InspectionItem inspectionItem) {
                return !Utils.isNullOrEmpty(inspectionItem.getOutcomeStatus()) &&
                        (Severity.URGENT.toString().equalsIgnoreCase(inspectionItem.getSeverity()) ||
                                Severity.ADVISORY.toString().equalsIgnoreCase(inspectionItem.getSeverity()));
            }
        });
        InspectionItemsProvider provider = new InspectionItemsProvider();
        provider.init(selectedInspections);
        return provider;
    }

    private void sendSelectedInspectionToRetailer() {
        if (mActivity.isLoading()) { // Prevent Multiple request to Server when double tapping
            return;
        }
        // The placeholders are filled in order with the user uuid, carId and serviceId.
        String url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/%s/booked-services/inspection/%s"), AppConfig.getInstance().getMyVWUuid(), carId, serviceId);

        // The response body is parsed as an EVCReport, and the callback below handles both
        // outcomes on the fragment's activity.
        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(mActivity)
                .setParserClass(EVCReportParser.class)
                .setUrl(url)
                .setProvider(getJsonProvider())
                .setMethod(Request.Method.PUT)
                .setCallback(new RestResultCallback<EVCReport>() {
                    @Override
                    public void onResponse(RestResponse<EVCReport> response) {
                        mActivity.hideProgressBar();
                        // Only HTTP 200 counts as success. Any other code that reaches onResponse
                        // just hides the progress bar, with no message.
                        if (response.getCode() == HttpURLConnection.HTTP_OK) {
                            //-- Track the successful submission of the EVC report
                            String title = "kVWAnalyticsEVCReportSubmitted";
                            String subTitle = "evc-response-confirmation";
                            String customKey = "1";
                            // The analytics event records the service id as its value, so each
                            // submission can be matched to its booked service.
                            String value = String.valueOf(serviceId);
                            VWAnalyticsTrackers.getInstance().trackEvent(title,subTitle,customKey,value);
                            Toast.makeText(mActivity, getString(R.string.your_selections_are_sent), Toast.LENGTH_LONG).show();
                            startNavigationActivity();
                        }
                    }

                    @Override
                    public void onError(RestResponse response) {
                        mActivity.hideProgressBar();
                        if (null != response) {
                            // A 401 goes to authentication with EVC_SEND_TO_RETAILER, and
                            // onActivityResult resends on success.
                            if (response.volleyError != null && response.volleyError.networkResponse != null
                                    && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                presentVWIDAuthenticationForRequestCode(VWRequestCode.EVC_SEND_TO_RETAILER);
                            } else {
                                // The server code for a response that was already submitted shows
                                // a dialog; any other error shows the server's message briefly.
                                if (response.getError().getCode().equalsIgnoreCase("inspection.already.submitted")) {
                                    showAlreadySubmittedDialog();
                                } else {
                                    Toast.makeText(getActivity(), response.getError().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }

                });

        RestHelper.getInstance().requestAsync(builder, false);
    }

    private void startNavigationActivity() {
        Intent intent = new Intent(getActivity(), NavigationActivity.class);
        // CLEAR_TOP with SINGLE_TOP finishes every activity above an existing NavigationActivity
        // in the task and gives it the intent, so this inspection flow leaves the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Only the send button starts an action here; the send itself is gated by the password
        // check in initiateLoginRequest.
        if (v == sendRetailerButton) {
            initiateLoginRequest();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume so the shared activity shows this screen's title and action bar
        // state again after another fragment or activity changed them.
        mActivity.changeTitle(getString(R.string.service_tracking_evc_response_review_selections));
        mActivity.updateActionBar(false);
    }

    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        // Set before the activity starts so the onStart that follows the return does not refetch
        // on its own.
        awaitingAuthentication = true;
        startActivityForResult(intent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Each request code matches the call that got the 401. A successful authentication repeats
        // that call, and any other result leaves the screen as it is.
        if (requestCode == VWRequestCode.EVC_SEND_TO_RETAILER.getCode()) {
            if (resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
                sendSelectedInspectionToRetailer();
                return;
            }
        } else if (requestCode == VWRequestCode.SERVICE_TRACKING_CONFIRMATION_EVC_REPORT.getCode()) {
            if (resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
                fetchEVCReport();
                return;
            }
        }
    }
}
