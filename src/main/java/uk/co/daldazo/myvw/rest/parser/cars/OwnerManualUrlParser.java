/*
 * Returns the "ownerManual" string from a links response, or null when the text is rejected or
 * malformed.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

public class OwnerManualUrlParser extends JsonParser<String> {

	@Override
	public String parse(String response) {
		if (!isParsable(response)) {
			return null;
		}
		try {
			JSONObject rawOwnerManualLinks = new JSONObject(response);
			// optString gives an empty string, not null, when the key is missing.
			return rawOwnerManualLinks.optString("ownerManual");
		} catch (JSONException e) {
			Log.e("Error parsing json response", e);
		}
		return null;
	}
}
