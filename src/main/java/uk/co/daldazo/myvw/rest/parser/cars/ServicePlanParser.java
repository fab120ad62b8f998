/*
 * Extracts a single ServicePlan from the first element of the response's servicePlan array,
 * reading product description, start and end dates and contract length. Later elements are
 * ignored. Null is returned when the response is rejected or malformed, or when the array is
 * missing or empty.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.ServicePlan;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

public class ServicePlanParser extends JsonParser<ServicePlan> {

    @Override
    public ServicePlan parse(String response) {
        ServicePlan result = null;
        if (isParsable(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.optJSONArray("servicePlan");
                if (jsonArray != null && jsonArray.length() > 0) {
                    JSONObject jsonPlan = jsonArray.optJSONObject(0);
                    result = new ServicePlan();
                    result.setProduct(jsonPlan.optString("productDescription"));
                    result.setStartDate(jsonPlan.optString("startDate"));
                    result.setEndDate(jsonPlan.optString("endDate"));
                    // optInt gives 0 when contractLength is absent.
                    result.setContractLength(jsonPlan.optInt("contractLength"));
                }
            } catch (JSONException e) {
                Log.e("Error parsing json response", e);
            }
        }
        return result;
    }
}
