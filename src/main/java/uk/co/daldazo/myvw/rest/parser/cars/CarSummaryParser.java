package uk.co.daldazo.myvw.rest.parser.cars;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.rest.parser.JsonParser;

/**
 * Parses the car summary into a map of car id to default tagline.
 */
public class CarSummaryParser extends JsonParser<Map<String, String>> {

    /**
     * Map that will be used to populate responseString data
     */
    private Map<String, String> response = null;

    /**
     * Perform responseString parse
     *
     * @param responseString json responseString data
     */
    @Override
    public Map<String, String> parse(final String responseString) {

        if (!isParsable(responseString)) {
            return null;
        }

        try {
            //Get Root level object
            final JSONObject jSONObject = new JSONObject(responseString);
            // A missing "summary" gives null, whereas present but empty arrays give an empty map.
            final JSONObject summary = jSONObject.optJSONObject("summary");

            //Bail
            if (summary == null) {
                return null;
            }

            // Reset for each parse that gets this far. getSummaryMap writes into it.
            response = new HashMap<>();

            // All three groups share one map. A car id found in several groups keeps the tagline
            // from the last group read, so configured beats ordered and ordered beats current.
            getSummaryMap(summary, "current");
            getSummaryMap(summary, "ordered");
            getSummaryMap(summary, "configured");

        } catch (JSONException exception) {
            exception.printStackTrace();
        }


        return response;
    }

    // Adds the id and default tagline of every car in the given summary array to the response map
    private void getSummaryMap(final JSONObject summary, final String purchaseHistory) {
        // A missing group array is skipped.
        JSONArray rootArray = summary.optJSONArray(purchaseHistory);

        if (rootArray != null ) {
            for (int i = 0; i < rootArray.length(); i++) {
                JSONObject currentObject = rootArray.optJSONObject(i);
                // A car without an id is stored under the empty-string key.
                response.put(currentObject.optString("id"),
                        currentObject.optString("defaultTagline"));
            }
        }
    }
}
