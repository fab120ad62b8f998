/*
 * Follows the same flow as OrderedCarParser for an order that is still pending, but adds only the
 * order number on top of the fields CarParser fills.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.util.Log;

public class OrderedPendingCarParser extends CarParser<OrderedCar> {

	public OrderedPendingCarParser() {
		super(new OrderedCar(), new OrderedCarDetailsParser());
	}

	@Override
	protected String getRetailerFieldName() {
		// Uses the supplying-retailer key, as OrderedCarParser does.
		return "suppliedByRetailer";
	}

	@Override
	public OrderedCar parse(String response) {
		super.parse(response);
		if (!isParsable(response)) return null;
		try {
			JSONObject carJson = new JSONObject(response).optJSONObject("car");
			car.setOrderNumber(carJson.optString("orderNumber"));
		} catch (JSONException e) {
			Log.e("Error parsing json response", e);
		}
		return car;
	}

}
