/*
 * Turns the cars list response into CarsListData: each element of the cars array is sent through
 * AbstractCarParser, then kept or dropped by its status, and an images object is flattened into a
 * string map. Current cars are always kept; ordered, configured, ordered-pending and
 * ordered-pending-failed cars are kept only when the matching feature is enabled in AppConfig, and
 * statuses outside these five are dropped. The image map comes from the high or low resolution
 * block according to AppConfig. A JSONException is logged and the partly filled data is returned.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.Features;
import uk.co.daldazo.myvw.enums.CarTypes;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.model.cars.CarsListData;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

/**
 * JSON parser for cars.
 */

public class CarListParser extends JsonParser<CarsListData> {

    @Override
    public CarsListData parse(final String responseString) {

        if (!isParsable(responseString)) {
            return null;
        }

        final CarsListData data = new CarsListData();
        final ArrayList<Car> cars = new ArrayList<>();

        try {
            // Convert the response string to a JSONObject
            final JSONObject reader = new JSONObject(responseString);

            // Parse the array of cars
            final JSONArray carsJSON = reader.optJSONArray("cars");
            for (int i = 0; i < carsJSON.length(); i++) {
                // Parse an individual car
                final JSONObject currentObject = carsJSON.optJSONObject(i);
                if (currentObject != null) {
                    final AbstractCarParser abstractCarParser = new AbstractCarParser();
                    // Each element must itself hold a car object with carStatus, since
                    // AbstractCarParser reads car.carStatus from the text it is given.
                    Car car = abstractCarParser.parse(currentObject.toString());

                    // The type is looked up from the parsed status, so the list filter uses the
                    // same status that chose the sub-parser.
                    CarTypes carType = CarTypes.getTypeByName(car.getCarStatus());

                    // Cars keep the order they had in the response array among those that pass the
                    // filter.
                    if (carType == CarTypes.CURRENT) {
                        cars.add(car);
                    }

                    else if (carType == CarTypes.ORDERED) {
                        // With ORDERED_CAR disabled, ordered cars are dropped silently and the
                        // list is simply shorter.
                        if(AppConfig.getInstance().isEnabled(Features.ORDERED_CAR)) {
                            cars.add(car);
                        }
                    }

                    else if (carType == CarTypes.CONFIGURED) {
                        if(AppConfig.getInstance().isEnabled(Features.CONFIGURED_CAR)) {
                            cars.add(car);
                        }
                    }

                    else if (carType == CarTypes.ORDERED_PENDING) {
                        if(AppConfig.getInstance().isEnabled(Features.ORDERED_PENDING_CAR)) {
                            cars.add(car);
                        }
                    }

                    else if (carType == CarTypes.ORDERED_PENDING_FAILED) {
                        if(AppConfig.getInstance().isEnabled(Features.ORDERED_PENDING_FAILED_CAR)) {
                            cars.add(car);
                        }
                    }

                }
            }

            // Cars are stored before images are read, so a JSON error during image parsing still
            // leaves the car list set.
            data.setCars(cars);

            // Parse out the images for each car
            final JSONObject imagesJSON = reader.optJSONObject("images");

            if (imagesJSON != null) {
                final JSONObject resolutionJSON;
                // Only one resolution block is read; if it is absent the images map is never set.
                if (AppConfig.getInstance().isUseHighResolutionImages()) {
                    resolutionJSON = imagesJSON.optJSONObject("high");
                } else {
                    resolutionJSON = imagesJSON.optJSONObject("low");
                }

                if (resolutionJSON != null) {
                    // Every key of the chosen block becomes a map entry, with non-string values
                    // stored as their text form.
                    final Iterator ids = resolutionJSON.keys();

                    final HashMap<String, String> map = new HashMap<>();
                    while (ids.hasNext()) {
                        final String key = (String) ids.next();
                        final String value = resolutionJSON.optString(key);
                        map.put(key, value);
                    }

                    data.setImages(map);
                }
            }

        } catch (final JSONException e) {
            Log.e("Error parsing json response", e);
        }

        return data;
    }
}
