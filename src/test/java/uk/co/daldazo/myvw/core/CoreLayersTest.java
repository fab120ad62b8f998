/*
 * Checks the app's core pieces without any screen. It covers the CipherUtils singleton's encrypt
 * and decrypt round trip, CarListParser typing each car in one feed, FeedErrorParser reading an
 * error body, and the CarDaoImpl singleton storing and reading cars. The CARS fixture is shared by
 * the parser and DAO tests. Each DAO call yields its value through proceed().
 */
package uk.co.daldazo.myvw.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.model.cars.CarsListData;
import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.rest.parser.FeedErrorParser;
import uk.co.daldazo.myvw.rest.parser.cars.CarListParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The core layers as the app's start sets them up (VolkswagenApp -> AppConfig): cipher, parsers, DAO.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreLayersTest {

    /**
     * Statuses differ in case (CURRENT, ordered, CONFIGURED), and the parser test expects each to
     * be typed all the same. Each car has its own id for the DAO lookups.
     */
    private static final String CARS = "{\"cars\":["
            + "{\"car\":{\"id\":\"c1\",\"carStatus\":\"CURRENT\",\"displayName\":\"My Golf\",\"dateCreated\":\"2024-03-01T10:00:00Z\","
            + "\"carDetails\":{\"registrationNumber\":\"AB12CDE\",\"model\":\"Golf\"}},\"images\":{\"high\":{}}},"
            + "{\"car\":{\"id\":\"o1\",\"carStatus\":\"ordered\",\"displayName\":\"New T-Roc\",\"orderNumber\":\"1000000001\","
            + "\"dateCreated\":\"2024-05-01T10:00:00Z\",\"deliveryPhaseType\":\"BUILD_IN_PROGRESS\",\"carDetails\":{\"model\":\"T-Roc\"}}},"
            + "{\"car\":{\"id\":\"k1\",\"carStatus\":\"CONFIGURED\",\"displayName\":\"ID.3 idea\",\"dateCreated\":\"2023-09-01T10:00:00Z\","
            + "\"data\":{\"model\":\"ID.3\",\"price\":39995}}}],"
            + "\"images\":{\"high\":{}}}";

    @Test
    public void cipherRoundTripsAndRefusesATamperedText() {
        CipherUtils cipher = CipherUtils.getInstance();
        // The tamper step below splits the encrypted text on colons and uses its first three
        // parts.
        String encrypted = cipher.encrypt("refresh-token-123");

        assertNotEquals("refresh-token-123", encrypted);
        assertEquals("refresh-token-123", cipher.decrypt(encrypted));
        String[] parts = encrypted.split(":");
        // Swaps only the first character of the third part between A and B, keeping the other
        // parts, so decrypt must notice a single changed character.
        String tampered = parts[0] + ":" + parts[1] + ":" + (parts[2].startsWith("A") ? "B" : "A") + parts[2].substring(1);
        // A tampered text decrypts to null rather than to some other string.
        assertNull(cipher.decrypt(tampered));
    }

    @Test
    public void carListParserTypesEachCarByItsStatus() {
        CarsListData data = new CarListParser().parse(CARS);
        List<Car> cars = data.getCars();

        // Each car is tested against all three types, so one match per type means the three
        // statuses map to distinct types.
        assertEquals(3, cars.size());
        int owned = 0;
        int ordered = 0;
        int configured = 0;
        for (Car car : cars) {
            owned += car instanceof OwnedCar ? 1 : 0;
            ordered += car instanceof OrderedCar ? 1 : 0;
            configured += car instanceof ConfiguredCar ? 1 : 0;
        }
        assertEquals(1, owned);
        assertEquals(1, ordered);
        assertEquals(1, configured);
    }

    @Test
    public void errorParserReadsTheErrorBodyAndRefusesNonJson() {
        List<RestError> errors = new FeedErrorParser().parse(
                "{\"errors\":[{\"code\":\"car.not.found\",\"defaultMessage\":\"Vehicle not found\"}]}");

        assertEquals(1, errors.size());
        assertEquals("car.not.found", errors.get(0).getCode());
        assertEquals("Vehicle not found", errors.get(0).getMessage());
        // A body that is not a JSON object, such as 404, gives null rather than an empty list.
        assertNull(new FeedErrorParser().parse("404"));
    }

    @Test
    public void carDaoReadsCarsBackByIdAndCountsThemByType() {
        List<Car> cars = new CarListParser().parse(CARS).getCars();
        // All three parsed cars are stored in one call before any read.
        CarDaoImpl.getInstance().insertOrUpdateCars(cars).proceed();

        OwnedCar golf = CarDaoImpl.getInstance().getCarById(OwnedCar.class, "c1").proceed();
        assertEquals("My Golf", golf.getDisplayName());
        // Counts are per type, so the ordered and configured cars do not raise the owned count.
        assertEquals(Long.valueOf(1), CarDaoImpl.getInstance().count(OwnedCar.class).proceed());
        assertEquals(Long.valueOf(1), CarDaoImpl.getInstance().count(OrderedCar.class).proceed());
        // An unknown id gives null.
        assertTrue(CarDaoImpl.getInstance().getCarById(OwnedCar.class, "missing").proceed() == null);
    }
}
