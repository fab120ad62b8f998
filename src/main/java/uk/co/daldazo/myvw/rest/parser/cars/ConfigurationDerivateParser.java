/*
 * Builds a ConfigurationDerivative from a JSON response describing one car derivative. It copies
 * fields from the nested engine, trim, model, transmission, performance, environmental, dimensions
 * and tax objects, plus a few top-level values. Each nested object is optional, and fields under
 * an absent object are left unset. Malformed JSON is logged and yields null, as does a response
 * rejected by the inherited isParsable check.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.ConfigurationDerivative;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

public class ConfigurationDerivateParser extends JsonParser<ConfigurationDerivative> {
	@Override
	public ConfigurationDerivative parse(String response) {
		// The inherited check runs before any JSON is built, and a rejected response returns null
		// rather than an empty model.
		if (!isParsable(response)) {
			return null;
		}
		try {
			JSONObject productJson = new JSONObject(response);
			ConfigurationDerivative product = new ConfigurationDerivative();
			// optJSONObject gives null when a key is missing or is not an object, so each group
			// below is guarded and absent sections are skipped instead of throwing.
			JSONObject engineJson = productJson.optJSONObject("engine");
			JSONObject trimJson = productJson.optJSONObject("trim");
			JSONObject modelJson = productJson.optJSONObject("model");
			JSONObject transmissionJson = productJson.optJSONObject("transmission");
			JSONObject performanceJson = productJson.optJSONObject("performance");
			JSONObject environmentalJson = productJson.optJSONObject("environmental");
			JSONObject dimensionsJson = productJson.optJSONObject("dimensions");
			JSONObject taxJson = productJson.optJSONObject("tax");
			if (engineJson != null) {
				product.setFuelType(engineJson.optString("fuelTypeName"));
				product.setEngineName(engineJson.optString("name"));
			}
			if (trimJson != null) {
				product.setTrimTitle(trimJson.optString("title"));
			}
			if (modelJson != null) {
				product.setModelTitle(modelJson.optString("title"));
				// optInt falls back to 0 when "id" is absent or not numeric.
				product.setModelId(modelJson.optInt("id"));
			}
			if (transmissionJson != null) {
				product.setTransmissions(transmissionJson.optString("typeName"));
			}
			if (performanceJson != null) {
				// optDouble yields NaN, not 0, when acceleration is missing.
				product.setAcceleration(performanceJson.optDouble("acceleration"));
				product.setMaxSpeed(performanceJson.optInt("maxSpeed"));
				// Torque and power are read only when a performance object also exists, so an
				// engine object alone sets just the fuel type and name.
				if (engineJson != null) {
					product.setMaxTorque(engineJson.optInt("torqueLb"));
					product.setMaxTorqueInRpm(engineJson.optInt("torqueRpm"));
					product.setMaxPower(engineJson.optInt("power"));
					product.setMaxPowerInRpm(engineJson.optInt("powerRpm"));
				}
			}
			if (environmentalJson != null) {
				JSONObject urbanJson = environmentalJson.optJSONObject("urban");
				JSONObject extraUrbanJson = environmentalJson.optJSONObject("extraUrban");
				JSONObject combinedJson = environmentalJson.optJSONObject("combined");
				if (urbanJson != null) {
					product.setMileageForUrban(urbanJson.optString("mpg"));
				}
				if (extraUrbanJson != null) {
					product.setMileageForExtraUrban(extraUrbanJson.optString("mpg"));
				}
				if (combinedJson != null) {
					product.setMileageForCombined(combinedJson.optString("mpg"));
				}
				product.setCo2Emissions(environmentalJson.optInt("emissions"));
				product.setCo2EmissionsClass(environmentalJson.optString("emissionsControlTypeId"));
				product.setEfficiencyLevel(environmentalJson.optString("efficiencyLevelId"));
			}
			if (dimensionsJson != null) {
				product.setWidth(dimensionsJson.optInt("width"));
				product.setHeight(dimensionsJson.optInt("height"));
				product.setLength(dimensionsJson.optInt("length"));
			}
			if (taxJson != null) {
				product.setFirstYearFee(taxJson.optDouble("firstYearFee"));
			}
			product.setNumberOfDoors(productJson.optInt("numberOfDoors"));
			String efficiencyLevelName = productJson.optString("efficiencyLevelName");
			// The substring match ignores case, so "BlueMotion Technology" sets the flag, and any
			// other value leaves it untouched.
			if (efficiencyLevelName != null && efficiencyLevelName.toLowerCase().contains("bluemotion")) {
				product.setBlueMotion(true);
			}
			return product;
		}
		catch (JSONException e) {
			// The failure is swallowed here, so callers get the same null as for an unparsable
			// response.
			Log.e("Error parsing json response", e);
		}
		return null;
	}
}
