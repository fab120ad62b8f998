/*
 * Shared behaviour for car dashboard screens: it reads the car's details from the fragment
 * arguments, asks subclasses to load the car once views are set up, and fetches the car's retailer
 * to fill an optional retailer widget. The fragment passes its own lifecycle calls on to that
 * widget. Loading the retailer needs fetchRetailerDetails to be called first so that a car is
 * stored. An unauthorised reply opens a sign-in screen, and a successful sign-in result repeats
 * the same retailer request.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.net.HttpURLConnection;
import java.util.List;

import uk.co.daldazo.myvw.db.dao.RetailerDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.service.tracking.RetailerHelper;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.RetailerConnectWidget;

/**
 * <h1>Common code for Car Dashboard Fragment</h1>
 */
public abstract class AbstractCarDashboardFragment extends AbstractDashboardFragment {

    /**
     * Only getExtras sets these, from the fragment arguments; each stays null when the arguments
     * or the key are missing.
     */
    protected String carId,carModel,carStatus,carDisplayName;

    /**
     * Falls back to 0 when the argument is absent, because getInt defaults to 0.
     */
    protected int heroImageBgColor;

    /**
     * May stay null; every lifecycle call and every bind checks for null first, so a subclass that
     * creates no widget simply shows no retailer.
     */
    protected RetailerConnectWidget mRetailerWidget;
    /**
     * The car whose dealer number drives the retailer request; it is kept so the request can be
     * repeated after sign-in.
     */
    private CurrentCar currentCar;
    /**
     * Inits the views and java variables.
     *
     * @param view           Root view of this fragment
     * @param savedInstState State if this fragment's activity is being recreated
     */
    @Override
    public void initViewControllers(View view, Bundle savedInstState) {
        super.initViewControllers(view, savedInstState);
        // Called after the base setup, so subclasses load the car only once the base
        // initialisation has run.
        getCarDetailsById();
    }

    /**
     * Reads the car details from the arguments and saves them in fields.
     */
    @Override
    public void getExtras() {
        super.getExtras();
        if (getArguments() != null) {
            carId = getArguments().getString("_carId");
            carModel = getArguments().getString("_carModel");
            carStatus= getArguments().getString("_carStatus");
            carDisplayName = getArguments().getString("_carDisplayName");
            heroImageBgColor = getArguments().getInt("hero_image_background");
        }
    }

    /**
     * Loads the car for the current car id.
     */
    protected abstract void getCarDetailsById();

    /**
     * Binds the car details to the views.
     */
    protected abstract void bindCarDetails();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mRetailerWidget!=null) {
            mRetailerWidget.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mRetailerWidget!=null) {
            mRetailerWidget.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mRetailerWidget!=null) {
            mRetailerWidget.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mRetailerWidget!=null) {
            mRetailerWidget.onLowMemory();
        }
    }

    public void bindRetailerWidget(Retailer retailer) {
        if(mRetailerWidget == null)
            return;
        // A null retailer is passed on unchanged; the response handlers send null when no retailer
        // is available.
        mRetailerWidget.bind(mActivity, retailer);
    }

    protected void fetchRetailerDetails(CurrentCar currentCar){
        this.currentCar = currentCar;
        retailerDetails();
    }

        protected void retailerDetails() {
            // Returns without a request until fetchRetailerDetails has stored a car, for example
            // when a sign-in result arrives before any car was loaded.
            if(currentCar == null)
                return;
        RetailerHelper retailerHelper = new RetailerHelper();
        retailerHelper.fetchRetailerDetails(currentCar.getDealerNo(), new RestResultCallback<List<Retailer>>() {
            @Override
            public void onResponse(RestResponse<List<Retailer>> response) {
                List<Retailer> data = response.getData();
                if (data == null || data.isEmpty()) {
                    bindRetailerWidget(null);
                    return;
                }
                // Only the first retailer is shown and cached; any others in the list are ignored.
                Retailer retailer = data.get(0);
                // Tags the retailer with this car's id before caching, so the stored record is
                // linked to the car.
                retailer.setCarId(currentCar.getId());
                bindRetailerWidget(retailer);
                RetailerDaoImpl.getInstance().insertOrUpdateRetialer(retailer).enqueue();
            }

            @Override
            public void onError(RestResponse response) {
                // Each link is null-checked because a failure may carry no Volley error or no HTTP
                // response, as with a timeout.
                if(response.volleyError != null && response.volleyError.networkResponse != null
                        && response.volleyError.networkResponse.statusCode==HttpURLConnection.HTTP_UNAUTHORIZED){
                    // Starting an activity from a fragment that is no longer attached would throw,
                    // so the sign-in screen is shown only while the fragment is added.
                    if (isAdded())
                        presentVWIDAuthenticationForRequestCode(VWRequestCode.CAR_DASHBOARD_RETAILER);
                } else if(response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                    // Leave the widget as it is and don't show an error.
                } else {
                    // Any other failure clears the widget, just as an empty result does.
                    bindRetailerWidget(null);
                }
            }
        });
    }


    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        startActivityForResult(new Intent(getActivity(), VWIdAuthenticationActivity.class), requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match, so a cancelled sign-in or a result for another request leaves the
        // widget as it is.
        if (requestCode == VWRequestCode.CAR_DASHBOARD_RETAILER.getCode() &&
                resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            retailerDetails();
        }
    }
}
