/*
 * Shows a retailer (or a delivery address) as a name, address, call button and map pin, or a
 * blurred placeholder with a find-retailer link when the data is not usable. Each of the three
 * bind methods picks its data, switches between two lazily inflated ViewStub layouts through
 * initializeValidRetailerView or initializeInvalidRetailerView, and then hands text and
 * coordinates to bindWidgetDetails. bindWidgetDetails applies the per-Type visibility rules and
 * schedules the map marker. setWidgetType must be called before a valid bind, because
 * bindWidgetDetails reads mWidgetType, and setCarId must be called before the find links can open
 * the search screen. The host must forward its lifecycle to onResume, onPause, onDestroy and
 * onLowMemory so the MapView follows it.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.enums.DepartmentTypes;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.cars.RetailerDepartment;
import uk.co.daldazo.myvw.model.service.BookedService;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.retailer.FindRetailerActivity;
import uk.co.daldazo.myvw.ui.activity.retailer.RetailerDetailActivity;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Retailer Connect Widget that holds the logic for marker placement and related details for the
 * retailer information View.
 */
public class RetailerConnectWidget extends LinearLayout implements View.OnClickListener {
    /**
     * Request code passed to startActivityForResult when onClick opens the find-retailer screen;
     * the host activity receives it in its result callback.
     */
    private final int REQUEST_CODE_UDPATED_DBG = 500;
    private boolean allowMapControls = false;

    private TextView retailerName;
    private TextView retailerAddress;
    private CallButtonWidget callButtonWidget;
    private MapView mapView;
    private View.OnClickListener onFindRetailerClickListener;
    private TextView retailerFindAnother;
    private TextView retailerFind;

    /**
     * Last retailer passed to bind or bindRetailerForServiceBooking. bindWidgetDetails reads the
     * phone number from it, and onClick sends it to the detail screen.
     */
    private Retailer retailer;

    /**
     * Set on every map-ready callback, even when no marker is placed.
     */
    private GoogleMap mMap;
    /**
     * Car whose retailer the find links change; those links do nothing while it is null or empty.
     */
    private String carId;
    private Type mWidgetType;

    private ViewStub viewValidStub;
    private ViewStub viewInvalidStub;

    /**
     * Each stays null until its stub is inflated the first time; after that it is only shown or
     * hidden, since a ViewStub can be inflated once.
     */
    private View validRetailerView;
    private View invalidRetailerView;

    private VWActivity mActivity;

    /**
     * Per-screen visibility of the name, call button, address and find link, as VISIBLE or GONE.
     * For example, SERVICE_BOOKING shows the name and address but hides the call button and find
     * link, while SERVICE_TRACKING_DELIVERY shows only the name.
     */
    public enum Type {
        CAR_DASHBOARD(VISIBLE, VISIBLE, GONE, VISIBLE),
        ORDERED_CAR_DASHBOARD(VISIBLE, VISIBLE, GONE, GONE),
        SERVICE_PLAN(VISIBLE, VISIBLE, GONE, GONE),
        SERVICE_BOOKING(VISIBLE, GONE, VISIBLE, GONE),
        SERVICE_TRACKING(VISIBLE, VISIBLE, GONE, GONE),
        SERVICE_TRACKING_DELIVERY(VISIBLE, GONE, GONE, GONE);

        private int nameVisibility;
        private int phoneVisibility;
        private int addressVisibility;
        private int findButtonVisibility;

        Type(int nameVisibility, int phoneVisibility, int addressVisibility, int findButtonVisibility) {
            this.nameVisibility = nameVisibility;
            this.phoneVisibility = phoneVisibility;
            this.addressVisibility = addressVisibility;
            this.findButtonVisibility = findButtonVisibility;
        }

        public int getNameVisibility() {
            return nameVisibility;
        }

        public int getPhoneVisibility() {
            return phoneVisibility;
        }

        public int getAddressVisibility() {
            return addressVisibility;
        }

        public int getFindButtonVisibility() {
            return findButtonVisibility;
        }
    }


    public RetailerConnectWidget(Context context) {
        this(context, null);
    }

    public RetailerConnectWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RetailerConnectWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // In the layout editor, gives the widget a height so it is visible before any data is
        // bound.
        if (isInEditMode()) {
            setMinimumHeight(100);
        }

        init(context);
    }

    private void init(Context context) {
        // Neither stub is inflated here; a bind method later decides which state applies.
        inflate(context, R.layout.widget_retailer_connect, this);

        viewValidStub = findViewById(R.id.retailerValidStub);
        viewInvalidStub = findViewById(R.id.retailerInvalidStub);
    }

    /**
     * post defers the work until the current UI work finishes, and the map is then fetched
     * asynchronously. A pair where both values are zero or negative, e.g. latitude 0 and longitude
     * -1, counts as no location, so the map keeps its default view with no pin; 51.5, -0.1 passes
     * because the latitude is positive.
     */
    private void loadMap(final double latitude, final double longitude) {

        post(new Runnable() {
            @Override
            public void run() {
                mapView.getMapAsync(new OnMapReadyCallback() {

                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mMap = googleMap;

                        if (googleMap == null || (latitude <= 0 && longitude <= 0)) {
                            return;
                        }

                        // Add a marker at the retailer location and move the camera.
                        LatLng retailer = new LatLng(latitude, longitude);
                        // Centres on the location at a fixed zoom of 13 before adding the pin.
                        mMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(retailer, 13));
                        mMap.addMarker(new MarkerOptions()
                                .position(retailer)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin)));

                        if (isAllowMapControls()) {
                            mMap.getUiSettings().setScrollGesturesEnabled(false); // false = disable
                            mMap.getUiSettings().setZoomControlsEnabled(false); // false = off
                            mMap.getUiSettings().setZoomGesturesEnabled(false); // false = disable
                        }
                    }
                });
            }
        });
    }

    /**
     * Binds a retailer for the dashboard types. The retailer counts as invalid, and the
     * placeholder is shown, when it is null, has no dealer number, or has neither a name nor a
     * postcode. A retailer with a postcode but no name is still valid.
     */
    public void bind(VWActivity vwActivity, Retailer retailer) {
        this.mActivity = vwActivity;
        this.retailer = retailer;

        if (retailer == null || Utils.isNullOrEmpty(retailer.getDealerNo())
                || (Utils.isNullOrEmpty(retailer.getName()) && Utils.isNullOrEmpty(retailer.getPostcode()))) {
            initializeInvalidRetailerView();
            return;
        }

        initializeValidRetailerView();

        String address = AppUtils.getRetailerAddress(retailer);

        bindWidgetDetails(
                retailer.getName(),
                address,
                retailer.getLatitude(),
                retailer.getLongitude());
    }

    /**
     * Like bind, but a name is required, and the address and coordinates come from the servicing
     * department. If the retailer has no servicing department, the valid layout is shown but no
     * text, phone or map is bound.
     */
    public void bindRetailerForServiceBooking(VWActivity vwActivity, Retailer retailer) {
        this.mActivity = vwActivity;
        this.retailer = retailer;

        if (retailer == null || Utils.isNullOrEmpty(retailer.getDealerNo())
                || Utils.isNullOrEmpty(retailer.getName())) {
            initializeInvalidRetailerView();
            return;
        }

        RetailerDepartment serviceDepartment = retailer.getDepartmentByType(DepartmentTypes.SERVICING);

        initializeValidRetailerView();

        if (serviceDepartment != null) {
            String address = AppUtils.getDepartmentAddress(serviceDepartment);

            bindWidgetDetails(
                    retailer.getName(),
                    address,
                    serviceDepartment.getGeoCodeLatitude(),
                    serviceDepartment.getGeoCodeLongitude());
        }
    }

    /**
     * Acts only for SERVICE_TRACKING_DELIVERY; other types leave the widget unchanged. The
     * delivery postcode is geocoded on a new thread because Geocoder does blocking I/O, and the
     * result is posted back to the UI thread before any view is touched. The retailer field is not
     * updated here, so the call button uses the phone of any retailer bound earlier.
     */
    public void bindRetailerBookedServices(VWActivity vwActivity, BookedService retailer) {
        this.mActivity = vwActivity;

        if (Type.SERVICE_TRACKING_DELIVERY.equals(mWidgetType)) {
            final BookedService bookedService = retailer;
            final VWActivity activity = vwActivity;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Address> addressList = getLocationFromAddress(bookedService.getDeliveryPostcode(),
                            activity);

                    final Address address = Utils.isNullOrEmpty(addressList) ? null : addressList.get(0);

                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed lookup, an empty result or an address without coordinates
                            // leaves the widget as it was, with neither layout shown.
                            if (address == null || !address.hasLatitude() || !address.hasLongitude()) {
                                return;
                            }

                            initializeValidRetailerView();

                            // The flag is always true inside this branch, so the name line carries
                            // the return (delivery) address and the address line is set to null.
                            bindWidgetDetails(
                                    getFormattedAddress(bookedService, mWidgetType == Type.SERVICE_TRACKING_DELIVERY),
                                    null,
                                    address.getLatitude(),
                                    address.getLongitude());
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Applies the visibility rules of mWidgetType to the valid layout, so
     * initializeValidRetailerView must have run first. The call button appears only when a phone
     * number exists and the type allows it; SERVICE_BOOKING, for example, always hides it.
     */
    private void bindWidgetDetails(String name, String address, double latitude, double longitude) {
        retailerAddress.setVisibility(mWidgetType.getAddressVisibility());
        retailerName.setVisibility(mWidgetType.getNameVisibility());

        String phone = "";

        if (retailer != null) {
            phone = retailer.getTelephone();
        }

        // The call button gets the same page name for every type.
        callButtonWidget.setPageName("configured-car-dashboard");
        if (!Utils.isNullOrEmpty(phone) && mWidgetType.getPhoneVisibility() == VISIBLE) {
            callButtonWidget.bind(mActivity, phone);
            callButtonWidget.setVisibility(VISIBLE);
        } else {
            callButtonWidget.setVisibility(GONE);
        }

        // Each find link is null until its own stub has been inflated, so either may be missing
        // here.
        if (retailerFindAnother != null) {
            retailerFindAnother.setVisibility(mWidgetType.getFindButtonVisibility());
        }

        if (retailerFind != null) {
            retailerFind.setVisibility(mWidgetType.getFindButtonVisibility());
        }

        retailerName.setText(name);
        retailerAddress.setText(address);

        mapView.setVisibility(VISIBLE);
        loadMap(latitude, longitude);

        // For these types the name becomes plain text: its click handler and its drawables are
        // removed, so it no longer opens the detail screen. A later bind with another type does
        // not restore them.
        if (mWidgetType == Type.SERVICE_BOOKING ||
                mWidgetType == Type.SERVICE_TRACKING_DELIVERY) {
            retailerName.setOnClickListener(null);
            retailerName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

    }

    /**
     * Hides the placeholder and shows the valid layout; the layout is inflated and its views wired
     * only on the first call.
     */
    private void initializeValidRetailerView() {
        if (invalidRetailerView != null) {
            invalidRetailerView.setVisibility(View.GONE);
        }

        if (validRetailerView != null) {
            validRetailerView.setVisibility(View.VISIBLE);
            return;
        }

        validRetailerView = viewValidStub.inflate();

        retailerName = validRetailerView.findViewById(R.id.retailerName);
        retailerAddress = validRetailerView.findViewById(R.id.retailerAddress);
        retailerFind = validRetailerView.findViewById(R.id.retailerFind);
        callButtonWidget = validRetailerView.findViewById(R.id.retailerCallWidget);
        mapView = validRetailerView.findViewById(R.id.mapview);

        // A MapView needs onCreate before it can draw; onResume starts it at once, without waiting
        // for the host to forward its own onResume.
        mapView.onCreate(null);
        mapView.onResume();

        retailerName.setOnClickListener(this);
        retailerFind.setOnClickListener(this);

        // Initialises the Maps SDK so that BitmapDescriptorFactory can build the pin icon in
        // loadMap.
        MapsInitializer.initialize(getContext());
    }

    /**
     * Mirrors initializeValidRetailerView for the placeholder. Its find link goes to the custom
     * listener if one was set, and to onClick otherwise.
     */
    private void initializeInvalidRetailerView() {
        if (validRetailerView != null) {
            validRetailerView.setVisibility(View.GONE);
        }

        if (invalidRetailerView != null) {
            invalidRetailerView.setVisibility(View.VISIBLE);
            return;
        }

        invalidRetailerView = viewInvalidStub.inflate();

        ImageView invalidMapView = invalidRetailerView.findViewById(R.id.invalid_retailer_map);

        Picasso.with(getContext())
                .load(R.drawable.invalid_retailer_blurred_map)
                .fit()
                .into(invalidMapView);

        retailerFindAnother = invalidRetailerView.findViewById(R.id.retailerFindAnother);
        retailerFindAnother.setOnClickListener(onFindRetailerClickListener == null ? this : onFindRetailerClickListener);
    }

    /**
     * Can be called before or after the placeholder is inflated: the listener is stored for a
     * later inflation and applied at once if the link already exists.
     */
    public void setOnFindRetailerClickListener(OnClickListener onFindRetailerClickListener) {
        this.onFindRetailerClickListener = onFindRetailerClickListener;

        if (retailerFindAnother != null) {
            retailerFindAnother.setOnClickListener(onFindRetailerClickListener);
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores taps while the host activity reports it is loading.
        if (mActivity.isLoading())
            return;

        if (v == retailerName) {
            // Ordered cars pass no car id to the detail screen.
            String carId = mWidgetType == Type.ORDERED_CAR_DASHBOARD ? null : retailer.getCarId();
            RetailerDetailActivity.startActivity(mActivity, retailer, carId);

        } else if ((v == retailerFind || v == retailerFindAnother) && !Utils.isNullOrEmpty(carId)) {
            // Opens the retailer search for this car and asks it to show the detail screen; the
            // result returns to the host under REQUEST_CODE_UDPATED_DBG.
            Intent i = new Intent(mActivity, FindRetailerActivity.class);
            i.putExtra("_carId", carId);
            i.putExtra("show_detail_screen", true);
            mActivity.startActivityForResult(i, REQUEST_CODE_UDPATED_DBG);
        }
    }

    /* Map lifecycle forwarding */
    public void onResume() {
        // mapView is null until the valid layout is inflated, so these forwarding methods do
        // nothing before then.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    public boolean isAllowMapControls() {
        return allowMapControls;
    }

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    /**
     * Asks for at most one match. Returns null when geocoding throws an IOException. Called from
     * the background thread.
     */
    private List<Address> getLocationFromAddress(String strAddress, VWActivity vwActivity) {

        Geocoder coder = new Geocoder(vwActivity);
        List<Address> address = null;

        try {
            // May throw an IOException
            address = coder.getFromLocationName(strAddress, 1);
        } catch (IOException ex) {
            // Geocoding failed; no address is returned
        }

        return address;
    }

    /**
     * Builds a multi-line address from the collection fields or, when isReturn is true, from the
     * delivery fields with the return-address heading first. An empty second line or county is
     * left out: house 12, line "High St", city "Leeds" and postcode "LS1" give the three lines
     * "12, High St", "Leeds" and "LS1".
     */
    private String getFormattedAddress(BookedService retailer, boolean isReturn) {
        StringBuilder builder = new StringBuilder();

        if (!isReturn) {
            builder
                    .append(retailer.getCollectionHouseNumber())
                    .append(", ")
                    .append(retailer.getCollectionAddress1())
                    .append("\n")
                    .append(Utils.isNullOrEmpty(retailer.getCollectionAddress2()) ? "" : retailer.getCollectionAddress2() + "\n")
                    .append(retailer.getCollectionCity())
                    .append(Utils.isNullOrEmpty(retailer.getCollectionCounty()) ? "" : ", " + retailer.getCollectionCounty())
                    .append("\n")
                    .append(retailer.getCollectionPostcode());
        } else {
            builder
                    .append(getContext().getString(R.string.return_address))
                    .append("\n")
                    .append(retailer.getDeliveryHouseNumber())
                    .append(", ")
                    .append(retailer.getDeliveryAddress1())
                    .append("\n")
                    .append(Utils.isNullOrEmpty(retailer.getDeliveryAddress2()) ? "" : retailer.getDeliveryAddress2() + "\n")
                    .append(retailer.getDeliveryCity())
                    .append(Utils.isNullOrEmpty(retailer.getDeliveryCounty()) ? "" : ", " + retailer.getDeliveryCounty())
                    .append("\n")
                    .append(retailer.getDeliveryPostcode());
        }

        return builder.toString();
    }

    public Type getWidgetType() {
        return mWidgetType;
    }

    /**
     * Set this before any valid bind, since bindWidgetDetails reads its visibility rules from this
     * value.
     */
    public void setWidgetType(Type type) {
        mWidgetType = type;
    }
}
