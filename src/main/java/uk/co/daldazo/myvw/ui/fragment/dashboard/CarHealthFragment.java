/*
 * Shows a car's upcoming actions. It fetches the owned car from the user cars API, merges its
 * polks with the deferred items of its last EVC report (turned into AfterSalesPolk rows), sorts
 * them by due date, and fills the list along with a count in the list header. The progress bar
 * shown at init is hidden either in bindData or in onError. A 401 response opens VW ID
 * authentication, and a successful result refetches the car. A successful booking started from the
 * book button finishes the host activity with a result flag.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.enums.InspectionConfirmationStatus;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.AfterSalesPolk;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.OwnedCarParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.booking.BookServiceActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CarHealthActivity;
import uk.co.daldazo.myvw.ui.adapter.CarHealthAdapter;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * @description This is class is used to display CarHealth class
 */
public class CarHealthFragment extends VWFragment implements View.OnClickListener {

    private static final String KEY_CAR_ID = "carId";
    /**
     * Marker stored as the predicted event on rows built from deferred inspection items, setting
     * them apart from polks returned by the server.
     */
    private static final String PREDICTED_DEFERRED_ID = "99";

    private ListView list;
    private VWActivity mActivity;
    private CarHealthAdapter mAdapter;
    private TypefaceTextView bookMyCarIn;
    private String carId;
    private OwnedCar mCar;
    private TypefaceTextView itemCount;
    private TypefaceTextView nextActionsInfoText;

    /**
     * @param carId CarId
     * @return CarHealthFragment
     * @description This method instantiate the Fragment and set arguments
     */
    public static CarHealthFragment newInstance(String carId) {
        CarHealthFragment fragment = new CarHealthFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CAR_ID, carId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getExtras() {
        super.getExtras();
        if (getArguments() != null) {
            carId = getArguments().getString(KEY_CAR_ID);
        }
    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("current-car-dashboard/car-health", "current-car-dashboard");
        mActivity = (VWActivity) getActivity();
        // Each fetch path must end in bindData or onError, because those are the only places that
        // hide this progress bar.
        mActivity.showProgressBar();
        list = (ListView) view.findViewById(R.id.car_health_listview);
        View header = LayoutInflater.from(getContext()).inflate(R.layout.car_health_header, list, false);
        itemCount = (TypefaceTextView) header.findViewById(R.id.car_health_next_action_count);
        nextActionsInfoText = (TypefaceTextView) header.findViewById(R.id.car_health_section2_text);
        // The header holds the count and info text views that bindData updates on each fetch.
        list.addHeaderView(header);
        mAdapter = new CarHealthAdapter(getActivity());
        list.setAdapter(mAdapter);
        bookMyCarIn = (TypefaceTextView) view.findViewById(R.id.car_health_book_my_car_in);
        bookMyCarIn.setOnClickListener(this);
        fetchCarDetails();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_car_health;
    }

    /**
     * @description This method is used to fetch particular Car details
     */
    private void fetchCarDetails() {
        // Fills the user's uuid and the carId taken from the arguments into the car details
        // endpoint.
        String url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/%s"), AppConfig.getInstance().getMyVWUuid(), carId);
        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(getActivity())
                .setParserClass(OwnedCarParser.class)
                .setUrl(url)
                .setMethod(Request.Method.GET)
                .setProvider(new DefaultRequestProvider())
                .setCallback(new RestResultCallback<OwnedCar>() {
                    @Override
                    public void onResponse(RestResponse<OwnedCar> response) {
                        // A null response and a car with no data both go to bindData(null, null),
                        // which shows the empty state and hides the progress bar.
                        if (response != null) {
                            mCar = response.getData();
                            if (mCar != null) {
                                bindData(mCar.getPolks(), mCar.getLastEVCReport());
                            } else {
                                bindData(null, null);
                            }
                        } else {
                            bindData(null, null);
                        }
                    }

                    @Override
                    public void onError(RestResponse response) {
                        mActivity.hideProgressBar();
                        // Only a 401 leads to authentication; its request code lets
                        // onActivityResult refetch afterwards. Other errors are only printed and
                        // leave the list as it was.
                        if (response.getVolleyError() != null && response.getVolleyError().networkResponse != null
                                && response.getVolleyError().networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.CAR_HEALTH_CAR_DETAILS);
                        } else if (response.getError() != null && response.getVolleyError() != null) {
                            response.getVolleyError().printStackTrace();
                        }
                    }
                });
        RestHelper.getInstance().requestAsync(builder);
    }

    @Override
    public void onClick(View v) {
        if (v == bookMyCarIn) {
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsServiceBookingStart", "current-car-dashboard", "1");
            Intent intent = new Intent(getActivity(), BookServiceActivity.class);
            intent.putExtra("_carId", carId);
            intent.putExtra("hero_image_url", "");
            // The SERVICE_BOOKING code is matched in onActivityResult to pass the booking result
            // on to the host.
            startActivityForResult(intent, VWRequestCode.SERVICE_BOOKING.getCode());
        }
    }

    /**
     * @param polkList
     * @param lastEvcReport
     * @description This method binds the polks and the deferred inspection items of the last EVC report to the list
     */
    private void bindData(List<AfterSalesPolk> polkList, EVCReport lastEvcReport) {
        list.setVisibility(View.VISIBLE);
        List<Object> resultList = new ArrayList<>();

        List<InspectionItem> deferredInspectionItems = null;
        // Keeps only the report items whose outcome status equals the DEFERRED name, ignoring
        // case.
        if (lastEvcReport != null && lastEvcReport.getInspectionItems() != null) {
            deferredInspectionItems = (List<InspectionItem>) Utils.filter(lastEvcReport.getInspectionItems(), new Utils.IPredicate<InspectionItem>() {
                @Override
                public boolean apply(InspectionItem i) {
                    return InspectionConfirmationStatus.DEFERRED.toString().equalsIgnoreCase(i.getOutcomeStatus());
                }
            });
        }

        // Because && binds tighter than ||, this branch runs when either list has at least one
        // entry.
        if (polkList != null && polkList.size() > 0 || deferredInspectionItems != null && deferredInspectionItems.size() > 0) {
            resultList.clear();

            if (polkList != null && polkList.size() > 0) {
                resultList.addAll(polkList);
            }

            if (deferredInspectionItems != null && deferredInspectionItems.size() > 0) {
                for (InspectionItem item : deferredInspectionItems) {
                    AfterSalesPolk polk = new AfterSalesPolk();
                    Calendar cal = Calendar.getInstance();
                    // A blank follow-up date puts the item six months from now; otherwise the date
                    // is parsed by DateUtils.
                    if (!Utils.isNullOrEmpty(item.getFollowUpDate())) {
                        cal.setTime(DateUtils.getFormattedDate(item.getFollowUpDate()));
                    } else {
                        cal.add(Calendar.MONTH, 6);
                    }
                    // The description reads "section - subSection", for example "Brakes - Front
                    // pads".
                    polk.setPredictedEventDescription(item.getSection() + " - " + item.getSubSection());
                    polk.setPredictedEvent(PREDICTED_DEFERRED_ID);
                    polk.setEventDueDateMod(cal.getTime());
                    // The report's closed date is used as the first provided date when it is
                    // present.
                    if (lastEvcReport != null && !Utils.isNullOrEmpty(lastEvcReport.getClosedDate())) {
                        polk.setFirstProvidedDateMod(DateUtils.getFormattedDate(lastEvcReport.getClosedDate()));
                    }
                    if (!Utils.isNullOrEmpty(item.getExplanation())) {
                        polk.setEventBrandName(item.getExplanation());
                    }

                    resultList.add(polk);
                }
            }

            // Counts server polks and deferred rows together; 2 polks plus 3 deferred items shows
            // "5".
            itemCount.setText("" + resultList.size());
            nextActionsInfoText.setText(mActivity.getResources().getString(R.string.car_health_section2_text));
            // Clearing before adding makes a refetch after authentication replace the rows instead
            // of appending to them.
            mAdapter.clear();
            mAdapter.addAll(getOrderedPolk(resultList));
            mAdapter.notifyDataSetChanged();
        } else {
            itemCount.setText("0");
            nextActionsInfoText.setText(mActivity.getResources().getString(R.string.car_health_section2_text_empty));
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }

        mActivity.hideProgressBar();
    }

    /**
     * @param mPolks
     * @return List<AfterSalesPolk>
     * @description This method is used to sort polk's on date
     */
    private List<AfterSalesPolk> getOrderedPolk(List<Object> mPolks) {
        // Every entry in the list is an AfterSalesPolk, because bindData adds only polks, so the
        // cast holds.
        List<AfterSalesPolk> dueDueDateList = new ArrayList<>();
        for (Object data : mPolks) {
            AfterSalesPolk polkListItem = (AfterSalesPolk) data;
            Calendar cal = Calendar.getInstance();
            if (polkListItem.getEventDueDateMod() != null) {
                cal.setTime(polkListItem.getEventDueDateMod());
            } else {
                // A polk with no due date gets now plus six months written into it, so it can be
                // compared and keeps that date in the adapter.
                cal.add(Calendar.MONTH, 6);
                polkListItem.setEventDueDateMod(cal.getTime());
            }
            dueDueDateList.add(polkListItem);
        }

        // Sorted in ascending order, earliest due first. Collections.sort is stable, so entries
        // with equal dates keep server polks ahead of deferred rows.
        Collections.sort(dueDueDateList, new Comparator<AfterSalesPolk>() {
            @Override
            public int compare(AfterSalesPolk a1, AfterSalesPolk a2) {
                return a1.getEventDueDateMod().compareTo(a2.getEventDueDateMod());
            }
        });
        return dueDueDateList;
    }

    /**
     * @param requestCode VWRequestCode
     * @description This method is used to present VWIDAuthenticationActivity
     */
    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent vwIDAuthenticationIntent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        startActivityForResult(vwIDAuthenticationIntent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful authentication for the car-details request the fetch is retried. A
        // successful service booking instead returns BOOKED_SERVICE_FROM_CAR_HEALTH to the host's
        // caller and closes the host.
        if (requestCode == VWRequestCode.CAR_HEALTH_CAR_DETAILS.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            fetchCarDetails();
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == VWRequestCode.SERVICE_BOOKING.getCode()) {
                Intent newIntent = new Intent();
                newIntent.putExtra("BOOKED_SERVICE_FROM_CAR_HEALTH", true);
                mActivity.setResult(Activity.RESULT_OK, newIntent);
                mActivity.finish();
            }
        }
    }
}
