/*
 * Drives the dashboard screen for one owned car. It loads the car over REST, saves it through
 * CarDaoImpl, then turns the car's DBG error codes into flags. Those flags shape the menu list,
 * the alerts banner and what each menu tap opens. Observers registered in onCreate and removed in
 * onDestroy rebind the view when the stored car or a retailer changes. On phones a menu tap starts
 * a DashboardContentActivity; in dual mode it swaps a fragment into the right pane. Booked
 * services fetched after each load decide whether the header widget shows a service or car health,
 * and results from other screens come back through onActivityResult to trigger a reload or a fresh
 * service fetch.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.animation.IntEvaluator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.dao.Dao;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.Features;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.SQLiteObserver;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.db.dao.RetailerDaoImpl;
import uk.co.daldazo.myvw.enums.ServiceStatus;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.NavItem;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.cars.FinancePlan;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.service.BookedService;
import uk.co.daldazo.myvw.notification.LocalNotificationService;
import uk.co.daldazo.myvw.rest.NetworkManager;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.OwnedCarParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.service.tracking.BookedServiceCallBack;
import uk.co.daldazo.myvw.service.tracking.ServiceTrackingHelper;
import uk.co.daldazo.myvw.ui.activity.ActivityLauncher;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CarDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.DashboardContentActivity;
import uk.co.daldazo.myvw.ui.customview.OwnedCarDashboardWidget;
import uk.co.daldazo.myvw.ui.customview.RetailerConnectWidget;
import uk.co.daldazo.myvw.ui.fragment.AddressCaptureFragment;
import uk.co.daldazo.myvw.ui.fragment.DbgIdCaptureFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.TransitionStyle;
import uk.co.daldazo.myvw.util.Utils;

public class OwnedCarDashboardFragment extends AbstractCarDashboardFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Codes written under the "fragment_type" argument by setArguments. They map from
     * SERVICE_HISTORY, SERVICE_PLAN and FINANCE_PLAN; other fragment types get no code.
     */
    public static final int TYPE_SERVICE_HISTORY = 1;
    public static final int TYPE_SERVICE_PLAN = 2;
    public static final int TYPE_FINANCE_PLAN = 3;

    /**
     * Latest car from the REST response. It is replaced on each successful fetch and is null until
     * the first one arrives, so most binding methods bail out when it is null.
     */
    private OwnedCar mCar;
    /**
     * Screen to show or restore. It is first read from the "_target_fragment" argument, then set
     * on each menu tap and reset to null when the tapped item maps to no content screen.
     */
    private DashboardContentActivity.FragmentType mCurrentFragmentType;
    private TextView mAlertsCounterView;
    private RelativeLayout mAlertsCountLayout;
    private OwnedCarDashboardWidget mDashboardWidget;

    /**
     * Starts true and is only cleared by checkDBGErrors. Because that method resets the other
     * flags on every pass but not this one, once false it stays false for the fragment's lifetime.
     */
    private boolean hasDbgId = true;
    /**
     * Set by checkDBGErrors when any recognised DBG error code is present, or when there is no
     * car. While true the service history entry is not split into separate items, and dual-mode
     * fragments get the full argument bundle.
     */
    private boolean hasDbgIdErrors;
    /**
     * Copied from the car in bindSavedCar. It is passed to DashboardContentActivity as
     * "_dbgVinMatch".
     */
    private boolean hasDbgVinMatch = true;
    private boolean hasOwnerNotRecognised;
    private boolean hasDBGCommunicationError;

    /**
     * Most recent booked service chosen by the tracking helper. It stays null when none is found,
     * which sends widget and menu taps to car health instead of service tracking.
     */
    private BookedService bookedService ;
    private ServiceTrackingHelper trackingHelper;

    /**
     * Handles taps on the header widget. A service tap starts booking with a null retailer and
     * logs the booking-start event; otherwise it opens service tracking when a booked service is
     * known, and car health when not.
     */
    private OwnedCarDashboardWidget.OnWidgetClickListener widgetClickListener = new OwnedCarDashboardWidget.OnWidgetClickListener() {
        @Override
        public void onWidgetClick(boolean isServiceLoad) {
            //Send Event
            if (isServiceLoad) {
                ActivityLauncher.launchServiceBooking(mActivity, carId, heroImageUrl, null);
                VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsServiceBookingStart","current-car-dashboard","1");
            }else {
                if (bookedService == null) {
                    ActivityLauncher.launchCarHealth(mActivity, carId,heroImageUrl);
                } else {
                    ActivityLauncher.launchServiceTracking(mActivity, carId, mCar.getUserId(),bookedService);
                }
            }

        }
    };




    /**
     * Registered for this carId only. A null car means the stored record is gone, so the user is
     * sent back to navigation and the fragment finishes.
     */
    private SQLiteObserver<OwnedCar> mCarObserver = new SQLiteObserver<OwnedCar>() {
        @Override
        public void onChange(OwnedCar car) {
            if (!isAdded()) {
                return;
            }

            if (car == null) {
                Toast.makeText(getActivity(), R.string.car_non_longer_exists, Toast.LENGTH_LONG).show();
                NavigationActivity.startActivity(getActivity());
                finish();
            }

            // Rebinding touches views, so it is posted to the main looper. It reads the mCar field
            // rather than the car passed in.
            new Handler(getActivity().getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    if (mCar != null) {
                        bindCarDetails();
                        updateHeroImage();
                        bindRetailerWidget(mCar.getRetailer());
                    }
                }
            });
        }
    };

    /**
     * Registered for every Retailer, not just this car's, so the carId check keeps other cars'
     * retailers from being bound here. The toast shows only when a retailer change arrives before
     * any car has loaded.
     */
    private SQLiteObserver<Retailer> mRetailerObserver = new SQLiteObserver<Retailer>() {
        @Override
        public void onChange(Retailer retailer) {
            if (mCar != null) {
                if (mCar.getId().equals(retailer.getCarId())) {
                    mCar.setRetailer(retailer);
                    bindRetailerWidget(retailer);
                }
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Observers are paired with the unregister calls in onDestroy; skipping either would keep
        // callbacks firing after the fragment is gone.
        CarDaoImpl.getInstance().registerObserver(OwnedCar.class, carId, mCarObserver);
        RetailerDaoImpl.getInstance().registerObserver(Retailer.class, mRetailerObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CarDaoImpl.getInstance().unregisterObserver(mCarObserver);
        RetailerDaoImpl.getInstance().unregisterObserver(mRetailerObserver);
    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        super.initViewControllers(view, savedInstanceState);

        // The retailer widget sits as a list footer. Adding it with isSelectable false keeps it
        // from being chosen like a menu row.
        mRetailerWidget = new RetailerConnectWidget(getActivity());
        mRetailerWidget.setWidgetType(RetailerConnectWidget.Type.CAR_DASHBOARD);
        mRetailerWidget.setPadding(0, DeviceUtils.dpToPx(getActivity(), 20),0, 0);
        mRetailerWidget.setCarId(carId);

        mRetailerWidget.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.default_page_bg));
        mListView.addFooterView(mRetailerWidget, null, false);

        mAlertsCounterView = (TextView) listHeader.findViewById(R.id.alerts_count_tv);
        mAlertsCountLayout = (RelativeLayout) listHeader.findViewById(R.id.alerts_banner);
        mAlertsCountLayout.setOnClickListener(this);

        // Hidden until bindDashboardWidget decides what it should show. The null check allows
        // header layouts that do not include the widget.
        mDashboardWidget = (OwnedCarDashboardWidget) listHeader.findViewById(R.id.car_dashboard_widget);
        if(mDashboardWidget != null) {
            mDashboardWidget.setVisibility(View.GONE);
            mDashboardWidget.setWidgetListener(widgetClickListener);
        }

    }




    private void startDBGCommunicationErrorFragment(){

        // Fills the error text's placeholder with the customer service number and shows it under
        // the service history title. It assumes the host activity is a VWActivity.
        String errorDesc = String.format(getString(R.string.car_owner_search_error),getString(R.string.customer_service_number));
        String errorTitle = getString(R.string.service_history);

        VWActivity activity = (VWActivity)getActivity();
        activity.showInformationActivity(errorTitle,errorDesc);
    }

    /**
     * Restores a screen requested through the fragment arguments, and only in dual mode. DBG ID
     * errors override the request with the DBG capture screen; otherwise only SERVICE_PLAN and
     * FINANCE_PLAN are restored, and every other type leaves the right pane untouched.
     */
    private void handleNotificationRedirect(){
        if(mCurrentFragmentType != null) {
            if (CarDashboardActivity.IS_DUAL_MODE) {
                VWFragment fragment = null;
                if (hasDbgIdErrors) {
                    fragment = DbgIdCaptureFragment.newInstance(carId);
                } else {
                    if (mCurrentFragmentType == DashboardContentActivity.FragmentType.SERVICE_PLAN) {
                        fragment = ServicePlanFragment.newInstance(carId);
                    } else if (mCurrentFragmentType == DashboardContentActivity.FragmentType.FINANCE_PLAN) {
                        fragment = FinancePlanFragment.newInstance(carId);
                    }
                }

                if (fragment != null) {
                    setArguments(fragment, mCurrentFragmentType);
                    mActivity.replaceFragment(fragment, R.id.dashboard_content_right, fragment.getClass().getSimpleName(), false);
                }

            }
        }
    }

    @Override
    public void getExtras() {
        super.getExtras();

        Bundle bundle = getArguments();
        // May be null when the caller gave no target. handleNotificationRedirect and
        // updateRightPaneContent then do nothing.
        mCurrentFragmentType = (DashboardContentActivity.FragmentType) bundle.getSerializable("_target_fragment");
    }



    /**
     * Public entry used after the DBG capture screen returns RESULT_OK. It reloads the car from
     * the server.
     */
    public void refresh() {

        getCarDetailsById();
    }

    @Override
    protected void getCarDetailsById() {
        // Fails fast rather than building a request URL with a null car id.
        if (carId == null) {
            throw new IllegalArgumentException("Car Id cannot be null");
        }
        fetchCarDetails();
    }

    /**
     * Updates all elements on the screen with the fetched car data.
     */
    private void handleCarsResponse() {
        if (mActivity != null) {
            mActivity.hideProgressBar();
        }
        // Binding waits for the save callback, so it always runs on the car as it is after saving.
        CarDaoImpl.getInstance().insertOrUpdateCar(mCar).enqueue(new QueryResultCallback<Dao.CreateOrUpdateStatus>() {
            @Override
            public void onQueryDone(Dao.CreateOrUpdateStatus result) {
                bindSavedCar();
            }
        });
    }

    /**
     * Binds the car once its save has finished (the save encrypts it in place until then).
     */
    private void bindSavedCar() {
        if (getActivity()== null || !isAdded()) {
            return;
        }

        // On tablets the right pane is rebuilt only when the car has no DBG errors at all. An
        // empty map and a null map are treated the same.
        if(DeviceUtils.isTablet()){
            if(mCar.getDbgErrors() == null || mCar.getDbgErrors().size() == 0) {
                updateRightPaneContent();
            }
        }

        // Must run before the menu, banner and booked-service steps: those read hasDbgIdErrors,
        // hasOwnerNotRecognised and hasDBGCommunicationError, which this call recomputes.
        checkDBGErrors();
        updateDashboardMenuItems();
        bindEmissionBanner();
        bindCarDetails();
        fetchRetailerDetails(mCar);

        fetchBookedServices();


        handleNotificationRedirect();

        hasDbgVinMatch = mCar.isDbgVinMatch();

        // The adapter is told there is no DBG ID only when the VIN does not match and a missing-ID
        // code was seen. For example, VIN mismatch with hasDbgId still true leaves it true.
        if(!hasDbgVinMatch && !hasDbgId){
            mListAdapter.setHasDbgId(false);
        }else {
            mListAdapter.setHasDbgId(true);
        }

    }

    /**
     * Counts alerts for the banner. For example, finance parity reached gives 1, owner not
     * recognised makes 2 with a grey banner, and an emissions recall makes 3. Red wins because its
     * colour is set last.
     */
    private void bindEmissionBanner(){
        if( mCar == null){return;}
        int alertsCount = 0;
        FinancePlan financePlan = mCar.getFinancePlan();
        if (financePlan != null &&
                (financePlan.isFinanceParityReached() || financePlan.isFinanceEndOfContractApproaching())) {
            // At most one finance alert, even if both parity and end-of-contract conditions hold.
            alertsCount = 1;
        }

        if(hasOwnerNotRecognised){
            alertsCount++;

            mAlertsCountLayout.setBackgroundResource(R.color.health_grey);
        }

        if (mCar.isAffectedByEmissionsRecall()) {
            alertsCount++;
            mAlertsCountLayout.setBackgroundResource(R.color.health_red);
            String name = "current-car-dashboard";

            // The event is only sent when the car is affected by the emissions recall, and it
            // carries the running count at that point.
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsCarDashboardViewAppeared", name,
                    "1",
                    String.valueOf(alertsCount),
                    "red");
        }

        if (alertsCount > 0) {
            // The plural resource picks the wording for the count; with no alerts the banner is
            // hidden instead.
            mAlertsCounterView.setText(getResources().getQuantityString(R.plurals.alerts_count, alertsCount, alertsCount));
            mAlertsCountLayout.setVisibility(View.VISIBLE);
        } else {
            mAlertsCountLayout.setVisibility(View.GONE);
        }
    }

     /**
      * Adjusts menu rows from the DBG flags. Without ID errors, the combined "service history and
      * plans" row is replaced in place by service history, then the service plan and latest EVC
      * rows follow when the car has them. For example, combined row at 3 gives history at 3, plan
      * at 4, EVC at 5, or EVC at 4 with no plan.
      */
     private void updateDashboardMenuItems(){

         int index = mListAdapter.getIndexOf(new NavItem(getString(R.string.service_history_and_plans)));

         if(!hasDbgIdErrors ){
             // After the split the combined row no longer exists, so later reloads find -1 and
             // leave the list as it is.
             if (index != -1)
             {
                 mListAdapter.remove(new NavItem(getString(R.string.service_history_and_plans)));

                 mListAdapter.add(index, new NavItem(getString(R.string.service_history)));

                 if (mCar.getServicePlan() != null) {
                     mListAdapter.add(++index, new NavItem(getString(R.string.service_plan)));
                 }

                 if (mCar.getLastEVCReport() != null) {
                     mListAdapter.add(++index, new NavItem(getString(R.string.my_latest_evc)));
                 }
             }
         }else {
             // With the owner not recognised, no booked services are fetched, so the widget is
             // bound here with no list to show car health.
             if (hasOwnerNotRecognised) {
                 bindDashboardWidget(null);
             }else if (mCar.getLastEVCReport() != null) {
                 String myLatesEvc = getString(R.string.my_latest_evc);
                 // Looks at the row after the combined entry and inserts the EVC row there unless
                 // it is already present, so repeated reloads do not add duplicates.
                 if (!myLatesEvc.equalsIgnoreCase(mListAdapter.getItem(++index).getDisplayName())) {
                     mListAdapter.add(index, new NavItem(getString(R.string.my_latest_evc)));
                 }
             }

         }

         // Refreshes the list once after all removals and inserts.
         mListAdapter.notifyDataSetChanged();

     }


    /**
     * Rebuilds the DBG flags from the car's error map on every load. For example, a map holding
     * only "car.owner.search.error" sets hasDBGCommunicationError and hasDbgIdErrors. Codes are
     * compared without case, and unknown codes are ignored.
     */
    private void checkDBGErrors(){


        mListAdapter.setHasDbgId(true);

        hasDBGCommunicationError = false;
        hasOwnerNotRecognised = false;
        hasDbgIdErrors = false;

        // A missing car counts as a DBG ID error.
        if(mCar == null){
            hasDbgIdErrors = true;
            return;
        }

        if(mCar.getDbgErrors() != null && mCar.getDbgErrors().size() > 0 ){

            Set<Map.Entry<String,String>> set = mCar.getDbgErrors().entrySet();
            for(Map.Entry<String,String> iterator : set){

                String code = iterator.getKey();
                if("car.owner.not.recognised".equalsIgnoreCase(code)){
                    hasOwnerNotRecognised = true;
                    hasDbgIdErrors = true;
                }

                if("car.owner.search.error".equalsIgnoreCase(code)){
                    hasDBGCommunicationError = true;
                    hasDbgIdErrors = true;
                }

                // Either a blank VIN or a user without a DBG ID marks the ID as missing, which
                // bindSavedCar combines with the VIN match to update the adapter.
                if("car.vin.blank.error".equalsIgnoreCase(code) || "user.has_no_dbgId".equalsIgnoreCase(code)){
                    hasDbgIdErrors = true;
                    hasDbgId = false;
                }

            }
        }

    }



    /**
     * helper method that prepare car data
     */
    @Override
    protected void bindCarDetails(){
        // Safe to call from the observer before any car details exist; it does nothing then.
        if(mCar == null || mCar.getCarDetails() == null || !isAdded()){return;}

        // Remove the warning lights section if the fuel type is neither petrol nor diesel (case ignored)
        if(!getString(R.string.fuel_type_petrol).equalsIgnoreCase(mCar.getCarDetails().getFuelType()) &&
                !getString(R.string.fuel_type_diesel).equalsIgnoreCase(mCar.getCarDetails().getFuelType())) {
            mListAdapter.remove(new NavItem(getString(R.string.warning_lights)));
        }

        removeOwnersManual();
    }

    // Removes the owner's manual section for cars older than 2011
    private void removeOwnersManual(){
        // Only a purely numeric year is parsed. For example, "2009" removes the manual row, "2011"
        // keeps it, and an empty or non-numeric value such as "2010/11" leaves the list unchanged.
        String year =  mCar.getCarDetails().getYear();

        if(!Utils.isNullOrEmpty(year) && StringUtils.isNumeric(year)){
            int carYear = Integer.parseInt(year);
            if(carYear < 2011){
                mListAdapter.remove(new NavItem(getString(R.string.my_owners_manual)));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {


        // Position 0 is the list header, so menu rows start at 1 and map to adapter index position
        // - 1. Taps are ignored while the activity reports it is loading.
        if (position > 0 && !(mActivity).isLoading()) {

            mListAdapter.setSelectedIndex(position - 1);
            mListAdapter.notifyDataSetChanged();

            String itemString = mListAdapter.getItem(position - 1).getDisplayName();

            VWFragment fragment = null;
            int mWebUrlResid = 0;
            // Cleared first so that items that open no content screen, such as booking or the web
            // page, start no content activity on phones.
            mCurrentFragmentType = null;

            if (itemString.equalsIgnoreCase(getString(R.string.car_health))) {
                CarHealthFragment carHealthFragment = new CarHealthFragment();
                fragment = carHealthFragment;
                mCurrentFragmentType = DashboardContentActivity.FragmentType.CAR_HEALTH;

            } else if (itemString.equalsIgnoreCase(getString(R.string.your_service))) {
                 // Without a booked service this row opens nothing. With one, the helper picks the
                 // tracking fragment from the dealer, booking id and status.
                 if(bookedService != null) {
                     mCurrentFragmentType = DashboardContentActivity.FragmentType.YOUR_SERVICE;
                    fragment = ServiceTrackingHelper.getFragmentType(carId, mCar.getRetailer().getDealerNo()
                            , bookedService.getId(),bookedService.getBookingStatus(),null).second;
                 }


            } else if (itemString.equalsIgnoreCase(getString(R.string.service_history)) || itemString.equalsIgnoreCase(getString(R.string.service_history_and_plans))) {

                // A communication error shows the information screen and stops here, so no content
                // screen is opened.
                if(hasDBGCommunicationError){
                    startDBGCommunicationErrorFragment();
                    return;
                }

                // With ID errors and a VIN mismatch, the user is sent to capture their DBG details
                // instead of seeing the history.
                if(hasDbgIdErrors && !mCar.isDbgVinMatch()){
                    ActivityLauncher.launchDbgCaptureActivity(mActivity, this, carId, AddressCaptureFragment.Type.SERVICE_HISTORY);
                }else {
                    mCurrentFragmentType = DashboardContentActivity.FragmentType.SERVICE_HISTORY;
                    fragment = ServiceHistoryFragment.newInstance(carId, hasOwnerNotRecognised);
                }

            } else if (itemString.equalsIgnoreCase(getString(R.string.service_plan))) {
                mCurrentFragmentType = DashboardContentActivity.FragmentType.SERVICE_PLAN;
                fragment = ServicePlanFragment.newInstance(carId);

            } else if (itemString.equalsIgnoreCase(getString(R.string.finance))) {
                mCurrentFragmentType = DashboardContentActivity.FragmentType.FINANCE_PLAN;
                fragment = FinancePlanFragment.newInstance(carId);

            } else if (itemString.equalsIgnoreCase(getString(R.string.help_guides))) {
                mCurrentFragmentType = DashboardContentActivity.FragmentType.HELP_AND_GUIDES;
                fragment = HelpAndGuidesFragment.newInstance(carId);

            } else if (itemString.equalsIgnoreCase(getString(R.string.book_my_car_in))) {
                ActivityLauncher.launchServiceBooking(mActivity, carId, heroImageUrl, mCar.getRetailer());

            } else if (itemString.equalsIgnoreCase(getString(R.string.my_latest_evc))) {
                mCurrentFragmentType = DashboardContentActivity.FragmentType.MY_LATEST_EVC;
                fragment = MyLatestEVCFullReportFragment.newInstance(carId);
            } else if (itemString.equalsIgnoreCase(getString(R.string.offers_news_tips))) {
                mWebUrlResid = R.string.url_offers;
            }

            /*
             Web items open a web page. Otherwise, in dual mode the selected fragment replaces the right pane,
             and on phones a new content activity is started for it.
              */

            if (mWebUrlResid != 0) {
                String url = getString(mWebUrlResid);
                Utils.openWebPage(getActivity(), url, TransitionStyle.RIGHT_SLIDE_IN);
            }
            else {
                if(CarDashboardActivity.IS_DUAL_MODE){
                    if(fragment != null) {
                        // In dual mode the extra car and DBG arguments are added only when there
                        // are DBG ID errors.
                        if(hasDbgIdErrors){
                            setArguments(fragment,mCurrentFragmentType);
                        }
                        mActivity.replaceFragment(fragment, R.id.dashboard_content_right, fragment.getClass().getSimpleName(),false);
                    }
                }else {
                    // On phones only items with a content type start an activity. The request code
                    // UPDATED_DBG makes a RESULT_OK return call refresh.
                    if (mCurrentFragmentType != null) {
                        Intent intent = new Intent(mActivity, DashboardContentActivity.class);
                        intent.putExtra("_carDisplayName", carDisplayName);
                        intent.putExtra("_carId", carId);
                        intent.putExtra("_target_fragment", mCurrentFragmentType);
                        intent.putExtra("hero_image_url",heroImageUrl);
                        intent.putExtra("hero_image_background", heroImageBgColor);
                        intent.putExtra("_carStatus", carStatus);

                        intent.putExtra("has_dbg_id_errors",hasDbgIdErrors);

                        // The web URL is passed as null because web items were handled above; the
                        // item's label is passed as the title.
                        intent.putExtra("_web_url", (String) null);
                        intent.putExtra("_web_title", itemString);
                        intent.putExtra("_dbgVinMatch", hasDbgVinMatch);

                        startActivityForResult(intent, VWRequestCode.UPDATED_DBG.getCode());
                    }
                }

            }


        }
    }

    /**
     * Rebuilds the right pane for the remembered content type with a fade. YOUR_SERVICE needs a
     * known booked service, and types without a case here, such as CAR_HEALTH or HELP_AND_GUIDES,
     * leave the pane as it is.
     */
    private void updateRightPaneContent(){

        if(mCurrentFragmentType == null){return;}

        VWFragment fragment = null;
        if(mCurrentFragmentType == DashboardContentActivity.FragmentType.YOUR_SERVICE){
           if(bookedService != null){
               fragment = ServiceTrackingHelper.getFragmentType(carId, mCar.getRetailer().getDealerNo()
                       , bookedService.getId(),bookedService.getBookingStatus(),null).second;
           }

        }else if (mCurrentFragmentType == DashboardContentActivity.FragmentType.SERVICE_HISTORY) {
            fragment = ServiceHistoryFragment.newInstance(carId, hasOwnerNotRecognised);
        }else if (mCurrentFragmentType == DashboardContentActivity.FragmentType.SERVICE_PLAN) {
            fragment = ServicePlanFragment.newInstance(carId);
        } else if (mCurrentFragmentType == DashboardContentActivity.FragmentType.FINANCE_PLAN) {
            fragment = FinancePlanFragment.newInstance(carId);
        } else if (mCurrentFragmentType == DashboardContentActivity.FragmentType.MY_LATEST_EVC) {
            fragment = MyLatestEVCFullReportFragment.newInstance(carId);
        }

        if(fragment == null){return;}

        mActivity.replaceFragment(fragment, R.id.dashboard_content_right, fragment.getClass().getSimpleName(),
                false,R.anim.abc_fade_in,R.anim.abc_fade_out);
    }

    @Override
    protected String[] getDataArray() {

        // On tablets a "your service" row is placed first. For example, resource rows A, B become
        // your service, A, B.
        String[] dataArray =  getResources().getStringArray(R.array.dashboard_list_items);
        if(DeviceUtils.isTablet()){
            String[] rowData = {getString(R.string.your_service)};
            dataArray = ArrayUtils.addAll(rowData,dataArray);
        }
        return dataArray;

    }

    @Override
    protected IntEvaluator getHeroImageEvaluator(View view) {
        return new AbstractDashboardFragment.HeightEvaluator(view);
    }

    /**
     * Adds the car's display, id, status and hero image values to the fragment's existing
     * arguments, or to a new Bundle if it has none, so values set by newInstance are kept.
     */
    private void setArguments(Fragment fragment, DashboardContentActivity.FragmentType mCurrentFragmentType) {

        if(fragment == null){return;}

        Bundle args = fragment.getArguments();
        if(args == null){
            args = new Bundle();
        }

        args.putString("_carDisplayName", carDisplayName);
        args.putString("_carId", carId);
        args.putString("_carStatus", carStatus);
        args.putString("hero_image_url", heroImageUrl);
        args.putInt("hero_image_background", heroImageBgColor);

        args.putBoolean("has_dbg_id_errors", hasDbgIdErrors);

        // Only three content types get a fragment_type code; the others leave that key unset.
        if(mCurrentFragmentType == DashboardContentActivity.FragmentType.SERVICE_HISTORY){
            args.putInt("fragment_type", TYPE_SERVICE_HISTORY);
        }else if(mCurrentFragmentType == DashboardContentActivity.FragmentType.SERVICE_PLAN){
            args.putInt("fragment_type", TYPE_SERVICE_PLAN);
        }else if(mCurrentFragmentType == DashboardContentActivity.FragmentType.FINANCE_PLAN) {
            args.putInt("fragment_type", TYPE_FINANCE_PLAN);
        }


        fragment.setArguments(args);

    }

    @Override
    protected int getListHeaderResId() {
        return R.layout.dashboard_list_header;
    }

    @Override
    protected int getListId() {
        return R.id.dashboard_list;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_car_dashboard;
    }

    /**
     * Shows the progress bar before the request. Every response path hides it: success through
     * handleCarsResponse, an empty response directly, and errors in onError.
     */
    public void fetchCarDetails() {
        mActivity.showProgressBar();

        // The feed path is filled with the signed-in user's uuid and then this car's id.
        String url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/%s"), AppConfig.getInstance().getMyVWUuid(), carId);

        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(getActivity())
                .setParserClass(OwnedCarParser.class)                                       // parser
                .setUrl(url)                                                                // url
                .setMethod(Request.Method.GET)                                              // method
                .setProvider(new DefaultRequestProvider())                                  // provider
                .setCallback(new RestResultCallback<OwnedCar>() {                                      // callback
                    @Override
                    public void onResponse(RestResponse<OwnedCar> carDetails) {

                        if (carDetails != null && carDetails.getData() != null) {

                            // Keep the known retailer if the dealer hasn't changed
                            Retailer oRetailer = null;
                            // The previous car's retailer is kept when the newly loaded car has
                            // the same dealer number. This avoids showing an empty retailer until
                            // fetchRetailerDetails returns.
                            if (mCar != null) {
                                oRetailer = mCar.getRetailer();
                            }

                            mCar = carDetails.getData();

                            if (oRetailer != null && oRetailer.getDealerNo() != null && oRetailer.getDealerNo().equals(mCar.getDealerNo())) {
                                mCar.setRetailer(oRetailer);
                            }

                            String derivative = null;
                            if(mCar.getCarDetails() != null){
                                derivative = mCar.getCarDetails().getDerivative();
                            }

                            // The derivative may be null when the response has no car details; the
                            // state is tracked either way.
                            VWAnalyticsTrackers.getInstance().trackState("current-car-dashboard", "navigation", derivative);

                            handleCarsResponse();

                        }else {
                            mActivity.hideProgressBar();
                        }
                    }

                    @Override
                    public void onError(final RestResponse carDetails) {
                        mActivity.hideProgressBar();
                        // A 401 from the server opens login. The OWNED_CAR_DETAILS request code
                        // makes onActivityResult fetch the car again after successful
                        // authentication.
                        if (carDetails.volleyError != null && carDetails.volleyError.networkResponse != null
                                && carDetails.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // Ask the user to log in again
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.OWNED_CAR_DETAILS.getCode());
                        } else {
                            if (carDetails.getError() != null) {
                                carDetails.getVolleyError().printStackTrace();
                            }
                        }
                    }
                });

        RestHelper.getInstance().requestAsync(builder);
    }




    /**
     * Skipped when the owner is not recognised or service tracking is switched off in the app
     * config. Each call makes a new helper, which bindDashboardWidget later uses to pick the
     * recent service.
     */
    private void fetchBookedServices(){
        if(hasOwnerNotRecognised || !AppConfig.getInstance().isEnabled(Features.SERVICE_TRACKING)){
            return;
        }
        trackingHelper = new ServiceTrackingHelper();
        trackingHelper.getBookedServices(AppConfig.getInstance().getMyVWUuid(), carId, new BookedServiceCallBack() {
            @Override
            public void onBookedServicesSuccess(List<BookedService> list) {
                //Bind the service
                bindDashboardWidget(list);
            }

            @Override
            public void onBookedServicesError(RestError error) {
                // An error binds with a null list, which keeps any previously found booked
                // service.
                bindDashboardWidget(null);
            }
        });
    }

    /**
     * Schedules the car and upcoming-service notifications on every bind, then picks what the
     * widget shows. It shows car health when there is no booked service. With a service on a
     * phone: upcoming or in progress shows the service, closed or cancelled hides the widget,
     * other statuses show car health, and a blank status hides it.
     */
    private void bindDashboardWidget(List<BookedService> list){

        if(mCar == null){return;}
        if (mDashboardWidget == null || getActivity() == null || !isAdded()) {
            return;
        }

        LocalNotificationService localNotificationService = new LocalNotificationService();
        localNotificationService.scheduleNotificationForCar(mCar);
        localNotificationService.scheduleNotificationForUpcomingService(mCar,list);

        if(list != null) {
            // Only a non-null list replaces the booked service; a null list leaves the previous
            // value in place.
            bookedService = trackingHelper.getRecentService(list);
        }

        if(bookedService == null){
            mDashboardWidget.setVisibility(View.VISIBLE);
            mDashboardWidget.bindCarHealth(mCar.getPolks(),mCar.getLastEVCReport());
        }else {
            // Dual Pane..Do not show anywhere on list or dashboard.
            if(DeviceUtils.isTablet()){
                // On tablets the booked service is reached through the "your service" menu row, so
                // the widget is left in whatever state it was.
                return;
            }

            if(!Utils.isNullOrEmpty(bookedService.getBookingStatus())){

                // The status text must exactly match a ServiceStatus constant name, or valueOf
                // throws IllegalArgumentException.
                ServiceStatus status = ServiceStatus.valueOf(bookedService.getBookingStatus());
                if(ServiceTrackingHelper.isServiceUpcoming(status) || ServiceTrackingHelper.isServiceInProgress(status)){

                    //Set widget
                    mDashboardWidget.bindService(bookedService);
                    mDashboardWidget.setVisibility(View.VISIBLE);


                }else if(ServiceTrackingHelper.isServiceClosedOrCancelled(status)){
                    mDashboardWidget.setVisibility(View.GONE);
                }else {
                    mDashboardWidget.setVisibility(View.VISIBLE);
                    mDashboardWidget.bindCarHealth(mCar.getPolks(),mCar.getLastEVCReport());
                }

            }else {
                mDashboardWidget.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Swaps the hero image only when a current URL exists and the car's image URL is non-empty and
     * differs, ignoring case. A cached bitmap is shown directly; otherwise the image is loaded
     * over the network and the enter animation runs once it arrives.
     */
    private void updateHeroImage() {
        if (!Utils.isNullOrEmpty(heroImageUrl) && mCar != null) {
            if (!Utils.isNullOrEmpty(mCar.getImages()) && !heroImageUrl.equalsIgnoreCase(mCar.getImages())) {
                heroImageUrl = mCar.getImages();
                heroBitmap = NetworkManager.getInstance().getImageCache().getBitmap(heroImageUrl);

                if (heroBitmap != null) {
                    heroImageView.setImageBitmap(heroBitmap);
                } else {
                    if (heroImageUrl != null) {
                        heroImageView.setScaleType(ImageView.ScaleType.MATRIX);
                        heroImageView.setImageUrl(heroImageUrl, NetworkManager.getInstance().getImageLoader(), new NetworkImageView.Callback() {
                            @Override
                            public void onSuccess() {
                                runEnterAnimation();
                            }

                            @Override
                            public void onError() {

                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the alerts banner registers this fragment as its click listener; it opens the
        // alerts screen with the owner-not-recognised flag.
        if (view.getId() == R.id.alerts_banner) {
           ActivityLauncher.launchCarAlertsActivity(mActivity, carId, carStatus, hasOwnerNotRecognised);
        }
    }

    /**
     * The value passed in is used as the request code of the login activity.
     */
    public void presentVWIDAuthenticationForRequestCode(int resultCode) {
        Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        startActivityForResult(intent, resultCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Login success reloads the car. The remaining branches need RESULT_OK: DBG capture
        // reloads the car, while booking, and car health or EVC screens that report a booked
        // service, fetch booked services again.
        if (requestCode == VWRequestCode.OWNED_CAR_DETAILS.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            fetchCarDetails();
        }else if(resultCode == Activity.RESULT_OK && requestCode == VWRequestCode.UPDATED_DBG.getCode()){
            // Refresh the dbg IDs
            refresh();
        }else if (resultCode == Activity.RESULT_OK && requestCode == VWRequestCode.SERVICE_BOOKING.getCode()){
            // Fetch booked service
            fetchBookedServices();
        }else if (resultCode == Activity.RESULT_OK && requestCode == VWRequestCode.CAR_HEALTH.getCode()){
            boolean isServiceBooked = data.getBooleanExtra("BOOKED_SERVICE_FROM_CAR_HEALTH",false);
            if(isServiceBooked){
                fetchBookedServices();
            }
        }else if(resultCode == Activity.RESULT_OK && requestCode == VWRequestCode.EVC_ALREADY_SUBMITTED.getCode()){
            boolean isServiceBooked = data.getBooleanExtra("EVC_SUBMITTED_ALREADY",false);
            if(isServiceBooked){
                fetchBookedServices();
            }
        }
    }
}
