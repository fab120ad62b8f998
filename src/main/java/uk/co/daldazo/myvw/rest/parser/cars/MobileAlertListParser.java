/*
 * Parses a JSON array of mobile alerts, reusing one MobileAlertParser for every element. A
 * response that isParsable rejects gives null rather than an empty list.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.daldazo.myvw.model.MobileAlert;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

public class MobileAlertListParser extends JsonParser<List<MobileAlert>> {

	@Override
	public List<MobileAlert> parse(String response) {
		if (!isParsable(response)) return null;
		List<MobileAlert> list = null;
		try {
			JSONArray jsonArray = new JSONArray(response);
			MobileAlertParser parser = new MobileAlertParser();
			list = new ArrayList<MobileAlert>();
			for (int i=0; i<jsonArray.length(); i++) {
				// getJSONObject throws for a non-object entry, which ends the loop. Each element
				// is serialised back to text for MobileAlertParser, and whatever it returns, null
				// included, is added.
				MobileAlert element = parser.parse(jsonArray.getJSONObject(i).toString());
				list.add(element);
			}
			return list;
		} catch (JSONException e) {
			Log.e("Error parsing json response", e);
		}
		// alerts parsed before a failing element are still returned
		return list;
	}
}
