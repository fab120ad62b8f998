package uk.co.daldazo.myvw.rest.parser.cars;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.AfterSalesPolk;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

/**
 * Parser for the after sales polks of a car: the "polks" array of the car's "health" object.
 */
public class AfterSalesPolkListParser extends JsonParser<List<AfterSalesPolk>> {

    private static final String KEY_POLKS = "polks";

    @Override
    public List<AfterSalesPolk> parse(String response) {
        if (!isParsable(response)) {
            return null;
        }
        List<AfterSalesPolk> polks = null;
        try {
            JSONArray jsonArray = new JSONObject(response).optJSONArray(KEY_POLKS);
            if (jsonArray == null) {
                return null;
            }
            AfterSalesPolkParser parser = new AfterSalesPolkParser();
            polks = new ArrayList<AfterSalesPolk>();
            for (int i = 0; i < jsonArray.length(); i++) {
                AfterSalesPolk polk = parser.parse(jsonArray.getJSONObject(i).toString());
                if (polk == null || polk.getEventType() == null) {
                    // Polks are sorted by event type, so one without a known type is left out
                    Log.w("Skipping polk with unknown event " + (polk == null ? null : polk.getPredictedEvent()));
                    continue;
                }
                // The element parser sets neither the id nor the event type
                polk.setId(polk.getVehicleKey() + "_" + polk.getPredictedEvent() + "_" + i);
                polk.setEventTypeId(polk.getPredictedEvent());
                polk.setPredictedEventType(polk.getEventType());
                polks.add(polk);
            }
        } catch (JSONException e) {
            Log.e("Error parsing json response", e);
        }
        return polks;
    }
}
