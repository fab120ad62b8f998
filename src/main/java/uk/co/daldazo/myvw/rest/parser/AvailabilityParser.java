/*
 * Turns a booking-availability JSON response into a BookingAvailability, copying the
 * "bookingAvailability" and "times" string arrays, a set of service flags and the selected day.
 * Null is returned only when isParsable rejects the text.
 */
package uk.co.daldazo.myvw.rest.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.service.BookingAvailability;
import uk.co.daldazo.myvw.util.Log;

/**
 * Parser for Checking slot availability for new bookings.
 */
public class AvailabilityParser extends JsonParser<BookingAvailability> {

    @Override
    public BookingAvailability parse(String response) {
        if (!isParsable(response)) {
            return null;
        }

        BookingAvailability availability = new BookingAvailability();
        // If the text is not valid JSON, the JSONException is logged and the still-empty
        // BookingAvailability is returned instead of null.
        try {
            JSONObject jsonResponse = new JSONObject(response);

            JSONArray availableDates = jsonResponse.optJSONArray("bookingAvailability");
            // A missing or non-array entry leaves the dates unset rather than set to an empty
            // array; the same holds for times below.
            if (availableDates != null) {
                String[] dates = new String[availableDates.length()];
                for (int i = 0; i < availableDates.length(); i++) {
                    dates[i] = availableDates.optString(i);
                }

                availability.setAvailableDates(dates);
            }

            // parse times
            JSONArray array = jsonResponse.optJSONArray("times");
            if (array != null) {
                String[] times = new String[array.length()];

                for (int i = 0; i < array.length(); i++) {
                    times[i] = array.optString(i);
                }

                availability.setAvailableTimes(times);
            }
            // optBoolean yields false and optString yields "" for absent keys, so missing flags
            // read as not offered.
            availability.setCollection(jsonResponse.optBoolean("collection"));
            availability.setLift(jsonResponse.optBoolean("lift"));
            availability.setLoan(jsonResponse.optBoolean("loan"));
            availability.setDelivery(jsonResponse.optBoolean("delivery"));
            availability.setAvailable(jsonResponse.optBoolean("available"));
            availability.setSelectedDay(jsonResponse.optString("date"));

        } catch (JSONException e) {
            Log.e("Error parsing json response", e);
        }

        return availability;
    }

}
