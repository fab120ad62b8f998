package uk.co.daldazo.myvw.addcar;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CarPreferenceActivity;
import uk.co.daldazo.myvw.ui.activity.retailer.RetailerDetailActivity;
import uk.co.daldazo.myvw.ui.fragment.addcar.AddCurrentCarDetailsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Add a current car, add an ordered car, find a retailer and make it my retailer:
 * from the launcher, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AddCarJobsTest {

    /**
     * Runs before every test, so the server is up before any launch.
     */
    @Before
    public void startApi() throws Exception {
        ApiServer.start();
    }

    /** Signs in and opens Add a car (the first tap scrolls the garage to it, the second opens it). */
    private static AppHost addCar() throws Exception {
        AppHost host = new AppHost().launch();
        host.tap("Log in or sign up").signIn("owner@example.com");
        // Returns the host on the screen that asks which kind of car to add.
        return host.tap("Add a car").tap("Add a car");
    }

    /** The car of the stand-in with that field value, or null. */
    private static JSONObject serverCar(String field, String value) throws Exception {
        JSONArray cars = new JSONObject(ApiServer.control("GET", "state", null)).getJSONArray("cars");
        for (int i = 0; i < cars.length(); i++) {
            // optString gives an empty string for a missing field, and value is the receiver, so
            // value must not be null and cars without the field never match.
            if (value.equals(cars.getJSONObject(i).optString(field))) {
                return cars.getJSONObject(i);
            }
        }
        return null;
    }

    /** The retailers listed on the retailer search, in list order. */
    private static String listedRetailers(AppHost host) {
        ListView list = host.top().findViewById(R.id.retailerSelectionList);
        StringBuilder names = new StringBuilder();
        // Starts after the header rows so that every position is an adapter item that can be cast
        // to Retailer.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            // Each name ends with ';', so "A;B;" lets startsWith check the first places of the
            // order.
            names.append(((Retailer) list.getItemAtPosition(i)).getName()).append(';');
        }
        return names.toString();
    }

    @Test
    public void addsACurrentCarByRegistrationWithTheNearestRetailer() throws Exception {
        // Looks the car up by registration number, and the next assertion checks the details the
        // server returns for it.
        AppHost host = addCar().tap("chooseAddTypeCurrent").type("vwRegistrationForm", "EF56GHJ").tap("continueBtn");
        assertTrue(host.describe(), host.shows("2024 / Tiguan / Tiguan 2.0 TDI Life 4MOTION DSG"));

        host.tap("nextBtn").type("retailerSelectionField", "MK9 2AB").tap("preferredRetailerSearchButton");
        // Searching near MK9 2AB lists Milton Keynes first and Oxford second, so results are
        // ordered by distance.
        assertTrue(listedRetailers(host), listedRetailers(host).startsWith("Milton Keynes Volkswagen;Oxford Volkswagen;"));

        // The row's text includes the distance, so it is tapped by its full label.
        host.tap("Milton Keynes Volkswagen 3.2 mi");
        // The summary shows the default name with the model, trim, engine and gearbox.
        assertTrue(host.describe(), host.shows("My Tiguan") && host.shows("2024 Tiguan Tiguan 2.0 TDI Life 4MOTION DSG 2.0 DSG"));
        host.tap("addCar");

        host.top(NavigationActivity.class);
        assertTrue(host.describe(), host.shows("My Tiguan") && host.shows("Your car has been added successfully"));
        JSONObject car = serverCar("registrationNumber", "EF56GHJ");
        assertEquals("My Tiguan", car.getString("displayName"));
        // NEW_CAR is the purchase type saved for a car added by registration; 01234 is the Milton
        // Keynes retailer picked above.
        assertEquals("NEW_CAR", car.getString("purchaseType"));
        assertEquals("01234", car.getString("servicedByRetailer"));
    }

    @Test
    public void addsAnOrderedCarByOrderNumber() throws Exception {
        // An ordered car is found by order number; the lookup already carries its retailer, so
        // there is no retailer step.
        AppHost host = addCar().tap("chooseAddTypeOrdered").type("orderNumberForm", "1000000002").tap("continueBtn");
        assertTrue(host.describe(), host.shows("2024 / Tiguan") && host.shows("Retailer: Westminster Volkswagen"));

        host.tap("confirm_button");
        assertTrue(host.describe(), host.shows("Your car has been added successfully"));
        host.tap("cancel"); // "Done" of the order-tracking step

        host.top(NavigationActivity.class);
        assertTrue(host.describe(), host.shows("My new Tiguan"));
        assertEquals("My new Tiguan", serverCar("orderNumber", "1000000002").getString("displayName"));
        boolean stored = false;
        // The query runs on proceed(), and |= keeps stored true once any ordered car has this
        // order number.
        for (OrderedCar car : CarDaoImpl.getInstance().getCars(OrderedCar.class).proceed()) {
            stored |= "1000000002".equals(car.getOrderNumber());
        }
        assertTrue(stored);
    }

    @Test
    public void lookupsShowTheMessageOfAnEmptyOrUnknownNumber() throws Exception {
        // Continues with an empty registration field to get the empty-field message.
        AppHost host = addCar().tap("chooseAddTypeCurrent").tap("continueBtn");
        assertTrue(host.describe(), host.shows("Please enter your registration number."));
        host.type("vwRegistrationForm", "ZZ99ZZZ").tap("continueBtn");
        assertTrue(host.describe(), host.shows("Sorry, we could not find a car with this registration number."));

        // back() leaves the failed lookup; then the ordered path is tried with an order number the
        // server does not know.
        host.back().tap("Add a car").tap("chooseAddTypeOrdered").type("orderNumberForm", "999").tap("continueBtn");
        assertTrue(host.describe(), host.shows("Sorry, we could not find your order."));
    }

    @Test
    public void aNameAlreadyUsedInTheGarageOrOnTheServerSendsBackToTheCarDetails() throws Exception {
        AppHost host = addCar().tap("chooseAddTypeCurrent").type("vwRegistrationForm", "EF56GHJ").tap("continueBtn");
        // Reads the message from resources so the check follows the app's own wording.
        String taken = RuntimeEnvironment.getApplication().getString(R.string.car_name_not_unique);
        // "my golf" clashes with the existing "My Golf", so the garage check ignores case and
        // stops the flow at the car details.
        host.type("vwRegistrationForm", "my golf").tap("nextBtn");
        assertTrue(host.describe(), host.shows(taken));

        // another device adds a car named "My Tiguan" while this one is in the flow
        ApiServer.call("POST", "/api/user/5.0/users/u-owner/cars", "{\"displayName\":\"My Tiguan\",\"carDetails\":{\"registrationNumber\":\"GH67JKL\"}}",
                AppConfig.getInstance().getAccessToken().getToken());
        // "My Tiguan" is not in this device's garage, so the local check passes; the server
        // refuses it only when addCar is sent.
        host.type("vwRegistrationForm", "My Tiguan").tap("nextBtn").tap("preferredRetailerByNameButton")
                .type("retailerSelectionField", "oxford").tap("preferredRetailerSearchButton").tap("Oxford Volkswagen").tap("addCar");

        // The details fragment is found by its class name tag and must be resumed, which shows the
        // flow went back to the car details step.
        assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(AddCurrentCarDetailsFragment.class.getSimpleName()).isResumed());
        assertTrue(host.describe(), host.shows(taken));
        // The refused car was not created on the server.
        assertNull(serverCar("registrationNumber", "EF56GHJ"));
    }

    @Test
    public void findsRetailersNearMeAndByNameAndMakesOneMyRetailer() throws Exception {
        // location was allowed earlier; the phone's GPS is on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Turns on the GPS provider of Robolectric's location manager so that "Use my location"
        // can wait for a fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppHost host = new AppHost().launch();
        host.tap("Log in or sign up").signIn("owner@example.com");
        // Opens My Golf, its settings and then the retailer editor.
        host.tap("My Golf").tap("My Golf").tap("settings").tap("retailer_edit_button");

        host.tap("Use my location"); // no fix yet: the app waits for one, and the phone finds itself in Oxford
        Location oxford = new Location(LocationManager.GPS_PROVIDER);
        oxford.setLatitude(51.752);
        oxford.setLongitude(-1.2577);
        // Delivers the Oxford fix the app is waiting for; settle() then runs the search it
        // triggers.
        shadowOf(locationManager).simulateLocation(oxford);
        host.settle();
        assertTrue(listedRetailers(host), listedRetailers(host).startsWith("Oxford Volkswagen;"));

        host.tap("preferredRetailerByNameButton").type("retailerSelectionField", "birmingham").tap("preferredRetailerSearchButton");
        // An exact match, so the name search returns only this one retailer.
        assertEquals("Birmingham Central Volkswagen;", listedRetailers(host));
        host.tap("Birmingham Central Volkswagen");
        host.top(RetailerDetailActivity.class);
        host.tap("retailerDetailItemArrow"); // opens the first department (Service): hours and a call button
        // Hours are shown with two leading spaces on each line and a line break between days and
        // times.
        assertTrue(host.describe(), host.shows("  Mon - Fri\n  07:30 - 18:00") && host.shows("0121 000003"));

        host.tap("makeMyRetailerBtn").tap("Confirm");
        host.top(CarPreferenceActivity.class);
        assertTrue(host.describe(), host.shows("Birmingham Central Volkswagen"));
        // AB12CDE is the car whose settings were edited above.
        JSONObject car = serverCar("registrationNumber", "AB12CDE");
        assertEquals("02345", car.getString("servicedByRetailer"));
        // The local car store holds the same dealer number as the server.
        assertEquals("02345", CarDaoImpl.getInstance().getCarById(OwnedCar.class, car.getString("id")).proceed().getRetailer().getDealerNo());
    }
}
