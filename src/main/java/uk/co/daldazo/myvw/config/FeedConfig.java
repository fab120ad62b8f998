/*
 * Builds HTTPS request URLs for the backend API from relative path constants. Many paths contain
 * %s placeholders that must be filled before the path reaches get, because get does not substitute
 * them. get joins the scheme, the host held in the static authority field and the path, then
 * appends optional query parameters. authority is set by AppConfig.initializeProperties and must
 * be present before get is called. A few constants are complete URLs or begin with a placeholder,
 * so they are not relative paths.
 */
package uk.co.daldazo.myvw.config;

import android.net.Uri;

import java.util.Map;

public class FeedConfig {

    /**
     * Scheme for every URL built by get; the complete-URL constants below carry their own scheme
     * instead.
     */
    private static final String SCHEME = "https";

    public static final String AVAILABILITY = "api/user/booking/availability";
    public static final String BOOKED_SERVICES = "api/user/5.0/users/%s/cars/booked-services";
    public static final String BOOKED_SERVICES_BY_CAR = "api/user/5.0/users/%s/cars/%s/booked-services";
    public static final String CARS_LIST = "api/user/5.0/users/%s/cars?configuredCarDetails=true";
    public static final String CARS_LIST_SUMMARY = "api/user/5.0/users/%s/cars/summary";
    public static final String CAR_DETAILS = "api/user/5.0/users/%s/cars/%s";
    public static final String CONFIGURATION_UPDATE = "api/user/5.0/users/%s/cars/configured/%s";
    /**
     * A complete URL, not a relative path, with eight placeholders to fill before use.
     */
    public static final String CONFIGURED_CAR_IMAGES = "http://carbrand.example/api/image/v2/car/vw/%s/%s/%s/%s/%s/%s/%s/%s.png?context=publish";
    /**
     * Six placeholders, all inside the targetUrl query value.
     */
    public static final String CONFIGURED_CAR_SHORTLINK = "http://www.carbrand.example/s/ref/getShortUrl?targetUrl=http://carbrand.example/configurator/%s/configure/overview/%s/%s/%s/%s/%s";
    /**
     * Complete URL with five placeholders.
     */
    public static final String CONFIGURED_CAR_SPECS_IMAGE = "http://imagecom.carbrand.example/api/image/v2/car/vw/%s/%s/%s/%s/icon/%s.jpg?context=publish";
    public static final String CONVENIENCE_OPTIONS = "api/user/booking/convenience-options?format=mobile";
    public static final String CREATE_USER = "api/user/5.0/users/%s/cars";
    public static final String DELETE_CAR = "api/user/5.0/users/%s/cars/%s";
    public static final String EDIT_CAR = "api/user/5.0/users/%s/cars/%s";
    public static final String GET_VEHICLE_DETAILS = "api/user/5.0/users/%s/cars/details/%s";
    public static final String INSPECTIONS = "api/user/5.0/users/%s/cars/%s/booked-services/inspection/%s";
    public static final String IS_RTC_RETAILER = "api/manheim-service/0.1/manheim/isRTC?dealerNumber=%s";
    public static final String ORDERED_CAR_DETAILS = "api/user/5.0/users/%s/cars/ordered/%s";
    public static final String ORDERED_CAR_MIGRATION = "api/user/5.0/users/%s/cars/ordered/migrate/%s/%s";
    public static final String ORDERED_CAR_NOTIFICATIONS_STATUS = "api/user/5.0/users/%s/cars/%s/notifications";
    public static final String ORDERED_CAR_NOTIFICATIONS_UPDATE = "api/user/5.0/users/%s/cars/%s/notifications/%s";
    public static final String OWNER_DETAILS = "api/user/5.0/users/%s/cars/%s/owner";
    public static final String OWNER_MANUAL = "api/user/5.0/users/%s/cars/%s/owner-manual";
    public static final String REFRESH_TOKEN = "api/authentication/3.0/id/refreshToken";
    public static final String REFRESH_TOKEN_RENEW = "api/authentication/3.0/id/refreshToken/renew";
    public static final String RETAILER_DETAILS_BY_ID = "api/retailer/1.7/retailer/retailerByDealerNumber?max=5&dealerNumber=%s";
    public static final String RETAILER_LOOKUP_BY_LOCATION = "api/retailer/1.7/retailer/nearestRetailersForAddress?max=5&searchTerm=%s";
    public static final String RETAILER_LOOKUP_BY_NAME = "api/retailer/1.7/retailer/retailersByTradingName?max=5&tradingName=%s";
    public static final String SERVICE_BOOKING_BOOK = "api/user/booking/book";
    public static final String SERVICE_BOOKING_CONFIRM = "api/user/booking/confirm";
    public static final String SUBSCRIBE_NOTIFICATION = "api/user/5.0/users/%s/notifications/push/associate";
    public static final String UNSUBSCRIBE_NOTIFICATION = "api/user/5.0/users/%s/notifications/push/disassociate";
    public static final String USER_PROFILE_SSO = "api/user/5.0/users";
    public static final String USER_REGISTRATION = "api/user/5.0/users/register";
    public static final String USER_WITH_ID = "api/user/5.0/users/%s";
    /**
     * The first placeholder is a base address placed before the path, the second fills the load
     * segment.
     */
    public static final String WEB_CONFIGURATOR = "%s/agent/2.0/configuration/load/%s?section=overview";
    public static final String WORK_REQUIRED = "api/user/booking/work-required";

    /**
     * Host for every URL from get; set by AppConfig.initializeProperties and null before that.
     */
    public static String authority;

    private FeedConfig() {

    }

    public static String get(final String path) {
        // Same as the two-argument form, with no query parameters.
        return get(path, null);
    }

    public static String get(final String path, final Map<String, String> parameters) {
        Uri.Builder builder = new Uri.Builder();
        // encodedAuthority inserts the value without escaping, so it must already be a valid host.
        builder.scheme(SCHEME)
                .encodedAuthority(authority);

        builder.appendEncodedPath(path);

        if (parameters != null) {
            // appendQueryParameter escapes each key and value; pairs follow the map's iteration
            // order, and a null map adds no query.
            for (String key : parameters.keySet()) {
                builder.appendQueryParameter(key, parameters.get(key));
            }
        }

        return builder.build().toString();
    }
}
