/*
 * Parses a JSON array of retailers by re-serialising each element and handing it to
 * RetailerParser, keeping only retailers that parse and have a non-empty name. It always returns a
 * list, which is empty when nothing qualifies.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

public class RetailerListParser extends JsonParser<List<Retailer>> {

    @Override
    public List<Retailer> parse(String response) {
        List<Retailer> retailers = new ArrayList<Retailer>();
        try {
            RetailerParser retailerParser = new RetailerParser();
            Retailer retailer;
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i ++) {
                String retailerResponse = array.getJSONObject(i).toString();
                retailer = retailerParser.parse(retailerResponse);
                if(retailer != null && !TextUtils.isEmpty(retailer.getName())) {
                    retailers.add(retailer);
                    // Caps the result at five: with eight named entries the loop stops after the
                    // fifth, and the rest are never parsed.
                    if(retailers.size() == 5) {
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException ends the loop, but the retailers gathered so far are still returned.
            Log.e("Error parsing json response", e);
        }
        return retailers;
    }
}
