/*
 * Reads only the first entry of the "financePlan" array into a FinancePlan and returns null when
 * the array is absent or empty. For an array of two plans, the second is ignored. Missing flags
 * default to false through optBoolean.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.FinancePlan;
import uk.co.daldazo.myvw.rest.parser.JsonParser;

public class FinancePlanParser extends JsonParser<FinancePlan> {
	@Override
	public FinancePlan parse(String response) {
		if (!isParsable(response)) {
			return null;
		}
		FinancePlan plan = null;
		try {
			JSONObject rawFinancePlan = new JSONObject(response);
			JSONArray financePlanJSONArray = rawFinancePlan.optJSONArray("financePlan");
			if(financePlanJSONArray != null && financePlanJSONArray.length() > 0) {
				JSONObject financePlanJSON = financePlanJSONArray.optJSONObject(0);
				plan = new FinancePlan();
				plan.setProductDescription(financePlanJSON.optString("productDescription"));
				plan.setStartDate(financePlanJSON.optString("startDate"));
				plan.setEndDate(financePlanJSON.optString("endDate"));
				plan.setFinanceEndOfContractApproaching(financePlanJSON.optBoolean("isFinanceEndOfContractApproaching"));
				plan.setFinanceParityReached(financePlanJSON.optBoolean("isFinanceParityReached"));
			} else {
				return null;
			}
		} catch (JSONException e) {
			// plan is assigned only after the text parses, so malformed JSON prints the trace and
			// returns null.
			e.printStackTrace();
		}
		return plan;
	}
}
