package uk.co.daldazo.myvw.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

import uk.co.daldazo.myvw.VolkswagenApp;

/**
 * Process-wide singleton that caches the last known location and relays updates to a single
 * listener.
 */
public class LocationUtils {

    public static final int REQ_LOCATION = 124;
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * The minimum distance update is 10 meters
     */
    private static final long DISTANCE_CHANGE_UPDATE = 10;
    /**
     * The minimum time between updates is one minute
     */
    private static final long TIME_BETWEEN_UPDATED = 60000;
    private static LocationUtils INSTANCE;
    private Location mLastKnowLocation;
    private Context mContext;
    private LocationUpdatedListener mLocationUpdateListener;
    private boolean hasGPS;
    private boolean hasNetwork;
    private boolean isNetworkEnabled;
    private boolean isGPSEnabled;
    private LocationManager mLocationManager;

    private LocationUtils() {

    }

    /**
     * Built from the application instance, so the singleton never holds on to an Activity.
     */
    public static LocationUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LocationUtils(VolkswagenApp.getInstance());
        }
        return INSTANCE;
    }

    /**
     * Whether each provider exists is recorded once, here. The enabled flags are a snapshot that
     * only startTracking refreshes. A network fix is preferred, and GPS is read only when the
     * network gave none. Each getLastKnownLocation call sits behind a permission check because it
     * throws SecurityException without permission.
     */
    private LocationUtils(Context context) {
        this.mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getAllProviders();
        for (String provider : providers) {
            if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                hasNetwork = true;
            } else if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                hasGPS = true;
            }
        }
        isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        //Read the last know location
        if (isNetworkEnabled && checkSelfPermission()) {
            mLastKnowLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (mLastKnowLocation == null && isGPSEnabled && checkSelfPermission()) {
            mLastKnowLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }

    public void setLocationUpdateListener(LocationUpdatedListener listener) {
        mLocationUpdateListener = listener;
    }

    /**
     * One listener is registered with both providers, so the single removeUpdates call in
     * stopTracking stops both. Each fix is stored before it is forwarded.
     */
    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            mLastKnowLocation = location;
            if (mLocationUpdateListener != null) {
                mLocationUpdateListener.onLocationUpdated(location);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };


    /**
     * Callback received when a new position is available
     */
    public interface LocationUpdatedListener {
        void onLocationUpdated(Location location);
    }

    /**
     * Start requesting position updates
     */
    public void startTracking(LocationUpdatedListener locationUpdateListener) {
        // Use the NETWORK location provider
        if (hasNetwork && checkSelfPermission()) {
            // Network updates arrive at most every 60000 ms (one minute) or after 10 m of
            // movement.
            isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Register the listener with the Location Manager
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    TIME_BETWEEN_UPDATED, DISTANCE_CHANGE_UPDATE, mLocationListener);
            Location loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc != null) {
                mLastKnowLocation = loc;
            }
        }

        // Use the GPS location provider if you have permission
        if (hasGPS && checkSelfPermission()) {
            // GPS updates use 60000 * 10 = 600000 ms (ten minutes) and 10 m, so GPS is read less
            // often than the network provider.
            isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            //we change the time between updates so we can read the location less times.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    TIME_BETWEEN_UPDATED * 10, DISTANCE_CHANGE_UPDATE, mLocationListener);
            // Read after the network fix, so a non-null GPS fix replaces it.
            Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc != null) {
                mLastKnowLocation = loc;
            }
        }
        // Replaces any listener set earlier through setLocationUpdateListener.
        this.mLocationUpdateListener = locationUpdateListener;
    }

    /**
     * Stops updates
     */
    public void stopTracking() {
        // A SecurityException is logged rather than thrown, and the listener is cleared either
        // way.
        try {
            mLocationManager.removeUpdates(mLocationListener);
        } catch (SecurityException ex) {
            Log.e("Something went wrong duruing location updates: ", ex);
        }
        mLocationUpdateListener = null;
    }

    /**
     * Below API 23, permissions are granted at install time. From API 23 on, both coarse and fine
     * location must be granted for this to return true.
     */
    private boolean checkSelfPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        boolean result = true;

        for (String permission : LOCATION_PERMISSIONS) {
            result &= ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
        }

        return result;
    }

    /**
     * Request the location permissions if the current OS Version is higher than Android 22 (Lollipop)
     * and the permissions have not been granted.
     * <p>
     * This permission uses coarse and fine locations.
     *
     * @param activity the activity that is requesting the permissions.
     * @return true if the permissions are already granted.
     */
    public boolean requestLocationPermissions(Activity activity) {
        if (checkSelfPermission()) {
            return true;
        }

        // The result arrives in the activity's onRequestPermissionsResult with request code
        // REQ_LOCATION (124). Returning false means the request is pending, not that it was
        // refused.
        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQ_LOCATION);

        return false;
    }

    /**
     * Request the location permissions if the current OS Version is higher than Android 22 (Lollipop)
     * and the permissions have not been granted.
     * <p>
     * This permission uses coarse and fine locations.
     *
     * @param fragment the fragment that is requesting the permissions.
     * @return true if the permissions are already granted.
     */
    public boolean requestLocationPermissions(Fragment fragment) {
        if (checkSelfPermission()) {
            return true;
        }

        // This variant sends the result to the fragment's own onRequestPermissionsResult.
        fragment.requestPermissions(LOCATION_PERMISSIONS, REQ_LOCATION);

        return false;
    }

    /**
     * Check if the GPS and the setting for GPS is enabled
     *
     * @return true if the device has the setting for GPS turned on.
     */
    public boolean isGpsEnabled() {
        // Queries the provider live on each call, unlike the cached isGPSEnabled field.
        boolean status = false;
        if (hasGPS && mLocationManager != null) {
            status = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return status;
    }

    /**
     * Check if the Network and the setting for Network is enabled
     *
     * @return true if the device has the setting for Network turned on.
     */
    public boolean isNetworkEnabled() {
        boolean status = false;
        if (hasNetwork && mLocationManager != null) {
            status = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return status;
    }

    /**
     * Check if the GPS and the Network are enabled
     *
     * @return true if the device has either the setting for GPS turned on or for Network turned on
     */
    public boolean isLocationEnabled() {
        return this.isGpsEnabled() || this.isNetworkEnabled();
    }

    /**
     * Get the last know location (the last known location retrieved by each provider.)
     */
    public Location getLastKnownLocation() {
        // May be null when no provider had a fix and no update has arrived.
        return this.mLastKnowLocation;
    }
}
