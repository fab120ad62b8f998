/*
 * Serialises a ConfiguredCar into the body {"data": {...}}, sending the car's id as uuid and its
 * derivative id as derivative. When a getter returns null, put drops that key. getPayload returns
 * null until init has run.
 */
package uk.co.daldazo.myvw.rest.provider;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.util.Log;

public class ConfiguredCarProvider extends VWProvider<ConfiguredCar> {
	private JSONObject parent;

	@Override
	public void init(ConfiguredCar configuredCar) {
		parent = new JSONObject();
		try {
			JSONObject data = new JSONObject();
			data.put("upholstery", configuredCar.getUpholstery());
			data.put("model", configuredCar.getModel());
			data.put("paint", configuredCar.getPaint());
			data.put("derivative", configuredCar.getDerivativeId());
			data.put("price", configuredCar.getPrice());
			data.put("name", configuredCar.getName());
			data.put("uuid", configuredCar.getId());
			data.put("trim", configuredCar.getTrim());
			data.put("options", configuredCar.getOptions());
			parent.put("data", data);
		} catch (JSONException e) {
			// On failure parent holds no data key, so the payload is "{}".
			Log.e("Error while creating json", e);
		}
	}

	@Override
	public byte[] getPayload() {
		if (parent == null)
			return null;
		return parent.toString().getBytes();
	}
}
