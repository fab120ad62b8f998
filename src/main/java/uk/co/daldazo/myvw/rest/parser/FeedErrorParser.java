/*
 * Reads the "errors" array of a JSON error response into RestError objects holding each entry's
 * code and defaultMessage.
 */
package uk.co.daldazo.myvw.rest.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.util.Log;

public class FeedErrorParser extends JsonParser<List<RestError>> {

    @Override
    public List<RestError> parse(String response) {
        if (!isParsable(response)) {
            return null;
        }

        List<RestError> errors = new ArrayList<RestError>();

        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray dealerInfo = jsonResponse.optJSONArray("errors");
            // A missing "errors" array returns null, unlike malformed JSON, which returns an empty
            // list.
            if (dealerInfo == null) {
                return null;
            }

            for (int i = 0; i < dealerInfo.length(); i++) {
                // getJSONObject throws for a non-object entry; the handler then returns the errors
                // collected before it, e.g. two of three.
                JSONObject errorObj = dealerInfo.getJSONObject(i);
                RestError error = new RestError();
                error.setCode(errorObj.optString("code"));
                error.setMessage(errorObj.optString("defaultMessage"));

                errors.add(error);
            }
        } catch (JSONException e) {
            Log.e("Error parsing json response", e);
        }

        return errors;
    }
}
