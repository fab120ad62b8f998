/*
 * Builds a Retailer from one retailer JSON object, then walks its departments array. Each enabled
 * department is parsed with RetailerDepartmentParser, excluded types are dropped, and each kept
 * department is stamped with the retailer's dealer number. The department named exactly "Dealer"
 * also supplies the retailer's own contact and address fields. Any JSONException, such as a
 * missing departments array, makes the whole result null.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.cars.RetailerDepartment;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

public class RetailerParser extends JsonParser<Retailer> {

    @Override
    public Retailer parse(String response) {
        Retailer result = null;
        if (isParsable(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                result = new Retailer();
                result.setName(optString(jsonObject, "name"));
                result.setLatitude(jsonObject.optDouble("latitude"));
                result.setLongitude(jsonObject.optDouble("longitude"));
                result.setFixedPriceService(jsonObject.optBoolean("fixedPriceService"));
                result.setDrivingDistanceInMiles(jsonObject.optDouble("drivingDistanceInMiles"));
                result.setDealerNo(optString(jsonObject, "dealerNumber"));
                JSONObject retailerGroup = jsonObject.optJSONObject("retailerGroup");
                if (retailerGroup != null) {
                    // getString throws when a retailerGroup object exists without a url, and the
                    // catch below then discards the whole retailer.
                    result.setUrl(retailerGroup.getString("url"));
                }
                List<RetailerDepartment> retailerDepartments = new ArrayList<RetailerDepartment>();

                RetailerDepartmentParser retailerDepartmentParser = new RetailerDepartmentParser();

                // getJSONArray requires the key: a retailer with no departments array yields null,
                // not a retailer with an empty list.
                JSONArray jsonArray = jsonObject.getJSONArray("departments");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject department = jsonArray.getJSONObject(i);
                    // optBoolean gives false when enabled is missing, so only departments
                    // explicitly enabled are kept.
                    if (department.optBoolean("enabled") == false) {
                        continue;
                    }
                    RetailerDepartment retailerDepartment = retailerDepartmentParser.parse(department.toString());
                    String name = retailerDepartment.getName();
                    // These four department names are dropped regardless of case, so "RENTAL" and
                    // "rental" are both skipped.
                    if("Commercial".equalsIgnoreCase(name) || "Rental".equalsIgnoreCase(name)|| "Luxury".equalsIgnoreCase(name)|| "Caravelle".equalsIgnoreCase(name)){
                        continue;
                    }
                    retailerDepartment.setDealerNo(result.getDealerNo());
                    retailerDepartments.add(retailerDepartment);
                    // Unlike the filter above, this match is case-sensitive. If several
                    // departments are called "Dealer", each overwrites the retailer fields, so the
                    // last one's values win.
                    if ("Dealer".equals(retailerDepartment.getName())) {
                        result.setContactEmail(optString(department, "contactEmail"));
                        result.setContactName(optString(department, "contactName"));
                        result.setStreet(optString(department, "street"));
                        result.setTown(optString(department, "town"));
                        result.setPostcode(optString(department, "postcode"));
                        result.setDistrict(optString(department, "district"));
                        result.setFax(optString(department, "fax"));
                        result.setTelephone(optString(department, "telephone"));
                        result.setBuildingName(jsonObject.optString("buildingName"));
                    }
                }
                result.setDepartments(retailerDepartments);
            } catch (JSONException e) {
                Log.e("Error parsing json response", e);
                // Clears any partly built retailer, so callers see either a complete object or
                // null.
                result = null;
        }
        }
        return result;
    }

	/**
	 * Returns Java null for a key that is missing or holds JSON null, where plain optString would
	 * still return a string. RetailerListParser skips retailers whose name comes back null or
	 * empty.
	 */
	private String optString(JSONObject jsonObject, String key) {
		String result = null;
		if(!jsonObject.isNull(key)) {
			result = jsonObject.optString(key);
		}
		return result;
	}
}
