/*
 * Picks the concrete parser for one car entry by reading car.carStatus and comparing it, ignoring
 * case, with the names of the CarTypes constants. The whole object is re-serialised and handed to
 * the chosen parser, so that parser sees the same "car" wrapper. Ordered-pending and
 * ordered-pending-failed entries share one parser. A status matching none of the five branches, a
 * missing car object or status, or an exception thrown by a sub-parser leaves the result null.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONObject;

import uk.co.daldazo.myvw.enums.CarTypes;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.rest.parser.JsonParser;
import uk.co.daldazo.myvw.util.Log;

/**
 * Parser for processing JSON data about cars.
 */
public class AbstractCarParser extends JsonParser<Car> {

    @Override
    public Car parse(final String responseString) {

        if (!isParsable(responseString)) {
            return null;
        }

        Car car = null;

        try {
            // Convert the response string to a JSONObject
            final JSONObject reader = new JSONObject(responseString);

            final JSONObject carJSONObject = reader.getJSONObject("car");
            final String carStatus = carJSONObject.getString("carStatus");

            if (CarTypes.ORDERED.name().equalsIgnoreCase(carStatus)) {
                final OrderedCarParser orderedCarParser = new OrderedCarParser();
                // A fresh sub-parser per call matters because CarParser subclasses write into the
                // single car object they hold.
                car = orderedCarParser.parse(reader.toString());
            }
            else if (CarTypes.ORDERED_PENDING.name().equalsIgnoreCase(carStatus)) {
                final OrderedPendingCarParser orderedPendingCarParser = new OrderedPendingCarParser();
                car = orderedPendingCarParser.parse(reader.toString());
            }
            else if (CarTypes.ORDERED_PENDING_FAILED.name().equalsIgnoreCase(carStatus)) {
                // Failed pending orders go through the same parser as pending ones.
                final OrderedPendingCarParser orderedPendingCarParser = new OrderedPendingCarParser();
                car = orderedPendingCarParser.parse(reader.toString());
            }
            else if (CarTypes.CURRENT.name().equalsIgnoreCase(carStatus)) {
                final OwnedCarParser ownedCarParser = new OwnedCarParser();
                car = ownedCarParser.parse(reader.toString());
            }
            else if (CarTypes.CONFIGURED.name().equalsIgnoreCase(carStatus)) {
                final ConfiguredCarParser configuredCarParser = new ConfiguredCarParser();
                car = configuredCarParser.parse(reader.toString());
            }


        } catch (final Exception e) {
            Log.e("Error parsing json response", e);
        }

        return car;
    }
}
