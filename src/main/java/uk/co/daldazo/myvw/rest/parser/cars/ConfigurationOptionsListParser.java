/*
 * Turns a JSON array response into a list of configuration options. Each element goes to
 * ConfigurationOptionsParser as a string, and the non-null results are kept in order.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.daldazo.myvw.model.cars.ConfigurationOption;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

/**
 * Parser for the "options" array of a car configuration.
 */
public class ConfigurationOptionsListParser extends JsonParser<List<ConfigurationOption>> {

    @Override
    public List<ConfigurationOption> parse(String response) {
        if (!isParsable(response)) {
            return null;
        }
        // Created before the try so that a JSONException returns the options parsed so far rather
        // than null. An object response, which isParsable accepts, gives an empty list, and a
        // non-object element stops the loop at that point. Null comes only from unparsable input.
        List<ConfigurationOption> options = new ArrayList<ConfigurationOption>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            ConfigurationOptionsParser parser = new ConfigurationOptionsParser();
            for (int i = 0; i < jsonArray.length(); i++) {
                ConfigurationOption option = parser.parse(jsonArray.getJSONObject(i).toString());
                if (option != null) {
                    options.add(option);
                }
            }
        } catch (JSONException e) {
            Log.e("Error parsing json response", e);
        }
        return options;
    }
}
