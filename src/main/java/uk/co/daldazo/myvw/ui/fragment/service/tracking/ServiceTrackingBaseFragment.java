/*
 * Base screen for a booked service's tracking views: it caches the sticky bottom views and list,
 * inflates a list header and a separate title row, and hides every header section. It then loads
 * the booked service asynchronously by serviceId and hands it to the subclass hooks. The hooks,
 * plus getListAdapter and bindIndicator, decide which sections reappear. serviceId comes from
 * getExtras, so the query depends on the arguments having been read first. Clicking the
 * add-calendar view asks for confirmation and builds a calendar event from the loaded service.
 */
package uk.co.daldazo.myvw.ui.fragment.service.tracking;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Calendar;
import java.util.TimeZone;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.ServiceTrackingDaoImpl;
import uk.co.daldazo.myvw.model.service.BookedService;
import uk.co.daldazo.myvw.service.tracking.ServiceTrackingHelper;
import uk.co.daldazo.myvw.ui.activity.tracking.ServiceTrackingActivity;
import uk.co.daldazo.myvw.ui.customview.CallButtonWidget;
import uk.co.daldazo.myvw.ui.customview.VWIndicator;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.Utils;

public abstract class ServiceTrackingBaseFragment extends VWFragment implements View.OnClickListener {

    protected ListView listView;
    protected BookedService bookedServices;
    protected CallButtonWidget callButtonWidget;
    protected View evcReportLayout;
    protected View serviceStatusLayout;
    protected View listHeader;
    private View listTitle;
    protected View serviceCompleteLayout;
    protected View upcomingServiceLayout;
    /**
     * Filled from the "_activityIntent" argument; Bundle.getBoolean yields false when the key is
     * absent.
     */
    protected boolean responded;
    protected Context appContext;
    protected View evcResponseLayout;
    protected TypefaceTextView stickyBottomButton;
    protected TypefaceTextView stickyApproveBottomButton;
    protected TypefaceTextView stickyDeferBottomButton;
    protected View stickyPriceBottomLayout;
    protected View contactRetailerLayout;
    protected View howtoPrepareLayout;

    protected VWIndicator stepIndicator;
    protected String dealerId, carId, userId, orderNumber, inspectionId;
    protected long serviceId;
    protected ServiceTrackingActivity mActivity;
    protected TypefaceTextView prepareTitle;
    /**
     * onClick reacts only to this exact view, but nothing in this class assigns it or registers a
     * listener on it.
     */
    protected TypefaceTextView serviceAddCalendar;
    /**
     * Starts true; when false, the calendar event description also gets the non-RTC note naming
     * the retailer.
     */
    protected boolean isRTC = true;
    protected String serviceStatus;

    @Override
    public final void initViewControllers(View view, Bundle savedInstanceState) {
        // The cast runs before the isAdded check, so a host activity of any other type throws
        // ClassCastException. An early return leaves every view field null.
        this.mActivity = (ServiceTrackingActivity) getActivity();
        if (!isAdded())
            return;
        appContext = mActivity.getApplicationContext();
        // Runs before any view lookup, so implementations can rely on mActivity and appContext but
        // not on the layout fields below.
        bindIndicator();
        stickyBottomButton = view.findViewById(R.id.service_tracking_sticky_bottom_button);
        stickyApproveBottomButton = view.findViewById(R.id.evc_response_approve_button);
        stickyDeferBottomButton = view.findViewById(R.id.evc_response_defer_button);
        stickyPriceBottomLayout = view.findViewById(R.id.service_tracking_sticky_price_layout);
        listView = view.findViewById(R.id.service_tracking_list);

        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        // Passing listView as parent with attachToRoot false gives the rows proper layout params
        // without attaching them; they are added to the list separately.
        listHeader = layoutInflater.inflate(R.layout.service_tracking_list_header, listView, false);
        listTitle = layoutInflater.inflate(R.layout.service_tracking_list_body_title, listView, false);
        prepareTitle = listTitle.findViewById(R.id.how_to_prepare_title);
        // The header is added before setAdapter, the order older ListView versions require. The
        // false flag makes the header row unselectable.
        listView.addHeaderView(listHeader, null, false);
        listView.setAdapter(getListAdapter());

        serviceStatusLayout = listHeader.findViewById(R.id.service_status_layout);
        evcReportLayout = listHeader.findViewById(R.id.evc_report_layout);
        serviceCompleteLayout = listHeader.findViewById(R.id.service_complete_layout);
        contactRetailerLayout = listHeader.findViewById(R.id.contact_retailer_layout);
        upcomingServiceLayout = listHeader.findViewById(R.id.upcoming_service_layout);
        evcResponseLayout = listHeader.findViewById(R.id.evc_response_layout);
        howtoPrepareLayout = listHeader.findViewById(R.id.how_to_prepare_layout);
        stepIndicator = listHeader.findViewById(R.id.service_tracking_chekedin_indicator);

        // Every section starts hidden; only the subclass's bindHeader and
        // findRetailerContactLayout make any of them visible again.
        upcomingServiceLayout.setVisibility(View.GONE);
        serviceStatusLayout.setVisibility(View.GONE);
        evcReportLayout.setVisibility(View.GONE);
        evcResponseLayout.setVisibility(View.GONE);
        serviceCompleteLayout.setVisibility(View.GONE);
        contactRetailerLayout.setVisibility(View.GONE);
        howtoPrepareLayout.setVisibility(View.GONE);

        // A null result returns early, so the header stays fully hidden and no subclass hook is
        // called.
        ServiceTrackingDaoImpl.getInstance().getServiceByCar(null, serviceId, new QueryResultCallback<BookedService>() {
            @Override
            public void onQueryDone(BookedService bookedServiceData) {
                if (bookedServiceData == null) {
                    return;
                }
                bookedServices = bookedServiceData;
                bindHeader(listHeader);
                findRetailerContactLayout();
                if (null != bookedServices) {
                    bindFooter(listView);
                }
            }
        });
    }


    /**
     * Returns false here; subclasses may override it.
     */
    protected boolean isResponded() {
        return false;
    }

    public abstract void bindHeader(View view);

    public abstract void bindFooter(ListView listView);

    public abstract void bindIndicator();

    @Override
    public final int getLayoutResourceId() {
        return R.layout.fragment_service_tracking_base;
    }

    public abstract BaseAdapter getListAdapter();

    /**
     * Puts the single shared title row either under the list header as a second header, or after
     * the list items as a footer.
     */
    protected void setTitleHeaderOrFooter(boolean isHeader) {
        if (isHeader) {
            listView.addHeaderView(listTitle);
        } else {
            listView.addFooterView(listTitle);
        }
    }

    /**
     * The contact section is rebound only while it is not visible, so repeat calls after a
     * successful bind do nothing. The advisor phone number is preferred, then the service number.
     * With neither, the section goes back to GONE, so the next call tries again.
     */
    protected void findRetailerContactLayout() {
        if (null == bookedServices) {
            return;
        }
        if (contactRetailerLayout.getVisibility() != View.VISIBLE) {
            callButtonWidget = listHeader.findViewById(R.id.call_widget);
            contactRetailerLayout.setVisibility(View.VISIBLE);
            if (!Utils.isNullOrEmpty(bookedServices.getAdvisorPhoneNumber())) {
                callButtonWidget.bind(mActivity, bookedServices.getAdvisorPhoneNumber());
            } else if (!Utils.isNullOrEmpty(bookedServices.getServiceNumber()))
                callButtonWidget.bind(mActivity, bookedServices.getServiceNumber());
            else {
                contactRetailerLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Missing keys leave null strings, serviceId 0 and responded false. A null Bundle leaves every
     * field untouched.
     */
    @Override
    public void getExtras() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        dealerId = args.getString("_dealerId");
        carId = args.getString("_carId");
        serviceId = args.getLong("_serviceId");
        userId = args.getString("_userId");
        orderNumber = args.getString("_orderNumber");
        inspectionId = args.getString("_inspectionId");
        responded = args.getBoolean("_activityIntent");
        serviceStatus = args.getString("_key_Service_status");
    }


    @Override
    public void onClick(View view) {
        // Clicks before the service has loaded are ignored, because the dialog code reads
        // bookedServices.
        if (view == serviceAddCalendar && bookedServices != null) {
            showAddCalendarConfirmationDialog();
        }
    }

    /**
     * Only the positive button does work; cancelling just dismisses the dialog.
     */
    private void showAddCalendarConfirmationDialog() {
        String title = getString(R.string.confirm_to_add_calendar);
        String negativeButton = getString(R.string.cancel);
        String positiveButton = getString(R.string.confirm);
        String message = getString(R.string.are_you_sure_you_want_to_add_calendar);
        CustomDialogFragment newFragment = CustomDialogFragment.create(title, message, positiveButton, negativeButton);
        newFragment.setDialogListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositiveButtonClick() {
                String serviceName = ServiceTrackingHelper.getWorkTitle(bookedServices, getContext()).first;
                // The parse pattern depends on the time text: "09.30" contains a dot and uses
                // "kk.mm", while "09" uses "kk". The combined date-time string is parsed as UTC.
                Calendar beginTime = Calendar.getInstance();
                // collection time comes either as "HH" or "HH.mm"
                String dateFormat = bookedServices.getCollectionTime().contains(".") ? "yyyy-MM-dd kk.mm" : "yyyy-MM-dd kk";
                beginTime.setTime(DateUtils.getStringToDateWithTimeZome(bookedServices.getCollectionDate().trim() + " " + bookedServices.getCollectionTime(), dateFormat, TimeZone.getTimeZone("UTC")));

                // The description is the retailer name, then " - " and the service number, falling
                // back to the dealer number when the service number is null or empty.
                StringBuilder sb = new StringBuilder();
                sb.append(bookedServices.getRetailerName());
                if (!Utils.isNullOrEmpty(bookedServices.getServiceNumber())) {
                    sb.append(" - ");
                    sb.append(bookedServices.getServiceNumber());
                } else if (!Utils.isNullOrEmpty(bookedServices.getDealerNumber())) {
                    sb.append(" - ");
                    sb.append(bookedServices.getDealerNumber());
                }

                if (!isRTC) {
                    // The note is formatted with the retailer name, or the literal "Retailer" when
                    // the name is null or empty.
                    sb.append(String.format(getString(R.string.service_tracking_non_rtc_note), !Utils.isNullOrEmpty(bookedServices.getRetailerName()) ? bookedServices.getRetailerName() : "Retailer"));
                }

                Utils.addCalendarEvent(beginTime, serviceName, sb.toString(), getContext());
            }

            @Override
            public void onNegativeButtonClick() {
            }
        });
        // Tagged with the dialog class's simple name in the activity's support fragment manager.
        newFragment.show(mActivity.getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }
}
