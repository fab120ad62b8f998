/*
 * Extends the generic car details parsing with the ordered car's upholstery, colour and year, read
 * from the response's "carDetails" object.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.OrderedCarDetails;
import uk.co.daldazo.myvw.util.Log;

public class OrderedCarDetailsParser extends CarDetailsParser {

	public OrderedCarDetailsParser() {
		// Stores an OrderedCarDetails in the inherited details field before any parse. The cast
		// below throws ClassCastException if the base parse returns anything else.
		details = new OrderedCarDetails();
	}

	@Override
	public OrderedCarDetails parse(String response) {
		if (!isParsable(response)) return null;
		// This local variable shadows the inherited details field.
		OrderedCarDetails details = (OrderedCarDetails) super.parse(response);
		try {
			JSONObject detailsJson = new JSONObject(response).optJSONObject("carDetails");
			if (detailsJson != null) {
				details.setUpholstery(detailsJson.optString("upholstery"));
				details.setColour(detailsJson.optString("colour"));
				details.setYear(detailsJson.optString("year"));
			}
		} catch (JSONException e) {
			Log.e("Error parsing json response", e);
		}
		return details;
	}
}
