/*
 * Builds an OwnedCar: CarParser fills the common fields, then this class reads ownership flags
 * from the "car" object. It hands the finance plan, service history, service plan and health data
 * to nested parsers and stamps each child with the car's id. Images and service errors come from
 * the top level of the response, not from "car". Unlike the ordered parsers, a JSON error here
 * returns null instead of a partly filled car.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.Features;
import uk.co.daldazo.myvw.model.ServiceRecord;
import uk.co.daldazo.myvw.model.cars.AfterSalesPolk;
import uk.co.daldazo.myvw.model.cars.FinancePlan;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.ServicePlan;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.rest.parser.EVCReportParser;
import uk.co.daldazo.myvw.util.Log;

public class OwnedCarParser extends CarParser<OwnedCar> {
	public OwnedCarParser() {
		// Owned cars use the plain CarDetailsParser.
		super(new OwnedCar(), new CarDetailsParser());
	}

	@Override
	public OwnedCar parse(String response) {
		super.parse(response);
		if (!isParsable(response)) return null;
		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONObject carJson = jsonObject.optJSONObject("car");
			car.setOwnership(carJson.optString("ownership"));
			car.setPurchaseType(carJson.optString("purchaseType"));
			car.setMotDue(carJson.optBoolean("isMotDue"));
			car.setAffectedByEmissionsRecall(carJson.optBoolean("isAffectedByEmissionsRecall"));
			car.setDbgVinMatch(carJson.optBoolean("dbgVinMatch"));
			// Each nested parser receives the whole car object as text and picks out its own key;
			// FinancePlanParser, for example, reads "financePlan".
			FinancePlan financePlan = new FinancePlanParser().parse(carJson.toString());
			if (financePlan != null) {
				financePlan.setCarId(car.getId());
			}
			car.setFinancePlan(financePlan);
			List<ServiceRecord> serviceHistory = new ServiceHistoryParser().parse(carJson.toString());
			// The list is null-checked before its records are stamped with the car id, and a null
			// list is still stored as is.
			if (serviceHistory != null) {
				for (ServiceRecord record : serviceHistory) {
					record.setCarId(car.getId());
				}
			}
			car.setServiceHistory(serviceHistory);
			// The service plan is parsed only when the SERVICE_PLAN feature is on; otherwise the
			// car's service plan is never set here.
			if (AppConfig.getInstance().isEnabled(Features.SERVICE_PLAN)) {
				ServicePlan servicePlan = new ServicePlanParser().parse(carJson.toString());
				if (servicePlan != null) {
					servicePlan.setCarId(car.getId());
				}
				car.setServicePlan(servicePlan);
			}
			JSONObject healthJson = carJson.optJSONObject("health");
			if (healthJson != null) {
				// The last EVC report comes from health.previousInspectionReport, while the
				// after-sales items are parsed from the whole health object.
				JSONObject reportJson = healthJson.optJSONObject("previousInspectionReport");
				if (reportJson != null) {
					EVCReport lastEVCReport = new EVCReportParser().parse(reportJson.toString());
					car.setLastEVCReport(lastEVCReport);
				}
				List<AfterSalesPolk> polks = new AfterSalesPolkListParser().parse(healthJson.toString());
				if (polks != null) {
					for (AfterSalesPolk polk : polks) {
						polk.setCarId(car.getId());
					}
				}
				car.setPolks(polks);
			}
			JSONObject carOwnerJson = carJson.optJSONObject("carOwner");
			if (carOwnerJson != null) {
				car.setDbgId(carOwnerJson.optString("dbgId"));
			}
			JSONObject imagesJson = jsonObject.optJSONObject("images");
			if (imagesJson != null) {
				JSONObject carImagesJson;
				// Picks the "high" or "low" image set according to the configured resolution. Each
				// key of that set is copied with its string value into the image map.
				if (AppConfig.getInstance().isUseHighResolutionImages()) {
					carImagesJson = imagesJson.optJSONObject("high");
				} else {
					carImagesJson = imagesJson.optJSONObject("low");
				}
				if (carImagesJson != null) {
					Iterator<String> it = carImagesJson.keys();
					HashMap<String, String> map = new HashMap<String, String>();
					while (it.hasNext()) {
						String key = it.next();
						String value = carImagesJson.optString(key);
						map.put(key, value);
					}
					car.setImageList(map);
				}
			}
			JSONArray errors = jsonObject.optJSONArray("errors");
			if (errors != null) {
				Map<String, String> errorMap = new HashMap<String, String>();
				// Errors become a map from code to defaultMessage, and a repeated code keeps the
				// later message. Two entries with code "a" and messages "x" then "y" leave
				// {"a":"y"}.
				for (int i=0; i < errors.length(); i++) {
					JSONObject error = errors.getJSONObject(i);
					errorMap.put(error.optString("code"), error.optString("defaultMessage"));
				}
				car.setDbgErrors(errorMap);
			}
		} catch (JSONException e) {
			Log.e("Error parsing json response", e);
			// Any JSON error returns null, dropping what was already parsed.
			return null;
		}
		return car;
	}

	@Override
	protected String getRetailerFieldName() {
		// Owned cars use the servicing-retailer key.
		return "servicedByRetailer";
	}
}
