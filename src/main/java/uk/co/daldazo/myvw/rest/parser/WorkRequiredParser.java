package uk.co.daldazo.myvw.rest.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.WorkRequired;
import uk.co.daldazo.myvw.service.booking.Service;
import uk.co.daldazo.myvw.util.Log;

public class WorkRequiredParser extends JsonParser<WorkRequired> {

	/**
	 * Set by parse and read by parseServicesGroup, so parseServicesGroup depends on an earlier
	 * parse on this instance.
	 */
	private JSONObject jsonRoot;

	/**
	 * Parse JSON work required
	 * 
	 * @param json
	 *            json to be parsed
	 * @return a work required object, or null if it could not be parsed
	 */
	public WorkRequired parse(String json) {

		// Stays null unless the root object parses, so a null return means the body itself was
		// rejected.
		WorkRequired workRequired = null;

		if (!isParsable(json)) {
			return workRequired;
		}

		try {

			// Root for the job
			jsonRoot = new JSONObject(json);
			workRequired = new WorkRequired();

			// Emission services
			workRequired
					.setEmissionsServices(parseServicesGroup("Emissions Service Action"));
			workRequired.setSeasonalOffers(parseServicesGroup("Seasonal Offers"));
			
			// Service and MOT
			workRequired.setServiceAndMot(parseServicesGroup("Servicing and MOT testing"));			

			// Routine
			workRequired.setRoutineWorks(parseServicesGroup("Scheduled maintenance"));

			// Check unplanned
			workRequired.setUnPlannedWorks(parseServicesGroup("Unscheduled maintenance"));

		} catch (JSONException jsonException) {
			Log.e("Error while parsing json", jsonException);
			// A bad element in any group discards every group, not just the one being read.
			return null;
		}
		return workRequired;
	}

	/**
	 * Parses a named group of service categories from the root object.
	 * 
	 * @param groupName
	 *            name of the group array in the root object
	 * @return a list of categories, each a list of services
	 */
	public List<List<Service>> parseServicesGroup(String groupName)
			throws JSONException {
		// Each group is an array of categories, and each category is an array of service objects.
		List<List<Service>> listOfWork = new ArrayList<List<Service>>();

		JSONArray jaUnPlannedWorks = jsonRoot.optJSONArray(groupName);

		// A missing group gives an empty list rather than null.
		for (int loop = 0; jaUnPlannedWorks != null && loop < jaUnPlannedWorks.length(); loop++) {

			JSONArray jaCategory = jaUnPlannedWorks.optJSONArray(loop);
			List<Service> category = new ArrayList<Service>();

			for (int element = 0; element < jaCategory.length(); element++) {
				// getJSONObject throws on a non-object element, which makes parse return null.
				category.add(parseServiceRecord(jaCategory.getJSONObject(element)));
			}
			listOfWork.add(category);
		}

		return listOfWork;
	}

	private Service parseServiceRecord(JSONObject curentObject) {

		if (curentObject == null) {
			return null;
		}

		Service service = new Service();

		service.setAdditionalInformation(curentObject.optString("additionalInformation"));
		service.setCategory(curentObject.optInt("category"));
		service.setEngineCode(curentObject.optString("engineCode"));
		service.setGroupOrder(curentObject.optString("groupOrder"));
		service.setId(curentObject.optInt("id"));
		service.setIsRadio(curentObject.optBoolean("isRadio"));
		service.setJobCode(curentObject.optString("jobCode"));
		service.setLabourHours(curentObject.optInt("labourHours"));
		service.setMot(curentObject.optBoolean("mot"));
		service.setName(curentObject.optString("name"));
		service.setPeriodicityDescription(curentObject.optString("periodicityDescription"));
		// Defaults to -1 when absent or not numeric, so a missing price can be told apart from a
		// price of zero.
		service.setPrice(curentObject.optDouble("price", -1));
		service.setServiceId(curentObject.optInt("serviceId"));
		service.setSubHeading(curentObject.optString("subHeading"));
		service.setType(curentObject.optString("type"));
		// Missing typeOrder defaults to 0.
		service.setTypeOrder(curentObject.optInt("typeOrder", 0));

		return service;
	}
}
