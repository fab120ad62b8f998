/*
 * Turns a JSON response into a CarConfiguration, returning null when the text is not parsable,
 * when the "product", "configuration" or "details" object is absent, or when a JSONException is
 * thrown. Prices, the exterior-front photo, options, upholstery and wheels are each set only when
 * present. The options text goes to ConfigurationOptionsListParser and is then scanned again here.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.CarConfiguration;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

/**
 * Parser for config cars.
 */

public class CarConfigurationParser extends JsonParser<CarConfiguration> {

    @Override
    public CarConfiguration parse(String responseString) {

        if (!isParsable(responseString))
            return null;

        try {
            JSONObject jsonObject = new JSONObject(responseString);

            JSONObject product = jsonObject.optJSONObject("product");
            JSONObject configuration = jsonObject.optJSONObject("configuration");
            JSONObject details = configuration != null ? configuration.optJSONObject("details") : null;

            if (product == null || configuration == null || details == null) {
                return null;
            }

            CarConfiguration config = new CarConfiguration();
            // A product without a "model" object throws here, so the whole parse ends in null.
            config.setDerivativeName(product.getJSONObject("model").optString("title"));

            JSONObject prices = details.optJSONObject("prices");

            if (prices != null) {
                // Each price is set only when its key exists, and optInt gives 0 when "value" is
                // missing or not numeric.
                if (prices.has("retail"))
                    config.setBasePrice(prices.getJSONObject("retail").optInt("value"));

                if (prices.has("extras"))
                    config.setExtrasPrice(prices.getJSONObject("extras").optInt("value"));

                if (prices.has("firstYearFee"))
                    config.setFirstYearFee(prices.getJSONObject("firstYearFee").optInt("value"));
            }

            // Retrieves the external front photo of the configuration. May rely on the 'title' attribute not changing.
            JSONArray images = details.optJSONArray("images");

            if (images != null) {
                for (int i = 0; i < images.length(); i++) {
                    JSONObject image = images.getJSONObject(i);

                    // Only the first image titled exterior-front is used, and the break ends the
                    // scan.
                    if ("exterior-front".equals(image.optString("title"))) {
                        config.setPhotoUrl(image.optString("uri"));
                        break;
                    }
                }
            }

            ConfigurationOptionsListParser configurationOptionsListParser = new ConfigurationOptionsListParser();
            // The null fallback means a missing "options" key skips this whole block.
            final String options = details.optString("options", null);
            if (null != options) {
                config.setConfigurationOptionsList(configurationOptionsListParser.parse(options));


                JSONArray optionsTest = new JSONArray(options);

                // A later visible entry in the same group overwrites an earlier one, so the last
                // visible Upholstery and Wheels titles win.
                for (int i = 0; i < optionsTest.length(); i++) {
                    JSONObject optionsObjectTest = optionsTest.getJSONObject(i);

                    // If "visible" is not a boolean, getBoolean throws and the whole parse ends in
                    // null.
                    if(optionsObjectTest.has("visible") && optionsObjectTest.getBoolean("visible") && "Upholstery".equals(optionsObjectTest.optString("group"))){
                        config.setUpholstery(optionsObjectTest.optString("title"));
                    }
                    else if(optionsObjectTest.has("visible") && optionsObjectTest.getBoolean("visible") && "Wheels".equals(optionsObjectTest.optString("group"))) {
                        config.setWheels(optionsObjectTest.optString("title"));
                    }
                }
            }


            return config;
        } catch (JSONException jsonException) {
            // Any partly filled config is dropped, and the method falls through to return null.
            Log.e("Error parsing json response", jsonException);
        }
        return null;
    }
}
