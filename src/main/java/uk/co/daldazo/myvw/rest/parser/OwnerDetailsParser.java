/*
 * Extracts the postcode, last name and car id from the "owner" object of a response into an
 * OwnerDetails. Null is returned when there is no owner object or the text is not valid JSON.
 */
package uk.co.daldazo.myvw.rest.parser;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.OwnerDetails;
import uk.co.daldazo.myvw.util.Log;

/**
 * Parser for parsing the response of the owner details api.
 */
public class OwnerDetailsParser extends JsonParser<OwnerDetails> {

    @Override
    public OwnerDetails parse(String response) {
        if (!isParsable(response)) {
            return null;
        }

        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONObject owner = jsonResponse.optJSONObject("owner");
            if (owner == null) {
                return null;
            }

            OwnerDetails details = new OwnerDetails();
            // Missing fields within owner become empty strings rather than null.
            details.setPostCode(owner.optString("postCode"));
            details.setLastName(owner.optString("lastName"));
            details.setCarId(owner.optString("carId"));

            return details;
        } catch (JSONException e) {
            Log.e("Error while parsing json", e);
        }

        return null;
    }

}
