/*
 * Shows one retailer's details: a static map, the name and MOT address, its departments minus the
 * dealership, a services widget, and buttons to open the location in a maps app, make it the car's
 * preferred retailer, or book a service. The retailer comes from the hosting
 * RetailerDetailActivity. If that has none and a car id was passed, the car's own retailer is
 * loaded from the database and shown. Making it preferred runs a confirmation dialog, then a PUT
 * request whose response is handled by this fragment's callbacks; a success saves the retailer and
 * then the car and finishes the activity, and a 401 opens authentication and retries after it
 * succeeds. The map view's lifecycle calls are forwarded from the fragment's own.
 */
package uk.co.daldazo.myvw.ui.fragment.retailer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.dao.Dao;

import java.net.HttpURLConnection;
import java.util.Collection;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.db.dao.RetailerDaoImpl;
import uk.co.daldazo.myvw.enums.DepartmentTypes;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.cars.RetailerDepartment;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.OwnedCarParser;
import uk.co.daldazo.myvw.rest.provider.CreateUserProvider;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.booking.BookServiceActivity;
import uk.co.daldazo.myvw.ui.activity.retailer.RetailerDetailActivity;
import uk.co.daldazo.myvw.ui.adapter.RetailerDetailServicesAdapter;
import uk.co.daldazo.myvw.ui.customview.RetailerServiceWidget;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Acts as the click listener for the header and footer buttons and as the REST callback for the
 * PUT sent by setCarRetailer.
 */
public class RetailerDetailsFragment extends VWFragment implements View.OnClickListener, RestResultCallback<CurrentCar> {

    private static final String KEY_CAR_ID = "carId";

    /**
     * Maps
     */
    private MapView mapView;
    /**
     * Set once the map is ready; while it is non-null, loadMap does not request the map again.
     */
    private GoogleMap mMap;

    /* Retailer details views */
    private ListView mListView;
    private TextView mRetailerNameText;
    private TextView mRetailerStreetText;
    private RetailerDetailServicesAdapter mAdapter;
    private RetailerServiceWidget mRetailerServices;
    private View mMakeServiceRetailerButton;
    private View mServicesTitle;
    private View mBookAServiceButton;
    private View mOpenInMapsButton;
    /**
     * Filled by the car query in initViewControllers and stays null when no car id was passed;
     * setCarRetailer does nothing while it is null.
     */
    private CurrentCar mCar;

    private String carId;

    /* Members */
    private VWActivity mActivity = null;

    /**
     * loadMap, onClick and the save callbacks read this field rather than a parameter, so it must
     * be set before bindData runs.
     */
    private Retailer mSelectedRetailer;

    public RetailerDetailsFragment() {

    }

    public static RetailerDetailsFragment newInstance(String carId) {
        RetailerDetailsFragment fragment = new RetailerDetailsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CAR_ID, carId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Super class method
     * reads the arguments passed in to get the car id
     */
    @Override
    public void getExtras() {
        // Without arguments, carId stays null; bindData then hides the make-retailer and
        // book-a-service buttons.
        super.getExtras();
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }
        carId = bundle.getString(KEY_CAR_ID);
    }

    /**
     * Inits View controllers after view is inflated
     * Inflate header and footer, set adapter and get saved retailer. Start loading car from db if carId is set
     *
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        // The cast assumes a VWActivity host; the retailer lookup further down also needs it to be
        // a RetailerDetailActivity.
        mActivity = (VWActivity) getActivity();
        VWAnalyticsTrackers.getInstance().trackState("retailer-details", "find-retailer");

        mListView = (ListView) view.findViewById(R.id.retailerDetailList);
        View header = View.inflate(mActivity, R.layout.retailer_detail_header, null);

        // add header to list view
        mListView.addHeaderView(header);

        // map view
        mapView = (MapView) header.findViewById(R.id.retailerDetailMapView);
        // The map view needs onCreate with the saved state before the onResume, onPause, onDestroy
        // and onLowMemory calls forwarded below.
        mapView.onCreate(savedInstanceState);

        // heading
        mRetailerNameText = (TextView) header.findViewById(R.id.retailerDetailTextName);
        mRetailerStreetText = (TextView) header.findViewById(R.id.retailerDetailTextAddress);
        mOpenInMapsButton = header.findViewById(R.id.retailerDetailOpenInMaps);
        mOpenInMapsButton.setOnClickListener(this);

        View footer = View.inflate(mActivity, R.layout.retailer_detail_footer, null);

        mRetailerServices = (RetailerServiceWidget) footer.findViewById(R.id.retailerDetailServicesWidget);

        mMakeServiceRetailerButton = footer.findViewById(R.id.makeMyRetailerBtn);
        mMakeServiceRetailerButton.setOnClickListener(this);
        mServicesTitle = footer.findViewById(R.id.retailerDetailServicesTitle);
        mBookAServiceButton = footer.findViewById(R.id.bookMyCarInBtn);
        mBookAServiceButton.setOnClickListener(this);

        mListView.addFooterView(footer);

        mAdapter = new RetailerDetailServicesAdapter(mActivity);
        mListView.setAdapter(mAdapter);

        // Exactly one of the two bindData calls runs: this one when the activity supplies a
        // retailer, the callback's one only when it does not. Department rows are appended only
        // once.
        mSelectedRetailer = ((RetailerDetailActivity) mActivity).getRetailer();
        if (mSelectedRetailer != null) {
            bindData(mSelectedRetailer);
        }

        if (carId != null) {
            // When bindData ran here first, mCar was still null, so its button check was skipped;
            // this callback repeats that check by dealer number. For example, if the car's dealer
            // and the selected dealer are both "D1", the make-retailer button is hidden.
            CarDaoImpl.getInstance().getCarById(OwnedCar.class, carId).enqueue(new QueryResultCallback<OwnedCar>() {
                @Override
                public void onQueryDone(OwnedCar car) {
                    mCar = car;
                    String currentDealerNo = mCar.getRetailer() == null ? null : mCar.getRetailer().getDealerNo();
                    String selectedDealerNo = mSelectedRetailer == null ? null : mSelectedRetailer.getDealerNo();

                    // no retailer was selected, show the car's own retailer
                    if (mSelectedRetailer == null && mCar.getRetailer() != null) {
                        mSelectedRetailer = mCar.getRetailer();
                        selectedDealerNo = currentDealerNo;
                        bindData(mSelectedRetailer);
                    }

                    if (currentDealerNo != null && currentDealerNo.equals(selectedDealerNo)) {
                        mMakeServiceRetailerButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Creates a geolocation intent from the Retailer object
     *
     * @param selectedRetailer
     * @return geolocation intent
     */
    private Intent getGeoIntent(Retailer selectedRetailer) {
        // Builds a URI such as geo:51.5,-0.1?q=51.5,-0.1(Name), centring on the point and
        // labelling it with the retailer's name.
        String latLonString = selectedRetailer.getLatitude() + "," + selectedRetailer.getLongitude();
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse("geo:" + latLonString + "?q=" + latLonString + "(" + selectedRetailer.getName() + ")"));
        return intent;
    }

    @Override
    public void onClick(View target) {
        switch (target.getId()) {
            case R.id.makeMyRetailerBtn:
                setCarRetailer();
                break;

            case R.id.retailerDetailOpenInMaps:
                // Relies on mSelectedRetailer; loadMap hides this button when there is no retailer
                // or a coordinate is zero.
                startActivity(getGeoIntent(mSelectedRetailer));
                break;
            case R.id.bookMyCarInBtn:
                VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsServiceBookingStart", "retailer-details", "1");
                Intent bookServiceIntent = new Intent(mActivity, BookServiceActivity.class);
                // Passes the car id and a flag, and puts the retailer in the shared holder before
                // starting. onActivityResult finishes this activity when the booking returns
                // RESULT_OK.
                bookServiceIntent.putExtra("_carId", carId);
                bookServiceIntent.putExtra("custom_retailer", true);
                BookServiceDataHolder.getInstance().setPreferredRetailer(mSelectedRetailer);
                startActivityForResult(bookServiceIntent, VWRequestCode.SERVICE_BOOKING.getCode());
                break;
        }
    }

    /**
     * Bind data to the views. Check if geoIntent resolves a query and hide the open in maps button accordingly,
     * invoke {@link #loadMap()}, hide make service retailer button if retailer is current.
     * Filter the department list to hide dealership department and bind data on the adapter,
     * hide the book a service button for non fixed pricing service
     *
     * @param retailer
     */
    public void bindData(Retailer retailer) {
        PackageManager packman = mActivity.getPackageManager();
        // resolveActivity returns null when no installed app handles the geo URI, and the maps
        // button is then hidden.
        if (getGeoIntent(retailer).resolveActivity(packman) == null) {
            mOpenInMapsButton.setVisibility(View.GONE);
        }

        loadMap();

        // name and street
        mRetailerNameText.setText(retailer.getName());
        RetailerDepartment motDept = retailer.getDepartmentByType(DepartmentTypes.MOT);
        if (motDept != null) {
            mRetailerStreetText.setText(AppUtils.getDepartmentAddress(motDept));
        }

        // hide make your retailer button if already preferred
        if (mCar != null && mCar.getRetailer() != null) {
            // Compares the car's dealer number with the selected retailer's, not with the retailer
            // parameter.
            boolean isCurrentRetailer = mSelectedRetailer != null && mCar.getRetailer().getDealerNo().equals(mSelectedRetailer.getDealerNo());
            mMakeServiceRetailerButton.setVisibility(isCurrentRetailer ? View.GONE : View.VISIBLE);
        }

        // bind department list
        Collection<RetailerDepartment> filtered = Utils.filter(retailer.getDepartments(), new Utils.IPredicate<RetailerDepartment>() {
            @Override
            public boolean apply(RetailerDepartment item) {
                return item == null || !item.getName().equalsIgnoreCase(getString(R.string.retailer_dept_dealer));
            }
        });
        mAdapter.addAll(filtered);

        // bind list of services
        if (Utils.isNullOrEmpty(retailer.getDepartmentIds())) {
            mServicesTitle.setVisibility(View.GONE);
            mRetailerServices.setVisibility(View.GONE);
        }
        else {
            mRetailerServices.setUpViewWithServiceIds(retailer.getDepartments());
        }
        if (carId == null) { // Disabled for non car logged in user
            mMakeServiceRetailerButton.setVisibility(View.GONE);
        }

        // don't show book a service button for non fixed pricing service
        if (carId == null || retailer == null || !retailer.isFixedPriceService()) {
            mBookAServiceButton.setVisibility(View.GONE);
        }

    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_new_retailer_details;
    }

    /**
     * The Overriden methods are mandatory to handle the
     * mapviews. If a user goes to background and resume the
     * app, the map is disabled otherwise
     */
    @Override
    public void onResume() {
        // Forwarding these lifecycle calls keeps the map working after the app goes to the
        // background and is resumed.
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Loads a google map if the selected retailer is a valid one.
     * the valid retailer is non-null and neither latitude nor longitude is zero
     * Show or hides the maps view accordingly
     */
    private void loadMap() {
        /* Load a map view only if user has a preferred retailer with valid lat/long */
        if (mSelectedRetailer == null) {
            mOpenInMapsButton.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
            return;
        }
        final double latitude = mSelectedRetailer.getLatitude();
        final double longitude = mSelectedRetailer.getLongitude();
        // A latitude or longitude of exactly 0.0 is treated as missing, so such a retailer gets no
        // map and no maps button.
        if (latitude == 0.0 || longitude == 0.0) {
            mOpenInMapsButton.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
            return;
        }
        mOpenInMapsButton.setVisibility(View.VISIBLE);
        mapView.setVisibility(View.VISIBLE);

        // Add map view
        if (mMap == null && mapView != null) {
            // The callback captures the final latitude and longitude read above, plus the current
            // mSelectedRetailer for the marker title.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;

                    // pin
                    final LatLng position = new LatLng(latitude, longitude);
                    mMap.addMarker(new MarkerOptions()
                            .position(position)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin))
                            .title(mSelectedRetailer.getName()));

                    // move to adjust map to location
                    mMap.getUiSettings().setScrollGesturesEnabled(false);
                    mMap.getUiSettings().setZoomControlsEnabled(false);
                    mMap.getUiSettings().setZoomGesturesEnabled(false);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 13));
                }
            });
        }
    }

    /* For car */
    public void setCarRetailer() {
        // Returns without a message when no car is loaded (no car id passed) or there is no
        // retailer to set.
        if (mCar == null || mSelectedRetailer == null) { // not car owner/guest user, or no retailer to set
            return;
        }
        final CustomDialogFragment dialog = CustomDialogFragment.create(
                getString(R.string.are_you_sure),
                String.format(getString(R.string.you_are_chaning_preferred_retailer), mCar.getDisplayName()),
                getString(R.string.confirm),
                getString(R.string.cancel));
        dialog.setDialogListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositiveButtonClick() {
                // The new retailer is set on the car before provider.init, so the provider is
                // initialized from the updated car; the database is written only after the server
                // replies.
                mCar.setRetailer(mSelectedRetailer);
                mSelectedRetailer.setCarId(mCar.getId());
                CreateUserProvider provider = new CreateUserProvider();
                provider.init(mCar);
                // The URL template is filled with the user's id and the car id.
                String carRegisterUrl = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/%s"), AppConfig.getInstance().getMyVWUuid(), mCar.getId());
                RestRequest.Builder builder = new RestRequest.Builder()
                        .setActivity(null)
                        .setParserClass(OwnedCarParser.class)
                        .setUrl(carRegisterUrl)
                        .setProvider(provider)
                        .setMethod(Request.Method.PUT)
                        .setCallback(RetailerDetailsFragment.this);

                // The request runs asynchronously; its result arrives in onResponse or onError of
                // this fragment, as set by setCallback above.
                RestHelper.getInstance().requestAsync(builder);
                dialog.dismiss();
            }

            @Override
            public void onNegativeButtonClick() {
                dialog.dismiss();
            }
        });
        dialog.show(getFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }

    /**
     * Handle response on setCarRetailer call. Saves the valid retailer in database
     *
     * @param result
     */
    @Override
    public void onResponse(RestResponse<CurrentCar> result) {
        mActivity.hideProgressBar();
        VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsPreferredRetailerSelected", "retailer-details", "1", mSelectedRetailer.getDealerNo());
        // On success, the retailer is saved first; only in that save's callback is the car's
        // dealer number updated and the car saved. The activity then finishes with RESULT_OK.
        if (result.getData() != null) {
            final CurrentCar updatedCar = result.getData();
            updatedCar.setRetailer(mSelectedRetailer);
            mSelectedRetailer.setCarId(updatedCar.getId());
            RetailerDaoImpl.getInstance().insertOrUpdateRetialer(mSelectedRetailer).enqueue(new QueryResultCallback<Dao.CreateOrUpdateStatus>() {
                @Override
                public void onQueryDone(Dao.CreateOrUpdateStatus result) {

                    mCar.setDealerNo(mSelectedRetailer.getDealerNo());
                    mCar.setRetailer(mSelectedRetailer);
                    CarDaoImpl.getInstance().insertOrUpdateCar((Car) mCar).proceed();
                    if (mActivity != null) {
                        Toast.makeText(mActivity, getString(R.string.retailer_saved), Toast.LENGTH_SHORT).show();

                        mActivity.setResult(Activity.RESULT_OK);
                        mActivity.finish();
                    }
                }
            });
        }
        // Independent of the data branch: a 400 response carrying an error shows the error's own
        // message.
        if (result.getError() != null && result.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            String responseErrorMessage = result.getError().getMessage();
            Toast.makeText(mActivity, responseErrorMessage, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onError(RestResponse errorResult) {
        mActivity.hideProgressBar();
        // Non-401 failures, including those with no network response, show the network or server
        // error text. A 401 starts authentication with RETAILER_UPDATE.
        if (errorResult.volleyError.networkResponse == null || errorResult.volleyError.networkResponse.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
            //fetch default error message
            String errorMessage = getString(R.string.server_error);
            if (errorResult.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                errorMessage = getString(R.string.network_error);
            }

            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
        }
        else {
            presentVWIDAuthenticationForRequestCode(VWRequestCode.RETAILER_UPDATE);
        }
    }

    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent vwidAuthIntent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        startActivityForResult(vwidAuthIntent, requestCode.getCode());
    }

    /**
     * Handles the onActivityResult call.
     * 1. If request code is {@link VWRequestCode#RETAILER_UPDATE} and {@link VWResultCode#VWID_AUTHENTICATION_SUCCESS}
     *      set user car retailer
     * 2. On booking a service, finish the activity
     *
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After successful authentication for RETAILER_UPDATE, setCarRetailer runs again and shows
        // the confirmation dialog a second time.
        if (requestCode == VWRequestCode.RETAILER_UPDATE.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            setCarRetailer();
        } else {
            // A completed service booking also closes the retailer screen.
            if (resultCode == Activity.RESULT_OK && requestCode == VWRequestCode.SERVICE_BOOKING.getCode()) {
                mActivity.finish();
            }
        }
    }
}
