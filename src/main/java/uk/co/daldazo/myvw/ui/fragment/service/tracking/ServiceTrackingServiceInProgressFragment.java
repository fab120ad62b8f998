/*
 * Shows the work-in-progress stage of a service, built from an EVC report that the hosting
 * activity keeps. On start it asks ServiceInspectionHelper for the report only when the activity
 * holds none. On success the report is stored on the activity, and the step indicator, description
 * and list are filled from it. The list is built from copies of the report's inspection items:
 * approved and deferred urgent or advisory items, each group under a header row, with a total row
 * after the approved group. A 401 error opens sign-in, and a successful sign-in result fetches the
 * report again.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.enums.InspectionConfirmationStatus;
import uk.co.daldazo.myvw.enums.Severity;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.service.tracking.EVCReportResultCallBack;
import uk.co.daldazo.myvw.service.tracking.ServiceInspectionHelper;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.ServiceTrackingActivity;
import uk.co.daldazo.myvw.ui.activity.tracking.ServiceTrackingInspectionsActivity;
import uk.co.daldazo.myvw.ui.adapter.ServiceEVCFullReportListAdapter;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Acts as its own callback for the report request and its own click listener for the list rows and
 * the prepare title.
 */
public class ServiceTrackingServiceInProgressFragment extends
		ServiceTrackingBaseFragment implements EVCReportResultCallBack,
		AdapterView.OnItemClickListener {

	private TypefaceTextView serviceHeaderTitle;
	private TypefaceTextView serviceDescription;
	private TypefaceTextView servicePlanDescription;
	/**
	 * Raw items taken from the activity's report; stays an empty list until a report is present.
	 */
	private List<InspectionItem> inspectionItems = new ArrayList<InspectionItem>();
	/**
	 * The list instance handed to the adapter; feedPrepareText refills this same instance so the
	 * adapter sees the new rows.
	 */
	private List<InspectionItem> itemsList;
	private BaseAdapter submittedAdapter;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Records the analytics state each time the fragment attaches to an activity.
		VWAnalyticsTrackers.getInstance().trackState(
				"service-tracking/service-in-progress",
				"service-tracking");
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ServiceTrackingServiceInProgressFragment.
	 */

	public static ServiceTrackingServiceInProgressFragment newInstance(
			String carId, String dealerId, long serviceId, String userId,
			String serviceStatus) {
		// Packs the identifiers into the argument bundle, which Android keeps when it recreates
		// the fragment.
		Bundle args = new Bundle();
		args.putString("_carId", carId);
		args.putLong("_serviceId", serviceId);
		args.putString("_dealerId", dealerId);
		args.putString("_userId", userId);
		args.putString("_key_Service_status", serviceStatus);
		ServiceTrackingServiceInProgressFragment fragment = new ServiceTrackingServiceInProgressFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, but fetchEVCReport does nothing once the activity holds a report,
		// so coming back from another screen does not send a new request.
		fetchEVCReport();
	}

	private ServiceInspectionHelper helper;

	private void fetchEVCReport() {
		// The progress bar shown here is hidden in both onEVCReportSuccess and onEVCReportError.
		if (mActivity.getEvcReport() == null) {
            helper = new ServiceInspectionHelper();
            helper.fetchEVCReport(mActivity, userId, carId, serviceId, this);
            mActivity.showProgressBar();
		}

	}

	@Override
	public BaseAdapter getListAdapter() {
		// Without a report, inspectionItems keeps its earlier value, so the adapter can start with
		// no rows.
		if (mActivity.getEvcReport() != null) {
			inspectionItems = mActivity.getEvcReport().getInspectionItems();
		}
		// The adapter keeps this list object; later updates must change it in place rather than
		// replace the field, or the adapter would not see them.
		this.itemsList = getCategorizedSortedInspectionList();
		submittedAdapter = new ServiceEVCFullReportListAdapter(this.getActivity(),
				this.itemsList, true);
		return submittedAdapter;
	}


	@Override
	public void bindFooter(ListView listView) {
		contactRetailerLayout.setVisibility(View.GONE);
	}

	@Override
	public void bindIndicator() {
		// On phones the activity's indicator is hidden; on tablets it is left as it is.
		if (!DeviceUtils.isTablet()) {
			mActivity.showIndicator(false);
		}
	}

	@Override
	public void bindHeader(View view) {
		// getString throws when the fragment is not attached, so the header is skipped in that
		// case.
		if (!isAdded()) {
			return;
		}

		if (serviceStatusLayout != null) {
			serviceStatusLayout.setVisibility(View.VISIBLE);
			serviceHeaderTitle = (TypefaceTextView) serviceStatusLayout
					.findViewById(R.id.service_header_title);
			serviceDescription = (TypefaceTextView) serviceStatusLayout
					.findViewById(R.id.service_description);
			servicePlanDescription = (TypefaceTextView) serviceStatusLayout
					.findViewById(R.id.service_plan_description);
			// If the report is already loaded, the description and list are filled now; otherwise
			// onEVCReportSuccess does it when the request returns.
			if (mActivity.getEvcReport() != null) {
				doStuffAfterEVCloaded();
			}
			serviceHeaderTitle.setText(getString(R.string.work_in_progress));
			serviceHeaderTitle.setVisibility(View.VISIBLE);
			servicePlanDescription.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the prepare title as two paragraphs: string1 ends in two newlines, and string2 is set
	 * in normal style at 0.8 size.
	 */
	private void feedPrepareText() {
		String string1 = mActivity
				.getString(R.string.service_tracking_evc_report_your_evc)
				+ "\n\n";
		String string2 = mActivity
				.getString(R.string.service_tracking_evc_report_view_the_full_report);

		Spannable nonResponseTitle = new SpannableString((string1 + string2));
		nonResponseTitle.setSpan(new StyleSpan(Typeface.NORMAL),
				string1.length(), string1.length() + string2.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The 0.3 span covers only the last character of string1, the second newline, which
		// shrinks the gap between the paragraphs. With an 8-character first text, string1 has
		// length 10 and the span runs from index 9 to 10.
		nonResponseTitle
				.setSpan(new RelativeSizeSpan(0.3f), string1.length() - 1,
						string1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		nonResponseTitle.setSpan(new StyleSpan(Typeface.NORMAL),
				string1.length(), string1.length() + string2.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		nonResponseTitle
				.setSpan(new RelativeSizeSpan(0.8f), string1.length(),
						string1.length() + string2.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		prepareTitle.setText(nonResponseTitle);
		prepareTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.ic_arrow_right, 0);
		prepareTitle.setOnClickListener(this);

		// This needs getListAdapter to have run first, because itemsList and submittedAdapter are
		// used here.
		if (mActivity.getEvcReport() != null) {
			serviceDescription
					.setText(mActivity
							.getString(R.string.service_tracking_evc_report_evc_response_title)
							+ "\n\n"
							+ mActivity
									.getString(R.string.service_tracking_no_work_required_message));
			serviceDescription.setVisibility(View.VISIBLE);
			inspectionItems = mActivity.getEvcReport().getInspectionItems();
			// Clear and addAll act on the list the adapter already holds, so notifyDataSetChanged
			// is enough to redraw the rows.
			itemsList.clear();
			itemsList.addAll(getCategorizedSortedInspectionList());
			submittedAdapter.notifyDataSetChanged();
			setTitleHeaderOrFooter(false);
			// Rows become clickable only after a report has been loaded.
			listView.setOnItemClickListener(this);
		}

	}

	/**
	 * We segregate the issues given to us by EVC into the following buckets :
	 * 1. Approved Work (Urgent and Advisory) 2. De-ferred Work (Urgent and
	 * Advisory) NOTE : We don't show items of any other severity.
	 */

	private List<InspectionItem> getCategorizedSortedInspectionList() {
		List<InspectionItem> inspectionItemList = new ArrayList<InspectionItem>();

		// A null or empty item list gives an empty result, and no header or total rows are added.
		if (inspectionItems != null && inspectionItems.size() > 0) {
			double totalApprovedItemsPrice = 0;
			// Works on copies, so setReviewPage and the sorting below leave the report's own items
			// unchanged.
			List<InspectionItem> newInspections = createNewInspectionItems(inspectionItems);
			for (int j = 0; j < newInspections.size(); j++) {
				InspectionItem inspectionItem = newInspections.get(j);
				// The total adds up every approved copy, whatever its severity. For example,
				// approved items priced 120.0 and 30.5 give 150.5.
				if (InspectionConfirmationStatus.APPROVED.toString()
						.equalsIgnoreCase(inspectionItem.getOutcomeStatus())) {
					totalApprovedItemsPrice = totalApprovedItemsPrice
							+ inspectionItem.getItemPrice();
				}
				inspectionItem.setReviewPage(true);
			}

			// Keeps approved items whose severity is urgent or advisory. Both string compares
			// ignore case.
			List<InspectionItem> approvedItemsList = (List<InspectionItem>) Utils
					.filter(newInspections,
							new Utils.IPredicate<InspectionItem>() {
								@Override
								public boolean apply(InspectionItem inspectionItem) {
									return InspectionConfirmationStatus.APPROVED
											.toString().equalsIgnoreCase(
													inspectionItem
															.getOutcomeStatus())
											&& !Utils
													.isNullOrEmpty(inspectionItem
															.getOutcomeStatus())
											&& (Severity.URGENT
													.toString()
													.equalsIgnoreCase(
															inspectionItem
																	.getSeverity()) || Severity.ADVISORY
													.toString()
													.equalsIgnoreCase(
															inspectionItem
																	.getSeverity()));
								}
							});

			// The approved section appears only when it has items. It consists of a header row,
			// the sorted items, then the total row.
			if (approvedItemsList != null && approvedItemsList.size() > 0) {

				InspectionItem approvedItem = new InspectionItem();
				approvedItem
						.setSection(mActivity
								.getString(R.string.service_tracking_evc_report_approved_work));
				approvedItem
						.setSubSection(mActivity
								.getString(R.string.service_tracking_evc_response_approved_work_message));
				approvedItem.setSectionHeader(true);
				approvedItem.setReviewPage(true);
				inspectionItemList.add(approvedItem);

				Collections.sort(approvedItemsList,
						AppUtils.getCustomInspectionComparator());

				inspectionItemList.addAll(approvedItemsList);

				InspectionItem totalItem = new InspectionItem();
				totalItem
						.setSection(mActivity
								.getString(R.string.service_tracking_evc_response_total_price));
				// The total row is flagged as a section header with a price, so the adapter can
				// draw it as a priced row and onItemClick ignores it.
				totalItem.setSectionHeader(true);
				totalItem.setReviewPage(true);
				totalItem.setItemPrice(totalApprovedItemsPrice);
				totalItem.setSectionHeaderPrice(true);

				inspectionItemList.add(totalItem);
			}

			List<InspectionItem> deferredItemsList = (List<InspectionItem>) Utils
					.filter(newInspections,
							new Utils.IPredicate<InspectionItem>() {
								@Override
								public boolean apply(InspectionItem inspectionItem) {
									return InspectionConfirmationStatus.DEFERRED
											.toString().equalsIgnoreCase(
													inspectionItem
															.getOutcomeStatus())
											&& !Utils
													.isNullOrEmpty(inspectionItem
															.getOutcomeStatus())
											&& (Severity.URGENT
													.toString()
													.equalsIgnoreCase(
															inspectionItem
																	.getSeverity()) || Severity.ADVISORY
													.toString()
													.equalsIgnoreCase(
															inspectionItem
																	.getSeverity()));
								}
							});

			// The deferred section has the same header and sorted layout as the approved one, but
			// no total row. For example, two approved items and one deferred item give six rows: a
			// header, two items, the total, a header and one item.
			if (deferredItemsList != null && deferredItemsList.size() > 0) {
				InspectionItem deferredItem = new InspectionItem();
				deferredItem
						.setSection(mActivity
								.getString(R.string.service_tracking_evc_report_deferred_work));
				deferredItem
						.setSubSection(mActivity
								.getString(R.string.service_tracking_evc_response_deferred_work_message));
				deferredItem.setSectionHeader(true);
				deferredItem.setReviewPage(true);

				inspectionItemList.add(deferredItem);

				Collections.sort(deferredItemsList,
						AppUtils.getCustomInspectionComparator());
				inspectionItemList.addAll(deferredItemsList);
			}

		}

		return inspectionItemList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (submittedAdapter.getCount() == 0
				|| position > submittedAdapter.getCount()) {
			return;
		} else {

			// List positions are one ahead of adapter positions, so position 1 maps to adapter
			// item 0.
			InspectionItem inspectionItem = (InspectionItem) submittedAdapter
					.getItem(position - 1);
			// Header rows and the total row carry the section header flag and never open details.
			if (inspectionItem.isSectionHeader()) {
				// Just for order management and listing, not clickable
				return;
			}

			Intent intent = new Intent(getActivity(),
					ServiceTrackingInspectionsActivity.class);
			intent.putExtra("_carId", carId);
			intent.putExtra("_serviceId", serviceId);
			intent.putExtra("_dealerId", dealerId);
			intent.putExtra("_orderNumber", orderNumber);

			intent.putExtra("_inspectionId",
					inspectionItem.getItemId());
			intent.putExtra("_inspectionSubmitted", true);
			// Opens the chosen inspection in submitted mode, using the inspection's item id.
			startActivityForResult(intent, ServiceTrackingActivity.RESULT_CODE_INSPECTION_ACTIVITY);
		}

	}

	@Override
	public void onClick(View view) {
		// Only the prepare title is handled here. isResponded() is always true in this fragment.
		if (view == prepareTitle) {
			ServiceTrackingEVCFullReportFragment serviceTrackingEVCFullReportFragment = ServiceTrackingEVCFullReportFragment
					.newInstance(carId, serviceId, userId, isResponded(),
							serviceStatus, dealerId);
			if (serviceTrackingEVCFullReportFragment != null) {
				mActivity
						.addFragment(
								serviceTrackingEVCFullReportFragment,
								R.id.content,
								serviceTrackingEVCFullReportFragment.getClass()
										.getSimpleName(), true,
								R.anim.activity_pull_in_right,
								R.anim.activity_push_out_right);
			}
		}
	}

	@Override
	public void onEVCReportSuccess(EVCReport evcReport) {
        // The progress bar is hidden before the null check, so it also goes away when no report
        // comes back.
        mActivity.hideProgressBar();
		if (evcReport == null) {
			return;
		}
		// Storing the report on the activity lets fetchEVCReport and getListAdapter reuse it
		// instead of asking again.
		mActivity.setEvcReport(evcReport);

		doStuffAfterEVCloaded();
	}

	@Override
	public void onEVCReportError(RestResponse response) {
        mActivity.hideProgressBar();
		// Each link in the chain is checked for null because the response may lack a Volley error
		// or a network response.
		if (response != null
				&& response.volleyError != null
				&& response.volleyError.networkResponse != null
				&& response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// Unauthorised, ask the user to sign in again
			presentVWIDAuthenticationForRequestCode(VWRequestCode.SERVICE_TRACKING_IN_PROGRESS_EVC_REPORT);
			return;
		} else if (response != null && response.getError() != null
				&& "service.tracking.search.error"
						.equalsIgnoreCase(response.getError().getCode())) {
			Toast.makeText(mActivity,
					R.string.service_tracking_evc_response_manheim_error,
					Toast.LENGTH_LONG).show();
			mActivity.finish();
		}

	}

	private void doStuffAfterEVCloaded() {
		// Shows the indicator with a count of 3 and sets indicator 1 as current, then fills the
		// texts and the list.
		stepIndicator.setVisibility(View.VISIBLE);
		stepIndicator.setIndicatorCount(3, false);
		stepIndicator.setCurrentIndicator(1, true);

		feedPrepareText();

	}

	/**
	 * Copies the given items so that changes made while categorising them
	 * don't touch the items held by the report.
	 */
	private List<InspectionItem> createNewInspectionItems(
			List<InspectionItem> inspectionItems) {
		// Copies each field through the setters, one new item per source item, in the same order
		// as the source list.
		List<InspectionItem> newInspections = new ArrayList<InspectionItem>();
		for (InspectionItem inspectionItem : inspectionItems) {
			InspectionItem newItem = new InspectionItem();
			newItem.setReviewPage(inspectionItem.isReviewPage());
			newItem.setItemPrice(inspectionItem.getItemPrice());
			newItem.setOutcomeStatus(inspectionItem.getOutcomeStatus());
			newItem.setVideo(inspectionItem.getVideo());
			newItem.setEvcResponseRowNumber(inspectionItem
					.getEvcResponseRowNumber());
			newItem.setFollowUpDate(inspectionItem.getFollowUpDate());
			newItem.setSectionHeader(inspectionItem.isSectionHeader());
			newItem.setSectionHeaderPrice(inspectionItem.isSectionHeaderPrice());
			newItem.setTyre(inspectionItem.isTyre());
			newItem.setItemId(inspectionItem.getItemId());
			newItem.setItemPrice(inspectionItem.getItemPrice());
			newItem.setSection(inspectionItem.getSection());
			newItem.setSeverity(inspectionItem.getSeverity());
			newItem.setSubSection(inspectionItem.getSubSection());
			newItem.setTyreData(inspectionItem.getTyreData());

			newInspections.add(newItem);
		}
		return newInspections;

	}

	@Override
	protected boolean isResponded() {
		// This stage always counts as responded, and that flag is passed on to the full report
		// fragment.
		return true;
	}

	public void presentVWIDAuthenticationForRequestCode(
			VWRequestCode requestCode) {
		Intent intent = new Intent(mActivity,
				VWIdAuthenticationActivity.class);
		// The request code comes back to onActivityResult, which uses it to decide whether to
		// fetch the report again.
		startActivityForResult(intent, requestCode.getCode());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A refetch needs both this request code and a successful sign-in result. fetchEVCReport
		// still does nothing if a report is already held.
		if (requestCode == VWRequestCode.SERVICE_TRACKING_IN_PROGRESS_EVC_REPORT.getCode()
				&& resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
				fetchEVCReport();

		}
	}
}
