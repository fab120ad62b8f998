package uk.co.daldazo.myvw.rest.provider;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.util.Log;

/**
 * Sends any map as a flat JSON object; init throws if the map itself is null.
 */
public class SimpleJsonProvider extends VWProvider<Map<String, Object>> {
    private JSONObject parent;

    /**
     * Initialize the provider, init should be called before provider is used. All parameters with
     * {@code map} will be send to a server in json. If {@code null} value is provided
     * it will skip the pair.
     *
     * @param map A map to create json object from.
     */
    @Override
    public void init(Map<String, Object> map) {
        parent = new JSONObject();
        try {
            for (String key : map.keySet()) {
                // org.json removes a key whose value is null, which is how null pairs are skipped.
                parent.put(key, map.get(key));
            }
        } catch (JSONException e) {
            Log.e("Error while creating json", e);
        }
    }

    /**
     * Returns payload for post request and null otherwise
     */
    @Override
    public byte[] getPayload() {
        if (parent == null) {
            return null;
        }
        // getBytes uses the default charset, UTF-8 on Android, matching the declared content type.
        return parent.toString().getBytes();
    }
}
