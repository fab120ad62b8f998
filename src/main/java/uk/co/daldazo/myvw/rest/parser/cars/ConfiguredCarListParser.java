/*
 * Parses a JSON array of saved configured cars, handing each element's text to a fresh
 * ConfiguredCarParser. The result is never null: a rejected response gives an empty list, and a
 * JSON error returns whatever was collected before it.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

public class ConfiguredCarListParser extends JsonParser<List<ConfiguredCar>> {
	@Override
	public List<ConfiguredCar> parse(String response) {
		List<ConfiguredCar> configuredCars = new ArrayList<ConfiguredCar>();
		if (!isParsable(response)) {
			return configuredCars;
		}
		try {
			JSONArray rawCarList = new JSONArray(response);
					for (int index = 0; index < rawCarList.length(); index++) {
						// optString renders an object element as its JSON text. A null result from
						// ConfiguredCarParser is still added to the list.
						String rawCar = rawCarList.optString(index);
						if (rawCar != null) {
							configuredCars.add(new ConfiguredCarParser().parse(rawCar));
						}
					}
		}
		catch (JSONException e) {
			Log.e("Error parsing json response", e);
		}
		return configuredCars;
	}
}
