/*
 * Shared base for the per-status car parsers: each subclass supplies the car instance to fill, a
 * CarDetailsParser and the name of its retailer field. parse copies the common car fields,
 * delegates carDetails to the details parser and links the result back through the car id, then
 * reads the retailer object named by the subclass. Every call writes into the one car held by the
 * parser and returns that same instance. JSON errors are logged and the car is returned as filled
 * so far.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

/**
 * Merged parser for each type of car.
 */
public abstract class CarParser<T extends CurrentCar> extends JsonParser<T> {

    /**
     * Held for the parser's lifetime, so repeated parses on one instance overwrite one object.
     */
    protected final T car;
    protected final CarDetailsParser detailsParser;

    protected CarParser(final T car, final CarDetailsParser carDetailsParser) {
        this.car = car;
        this.detailsParser = carDetailsParser;
    }

    @Override
    public T parse(final String responseString) {

        if (!isParsable(responseString)) {
            return null;
        }

        try {
            // Convert the response string to a JSONObject
            final JSONObject reader = new JSONObject(responseString);

            final JSONObject carJSON = reader.optJSONObject("car");

            car.setId(carJSON.optString("id"));
            car.setCarStatus(carJSON.optString("carStatus"));
            car.setDisplayName(carJSON.optString("displayName"));
            car.setUserId(carJSON.optString("userId"));
            car.setCompanyCarLeasedFrom(carJSON.optString("companyCarLeasedFrom"));
            car.setFinanced(carJSON.optBoolean("financed"));
            car.setDateCreated(carJSON.optString("dateCreated"));
            car.setLastUpdated(carJSON.optString("lastUpdated"));

            // The details parser receives the car object, because carDetails is nested inside it.
            final CarDetails details = detailsParser.parse(carJSON.toString());
            if(details != null) {
                // Setting the car id after getId ensures the details point back to the car filled
                // just above.
                details.setCarId(car.getId());
                car.setModel(details.getModel());
            }
            car.setCarDetails(details);

            // The field name comes from the subclass, so each car type can read its retailer from
            // a different key.
            final JSONObject retailer = carJSON.optJSONObject(getRetailerFieldName());
            if (null != retailer) {
                final CarRetailerParser carRetailerParser = new CarRetailerParser();
                Retailer carRetailer = carRetailerParser.parse(retailer.toString());
                if(null != carRetailer) {
                    car.setDealerNo(carRetailer.getDealerNo());
                    // Every car type gets the dealer number, but only ordered cars keep the full
                    // Retailer object.
                    if(this instanceof  OrderedCarParser) {
                        car.setRetailer(carRetailer);
                    }
                }
            }


        } catch (final JSONException e) {
            Log.e("Error parsing json response", e);
        }

        return car;
    }

    /**
     * For subclasses to implement to get the correct json field for the car parser to parse.
     *
     * @return The name of the retailer field.
     */
    protected abstract String getRetailerFieldName();

}
