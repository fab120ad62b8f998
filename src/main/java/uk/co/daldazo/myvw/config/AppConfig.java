/*
 * Keeps app-wide configuration in one shared instance: feature flags read from boolean resources,
 * properties loaded from an asset file, and session fields such as user identifiers, access token
 * and the auto-refresh flag. initializeAppConfig fills these in a fixed sequence. It also sets the
 * API host in FeedConfig, prepares the CipherUtils key and initialises the DAOs. The remaining
 * methods only read or replace fields, so values set by callers last until they are overwritten or
 * initialization runs again.
 */
package uk.co.daldazo.myvw.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.db.dao.NotificationDao;
import uk.co.daldazo.myvw.db.dao.RetailerDaoImpl;
import uk.co.daldazo.myvw.db.dao.ServiceTrackingDaoImpl;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.service.auth.AccessToken;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.util.Log;

public class AppConfig {
    /**
     * Created by the first getInstance call and returned by every later one, so all callers share
     * the flags, properties and session fields below.
     */
    private static AppConfig INSTANCE = null;
    public static final long MAX_CARS_COUNT = 25L;
    /**
     * Filled only by initializeConfigurations; until then, and for any Features value it never
     * stores, lookups through isEnabled return null.
     */
    private Map<Features, Boolean> featureSet = new HashMap<>();
    private final Properties properties = new Properties();
    private String urbanAirShipChannelId;

    private String vwIdUuid;
    private String myVWUuid;
    private AccessToken accessToken;
    private boolean isAutoRefresh;
    private String userName;

    private boolean isUseHighResolutionImages;
    /**
     * No code assigns this field again, so getConfiguredCarImageSize always returns 512.
     */
    private int configuredCarImageSize = 512;

    private static final String PROP_FILE = "config.properties";

    private AppConfig() {
        // Starts false; initializeTokens later replaces it with the stored is_remembered
        // preference.
        isAutoRefresh = false;
    }

    public static AppConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AppConfig();
        }

        return INSTANCE;
    }

    public void initializeAppConfig(final Context context) {
        // The sequence is flags, then properties (which also publish the API host), then the
        // cipher key, the DAOs and lastly the session fields; it needs a Context and must run
        // before getters that depend on loaded data.
        initializeConfigurations(context);
        initializeProperties(context);
        CipherUtils.getInstance().initCipherUtils();
        initializeDatabases(context);
        initializeTokens();
    }

    public void initializeProperties(final Context context) {
        AssetManager assetManager = context.getAssets();
        try {
            // If the asset cannot be opened or read, the error is only logged, the keys stay
            // absent and getProperty returns null for them.
            properties.load(assetManager.open(PROP_FILE));
        } catch (IOException e) {
            Log.e("Error while initializing app properties", e);
        }

        // FeedConfig.get builds every request URL on this host, so the host is null whenever the
        // properties lack this key.
        FeedConfig.authority = getProperty("api.authority");
    }

    private void initializeConfigurations(final Context context) {
        final Resources resources = context.getResources();
        featureSet.put(Features.SERVICE_PLAN, resources.getBoolean(R.bool.isServicePlanEnabled));
        featureSet.put(Features.SERVICE_TRACKING, resources.getBoolean(R.bool.isServiceTrackingEnabled));
        featureSet.put(Features.CONFIGURED_CAR, resources.getBoolean(R.bool.isConfiguredCarEnabled));
        featureSet.put(Features.ORDERED_CAR, resources.getBoolean(R.bool.isOrderedCarEnabled));
        featureSet.put(Features.ORDERED_PENDING_CAR, resources.getBoolean(R.bool.isOrderedPendingCarEnabled));
        featureSet.put(Features.ORDERED_PENDING_FAILED_CAR, resources.getBoolean(R.bool.isOrderedPendingCarEnabled));
        featureSet.put(Features.ORDER_TRACKING, resources.getBoolean(R.bool.isOrderTrackingEnabled));
        featureSet.put(Features.ANALYTICS_TRACKER, resources.getBoolean(R.bool.isAnalyticsTrackerEnabled));
        // Set without reading a resource; only setUseHighResolutionImages can turn it off.
        isUseHighResolutionImages = true;
    }

    private void initializeDatabases(final Context context) {
        CarDaoImpl.init(context);
        ServiceTrackingDaoImpl.init(context);
        UserProfileDaoImpl.init(context);
        RetailerDaoImpl.init(context);
        NotificationDao.init(context);
    }

    private void initializeTokens() {
        // Both identifiers are cleared on each initialization, so hasVWID and hasMyVWID report
        // false until callers set them again.
        setVWIdUuid(null);
        setMyVWUuid(null);
        VWIDAuthentication.getInstance();
        // Falls back to false when the preference has never been saved.
        setIsAutoRefresh(VWSharedPreference.getBooleanPreference("is_remembered", false));

        setAccessToken(getAccessToken());
    }

    /**
     * Returns the boxed value, so a feature absent from the map yields null, and unboxing that
     * into a boolean throws NullPointerException.
     */
    public Boolean isEnabled(Features feature) {
        return featureSet.get(feature);
    }

    public String getMyVWUuid() {
        return myVWUuid;
    }

    public void setMyVWUuid(String myVWUuid) {
        this.myVWUuid = myVWUuid;
    }

    public String getVWIdUuid() {
        return vwIdUuid;
    }

    public void setVWIdUuid(String vwIdUuid) {
        this.vwIdUuid = vwIdUuid;
    }

    /**
     * TextUtils.isEmpty treats null and the empty string alike, so either one gives false.
     */
    public boolean hasVWID() {
        return !TextUtils.isEmpty(vwIdUuid);
    }

    public boolean hasMyVWID() {
        return !TextUtils.isEmpty(myVWUuid);
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isAutoRefresh() {
        return isAutoRefresh;
    }

    public void setIsAutoRefresh(boolean isAutoRefresh) {
        this.isAutoRefresh = isAutoRefresh;
    }


    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isUseHighResolutionImages() {
        return isUseHighResolutionImages;
    }

    public void setUseHighResolutionImages(boolean isUseHighResolutionImages) {
        this.isUseHighResolutionImages = isUseHighResolutionImages;
    }

    public int getConfiguredCarImageSize() {
        return configuredCarImageSize;
    }

    public String getProperty(final String key) {
        return properties.getProperty(key);
    }

    public String getUrbanAirShipChannelId() {
        return urbanAirShipChannelId;
    }

    public void setUrbanAirShipChannelId(String urbanAirShipChannelId) {
        this.urbanAirShipChannelId = urbanAirShipChannelId;
    }
}
