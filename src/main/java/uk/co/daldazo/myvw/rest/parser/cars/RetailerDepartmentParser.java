/*
 * Turns one retailer-department JSON object into a RetailerDepartment, reading the top-level
 * contact and address fields plus the nested departmentType and openingHours objects when present.
 * Fields are read with opt lookups, so a missing key gives an empty string, zero, false or NaN
 * instead of failing. The result is null when the inherited isParsable check rejects the response
 * or the text is not a JSON object. RetailerParser feeds it one department at a time.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.RetailerDepartment;
import uk.co.daldazo.myvw.rest.parser.JsonParser;

public class RetailerDepartmentParser extends JsonParser<RetailerDepartment> {

    @Override
    public RetailerDepartment parse(String response) {
        RetailerDepartment retailerDepartment = null;
        if (isParsable(response)) {
            try {
                // Only this constructor can throw JSONException here, and it runs before
                // retailerDepartment is assigned, so malformed text such as "[1]" returns null
                // rather than a half-filled object.
                JSONObject jsonObject = new JSONObject(response);
                retailerDepartment = new RetailerDepartment();
                retailerDepartment.setId(jsonObject.optString("id"));
                retailerDepartment.setTelephone(jsonObject.optString("telephone"));
                // The contactEmail key feeds both setEmail here and setContactEmail below, so
                // those two fields always carry the same value.
                retailerDepartment.setEmail(jsonObject.optString("contactEmail"));
                retailerDepartment.setFax(jsonObject.optString("fax"));

                // departmentType supplies the department's name and numeric type id;
                // RetailerParser filters and matches departments on this name.
                JSONObject departmentObject = jsonObject.optJSONObject("departmentType");
                if(departmentObject!= null){
                    retailerDepartment.setName(departmentObject.optString("name"));
                    // optInt gives 0 when the id is absent or not a number.
                    retailerDepartment.setDepartmentTypeId(departmentObject.optInt("id"));
                }
                // Each weekday from Monday to Saturday gets an open and a close string; no Sunday
                // keys are read, and without openingHours none of the twelve setters runs.
                JSONObject openingHours = jsonObject.optJSONObject("openingHours");
                if (openingHours != null) {
                    retailerDepartment.setFriClose(openingHours.optString("friClose"));
                    retailerDepartment.setFriOpen(openingHours.optString("friOpen"));
                    retailerDepartment.setMonClose(openingHours.optString("monClose"));
                    retailerDepartment.setMonOpen(openingHours.optString("monOpen"));
                    retailerDepartment.setSatClose(openingHours.optString("satClose"));
                    retailerDepartment.setSatOpen(openingHours.optString("satOpen"));
                    retailerDepartment.setThuClose(openingHours.optString("thuClose"));
                    retailerDepartment.setThuOpen(openingHours.optString("thuOpen"));
                    retailerDepartment.setTueClose(openingHours.optString("tueClose"));
                    retailerDepartment.setTueOpen(openingHours.optString("tueOpen"));
                    retailerDepartment.setWedClose(openingHours.optString("wedClose"));
                    retailerDepartment.setWedOpen(openingHours.optString("wedOpen"));
                }
                retailerDepartment.setBuildingName(jsonObject.optString("buildingName"));
                retailerDepartment.setContactEmail(jsonObject.optString("contactEmail"));
                retailerDepartment.setContactName(jsonObject.optString("contactName"));
                retailerDepartment.setCounty(jsonObject.optString("county"));
                retailerDepartment.setDistrict(jsonObject.optString("district"));
                retailerDepartment.setEnabled(jsonObject.optBoolean("enabled"));

                // optDouble yields NaN for a missing or non-numeric coordinate, so callers must
                // test for NaN rather than zero.
                retailerDepartment.setGeoCodeLatitude( jsonObject.optDouble("geoCodeLatitude"));
                retailerDepartment.setGeoCodeLongitude(jsonObject.optDouble("geoCodeLongitude"));
                retailerDepartment.setPostcode(jsonObject.optString("postcode"));
                retailerDepartment.setPostcodeIn(jsonObject.optString("postcodeIn"));
                retailerDepartment.setPostcodeOut(jsonObject.optString("postcodeOut"));
                retailerDepartment.setTown(jsonObject.optString("town"));
                retailerDepartment.setStreet(jsonObject.optString("street"));
                retailerDepartment.setTradingName(jsonObject.optString("tradingName"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return retailerDepartment;
    }
}
