/*
 * Lets the customer pick the retailer for a service booking. Setup needs the car from
 * BookServiceDataHolder and backs out without one. A preferred retailer already in the holder is
 * shown directly; otherwise the car's dealer number is looked up through RetailerHelper. On an
 * HTTP 401 the user is sent to VWIdAuthenticationActivity, and the lookup is retried after
 * successful authentication. The edit and find controls open FindRetailerActivity, whose choice is
 * read back from the holder. Every path ends in bindRetailer, which updates the widget and enables
 * the next button only when a retailer exists, the same condition onNextButtonTapped checks.
 */
package uk.co.daldazo.myvw.ui.fragment.service.booking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.net.HttpURLConnection;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.service.tracking.RetailerHelper;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.booking.BookServiceActivity;
import uk.co.daldazo.myvw.ui.activity.retailer.FindRetailerActivity;
import uk.co.daldazo.myvw.ui.customview.RetailerConnectWidget;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.Utils;

public class BookServiceRetailerDetailsFragment extends VWFragment implements View.OnClickListener {
    /**
     * Extra set to true on the FindRetailerActivity intent.
     */
    public static final String KEY_BOOKING_SERVICE = "booking_service";

    private Button mRetailerEditButton;
    private RetailerConnectWidget mRetailerWidget;
    private BookServiceActivity mActivity;
    private String dealerNo;
    private Retailer mRetailer;

    /**
     * Request code for FindRetailerActivity, matched in onActivityResult.
     */
    private final int PREFERRED_RETAILER = 103;


    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_book_service_retailer;
    }

    public static BookServiceRetailerDetailsFragment newInstance() {
        return new BookServiceRetailerDetailsFragment();
    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("service-booking/choose-retailer", "service-booking");
        // Returning here leaves mActivity and mRetailerWidget null, which is why the lifecycle
        // forwards below check the widget for null.
        if (BookServiceDataHolder.getInstance().getCar() == null) {
            onBackPressed();
            return;
        }

        mActivity = (BookServiceActivity) getActivity();

        mRetailerWidget = (RetailerConnectWidget) view.findViewById(R.id.retailerWidget);
        mRetailerWidget.setWidgetType(RetailerConnectWidget.Type.SERVICE_BOOKING);
        mRetailerWidget.setCarId(BookServiceDataHolder.getInstance().getCar().getId());
        // onClick handles both this widget control and the edit button by view id.
        mRetailerWidget.setOnFindRetailerClickListener(this);

        mRetailerEditButton = (Button) view.findViewById(R.id.edit_button);
        mRetailerEditButton.setOnClickListener(this);

        // A preferred retailer in the holder takes precedence over the car's own dealer, and it is
        // copied onto the car so both agree.
        if(BookServiceDataHolder.getInstance().getPreferredRetailer() == null) {
            dealerNo = BookServiceDataHolder.getInstance().getCar().getDealerNo();
            fetchRetailerDetails();
        } else {
            mRetailer = BookServiceDataHolder.getInstance().getPreferredRetailer();
            BookServiceDataHolder.getInstance().getCar().setRetailer(mRetailer);
            bindRetailer(mRetailer);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_button:
            case R.id.retailerFindAnother:
                initializeFindRetailer();
                break;
            default:
                break;
        }
    }

    private void fetchRetailerDetails() {
        // Without a dealer number no request is made; the widget gets no retailer and next stays
        // disabled.
        if (dealerNo == null) {
            bindRetailer(null);
            return;
        }

        ((VWActivity)getActivity()).showProgressBar();

        RetailerHelper retailerHelper = new RetailerHelper();
        retailerHelper.fetchRetailerDetails(dealerNo, new RestResultCallback<List<Retailer>>() {
            @Override
            public void onResponse(RestResponse<List<Retailer>> response) {
                mActivity.hideProgressBar();

                // Uses the first retailer of the response; null or empty data gives null, which
                // disables next.
                mRetailer = (response.getData() == null || Utils.isNullOrEmpty(response.getData())) ? null : response.getData().get(0);
                BookServiceDataHolder.getInstance().getCar().setRetailer(mRetailer);
                bindRetailer(mRetailer);
            }

            @Override
            public void onError(RestResponse response) {
                // The error may arrive after the fragment is detached, in which case nothing is
                // touched.
                if (!isAdded()) {
                    return;
                }
                mActivity.hideProgressBar();
                // Only a 401 with a network response starts authentication; its request code leads
                // onActivityResult to refetch. Any other error binds no retailer.
                if (response.volleyError != null && response.volleyError.networkResponse != null
                        && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    presentVWIDAuthenticationForRequestCode(VWRequestCode.BOOK_SERVICE_RETAILER);
                    return;
                }

                bindRetailer(null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Widget lifecycle calls are forwarded here and below only when setup got past the
        // missing-car check.
        if (mRetailerWidget != null) {
            mRetailerWidget.onResume();
        }
    }

    /**
     * Keeps the widget and the activity's next button in step: a non-null retailer enables next,
     * null disables it.
     */
    protected void bindRetailer(Retailer retailer) {
        mRetailerWidget.bindRetailerForServiceBooking(mActivity, retailer);
        if(retailer != null) {
            mActivity.setNextButton(true);
        } else {
            mActivity.setNextButton(false);
        }
    }

    private void initializeFindRetailer() {
        Intent retailerIntent = new Intent(mActivity, FindRetailerActivity.class);
        retailerIntent.putExtra("_carId", mActivity.getCarId());
        retailerIntent.putExtra(KEY_BOOKING_SERVICE, true);
        startActivityForResult(retailerIntent, PREFERRED_RETAILER);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRetailerWidget != null) {
            mRetailerWidget.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRetailerWidget != null) {
            mRetailerWidget.onDestroy();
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
    public boolean onNextButtonTapped() {
        // Progress is allowed only after a retailer has been resolved by lookup or selection.
        return (mRetailer != null);
    }

    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent intent = new Intent(getActivity(), VWIdAuthenticationActivity.class);
        startActivityForResult(intent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Successful authentication for the retailer lookup repeats the fetch.
        if(requestCode == VWRequestCode.BOOK_SERVICE_RETAILER.getCode()
                && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            fetchRetailerDetails();
            return;
        } else if (resultCode == Activity.RESULT_OK) { // Check Preferred Retailer Results
            switch (requestCode) {
                case PREFERRED_RETAILER:
                    // The chosen retailer is read from the shared holder rather than the result
                    // intent, then copied onto the car and bound; other request codes are ignored.
                    mRetailer = BookServiceDataHolder.getInstance().getPreferredRetailer();
                    BookServiceDataHolder.getInstance().setPreferredRetailer(mRetailer);
                    BookServiceDataHolder.getInstance().getCar().setRetailer(mRetailer);
                    bindRetailer(mRetailer);
                    break;
            }
        }
    }
}
