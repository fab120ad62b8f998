/*
 * Wraps a string map as the request body {"details": {...}}, writing empty or null values as JSON
 * null so that every key is still present. getPayload returns null before init and the serialised
 * bytes afterwards.
 */
package uk.co.daldazo.myvw.rest.provider;

import android.text.TextUtils;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.util.Log;

public class AccountProvider extends VWProvider<Map<String, String>> {

	private JSONObject parent;

	@Override
	public void init(Map<String, String> subscriberModel) {
		parent = new JSONObject();

		try {
			final JSONObject details = new JSONObject();
			final Set<String> keySet = subscriberModel.keySet();

			for (final String key : keySet) {
				final String value = subscriberModel.get(key);

				if (TextUtils.isEmpty(value)) {
					details.put(key, JSONObject.NULL);

				} else {
					details.put(key, value);
				}
			}

			parent.put("details", details);

		} catch (JSONException e) {
			// On failure parent holds no details key, so the payload becomes "{}".
			Log.e("Error while creating json body", e);
		}
	}

	@Override
	public byte[] getPayload() {
		if (parent == null)
			return null;
		return parent.toString().getBytes();
	}

}
