/*
 * Turns a saved car response into a ConfiguredCar, taking header fields from the "car" object and
 * summary fields from its "data" object. The "carDetails" object then goes to
 * CarConfigurationParser, and its "product" object goes to ConfigurationDerivateParser. Both child
 * results are stamped with the car's id so they link back to it. Error codes listed under
 * carDetails set the invalid and unavailable flags.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.enums.CarTypes;
import uk.co.daldazo.myvw.model.cars.CarConfiguration;
import uk.co.daldazo.myvw.model.cars.ConfigurationDerivative;
import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

public class ConfiguredCarParser extends JsonParser<ConfiguredCar> {
	/**
	 * These are error codes reported by the configuration service; any of the four in the
	 * unavailable check marks the car unavailable.
	 */
	private static final String COMMUNICATION_ERROR_CODE = "car.configuration.api.communication.error";
	private static final String JSON_NOT_READABLE_ERROR_CODE = "car.configuration.api.error.json.response.not.readable";
	private static final String INVALID_CAR_ERROR_CODE = "car.configuration.api.car.does.not.exist";
	private static final String CONFIGURATION_API_ERROR_CODE = "car.configuration.api.error";
	/**
	 * This holds the same string as INVALID_CAR_ERROR_CODE, so that code sets both the invalid and
	 * the unavailable flag.
	 */
	private static final String CONFIGURATION_API_PRODUCT_ERROR_CODE = "car.configuration.api.car.does.not.exist";

	@Override
	public ConfiguredCar parse(String response) {
		if (!isParsable(response)) {
			return null;
		}
		ConfiguredCar car = null;
		try {
			// getJSONObject throws when "car" is absent. Control then reaches the catch while car
			// is still null, so the caller gets null.
			JSONObject rawCar = new JSONObject(response).getJSONObject("car");
			JSONObject dataJson = rawCar.optJSONObject("data");
			JSONObject carDetailsJson = rawCar.optJSONObject("carDetails");
			car = new ConfiguredCar();
			// Every car this parser builds is tagged with the CONFIGURED status name.
			car.setCarStatus(CarTypes.CONFIGURED.name());
			car.setId(rawCar.optString("id"));
			car.setDisplayName(rawCar.optString("displayName"));
			car.setUserId(rawCar.optString("userId"));
			car.setDateCreated(rawCar.optString("dateCreated"));
			if (dataJson != null) {
				car.setUpholstery(dataJson.optString("upholstery"));
				car.setModel(dataJson.optString("model"));
				car.setName(dataJson.optString("name"));
				car.setPaint(dataJson.optString("paint"));
				car.setPrice(dataJson.optInt("price"));
				car.setDerivativeId(dataJson.optString("derivative"));
				car.setTrim(dataJson.optString("trim"));
				car.setOptions(dataJson.optString("options"));
				car.setModel(dataJson.optString("model"));
				car.setBrochureUrl(dataJson.optString("brochure"));
				car.setShortLink(dataJson.optString("shortCode"));
			}
			if (carDetailsJson != null) {
				// The nested parsers take response text, so the sub-object is serialised and
				// parsed again.
				CarConfiguration carConfiguration = new CarConfigurationParser().parse(carDetailsJson.toString());
				if (carConfiguration != null) {
					carConfiguration.setConfiguredCarID(car.getId());
				}
				car.setConfiguration(carConfiguration);
				JSONObject productJson = carDetailsJson.optJSONObject("product");
				JSONArray errorsJson = carDetailsJson.optJSONArray("errors");
				if (productJson != null) {
					ConfigurationDerivative derivative = new ConfigurationDerivateParser().parse(productJson.toString());
					derivative.setId(car.getId());
					car.setDerivative(derivative);
				}
				if (errorsJson != null) {
					for(int i = 0; i < errorsJson.length(); i++){
						// getJSONObject throws on a non-object entry; the catch then returns the
						// car with the fields set so far.
						JSONObject error = errorsJson.getJSONObject(i);
						String errorCode = error.optString("code");
						if (INVALID_CAR_ERROR_CODE.equals(errorCode)) {
							car.setInvalid(true);
						}
						if (COMMUNICATION_ERROR_CODE.equals(errorCode) || JSON_NOT_READABLE_ERROR_CODE.equals(errorCode) ||
								CONFIGURATION_API_ERROR_CODE.equals(errorCode) || CONFIGURATION_API_PRODUCT_ERROR_CODE.equals(errorCode)) {
							car.setUnavailable(true);
						}
					}
				}
			}
		}
		catch (JSONException e) {
			Log.e("Error parsing json response", e);
		}
		return car;
	}
}
