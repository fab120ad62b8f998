package uk.co.daldazo.myvw.rest.provider;

import android.text.TextUtils;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.util.DeviceUtils;

/**
 * Base provider: a JSON POST with no URL params; subclasses supply init and the payload.
 */
public abstract class VWProvider<T> implements IBaseProvider<T> {

    private Map<String, String> header;

    public VWProvider() {
        header = new HashMap<>();
    }

    /**
     * Returns map with custom header. All parameters contained in {@code map} will
     * be added to {@code HttpURLConnection}
     */
    @Override
    public Map<String, String> getHeader() {
        // The same map is filled on every call and returned directly, so earlier entries and
        // changes made by callers persist.
        addHeader("User-Agent", getUserAgent());
        addHeader("x-access-device-id", DeviceUtils.getDeviceId());
        if (AppConfig.getInstance().getAccessToken() != null) {
            String token = AppConfig.getInstance().getAccessToken().getToken();
            // Authorization is added only for a non-empty token, e.g. "Bearer abc".
            if (!TextUtils.isEmpty(token)){
                addHeader("Authorization", "Bearer " +token);
            }
        }
        return header;
    }

    /**
     * Returns content type. None if no header should be added.
     */
    @Override
    public String getContentType() {
        return "application/json;charset=utf-8";
    }

    /**
     * Request method to the server, by default it will call POST {@link java.net.HttpURLConnection}
     */
    @Override
    public int getRequestMethod() {
        return Request.Method.POST;
    }

    /**
     * Returns request user agent appended to {@link java.net.HttpURLConnection}
     */
    @Override
    public String getUserAgent() {
        return "vwsaandroid";
    }

    /**
     * Returns params to URL and null otherwise
     */
    @Override
    public Map<String, String> getParams() {
        return null;
    }

    /**
     * Set none, single or multiple header(s)
     */
    public void addHeader(String key, String value) {
        header.put(key, value);
    }
}
