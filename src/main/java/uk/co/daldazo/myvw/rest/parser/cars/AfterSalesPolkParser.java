/*
 * Maps one after-sales service prediction record onto an AfterSalesPolk, converting its three date
 * strings with a fixed pattern and collecting retailer service ids into an int array. Numeric and
 * text fields use org.json defaults, 0 and empty string, when keys are missing. A JSON error is
 * logged and the partly filled object is returned, so callers can receive a polk with later fields
 * unset.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.AfterSalesPolk;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

/**
 * Parser for after sales Polks.
 */

public class AfterSalesPolkParser extends JsonParser<AfterSalesPolk> {

    /**
     * Date strings must match this pattern exactly, with a space between date and 24-hour time.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    public AfterSalesPolk parse(String responseString) {

        if (!isParsable(responseString)) {
            return null;
        }

        AfterSalesPolk polk = null;

        try {
            JSONObject reader = new JSONObject(responseString);

            polk = new AfterSalesPolk();
            polk.setEventMileageInterval(reader.optInt("EventMileageInterval"));
            polk.setEventBrandName(reader.optString("EventBrandName"));
            polk.setEventDueDateMod(getDate(reader.optString("Event_DueDate")));
            polk.setLastProvidedDateMod(getDate(reader.optString("Last_ProvidedDate")));
            polk.setPredictedEventDescription(reader.optString("PredictedEventDescription"));
            polk.setVehicleKey(reader.optString("VehicleKey"));
            polk.setFirstProvidedDateMod(getDate(reader.optString("First_ProvidedDate")));
            polk.setMappedMvcDescription(reader.optString("MappedMVCDescription"));
            polk.setEventTimeInterval(reader.optInt("EventTimeInterval"));
            polk.setPredictedMileageNextService(reader.optInt("PredictedMileageNextService"));
            polk.setEventCountryCode(reader.optString("EventCountryCode"));
            polk.setPostcode(reader.optString("Postcode"));
            polk.setDbgId(reader.optInt("dbgId"));
            polk.setPredictedEvent(reader.optString("PredictedEvent"));
            polk.setMappedMvc(reader.optString("MappedMVC"));
            polk.setSurname(reader.optString("Surname"));
            // Only "Y" or "y" marks the record current; any other value, including a missing key,
            // gives false.
            polk.setCurrent("Y".equalsIgnoreCase(reader.optString("IsCurrent")));

            JSONArray jsonArray = reader.optJSONArray("retailerServices");

            if (jsonArray != null) {
                // The array has one slot per entry, so an id that fails to parse stays 0:
                // serviceIds "12", "abc", "7" give {12, 0, 7}.
                int[] serviceIds = new int[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // A non-object entry or a missing serviceId throws JSONException, which
                        // escapes to the outer catch and leaves serviceIds unset.
                        JSONObject service = jsonArray.getJSONObject(i);
                        int serviceId = Integer.parseInt(service.getString("serviceId"));
                        serviceIds[i] = serviceId;
                    }catch(NumberFormatException numberFormatException) {
                        Log.e("Error parsing json response", numberFormatException);
                    }
                }

                polk.setServiceIds(serviceIds);
            }
        } catch (JSONException jsonException) {
            Log.e("Error parsing json response", jsonException);
        }
        return polk;
    }

    /**
     * Converts a string to a date.
     *
     * @param dateString The string representation of the date.
     * @return A date object, or if it could not be parsed, <code>null</code>.
     */
    private Date getDate(String dateString) {
        // Each call builds its own formatter, so no SimpleDateFormat instance is shared between
        // calls.
        final SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
        try {
            // A missing key reaches here as an empty string, which fails to parse and yields null.
            return sdf.parse(dateString);
        } catch (ParseException e) {
            Log.e("Error parsing json response", e);
            return null;
        }
    }
}
