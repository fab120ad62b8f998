/*
 * Maps one option JSON object onto a ConfigurationOption, copying its flat fields, deriving a
 * category from the category path, and reading the nested price and image. Malformed JSON prints a
 * stack trace and returns null.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.ConfigurationOption;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Utils;

public class ConfigurationOptionsParser extends JsonParser<ConfigurationOption> {
	@Override
	public ConfigurationOption parse(String response) {
		if (!isParsable(response)) {
			return null;
		}
		try {
			JSONObject optionJson = new JSONObject(response);
			ConfigurationOption option = new ConfigurationOption();
			option.setAvailability(optionJson.optString("availability"));
			option.setDescription(optionJson.optString("description"));
			option.setCode(optionJson.optString("code"));
			option.setTitle(optionJson.optString("title"));
			option.setGroup(optionJson.optString("group"));
			option.setKeyFeature(optionJson.optBoolean("keyFeature"));
			String category = optionJson.optString("categoryPath");
			// Category is cleared first, so it stays null unless the path has at least two
			// slashes. The text between the first and second slash becomes the category:
			// "/Exterior/Wheels" has slashes at 0 and 9, so substring(1, 9) gives "Exterior",
			// while "Exterior/Wheels" has no second slash and gives null.
			option.setCategory(null);
			if (!Utils.isNullOrEmpty(category)) {
				int beginIndex = category.indexOf("/");
				if (beginIndex != -1 ) {
					int endIndex = category.indexOf("/", beginIndex + 1);
					if (endIndex != -1) {
						option.setCategory(category.substring(beginIndex + 1, endIndex));
					}
				}
			}
			option.setGroup(optionJson.optString("group"));
			JSONObject priceJson = optionJson.optJSONObject("price");
			if (priceJson != null) {
				// optInt gives 0 when the price value is missing.
				option.setPrice(priceJson.optInt("value"));
			}
			JSONObject imagesJson = optionJson.optJSONObject("images");
			if (imagesJson != null) {
				option.setImageUrl(imagesJson.optString("uri"));
			}
			return option;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
