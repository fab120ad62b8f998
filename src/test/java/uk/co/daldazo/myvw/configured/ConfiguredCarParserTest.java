/*
 * Checks how ConfiguredCarParser maps a configured car response onto ConfiguredCar, its
 * CarConfiguration and its derivative. Each test writes its JSON with single quotes and passes it
 * through parse and details, so only the carDetails part differs between cases.
 */
package uk.co.daldazo.myvw.configured;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import uk.co.daldazo.myvw.model.cars.CarConfiguration;
import uk.co.daldazo.myvw.model.cars.ConfigurationOption;
import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.rest.parser.cars.ConfiguredCarParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The configured car parsing rules the configured car screens rest on: prices, options, validity.
 * Robolectric for the app's Log, which the parsers use on a parse error.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfiguredCarParserTest {

    private static final String PRODUCT = "'product':{'model':{'title':'ID.3','id':31},'trim':{'title':'Life'}}";

    /**
     * Wraps the details in a car with id "c1" and price 39995 and turns each single quote into a
     * double quote, so test strings cannot contain apostrophes of their own.
     */
    private static ConfiguredCar parse(String carDetails) {
        String json = "{'car':{'id':'c1','carStatus':'configured','data':{'price':39995,'derivative':'D1'},'carDetails':" + carDetails + "}}";
        return new ConfiguredCarParser().parse(json.replace('\'', '"'));
    }

    /**
     * Adds the shared product block and places the given fields inside configuration.details.
     */
    private static String details(String inside) {
        return "{" + PRODUCT + ",'configuration':{'details':{" + inside + "}}}";
    }

    @Test
    public void pricesComeFromTheCarAndItsConfigurationAndThePhotoIsTheExteriorFront() {
        ConfiguredCar car = parse(details("'prices':{'retail':{'value':38995},'extras':{'value':1000},'firstYearFee':{'value':10}},"
                + "'images':[{'title':'interior-front','uri':'in.png'},{'title':'exterior-front','uri':'front.png'}],'options':[]"));

        // The car price 39995 comes from data.price, while the base price 38995 comes from the
        // retail price in the details; the photo is chosen by the exterior-front title even though
        // that image is second in the list.
        assertEquals(39995, car.getPrice());
        CarConfiguration configuration = car.getConfiguration();
        assertEquals(38995, configuration.getBasePrice());
        assertEquals(1000, configuration.getExtrasPrice());
        assertEquals(10, configuration.getFirstYearFee(), 0);
        assertEquals("front.png", configuration.getPhotoUrl());
        assertEquals("c1", configuration.getConfiguredCarID());
    }

    @Test
    public void optionsAreListedWithCategoryAndPriceAndOnlyVisibleUpholsteryAndWheelsNameTheConfiguration() {
        ConfiguredCar car = parse(details("'options':["
                + "{'visible':true,'group':'Upholstery','title':'Cloth Black','availability':'standard-spec','code':'TW','categoryPath':'/interior/upholstery','price':{'value':0}},"
                + "{'visible':false,'group':'Wheels','title':'Hidden wheels','code':'W0','categoryPath':'/exterior/wheels'},"
                + "{'visible':true,'group':'packs','title':'Comfort pack','availability':'optional-extra','code':'PWA','keyFeature':true,'categoryPath':'packs','price':{'value':350}}]"));

        CarConfiguration configuration = car.getConfiguration();
        List<ConfigurationOption> options = configuration.getConfigurationOptionsList();
        // The hidden option is still listed, so visibility only affects naming: the hidden wheels
        // leave getWheels null, while the visible cloth option names the upholstery.
        assertEquals(3, options.size());
        // The category is the first segment of a path that starts with a slash, so
        // "/interior/upholstery" gives "interior" and "packs" gives null.
        assertEquals("interior", options.get(0).getCategory());
        assertNull(options.get(2).getCategory());
        assertEquals(350, options.get(2).getPrice());
        assertTrue(options.get(2).isKeyFeature());
        assertEquals("optional-extra", options.get(2).getAvailability());
        assertEquals("Cloth Black", configuration.getUpholstery());
        assertNull(configuration.getWheels());
    }

    @Test
    public void eachConsumptionFigureIsKeptUnderItsOwnName() {
        ConfiguredCar car = parse("{'product':{'model':{'title':'Golf','id':1},'environmental':{'urban':{'mpg':'40.4'},"
                + "'extraUrban':{'mpg':'62.8'},'combined':{'mpg':'52.3'}}},'configuration':{'details':{'options':[]}}}");

        assertEquals("40.4", car.getDerivative().getMileageForUrban());
        assertEquals("62.8", car.getDerivative().getMileageForExtraUrban());
        assertEquals("52.3", car.getDerivative().getMileageForCombined());
    }

    @Test
    public void validityFollowsTheConfigurationErrorsAndAConfigurationWithoutOptionsStillParses() {
        // A configuration that no longer exists makes the car both invalid and unavailable, with
        // no configuration and no derivative.
        ConfiguredCar gone = parse("{'errors':[{'code':'car.configuration.api.car.does.not.exist'}]}");
        assertTrue(gone.isInvalid());
        assertTrue(gone.isUnavailable());
        assertNull(gone.getConfiguration());
        assertNull(gone.getDerivative());

        // A communication error only makes the car unavailable, not invalid.
        ConfiguredCar unreachable = parse("{'errors':[{'code':'car.configuration.api.communication.error'}]}");
        assertFalse(unreachable.isInvalid());
        assertTrue(unreachable.isUnavailable());

        ConfiguredCar noOptions = parse(details("'prices':{'retail':{'value':1}}"));
        assertEquals(1, noOptions.getConfiguration().getBasePrice());
        // Without an options key the list stays null rather than empty, while the configuration
        // and derivative are still built.
        assertNull(noOptions.getConfiguration().getConfigurationOptionsList());
        assertNotNull(noOptions.getDerivative());
        assertFalse(noOptions.isUnavailable());
    }
}
