/*
 * Reads the carDetails object of a car JSON into a CarDetails, copying registration, VIN, model
 * and engine fields as strings, with empty strings for missing keys. The result object is a field
 * created with the parser, so each call fills and returns that same instance. A missing carDetails
 * object returns it unchanged rather than null, and a JSON error is logged before it is returned.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

public class CarDetailsParser extends JsonParser<CarDetails> {

    /**
     * Shared across calls on one parser; a second parse overwrites the fields written by the
     * first.
     */
    protected CarDetails details = new CarDetails();

    @Override
    public CarDetails parse(String responseString) {

        if (!isParsable(responseString))
            return null;

        try {
            final JSONObject reader = new JSONObject(responseString);

            final JSONObject carDetailsJSON = reader.optJSONObject("carDetails");

            if (carDetailsJSON == null) {
                // CarParser relies on this non-null result to attach the car id and model.
                return details;
            }

            details.setRegistrationNumber(carDetailsJSON.optString("registrationNumber"));
            details.setRegistrationDate(carDetailsJSON.optString("registrationDate"));
            details.setVin(carDetailsJSON.optString("vin"));
            details.setModel(carDetailsJSON.optString("model"));
            details.setRange(carDetailsJSON.optString("range"));
            details.setFuelType(carDetailsJSON.optString("fuelType"));
            details.setTransmission(carDetailsJSON.optString("transmission"));
            details.setYear(carDetailsJSON.optString("year"));
            details.setDerivative(carDetailsJSON.optString("derivative"));
            details.setEngineCapacity(carDetailsJSON.optString("engineCapacity"));
            details.setEngineNumber(carDetailsJSON.optString("engineNumber"));

        } catch (final JSONException e) {
            Log.e("Error parsing json response", e);
        }

        return details;
    }
}
