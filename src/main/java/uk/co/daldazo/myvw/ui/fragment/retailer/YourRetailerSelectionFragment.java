/*
 * Lets the user find a retailer by trading name or by postcode or current location, shows up to
 * five results as a list or as map pins, and hands the chosen retailer to the add-car flow. A
 * search starts from the search button, the keyboard action or the my-location button. loadDealers
 * sends an asynchronous GET, and onResponse or onError then fills the per-mode result list, the
 * adapter and the map pins. searchingByLocation picks which of the two result lists and saved
 * search texts is active, and mMarkersMap links the current pins to their retailers. Choosing a
 * list row or the map info row calls onRetailerSelected, which sets the retailer on the host
 * AddCarActivity and opens the confirmation fragment. A 401 response opens the account login
 * screen, and a successful login repeats the last search.
 */
package uk.co.daldazo.myvw.ui.fragment.retailer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.enums.DepartmentTypes;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.cars.RetailerDepartment;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.RetailerListParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.ui.activity.AddCarActivity;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.adapter.RetailerSelectionAdapter;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.addcar.AddCarConfirmationFragment;
import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.LocationUtils;
import uk.co.daldazo.myvw.util.Log;
import uk.co.daldazo.myvw.util.Utils;

/**
 * The fragment is its own listener for REST results, map taps, clicks, list items, list scrolling
 * and keyboard actions, so all of these callbacks share the fields below.
 */
public class YourRetailerSelectionFragment extends VWFragment
        implements RestResultCallback<List<Retailer>>, GoogleMap.OnMarkerClickListener, View.OnClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, GoogleMap.OnMapClickListener, TextView.OnEditorActionListener {
    private View mStickyHeader;
    private View mListViewHeader;
    private CheckedTextView mByNameButton;
    private CheckedTextView mByLocationButton;
    private VWFormInputField mInputField;
    private View myLocationButton;
    private View mMapContainer;
    private TypefaceTextView mMapRowTitle;
    private TypefaceTextView mMapRowSubtitle;

    private VWActivity mActivity;

    /**
     * True selects the location result list, the location placeholder text and the my-location
     * button. It starts as true in initViewControllers.
     */
    private boolean searchingByLocation;

    private GoogleMap mMap;
    /**
     * Holds only the markers currently on the map. dropMapPins rebuilds it, and onMarkerClick uses
     * it to find the tapped retailer.
     */
    private Map<Marker, Retailer> mMarkersMap;
    private ListView mListView;
    private FloatingActionButton mMapListSwitchButton;
    /**
     * Results are kept per mode, so switching mode shows that mode's last results again without a
     * new request.
     */
    private List<Retailer> mRetailersLocation;
    private List<Retailer> mRetailersName;
    private RetailerSelectionAdapter mAdapter;
    private Retailer mSelectedRetailer;
    /**
     * Raw term for the next request: either the typed text or a "latitude,longitude" pair from
     * onMyLocationClick.
     */
    private String mRetailersSearchTerm;
    /**
     * The highlighted pin. It is cleared when the pins are redrawn or the empty map is tapped.
     */
    private Marker mActiveMarker;
    private View mMapRowContainer;
    /**
     * Starts as false, so the list is shown first.
     */
    private boolean isMapVisible;
    /**
     * The typed texts of the two modes, swapped in and out of the field when the mode changes.
     */
    private String mSearchNameTerm;
    private String mSearchLocationTerm;

    public YourRetailerSelectionFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is empty; the fragment needs no parameters.
     */
    public static YourRetailerSelectionFragment newInstance() {
        Bundle args = new Bundle();
        YourRetailerSelectionFragment fragment = new YourRetailerSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the result lists, search terms and mode across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_your_retailer_selection;
    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        // The host must be a VWActivity; its progress bar is used around every request.
        mActivity = (VWActivity) getActivity();
        searchingByLocation = true;

        mMarkersMap = new HashMap<>();

        // The map arrives asynchronously. dropMapPins at the end of this method returns early
        // while mMap is null, so pins are drawn only when it runs again after onMapReady.
        setUpMap();

        // This list header carries bottom padding equal to the height of the sticky header that is
        // laid over it, so the first row is not hidden.
        mListViewHeader = LayoutInflater.from(getContext()).inflate(R.layout.your_retailer_header, null);

        mStickyHeader = view.findViewById(R.id.retailerSelectionStickyHeader);
        mByNameButton = (CheckedTextView) view.findViewById(R.id.preferredRetailerByNameButton);
        mByLocationButton = (CheckedTextView) view.findViewById(R.id.preferredRetailerByLocationButton);
        mInputField = (VWFormInputField) view.findViewById(R.id.retailerSelectionField);
        mInputField.getEditText().setOnEditorActionListener(this);
        myLocationButton = view.findViewById(R.id.retailerSelectionMyLocation);
        mMapContainer = view.findViewById(R.id.mapContainer);
        mMapRowTitle = (TypefaceTextView) view.findViewById(R.id.mapRetailerRowTitle);
        mMapRowSubtitle = (TypefaceTextView) view.findViewById(R.id.mapRetailerRowSubtitle);
        mListView = (ListView) view.findViewById(R.id.retailerSelectionList);
        mMapRowContainer = view.findViewById(R.id.mapRetailerRowContainer);

        Typeface typeface = TypeFaceStore.getInstance().getCustomTypeFace(getContext(), "fonts/VWText-Regular.otf");
        mByNameButton.setTypeface(typeface);
        mByLocationButton.setTypeface(typeface);

        mByNameButton.setOnClickListener(this);
        mByLocationButton.setOnClickListener(this);

        view.findViewById(R.id.preferredRetailerSearchButton).setOnClickListener(this);

        // Search text is limited to 50 characters.
        mInputField.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });

        mMapListSwitchButton = (FloatingActionButton) view.findViewById(R.id.retailerSelectionSwitch);

        mListView.setOnScrollListener(this);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Runs once, as soon as the sticky header has a real height, to size the header padding.
        // It then removes itself, using the older method name below API 16.
        mStickyHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                mListViewHeader.setPadding(0, 0, 0, mStickyHeader.getHeight());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mStickyHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mStickyHeader.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        mRetailersLocation = new ArrayList<>();
        mRetailersName = new ArrayList<>();
        // The adapter starts on the location list, matching searchingByLocation being true.
        mAdapter = new RetailerSelectionAdapter(getActivity(), R.layout.preferred_retailer_row, mRetailersLocation);

        // The header takes list position 0, which is why onItemClick subtracts one.
        mListView.addHeaderView(mListViewHeader);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        dropMapPins();

        mMapListSwitchButton.setOnClickListener(this);
        mMapRowContainer.setOnClickListener(this);
        myLocationButton.setOnClickListener(this);
    }

    /**
     * Requests the map from the child SupportMapFragment only while no map is held. The callback
     * stores it and registers this fragment for marker and map taps. onStop clears mMap, so
     * onResume fetches it again and registers the listeners again.
     */
    private void setUpMap() {
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;

                    if (mMap != null) {
                        mMap.setOnMarkerClickListener(YourRetailerSelectionFragment.this);
                        mMap.setOnMapClickListener(YourRetailerSelectionFragment.this);
                    }

                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping the reference makes setUpMap fetch a fresh map on the next resume.
        mMap = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMap();
    }

    /**
     * Maps retail drop pins
     */
    private void dropMapPins() {

        // Without a map there is nothing to draw; the lists stay as they are.
        if (mMap == null)
            return;

        // Clear map
        mMap.clear();

        // Reset location markers.
        mMarkersMap.clear();
        // The old markers are gone after clear(), so no highlighted pin or info row may remain.
        mActiveMarker = null;

        mMapRowContainer.setVisibility(View.GONE);

        // Pins always come from the list of the current mode.
        List<Retailer> retailers = (searchingByLocation) ? mRetailersLocation : mRetailersName;

        for (Retailer retailer : retailers) {
            MarkerOptions marker = new MarkerOptions()
                    .position(
                            new LatLng(retailer.getLatitude(), retailer.getLongitude()));

            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker));
            marker.title(retailer.getName());

            // The Marker returned by addMarker is the key, so a tapped marker maps straight back
            // to its retailer.
            mMarkersMap.put(mMap.addMarker(marker), retailer);
        }

        // With no markers there is nothing to frame, so the camera is left where it is.
        if (mMarkersMap.size() == 0)
            return;

        // Build map setting bounds to see all markers
        CameraUpdate cameraUpdate;
        // Two or more pins are framed with bounds and 20dp padding. A single pin would make a
        // zero-size bounds, so the camera centres on it at zoom 13 instead.
        if (mMarkersMap.size() > 1) {
            LatLngBounds.Builder centerBuilder = new LatLngBounds.Builder();
            for (Map.Entry<Marker, Retailer> posMarker : mMarkersMap.entrySet()) {
                centerBuilder.include(posMarker.getKey().getPosition());
            }
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(centerBuilder.build(), DeviceUtils.dpToPx(getActivity(), 20));
        } else {
            Retailer retailer = retailers.get(0);
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(retailer.getLatitude(), retailer.getLongitude()), 13);
        }
        try {
            mMap.animateCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            // MapFragment is not initialised yet, wait for it and then try again.
            final CameraUpdate cameraUpdate2 = cameraUpdate;
            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                @Override
                public void onMapLoaded() {
                    mMap.animateCamera(cameraUpdate2);
                }
            });

            Log.e("Something went wrong while updating Google map", e);
        }
    }

    /**
     * A null or empty error hides the error line. Spacing is recomputed because the error line
     * changes the sticky header's height.
     */
    private void setInputFieldError(String error) {
        mInputField.setError(error);
        mInputField.setErrorVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
        updateListHeaderSpacing();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cancelled permission requests can deliver an empty array, so length is checked first.
        // Only the first result is examined, and only the location request code repeats the
        // location search.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted && requestCode == LocationUtils.REQ_LOCATION) {
            onMyLocationClick();
        }
    }

    /**
     * Disables the mode and location buttons, hides the keyboard and shows the progress bar.
     * onResponse and onError turn these back. The search button and the input field stay enabled.
     */
    private void loadDealers() {
        setInputFieldError(null);
        enableViews(false);
        DeviceUtils.hideKeyboard(getActivity());
        mActivity.showProgressBar();

        // Encode search term for URL
        String encodedRetailersSearchTerm;
        try {
            // Form encoding makes the term safe as a query value. For example, "SW1A 1AA" becomes
            // "SW1A+1AA" and "51.5,-0.1" becomes "51.5%2C-0.1".
            encodedRetailersSearchTerm = URLEncoder.encode(mRetailersSearchTerm, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedRetailersSearchTerm = mRetailersSearchTerm;
            Log.e("Failed to encode url", e);
        }

        // The endpoint follows the checked state of the name button, not searchingByLocation. Both
        // endpoints ask for at most five retailers.
        String path = mByNameButton.isChecked()
                ? FeedConfig.get("api/retailer/1.7/retailer/retailersByTradingName?max=5&tradingName=%s")
                : FeedConfig.get("api/retailer/1.7/retailer/nearestRetailersForAddress?max=5&searchTerm=%s");
        String url = String.format(path, encodedRetailersSearchTerm);

        RestRequest.Builder requestBuilder = new RestRequest.Builder()
                .setActivity(getActivity()).setParserClass(RetailerListParser.class)
                .setUrl(url).setCallback(this).setMethod(Request.Method.GET)
                .setProvider(new DefaultRequestProvider());

        // The request runs asynchronously and reports back to this fragment through onResponse or
        // onError.
        RestHelper.getInstance().requestAsync(requestBuilder);
    }

    @Override
    public void onResponse(RestResponse<List<Retailer>> response) {
        if (!isAdded()) { // We can not call getString() before fragment is attached to the activity
            return;
        }
        // Undoes the disabling done in loadDealers.
        enableViews(true);
        mActivity.hideProgressBar();
        List<Retailer> retailers = response.getData();
        // Null or empty data clears both modes' lists and the adapter, then shows "no results" as
        // the field error.
        if (retailers == null || retailers.isEmpty()) {
            String noResults = getString(R.string.no_results_found);
            mRetailersLocation.clear();
            mRetailersName.clear();
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            setInputFieldError(noResults);
        } else {
            // The results replace the list of whichever mode is active when the response arrives.
            if (searchingByLocation) {
                mRetailersLocation = retailers;
            } else {
                mRetailersName = retailers;
            }

            if (mAdapter != null) {
                mAdapter.clear();
                mAdapter.addAll(retailers);
                mAdapter.notifyDataSetChanged();
                dropMapPins();
            }
        }

        // When data arrived without an error, nothing more is done.
        if (response.getError() == null) {
            return;
        }

        // For a 400 response, the server's error message is shown as a toast. Other error codes
        // reaching this point are ignored.
        if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            String message = response.getError().getMessage();
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    @Override
    public void onError(RestResponse response) {
        if (!isAdded()) { // We can not call getString() before fragment is attached to the activity
            return;
        }
        enableViews(true);
        // unauthorised
        if (response.volleyError != null && response.volleyError.networkResponse != null
                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            mActivity.hideProgressBar();
            presentVWIDAuthenticationForRequestCode(VWRequestCode.RETAILER_SEARCH);
            return;
        }

        // network error
        if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE && getActivity() != null) {
            String message = getString(R.string.network_error);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            setInputFieldError(null);
            // no results
        } else {
            String noResults = getString(R.string.no_results_found);
            mRetailersLocation.clear();
            mRetailersName.clear();
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            setInputFieldError(noResults);
        }

        mActivity.hideProgressBar();

    }

    /**
     * Resets the previously highlighted pin to the normal icon, highlights the tapped one and
     * fills the info row from that marker's retailer.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (mActiveMarker != null) {
            mActiveMarker
                    .setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker));
        }

        mActiveMarker = marker;
        mActiveMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin));

        mMapRowContainer.setVisibility(View.VISIBLE);
        mSelectedRetailer = mMarkersMap.get(marker);

        String locationText = mSelectedRetailer.getName();
        // A positive distance is added on a second line using "#.#". For example, 3.46 shows as
        // "3.5 mi" and 2.0 as "2 mi". The title is allowed more than one line only in that case.
        if (mSelectedRetailer.getDrivingDistanceInMiles() > 0) {
            DecimalFormat format = new DecimalFormat("#.#");
            locationText += "\n" + format.format(mSelectedRetailer.getDrivingDistanceInMiles()) + " mi";
            mMapRowTitle.setSingleLine(false);
        } else {
            mMapRowTitle.setSingleLine(true);
        }
        mMapRowTitle.setText(locationText);

        RetailerDepartment department;
        // The servicing department's address is shown when a preferred retailer is already stored
        // in BookServiceDataHolder; otherwise the MOT department's address is used.
        Retailer preferredRetailer = BookServiceDataHolder.getInstance().getPreferredRetailer();
        if (preferredRetailer != null) {
            department = mSelectedRetailer.getDepartmentByType(DepartmentTypes.SERVICING);
        } else {
            department = mSelectedRetailer.getDepartmentByType(DepartmentTypes.MOT);
        }

        String address = AppUtils.getRetailerSingleLineAddress(department);
        mMapRowSubtitle.setText(address);

        // Returning true consumes the tap, so the map's default marker behaviour of opening an
        // info window and moving the camera does not happen.
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (mActiveMarker != null) {
            mActiveMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker));
            mActiveMarker = null;
            mMapRowContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mapRetailerRowContainer:
                onRetailerSelected(mSelectedRetailer);
                break;
            case R.id.retailerSelectionSwitch:
                // The visibilities use the old value of isMapVisible, before it is flipped below.
                mListView.setVisibility((isMapVisible) ? View.VISIBLE : View.GONE);
                mMapContainer.setVisibility((!isMapVisible) ? View.VISIBLE : View.GONE);

                isMapVisible = !isMapVisible;
                // The button shows the icon of the view it will switch to.
                mMapListSwitchButton.setImageResource(isMapVisible ? R.drawable.ic_retailer_list
                        : R.drawable.ic_retailer_pin);
                // In map mode the sticky header is pinned at the top with no margin. Back in list
                // mode, its position is recomputed from the scroll state.
                if (isMapVisible) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mStickyHeader
                            .getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    mStickyHeader.requestLayout();
                } else {
                    setStickyHeaderPosition();
                }
                break;
            case R.id.retailerSelectionMyLocation:
                onMyLocationClick();
                break;
            case R.id.preferredRetailerSearchButton:
                if (inputFieldValid()) {
                    mRetailersSearchTerm = mInputField.getText();
                    loadDealers();
                    VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticRetailerSearched",
                            "find-retailer", mInputField.getText(), "1");
                }
                break;
            case R.id.preferredRetailerByNameButton:
            case R.id.preferredRetailerByLocationButton:
                // One branch serves both mode buttons; the id of the clicked button decides the
                // mode.
                searchingByLocation = (R.id.preferredRetailerByLocationButton == v.getId());
                mByNameButton.setChecked(!searchingByLocation);
                mByLocationButton.setChecked(searchingByLocation);
                myLocationButton.setVisibility(searchingByLocation ? View.VISIBLE : View.GONE);
                mInputField.getEditText().setHint(
                        getString(searchingByLocation ? R.string.postcode_location_placeholder
                                : R.string.retailer_placeholder));
                // The adapter switches to the stored results of the chosen mode.
                mAdapter.replaceList(searchingByLocation ? mRetailersLocation : mRetailersName);

                // The current text is saved under the mode being left, and the text saved for the
                // chosen mode is restored.
                if (searchingByLocation) {
                    mSearchNameTerm = mInputField.getText();
                    mInputField.setText(mSearchLocationTerm);
                } else{
                    mSearchLocationTerm = mInputField.getText();
                    mInputField.setText(mSearchNameTerm);
                }
                mInputField.setErrorVisibility(View.GONE);
                updateListHeaderSpacing();
                dropMapPins();
            default:
                break;

        }
    }

    /**
     * An empty or null input shows "please complete" with the field name for the current mode in
     * lower case. Spacing is recomputed in both cases because the error line's visibility may
     * change.
     */
    private boolean inputFieldValid() {
        boolean success = true;

        if (Utils.isNullOrEmpty(mInputField.getText())) {
            String field = getString(searchingByLocation ? R.string.postcode_location : R.string.retailer).toLowerCase();
            mInputField.setError(String.format(getString(R.string.please_complete_formatted), field));
            mInputField.setErrorVisibility(View.VISIBLE);
            success = false;
        } else {
            mInputField.setErrorVisibility(View.GONE);
        }
        updateListHeaderSpacing();

        return success;
    }

    private void enableViews(boolean enable) {
        mByNameButton.setEnabled(enable);
        mByLocationButton.setEnabled(enable);
        myLocationButton.setEnabled(enable);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the list header
        if (position < 1) {
            return;
        }
        // Subtracting one skips the header. For example, position 1 is the adapter's first
        // retailer.
        mSelectedRetailer = mAdapter.getItem(position - 1);
        onRetailerSelected(mSelectedRetailer);
    }

    /**
     * Attempts to find the current location and search for nearby retailers
     * If Location Services are disabled it will ask the user to enable them
     */
    private void onMyLocationClick() {
        // When this returns false the method stops. After a grant, onRequestPermissionsResult
        // calls this method again.
        if (!LocationUtils.getInstance().requestLocationPermissions(YourRetailerSelectionFragment.this))
            return;

        // With location services off, the user is offered the general settings screen. Request
        // code 0 matches nothing in onActivityResult, so returning from settings starts no search.
        if (!LocationUtils.getInstance().isLocationEnabled()) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.location_service_disabled)
                    .setMessage(R.string.location_service_disabled_body)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.btn_settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent callGPSSettingIntent = new Intent(Settings.ACTION_SETTINGS);
                            startActivityForResult(callGPSSettingIntent, 0);
                        }
                    }).show();
        } else {
            Location location = LocationUtils.getInstance().getLastKnownLocation();
            // With no last known location, tracking starts instead. The first update starts the
            // search and stops tracking, so only one request is sent.
            if (location == null) {
                Toast.makeText(getActivity(), R.string.waiting_for_location, Toast.LENGTH_SHORT).show();
                LocationUtils.getInstance().startTracking(new LocationUtils.LocationUpdatedListener() {
                    @Override
                    public void onLocationUpdated(Location location) {
                        mRetailersSearchTerm = location.getLatitude() + "," + location.getLongitude();
                        loadDealers();
                        LocationUtils.getInstance().stopTracking();
                    }
                });
            } else {
                // The search term is "latitude,longitude". For example, 51.5 and -0.12 give
                // "51.5,-0.12".
                mRetailersSearchTerm = location.getLatitude() + "," + location.getLongitude();
                loadDealers();
            }
        }
    }

    protected void onRetailerSelected(Retailer retailer) {
        // Selection is ignored while the activity reports it is loading, and when the fragment is
        // detached.
        if (!isAdded() || ((VWActivity) getActivity()).isLoading()) {
            return;
        }

        // The host must be AddCarActivity. The current input text is passed on to the confirmation
        // fragment.
        AddCarActivity activity = (AddCarActivity) getActivity();
        activity.setRetailer(retailer);
        activity.addFragment(AddCarConfirmationFragment.newInstance(mInputField.getText()),
                AddCarConfirmationFragment.class.getSimpleName());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // not used

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Every scroll moves the sticky header, so it follows the list header until it pins at the
        // top.
        setStickyHeaderPosition();
    }

    private void updateListHeaderSpacing() {
        // measure(0, 0) uses UNSPECIFIED specs and so gives the header's natural height. The
        // padding is that height minus 1dp, never below zero. For example, 120px at density 3
        // gives 117px.
        mStickyHeader.measure(0, 0);
        int margin = mStickyHeader.getMeasuredHeight() - DeviceUtils.dpToPx(getActivity(), 1);
        mListViewHeader.setPadding(0, 0, 0, margin < 0 ? 0 : margin);
        setStickyHeaderPosition();
    }

    private void setStickyHeaderPosition() {
        // In map mode the margin is fixed at zero by onClick.
        if (isMapVisible)
            return;

        int topMargin = 0;
        // Once the header row scrolls out of view, topMargin stays 0 and the sticky header pins to
        // the top.
        if (mListView.getFirstVisiblePosition() == 0) {
            if (mListView.getChildAt(0) == null)
                return;

            // compute the top of the view
            int top = -mListView.getChildAt(0).getTop();
            ViewGroup viewGroup = (ViewGroup) mListViewHeader;
            // The margin is the height of the header's first child minus the scrolled distance.
            // For example, a 200px child scrolled 50px gives 150; scrolled 250px gives -50, which
            // is clamped to 0.
            topMargin = viewGroup.getChildAt(0).getHeight() - top;
            if (topMargin < 0) {
                topMargin = 0;
            }
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mStickyHeader.getLayoutParams();
        params.setMargins(0, topMargin, 0, 0);
        // requestLayout is posted, so it runs after the current scroll or layout pass rather than
        // inside it.
        mStickyHeader.post(new Runnable() {
            @Override
            public void run() {
                mStickyHeader.requestLayout();

            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Go, Done and Next all run the same validation and search as the search button and
        // consume the action. Other actions return false and keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            DeviceUtils.hideKeyboard(mActivity);
            if (inputFieldValid()) {
                mRetailersSearchTerm = mInputField.getText();
                loadDealers();
                VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticRetailerSearched",
                        "find-retailer", mInputField.getText(), "1");
            }
            return true;
        }

        return false;
    }

    /**
     * The enum's code becomes the request code, which onActivityResult matches on return.
     */
    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent vwidLoginIntent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        startActivityForResult(vwidLoginIntent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login started for a retailer search repeats loadDealers with the last
        // search term.
        if (requestCode == VWRequestCode.RETAILER_SEARCH.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            loadDealers();
        }
    }
}
