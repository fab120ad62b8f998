/*
 * Reads the serviceHistory array of a JSON object into ServiceRecord entries. Date, type and
 * ownership flag come from each item, and dealer number and name come from its nested
 * servicedByRetailer object. Items lacking servicedByRetailer are built but never added. The
 * result is null when the response is rejected or malformed, or when serviceHistory is missing or
 * empty, so callers must tell null apart from an empty list.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.ServiceRecord;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

public class ServiceHistoryParser extends JsonParser<List<ServiceRecord>> {

    @Override
    public List<ServiceRecord> parse(String response) {
        List<ServiceRecord> result = null;
        if (isParsable(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.optJSONArray("serviceHistory");
                if (jsonArray != null && jsonArray.length() > 0) {
                    // The list exists before the loop, so a JSONException part-way returns the
                    // records already added rather than null.
                    result = new ArrayList<ServiceRecord>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                    	JSONObject serviceItem = (JSONObject) jsonArray.get(i);
                    	if(serviceItem!=null){
                            ServiceRecord serviceRecord = new ServiceRecord();
                            serviceRecord.setServiceDate(serviceItem.optString("serviceDate"));
                            serviceRecord.setServiceType(serviceItem.optString("serviceType"));
                            serviceRecord.setBelongsToOwner(serviceItem.optBoolean("belongsToOwner"));
                            JSONObject servicedByRetailer = serviceItem.optJSONObject("servicedByRetailer");
                            if (servicedByRetailer != null) {
                                serviceRecord.setDealerNo(servicedByRetailer.optString("dealerNo"));
                                serviceRecord.setName(servicedByRetailer.optString("name"));
                                // Records are added only inside this block, so the list can come
                                // back empty, e.g. for two items that both lack
                                // servicedByRetailer.
                                result.add(serviceRecord);
                            }
                    	}
                    }
                }
            } catch (JSONException e) {
                Log.e("Error parsing json response", e);
            }
        }
        return result;
    }
}
