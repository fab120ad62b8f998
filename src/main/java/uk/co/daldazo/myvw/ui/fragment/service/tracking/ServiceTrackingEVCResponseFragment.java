/*
 * Shows the urgent and advisory items of a service's EVC report one at a time and lets the user
 * approve or defer each, keeping a running total of approved prices and an answered count. onStart
 * loads the report from the host activity's cache, or requests it through ServiceInspectionHelper
 * with this fragment as the callback. Both paths filter and sort the items into
 * firstInspectionItems. feedDetails hands that list to the status widget, whose dot taps set
 * selectedItemIndex and redraw the detail panel. The approve and defer buttons change the selected
 * item's outcome status, restyle the buttons, recount, and jump to the next unanswered item. A 401
 * response opens an authentication activity, and a successful return fetches the report again.
 */
package uk.co.daldazo.myvw.ui.fragment.service.tracking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.enums.InspectionConfirmationStatus;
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
import uk.co.daldazo.myvw.ui.customview.EvcStatusWidget;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceButton;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.Utils;

public class ServiceTrackingEVCResponseFragment extends VWFragment implements EVCReportResultCallBack, View.OnClickListener {

	/**
	 * Packs the three ids into the arguments bundle. getExtras reads back only _carId and
	 * _serviceId, so the key strings here and there must stay identical.
	 */
	public static ServiceTrackingEVCResponseFragment newInstance(String carId, long serviceId, String inspectionId) {
	    ServiceTrackingEVCResponseFragment fragment = new ServiceTrackingEVCResponseFragment();
        Bundle bundle = new Bundle();
        bundle.putString("_carId", carId);
		bundle.putLong("_serviceId", serviceId);
        bundle.putString("_inspectionId", inspectionId);
        fragment.setArguments(bundle);
        return fragment;
    }

	/**
	 * The host activity, cast in initViewControllers. It holds the cached EVCReport, the modified
	 * flag read elsewhere, the progress bar, the action bar and the fragment container used by
	 * this screen.
	 */
	private ServiceTrackingInspectionsActivity mActivity;
	 
	private LinearLayout serviceHeaderLayout;
	private LinearLayout serviceItemsLayout;
	private LinearLayout servicePriceLayout;
	private RelativeLayout serviceStickyPriceLayout;
	private LinearLayout serviceSelectionLayout;
	private TypefaceTextView stickyApproveBottomButton;
	private TypefaceTextView stickyDeferBottomButton;
	private TypefaceButton evcResponseReviewSelectionsButton;
	private EvcStatusWidget evcStatusWidget;
	private TypefaceTextView evcResponsePending;
	private TypefaceTextView evcResponseApproved;
	private TypefaceTextView evcResponseDeferred;
	private TypefaceTextView evcResponseNumberOfItems;
	private TypefaceTextView evcResponsePriceTotal;
	private TextView titleTextView;
	private TextView subTitleTextView;
	private TextView messageTextView;
	private TextView watchTextView;
	private TextView whyTextView;
	private TextView whyTitleTextView;
	/**
	 * Shared by widget taps and by moveToAwaitingReponseItem, so an automatic advance goes through
	 * the same index update and redraw as a user tap on a dot.
	 */
	private EvcStatusWidget.OnDotSelected onDotSelectedListener;
	private View watchDividerView;

	private long serviceId;
	private String carId;

	/**
	 * Urgent and advisory items in comparator order, and the same list passed to
	 * evcStatusWidget.setDotTypeList. A dot position is therefore an index into this list. The
	 * list is null until a report is loaded, which onClick guards against.
	 */
	private List<InspectionItem> firstInspectionItems;
	/**
	 * Set just before the authentication activity is launched, so that the onStart following its
	 * return skips the fetch. onActivityResult fetches instead, and only on success. Every onStart
	 * clears it.
	 */
	private boolean awaitingAuthentication;

	/**
	 * Index into firstInspectionItems of the item on screen. It starts at 0 and changes only in
	 * dotClicked.
	 */
	private int selectedItemIndex = 0;

	/**
	 * Size of firstInspectionItems when the report was loaded, and the Y in the "X of Y" text.
	 */
	private int totalItemsCount = 0;
	 
	@Override
	public void onStart() {
		super.onStart();
		// Skips the fetch exactly once after authentication was requested. Clearing the flag
		// afterwards makes any later start fetch normally.
		if (!awaitingAuthentication)
			fetchEVCReport();
		awaitingAuthentication = false;
	}
	 
	/**
	 * A cached report on the activity is reused with no request. Otherwise the request is
	 * asynchronous and the progress bar stays up until onEVCReportSuccess or onEVCReportError
	 * hides it.
	 */
	private void fetchEVCReport() {
		if(mActivity.getEvcReport() == null) {
			ServiceInspectionHelper inspectionHelper = new ServiceInspectionHelper();
			inspectionHelper.fetchEVCReport(mActivity, AppConfig.getInstance().getMyVWUuid(), carId, serviceId, this);
			mActivity.showProgressBar();
		} else {
			// Same three steps as onEVCReportSuccess, but fed from the cached report.
			firstInspectionItems = new ArrayList<>();
			firstInspectionItems.addAll(getEVCResponseConfirmationList(mActivity.getEvcReport().getInspectionItems()));
			totalItemsCount = firstInspectionItems.size();
			feedDetails();
		}
	}

	@Override
	public void initViewControllers(View view, Bundle savedInstanceState) {
		VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsRespondToEVCButtonTapped", "service-tracking/awaiting-authority", "1");
        VWAnalyticsTrackers.getInstance().trackState("evc-response", "service-tracking");

        // The cast throws ClassCastException if this fragment is hosted by any other activity. The
        // modified flag is reset so that only approve or defer taps made on this screen set it.
        mActivity = (ServiceTrackingInspectionsActivity) getActivity();
		mActivity.setInspectionItemsModified(false);

		serviceHeaderLayout = (LinearLayout) view.findViewById(R.id.service_tracking_evc_response_header_layout);
		serviceItemsLayout = (LinearLayout) view.findViewById(R.id.service_tracking_evc_response_items_layout);
		servicePriceLayout = (LinearLayout) view.findViewById(R.id.service_tracking_evc_response_price_layout);

		serviceStickyPriceLayout = (RelativeLayout) view.findViewById(R.id.service_tracking_sticky_price_layout);
		stickyApproveBottomButton = (TypefaceTextView) view.findViewById(R.id.evc_response_approve_button);
		stickyDeferBottomButton = (TypefaceTextView) view.findViewById(R.id.evc_response_defer_button);
		evcResponseReviewSelectionsButton = (TypefaceButton) view.findViewById(R.id.evc_response_review_selections_button);
		// Looked up inside the sticky price layout. updateNumbersOfStatus makes it visible once
		// every item is answered, and no code here hides it again.
		serviceSelectionLayout = (LinearLayout) serviceStickyPriceLayout.findViewById(R.id.evc_response_review_selections_layout);

		stickyApproveBottomButton.setOnClickListener(this);
		stickyDeferBottomButton.setOnClickListener(this);
		evcResponseReviewSelectionsButton.setOnClickListener(this);

		evcStatusWidget = (EvcStatusWidget) serviceHeaderLayout.findViewById(R.id.evc_response_status_widget);
		evcResponsePending = (TypefaceTextView) serviceHeaderLayout.findViewById(R.id.evc_response_pending);
		evcResponseApproved = (TypefaceTextView) serviceHeaderLayout.findViewById(R.id.evc_response_approved);
		evcResponseDeferred = (TypefaceTextView) serviceHeaderLayout.findViewById(R.id.evc_response_deferred);
		evcResponseNumberOfItems = (TypefaceTextView) view.findViewById(R.id.evc_response_number_of_items);
		evcResponsePriceTotal = (TypefaceTextView) view.findViewById(R.id.evc_response_price_total);
		titleTextView = (TextView) view.findViewById(R.id.evc_response_confirm_title);
		subTitleTextView = (TextView) view.findViewById(R.id.evc_response_confirm_text);
		messageTextView = (TextView) view.findViewById(R.id.evc_confirm_message_text);
		watchTextView = (TextView) view.findViewById(R.id.evc_response_confirm_watch_video);
		watchDividerView = view.findViewById(R.id.evc_response_confirm_divider_2);
		whyTextView = (TextView) view.findViewById(R.id.evc_response_confirm_why_is_this);
		whyTitleTextView = (TextView) view.findViewById(R.id.evc_response_confirm_why_is_this);

		// dotSelected is left empty, so only dotClicked reacts. It moves the widget's highlight,
		// stores the index, then redraws the panel and the totals.
		onDotSelectedListener = new EvcStatusWidget.OnDotSelected() {

			@Override
			public void dotSelected(int position) {
			}

			@Override
			public void dotClicked(View selectedView, int position) {

				evcStatusWidget.setCurrentDot(position);
				selectedItemIndex = position;
				feedUpdatedDetails();
			}
		};
	}

	@Override
	public final int getLayoutResourceId() {
		return R.layout.fragment_service_tracking_inspection_details;
	}

	/**
	 * Reads only the car and service ids. With no arguments, carId stays null and serviceId stays
	 * 0, and the fetch is made with those values.
	 */
	@Override
	public void getExtras() {
		super.getExtras();
		Bundle extras = getArguments();
		if (extras != null) {
			carId = extras.getString("_carId");
			serviceId = extras.getLong("_serviceId");
		}
	}

	@Override
	public void onEVCReportSuccess(EVCReport response) {
		mActivity.hideProgressBar();
		if(response == null) {
			return;
		}
		mActivity.setEvcReport(response);
		// A fresh list is built from the report's items, and totalItemsCount is fixed from its
		// size for the counters.
		firstInspectionItems = new ArrayList<>();
		firstInspectionItems.addAll(getEVCResponseConfirmationList(response.getInspectionItems()));
		totalItemsCount = firstInspectionItems.size();
		feedDetails();
	}

	@Override
	public void onEVCReportError(RestResponse response) {
		mActivity.hideProgressBar();
		// The null checks let a response with no volley error or no network response fall through
		// to the error-code branch instead of throwing.
		if(response != null && response.volleyError != null && response.volleyError.networkResponse != null
				&& response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			presentVWIDAuthenticationForRequestCode(VWRequestCode.SERVICE_TRACKING_RESPONSE_EVC_REPORT);
		} else if(response != null && "service.tracking.search.error".equalsIgnoreCase(response.getError().getCode())) {
			Toast.makeText(mActivity, R.string.service_tracking_evc_response_manheim_error, Toast.LENGTH_LONG).show();
			mActivity.finish();
		}
	}
	
	/**
	 * Makes the content layouts visible. The widget is given dots and the listener only while it
	 * has none, so a repeat call, such as a later onStart with a cached report, keeps the existing
	 * dots and selection and does not redraw the panel.
	 */
	private void feedDetails() {
		serviceHeaderLayout.setVisibility(View.VISIBLE);
		serviceItemsLayout.setVisibility(View.VISIBLE);
		servicePriceLayout.setVisibility(View.VISIBLE);
		serviceStickyPriceLayout.setVisibility(View.VISIBLE);
		if(evcStatusWidget.getDotsCount() == 0) {
			evcStatusWidget.setDotTypeList(firstInspectionItems);
			evcStatusWidget.setOnDotSelectedListener(onDotSelectedListener);

			feedUpdatedDetails();
		}

	}

	/**
	 * Keeps items whose severity matches URGENT or ADVISORY ignoring case. A null or other
	 * severity drops the item, since equalsIgnoreCase(null) is false. The result is then sorted
	 * with AppUtils' inspection comparator. A null or empty input gives a new empty list. Every
	 * kept item is thus one of the two severities, which onClick's defer branch relies on.
	 */
	private List<InspectionItem> getEVCResponseConfirmationList(List<InspectionItem> inspectionItems) {
		if(inspectionItems == null || inspectionItems.size() <= 0) {
			return new ArrayList<>();
		}
		List<InspectionItem> evcResopnseItems = (List<InspectionItem>) Utils.filter(inspectionItems, new Utils.IPredicate<InspectionItem>() {

			@Override
			public boolean apply(final InspectionItem item) {
			    return Severity.URGENT.toString().equalsIgnoreCase(item.getSeverity()) 
			            || Severity.ADVISORY.toString().equalsIgnoreCase(item.getSeverity());
			}
		});
		Collections.sort(evcResopnseItems, AppUtils.getCustomInspectionComparator());
		return evcResopnseItems;
	}

		
	/**
	 * Sums getItemPrice of APPROVED items only. Deferred and unanswered items add nothing. For
	 * example, 120.00 approved, 45.50 deferred and 30.00 approved give 150.0, shown as "Total
	 * additional cost " plus the formatted price.
	 */
	private void updateTotalPrice() {
		
		double total = 0;
		for (InspectionItem inspectionItem : firstInspectionItems) {
			if(InspectionConfirmationStatus.APPROVED.toString().equalsIgnoreCase(inspectionItem.getOutcomeStatus())) {
				total += inspectionItem.getItemPrice();
			}
		}
		
		if (evcResponsePriceTotal != null) {
			evcResponsePriceTotal.setText("Total additional cost " + Utils.getFormattedDecimalPrice(total));
		}
	}

	/**
	 * Treats a null, empty or NOT_ANSWERED status as pending and any other status as answered. For
	 * 5 items with 2 null and 1 NOT_ANSWERED it returns "2 of 5". It reads the list only and
	 * updates no view.
	 */
	public String getCountOfStatus() {
		int notPending = 0;
		for (InspectionItem inspectionItem : firstInspectionItems) {
			if(!Utils.isNullOrEmpty(inspectionItem.getOutcomeStatus())) {
				if(InspectionConfirmationStatus.NOT_ANSWERED.toString().equalsIgnoreCase(inspectionItem.getOutcomeStatus())) {
					notPending++;
				}
			} else  {
				notPending++;
			}
		}
		return (totalItemsCount - notPending) + " of " + totalItemsCount;
	}

	/**
	 * Sorts each item into pending, approved or deferred. A non-empty status matching none of the
	 * three lands in no bucket, so the three counts can add up to less than totalItemsCount.
	 */
	public String updateNumbersOfStatus() {
		int pendingCount = 0;
		int approvedCount = 0;
		int deferredCount = 0;
		for (InspectionItem inspectionItem : firstInspectionItems) {

			if(!Utils.isNullOrEmpty(inspectionItem.getOutcomeStatus())) {
				if(InspectionConfirmationStatus.APPROVED.toString().equalsIgnoreCase(inspectionItem.getOutcomeStatus())) {
					approvedCount++;
				} else if(InspectionConfirmationStatus.DEFERRED.toString().equalsIgnoreCase(inspectionItem.getOutcomeStatus())) {
					deferredCount++;
				} else if(InspectionConfirmationStatus.NOT_ANSWERED.toString().equalsIgnoreCase(inspectionItem.getOutcomeStatus())) {
					pendingCount++;
				}
			} else  {
				pendingCount++;
			}

		}

		evcResponsePending.setText(pendingCount + " Pending");
		evcResponseApproved.setText(approvedCount + " Approved");
		evcResponseDeferred.setText(deferredCount + " Deferred");
		
		// The review layout appears only when nothing is pending and approved plus deferred covers
		// every item. For 4 items, 3 approved and 1 deferred give 0 pending and 4 == 4, so it is
		// shown. An unrecognised status keeps it hidden.
		if(pendingCount == 0 && (approvedCount + deferredCount) == totalItemsCount) {
			if (serviceHeaderLayout != null) {
				serviceSelectionLayout.setVisibility(View.VISIBLE);
				evcResponseReviewSelectionsButton.setOnClickListener(this);
			}
			
		}
		// Answered is total minus pending, so an unrecognised status counts as answered here. With
		// 4 items and 1 pending this gives "3 of 4".
		String countOfStatus = (totalItemsCount - pendingCount) + " of " + totalItemsCount;
		if (evcResponseNumberOfItems != null) {
			evcResponseNumberOfItems.setText((countOfStatus));
		}
		return countOfStatus;
	}

	/**
	 * Asks for confirmation before deferring an urgent item. The item, the dot and the buttons
	 * change only on the positive button, and cancelling leaves everything untouched.
	 */
	private void showDeferConfirmationDialog(final InspectionItem selectedItem, final View selectedView ) {

		final String negativeText = mActivity.getString(R.string.cancel);
		final String positiveText = mActivity.getString(R.string.service_tracking_evc_response_defer_sure);

		CustomDialogFragment customDialogFragment = CustomDialogFragment.create(mActivity.getString(R.string.service_tracking_evc_response_are_you_sure_defer),
				mActivity.getString(R.string.service_tracking_evc_response_are_you_sure_defer_urgent_message), positiveText, negativeText);
		customDialogFragment.setDialogListener(new CustomDialogFragment.DialogListener() {

					@Override
					public void onPositiveButtonClick() {
						// update model for defer
						selectedItem.setOutcomeStatus((InspectionConfirmationStatus.DEFERRED.toString()));
						// Uses selectedItemIndex as it is at confirmation time to update the dot
						// for this item.
						evcStatusWidget.updateDotStatus(selectedItemIndex, InspectionConfirmationStatus.DEFERRED.toString());

						// Same deferred styling as in onClick and feedUpdatedDetails: the defer
						// side is filled blue, and approve is white with blue text and icon.
						RelativeLayout approveLayout = (RelativeLayout) stickyApproveBottomButton.getParent();
						RelativeLayout deferLayout = (RelativeLayout) stickyDeferBottomButton.getParent();

						approveLayout.setBackgroundColor(getResources().getColor(R.color.white));
						deferLayout.setBackgroundColor(getResources().getColor(R.color.blue_selector));

						stickyApproveBottomButton.setBackgroundColor(getResources().getColor(R.color.white));
						stickyDeferBottomButton.setBackgroundColor(getResources().getColor(R.color.blue_selector));

						stickyApproveBottomButton.setTextColor(getResources().getColor(R.color.text_color_blue));
						stickyDeferBottomButton.setTextColor(getResources().getColor(R.color.white));

						stickyApproveBottomButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.service_tracking_approve_tick_blue, 0, 0, 0);
						stickyDeferBottomButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.service_tracking_defer_clock, 0, 0, 0);

						// Recalculate the totals before advancing, because dotClicked redraws the
						// panel for the next item.
						updateTotalPrice();
						updateNumbersOfStatus();
						moveToAwaitingReponseItem(selectedView);
					}

					@Override
					public void onNegativeButtonClick() {

					}
				});

		customDialogFragment.show(mActivity.getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());

	}

	/**
	 * Dispatches on which view was tapped. Every branch reads the selected item first, so nothing
	 * happens before the list is loaded.
	 */
	@Override
	public void onClick(final View selectedView) {

		if (Utils.isNullOrEmpty(firstInspectionItems)) {
			return;
		}

		InspectionItem selectedInspection = firstInspectionItems.get(selectedItemIndex);

		// Acts only if the item is not already approved, so a repeated tap does not re-track the
		// event or jump ahead again.
		if (selectedView == stickyApproveBottomButton && !InspectionConfirmationStatus.APPROVED.toString().equalsIgnoreCase(selectedInspection
				.getOutcomeStatus())) {

			// Flags the activity's items as changed before the status itself is changed.
			mActivity.setInspectionItemsModified(true);

			selectedInspection.setOutcomeStatus(InspectionConfirmationStatus.APPROVED.toString());
			evcStatusWidget
					.updateDotStatus(selectedItemIndex, InspectionConfirmationStatus.APPROVED.toString());

			RelativeLayout approveLayout = (RelativeLayout) stickyApproveBottomButton.getParent();
			RelativeLayout deferLayout = (RelativeLayout) stickyDeferBottomButton.getParent();
			
			// Approved styling: the approve side is filled blue with white text and a white tick,
			// and defer becomes white with a blue clock.
			approveLayout.setBackgroundColor(getResources().getColor(R.color.blue_selector));
			deferLayout.setBackgroundColor(getResources().getColor(R.color.white));
			
			stickyApproveBottomButton.setBackgroundColor(getResources().getColor(R.color.blue_selector));
			stickyDeferBottomButton.setBackgroundColor(getResources().getColor(R.color.white));
		
			stickyApproveBottomButton.setTextColor(getResources().getColor(R.color.white));
			stickyDeferBottomButton.setTextColor(getResources().getColor(R.color.text_color_blue));
			
			stickyApproveBottomButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.service_tracking_approve_tick, 0, 0, 0);
			stickyDeferBottomButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.service_tracking_defer_clock_blue, 0, 0, 0);
					
			updateTotalPrice();
			updateNumbersOfStatus();
			// Advances to the next unanswered item after the counts are refreshed, and only then
			// records the analytics event.
			moveToAwaitingReponseItem(selectedView);

			trackEVCResponseEvent(selectedInspection, "Approved");

		} else if (selectedView == stickyDeferBottomButton && !InspectionConfirmationStatus.DEFERRED.toString().equalsIgnoreCase(selectedInspection
				.getOutcomeStatus())) {

			mActivity.setInspectionItemsModified(true);

			// Urgent items go through the confirmation dialog, while advisory ones are deferred at
			// once. The filter guarantees one of the two branches applies.
			if (Severity.URGENT.toString().equalsIgnoreCase(selectedInspection.getSeverity())) {
				showDeferConfirmationDialog(selectedInspection, selectedView);
			} else if (Severity.ADVISORY.toString().equalsIgnoreCase(selectedInspection.getSeverity())) {
				selectedInspection.setOutcomeStatus((InspectionConfirmationStatus.DEFERRED.toString()));
				evcStatusWidget.updateDotStatus(selectedItemIndex, InspectionConfirmationStatus.DEFERRED.toString());

				RelativeLayout approveLayout = (RelativeLayout) stickyApproveBottomButton.getParent();
				RelativeLayout deferLayout = (RelativeLayout) stickyDeferBottomButton.getParent();

				approveLayout.setBackgroundColor(getResources().getColor(R.color.white));
				deferLayout.setBackgroundColor(getResources().getColor(R.color.blue_selector));

				stickyApproveBottomButton.setBackgroundColor(getResources().getColor(R.color.white));
				stickyDeferBottomButton.setBackgroundColor(getResources().getColor(R.color.blue_selector));

				stickyApproveBottomButton.setTextColor(getResources().getColor(R.color.text_color_blue));
				stickyDeferBottomButton.setTextColor(getResources().getColor(R.color.white));

				stickyApproveBottomButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.service_tracking_approve_tick_blue, 0, 0, 0);
				stickyDeferBottomButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.service_tracking_defer_clock, 0, 0, 0);

				updateTotalPrice();
				updateNumbersOfStatus();
				moveToAwaitingReponseItem(selectedView);
			}

			// Recorded in both severity cases as soon as the defer branch runs.
			trackEVCResponseEvent(selectedInspection, "Deferred");

		} else if (selectedView == evcResponseReviewSelectionsButton) {

			VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsReviewSelectionButtonTapped", "evc-response", "1");

			ServiceTrackingEVCResponseConfirmationFragment evcFragment = ServiceTrackingEVCResponseConfirmationFragment.newInstance(carId,
					serviceId);
			mActivity.addFragment(evcFragment, R.id.content, evcFragment.getClass().getSimpleName(), true, R.anim.activity_pull_in_right,
					R.anim.activity_push_out_right);
		} else if (selectedView == watchTextView) {

			// Decides video or image by comparing the label that feedUpdatedDetails set. The
			// listener is attached only when one of the two URLs is present.
			if(getString(R.string.watch_video).equals(watchTextView.getText())) {
				String videoUrl = selectedInspection.getVideo().getVideoUrl();
				VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsVideoPlayStarted", "evc-response", "1", videoUrl, null, "Work Approval");
				Uri uri = Uri.parse(videoUrl);
				// Create the intent and launch it
				Intent videoIntent = new Intent(Intent.ACTION_VIEW, uri);
				// setDataAndType replaces the URI given to the constructor and adds the mp4 MIME
				// type, so the system picks a video-capable app.
				videoIntent.setDataAndType(Uri.parse(videoUrl), "video/mp4");
				mActivity.startActivity(videoIntent);
			} else {
				String imageUrl = selectedInspection.getVideo().getImageUrl();
				Intent imageIntent = new Intent(getActivity(), EVCMediaImageActivity.class);
				// EVCMediaImageActivity receives the image URL under the "_imageUrl" extra.
				imageIntent.putExtra("_imageUrl", imageUrl);
				startActivity(imageIntent);
			}
		}
	}

	/**
	 * The category is "section-subSection", and a null part becomes the text "null" through string
	 * concatenation. hasVideo is true only when there is a media object with a non-empty video
	 * URL. The price and the result are sent with it.
	 */
	private void trackEVCResponseEvent(InspectionItem selectedInspection, String result) {
		String category = selectedInspection.getSection() + "-" + selectedInspection.getSubSection();
		boolean hasVideo = (selectedInspection.getVideo() != null && !Utils.isNullOrEmpty(selectedInspection.getVideo().getVideoUrl()));
		VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsViewEVCApprovalButtonTapped", "evc-response", "1", category, String.valueOf(hasVideo), selectedInspection.getSeverity(),
				Utils.getFormattedDecimalPrice(selectedInspection.getItemPrice()), result);
	}

	/**
	 * Redraws the panel for firstInspectionItems[selectedItemIndex]: card colour and message by
	 * severity, subtitle by status, title, media link, explanation and button styling. The totals
	 * and counts are refreshed even when the list is empty.
	 */
	private void feedUpdatedDetails() {
		InspectionItem selectedInspection = firstInspectionItems.isEmpty() ? null : firstInspectionItems.get(selectedItemIndex);
		if(selectedInspection != null) {
			serviceItemsLayout.setVisibility(View.VISIBLE);
			if(Severity.URGENT.toString().equalsIgnoreCase(selectedInspection.getSeverity())) {
				// The first child of the items layout takes the red or amber gradient. Any other
				// severity keeps whatever background and message the previous item left.
				serviceItemsLayout.getChildAt(0).setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.gradient_evc_red_items));
				messageTextView.setText(mActivity.getString(R.string.service_tracking_evc_response_urgent_info));
			} else if(Severity.ADVISORY.toString().equalsIgnoreCase(selectedInspection.getSeverity())) {
				serviceItemsLayout.getChildAt(0).setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.gradient_evc_amber_items));
				messageTextView.setText(mActivity.getString(R.string.service_tracking_evc_response_advisory_info));
			}

			// A null or NOT_ANSWERED status, or one matching neither approved nor deferred, shows
			// the awaiting-response subtitle.
			if (selectedInspection.getOutcomeStatus() != null
					&& !InspectionConfirmationStatus.NOT_ANSWERED.toString().equalsIgnoreCase(selectedInspection.getOutcomeStatus())) {
				
				if (InspectionConfirmationStatus.APPROVED.toString().equalsIgnoreCase(selectedInspection.getOutcomeStatus())) {
					subTitleTextView.setText(mActivity.getString(R.string.service_tracking_evc_response_you_approved_this_item));
				} else if (InspectionConfirmationStatus.DEFERRED.toString().equalsIgnoreCase(selectedInspection.getOutcomeStatus())) {
					subTitleTextView.setText(mActivity.getString(R.string.service_tracking_evc_response_you_deferred_this_item));
				} else {
					subTitleTextView.setText(mActivity.getString(R.string.service_tracking_evc_response_awaiting_your_response));
				}
				
			} else {
				subTitleTextView.setText(mActivity.getString(R.string.service_tracking_evc_response_awaiting_your_response));
			}
			// Builds "section - subSection : price", with missing parts left blank, for example
			// "Brakes - Front pads : " followed by the formatted item price.
			StringBuilder displayTitle = new StringBuilder();
			displayTitle.append(selectedInspection.getSection() != null ? selectedInspection.getSection() : "");
			displayTitle.append(" - ");
			displayTitle.append(selectedInspection.getSubSection() != null ? selectedInspection.getSubSection() : "");
			displayTitle.append(" : ");
			displayTitle.append(Utils.getFormattedDecimalPrice(selectedInspection.getItemPrice()));
			titleTextView.setText(displayTitle.toString());

			// A video URL takes priority over an image URL. With neither, or with no media object,
			// the link and its divider are hidden.
			EVCMedia mediaContent = selectedInspection.getVideo();
			if(mediaContent != null) {
				watchTextView.setVisibility(View.VISIBLE);
				watchDividerView.setVisibility(View.VISIBLE);
				if(!Utils.isNullOrEmpty(mediaContent.getVideoUrl())) {
					watchTextView.setOnClickListener(this);
					watchTextView.setText(mActivity.getString(R.string.watch_video));
				} else if(!Utils.isNullOrEmpty(mediaContent.getImageUrl())) {
					watchTextView.setOnClickListener(this);
					watchTextView.setText(mActivity.getString(R.string.view_image));
				} else {
					watchTextView.setVisibility(View.GONE);
					watchDividerView.setVisibility(View.GONE);
				}
			} else {
				watchTextView.setVisibility(View.GONE);
				watchDividerView.setVisibility(View.GONE);
			}
			// The explanation and its title are shown only when the text is non-empty.
			if(!Utils.isNullOrEmpty(selectedInspection.getExplanation())) {
				whyTextView.setVisibility(View.VISIBLE);
				whyTitleTextView.setVisibility(View.VISIBLE);
				whyTextView.setText(selectedInspection.getExplanation());
			} else {
				whyTextView.setVisibility(View.GONE);
				whyTitleTextView.setVisibility(View.GONE);
			}
			
			// Answered items restyle the buttons to show their outcome. A status matching neither
			// approved nor deferred leaves the previous item's styling in place.
			if (!Utils.isNullOrEmpty(selectedInspection.getOutcomeStatus()) && !(InspectionConfirmationStatus.NOT_ANSWERED.toString()
					.equalsIgnoreCase(selectedInspection.getOutcomeStatus()))) {
				RelativeLayout approveLayout = (RelativeLayout) stickyApproveBottomButton.getParent();
				RelativeLayout deferLayout = (RelativeLayout) stickyDeferBottomButton.getParent();

				if (InspectionConfirmationStatus.APPROVED.toString().equalsIgnoreCase(selectedInspection.getOutcomeStatus())) {
					approveLayout.setBackgroundColor(getResources().getColor(R.color.blue_selector));
					deferLayout.setBackgroundColor(getResources().getColor(R.color.white));

					stickyApproveBottomButton.setBackgroundColor(mActivity.getResources().getColor(R.color.blue_selector));
					stickyDeferBottomButton.setBackgroundColor(mActivity.getResources().getColor(R.color.white));

					stickyApproveBottomButton.setTextColor(mActivity.getResources().getColor(R.color.white));
					stickyDeferBottomButton.setTextColor(mActivity.getResources().getColor(R.color.text_color_blue));

					stickyApproveBottomButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.service_tracking_approve_tick, 0, 0, 0);
					stickyDeferBottomButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.service_tracking_defer_clock_blue, 0, 0, 0);

				} else if (InspectionConfirmationStatus.DEFERRED.toString().equalsIgnoreCase(selectedInspection.getOutcomeStatus())) {
					approveLayout.setBackgroundColor(getResources().getColor(R.color.white));
					deferLayout.setBackgroundColor(getResources().getColor(R.color.blue_selector));

					stickyApproveBottomButton.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
					stickyDeferBottomButton.setBackgroundColor(mActivity.getResources().getColor(R.color.blue_selector));

					stickyApproveBottomButton.setTextColor(mActivity.getResources().getColor(R.color.text_color_blue));
					stickyDeferBottomButton.setTextColor(mActivity.getResources().getColor(R.color.white));

					stickyApproveBottomButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.service_tracking_approve_tick_blue, 0, 0, 0);
					stickyDeferBottomButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.service_tracking_defer_clock, 0, 0, 0);
				}
			} else {
					// Unanswered items show both buttons in the white, blue-outline state.
					RelativeLayout approveLayout = (RelativeLayout) stickyApproveBottomButton
							.getParent();
					RelativeLayout deferLayout = (RelativeLayout) stickyDeferBottomButton
							.getParent();
					approveLayout.setBackgroundColor(getResources().getColor(
							R.color.white));
					deferLayout.setBackgroundColor(getResources().getColor(
							R.color.white));

					stickyApproveBottomButton.setBackgroundColor(mActivity
							.getResources().getColor(R.color.white));
					stickyDeferBottomButton.setBackgroundColor(mActivity
							.getResources().getColor(R.color.white));

					stickyApproveBottomButton.setTextColor(mActivity
							.getResources().getColor(R.color.text_color_blue));
					stickyDeferBottomButton
							.setTextColor(mActivity.getResources().getColor(
									R.color.text_color_blue));

					stickyApproveBottomButton
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.service_tracking_approve_tick_blue,
									0, 0, 0);
					stickyDeferBottomButton
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.service_tracking_defer_clock_blue,
									0, 0, 0);
			}
		}
		// Always run, so the total and the counters match the list after every redraw.
		updateTotalPrice();
		updateNumbersOfStatus();		
	}
	
	/**
	 * Scans forward only from the item after the current one. The first item that is neither
	 * approved nor deferred is selected through dotClicked. With 5 items at index 1, item 2
	 * approved and item 3 unanswered, it jumps to 3. If nothing after the current item is
	 * unanswered, the selection stays, and earlier unanswered items are not revisited.
	 */
	private void moveToAwaitingReponseItem(View selectedView) {

		for (int i = (selectedItemIndex + 1); i < firstInspectionItems.size(); i++) {
			InspectionItem inspectionItem = firstInspectionItems.get(i);
			if (!InspectionConfirmationStatus.APPROVED.toString().equalsIgnoreCase(inspectionItem.getOutcomeStatus()) 
					&& !InspectionConfirmationStatus.DEFERRED.toString().equalsIgnoreCase(inspectionItem.getOutcomeStatus())) {
				onDotSelectedListener.dotClicked(selectedView, i);
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the host activity's action bar each time this fragment resumes.
		mActivity.updateActionBar(true);
	}

	/**
	 * @param requestCode
	 *            request code used for the authentication result
	 */
	public void presentVWIDAuthenticationForRequestCode(final VWRequestCode requestCode) {
		Intent authenticateIntent = new Intent(mActivity, VWIdAuthenticationActivity.class);
		// Must be set before the activity starts, so the onStart that follows the return does not
		// fetch a second time.
		awaitingAuthentication = true;
		startActivityForResult(authenticateIntent, requestCode.getCode());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request code with the authentication-success result triggers a fetch. Any
		// other result leaves the screen without a report, since onStart skipped its own fetch.
		if(requestCode == VWRequestCode.SERVICE_TRACKING_RESPONSE_EVC_REPORT.getCode() 
                && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()){
            fetchEVCReport();
        }
	}
}
