/*
 * Groups the convenience options of a JSON response by top-level key into an ordered map of lists,
 * and reads the separate "convenienceOptionsDetails" object into flags and service codes. Each
 * top-level value is either a single option object or an array of objects whose every member is an
 * option. parseConvenienceOption converts one option object into a ConvenienceOption.
 */
package uk.co.daldazo.myvw.rest.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.service.ConvenienceOption;
import uk.co.daldazo.myvw.model.service.ConvenienceOptions;
import uk.co.daldazo.myvw.util.Log;

/**
 * Parser for parsing a method call to fetch the convenience options.
 */
public class ConvenienceOptionParser extends JsonParser<ConvenienceOptions> {

    @Override
    public ConvenienceOptions parse(String response) {
        if (!isParsable(response)) {
            return null;
        }

        ConvenienceOptions options = new ConvenienceOptions();

        try {
            JSONObject jsonResponse = new JSONObject(response);

            // The map is filled in the order keys() yields them, and LinkedHashMap keeps that
            // order for callers.
            Iterator<String> keys = jsonResponse.keys();

            LinkedHashMap<String, List<ConvenienceOption>> allOptions = new LinkedHashMap<String, List<ConvenienceOption>>();
            List<ConvenienceOption> optionsList;
            while (keys.hasNext()) {
                String key = keys.next();
                optionsList = new ArrayList<ConvenienceOption>();
                // The details entry is read separately after the loop and is never placed in the
                // map; the match ignores case.
                if (key.equalsIgnoreCase("convenienceOptionsDetails")) {
                    continue;
                } else if (jsonResponse.opt(key) != null && jsonResponse.opt(key) instanceof JSONArray) {
                    JSONArray array = (JSONArray) jsonResponse.opt(key);
                    for (int i = 0; i < array.length(); i++) {
                        // getJSONObject throws if an element or member is not an object. The
                        // exception leaves the loop, so setOptions and the details block are both
                        // skipped and the returned object carries neither.
                        JSONObject object = array.getJSONObject(i);

                        // Every member of each array element is treated as one option, e.g.
                        // "loan":[{"a":{...},"b":{...}}] maps "loan" to a list of two options, in
                        // the order the members are iterated.
                        Iterator<String> optionKeys = object.keys();
                        while (optionKeys.hasNext()) {
                            JSONObject optionObj = object.getJSONObject(optionKeys.next());

                            if (optionObj != null) {
                                optionsList.add(parseConvenienceOption(optionObj));
                            }
                        }
                    }
                } else {
                    // A single object becomes a one-item list, e.g. "lift":{...} maps "lift" to
                    // one option. Strings, numbers and other non-object values are left out of the
                    // map entirely.
                    JSONObject object = jsonResponse.optJSONObject(key);
                    if (object != null) {
                        optionsList.add(parseConvenienceOption(object));
                    } else {
                        continue;
                    }
                }

                allOptions.put(key, optionsList);
            }

            options.setOptions(allOptions);

            JSONObject detailsObj = jsonResponse.optJSONObject("convenienceOptionsDetails");
            if (detailsObj != null) {
                options.setRequiresDOB(detailsObj.optBoolean("requiresDOB"));
                options.setServiceCodes(detailsObj.optString("serviceCodes"));
                options.setWaitingJob(detailsObj.optBoolean("waitingJob"));
                options.setMotSelected(detailsObj.optBoolean("isMOTSelected"));
            }
        } catch (JSONException e) {
            Log.e("Error parsing json response", e);
        }

        return options;
    }

    /**
     * Copies one option object field by field. Absent keys take org.json defaults (0, "", false,
     * and NaN for price), so a sparse object yields defaults rather than an error.
     */
    private ConvenienceOption parseConvenienceOption(JSONObject object) {
        ConvenienceOption option = new ConvenienceOption();
        option.setAdditionalInformation(object.optString("additionalInformation"));
        option.setCourtesyLift(object.optBoolean("courtesyLift"));
        option.setCourtesyOption(object.optBoolean("courtesyOption"));
        option.setId(object.optInt("id"));
        option.setRadio(object.optBoolean("isRadio"));
        option.setJobCode(object.optString("jobCode"));
        option.setLeadDate(object.optString("leadDate"));
        option.setLeadTime(object.optInt("leadTime"));
        option.setName(object.optString("name"));
        option.setOrder(object.optInt("order"));
        option.setPrice(object.optDouble("price"));
        option.setRequiresDriversDetails(object.optBoolean("requiresDriversDetails"));
        option.setRequiresCollection(object.optBoolean("requiresCollection"));
        option.setRequiresDelivery(object.optBoolean("requiresDelivery"));
        option.setRequiresInsurance(object.optBoolean("requiresInsurance"));
        option.setSubHeading(object.optString("subHeading"));

        return option;
    }
}
