/*
 * Copies a retailer JSON object's dealer number, name, address, email and telephone into a
 * Retailer, using empty strings for missing keys. Input rejected by isParsable gives null, and a
 * JSON error is printed rather than logged.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.rest.parser.JsonParser;

/**
 * Retailer parser.
 */

public class CarRetailerParser extends JsonParser<Retailer> {

    @Override
    public Retailer parse(String responseString) {

        if (!isParsable(responseString))
            return null;

        Retailer retailer = null;
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            // The Retailer is only created after the JSON is read, so malformed text leaves the
            // result null.
            retailer = new Retailer();
            retailer.setDealerNo(jsonObject.optString("dealerNo"));
            retailer.setBuildingName(jsonObject.optString("buildingName"));
            retailer.setCounty(jsonObject.optString("county"));
            retailer.setContactEmail(jsonObject.optString("contactEmail"));
            retailer.setName(jsonObject.optString("contactName"));
            retailer.setStreet(jsonObject.optString("street"));
            retailer.setName(jsonObject.optString("name"));
            retailer.setTown(jsonObject.optString("town"));
            retailer.setPostcode(jsonObject.optString("postcode"));
            retailer.setDistrict(jsonObject.optString("district"));
            retailer.setTelephone(jsonObject.optString("telephone"));
        } catch (JSONException e) {
            // The stack trace goes to standard error, not to Log like the other parsers.
            e.printStackTrace();
        }
        return retailer;
    }


}
