/*
 * Drives the app through Robolectric as a user would. Before each test the setup starts the API
 * server, launches the app, signs in and opens one configured car's dashboard. Each test then
 * taps, types and goes back through the shared host. It checks the described screen text, the
 * download manager's recorded requests, a WebView's loaded URL or the server's state. With the
 * looper paused, posted main-thread work waits until something advances it.
 */
package uk.co.daldazo.myvw.configured;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDownloadManager;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.WebViewActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CarAlertsActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.ConfiguredCarContentActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.ConfiguredCarDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.ConfiguredCarPreferenceActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Explore a configured car and its settings (rename, delete), from the launcher, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConfiguredCarJobsTest {

    /**
     * Rebuilt by the setup before each test. Every step and helper goes through it, and its tap,
     * type and back calls return the host so steps chain.
     */
    private AppHost mHost;

    @Before
    public void signInAndOpenTheConfiguredCar() throws Exception {
        // Started before launch; the later state checks in the tests read this same server.
        ApiServer.start();
        mHost = new AppHost().launch();
        mHost.tap("Log in or sign up").signIn("owner@example.com");
        mHost.tap("My ID.3 idea").tap("My ID.3 idea"); // the first tap brings the car to the front
        // Checks that the configured car's dashboard is on top, so every test begins from that
        // screen.
        mHost.top(ConfiguredCarDashboardActivity.class);
    }

    @Test
    public void ownerExploresPricesChoicesSpecificationAndFeaturesAndDownloadsTheBrochure() {
        // The total is base plus choices: 38,995 + 1,000 = 39,995.
        assertShows("Total price £39,995.00", "Base price £38,995.00 + My choices £1,000.00", "Pro 58kWh 204PS, Automatic, A");

        mHost.tap("Your personal digital brochure");
        // The brochure goes through the platform DownloadManager, whose Robolectric shadow records
        // each enqueued request without fetching it.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request shows that the tap enqueued the brochure once.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest brochure = shadowOf(downloads.getRequest(0));
        assertEquals("https://brochures.example/vw/id3-life.pdf", brochure.getUri().toString());
        // Only the path ending is compared, so the check does not depend on the storage root given
        // to the Download directory. The file name is the car's display name plus .pdf.
        assertTrue(brochure.getDestination().toString(), brochure.getDestination().toString().endsWith("/Download/My ID.3 idea.pdf"));
        // The request must carry an Authorization header whose value starts with Bearer; the
        // header list is printed on failure.
        assertTrue(brochure.getRequestHeaders().toString(), hasBearer(brochure));

        // Tapped by view id rather than by text; it must open the configuration content screen.
        mHost.tap("my_next_header_layout");
        mHost.top(ConfiguredCarContentActivity.class);
        assertShows("My configuration", "Model and engine", "Life Pro 58kWh 204PS Automatic", "Moonstone Grey", "Cloth Black");
        mHost.tap("configured_car_config_footer_view_all_features");
        assertShows("Standard features", "Key features", "18in Hamar alloys");
        // back() leaves the features view before the specification is opened.
        mHost.back().tap("Your specification");
        assertShows("Engine and transmission", "Electric", "Automatic");
    }

    @Test
    public void ownerRenamesTheConfiguredCarThenDeletesIt() throws Exception {
        mHost.tap("settings").top(ConfiguredCarPreferenceActivity.class);
        // An empty name is refused with a message, and the preference screen stays open for the
        // next attempt.
        mHost.type("configuredCarPrefeName", "").tap("done");
        assertShows("Please give your car a name.");

        mHost.type("configuredCarPrefeName", "ID3 dream").tap("done");
        mHost.top(ConfiguredCarDashboardActivity.class);
        // The string match depends on the server writing a space after the colon in its state
        // JSON.
        assertTrue(ApiServer.control("GET", "state", null).contains("\"displayName\": \"ID3 dream\""));

        // Removal goes through a confirmation step before the garage comes back.
        mHost.tap("settings").tap("Remove this car").tap("Confirm");
        mHost.top(NavigationActivity.class);
        assertFalse(mHost.describe(), mHost.shows("ID3 dream"));
        // The car's id must no longer appear anywhere in the server's state.
        assertFalse(ApiServer.control("GET", "state", null).contains("c-id3"));
    }

    /** Invalid configuration: refused in the garage; its dashboard's alerts banner explains it. */
    @Test
    public void invalidConfigurationIsRefusedInTheGarageAndItsAlertsSayWhy() {
        // back() leaves the dashboard the setup opened and returns to the garage. There the
        // invalid car is tapped twice, like the valid one.
        mHost.back().tap("Old Arteon idea").tap("Old Arteon idea");
        mHost.top(NavigationActivity.class);
        // Toasts show up in the screen description with a TOAST: prefix. The garage stays on top
        // because the car is refused.
        assertShows("TOAST: This configuration is no longer available.");

        // The dashboard is started directly with the car id and status extras, since the garage
        // will not open this car.
        mHost.start(new Intent(RuntimeEnvironment.getApplication(), ConfiguredCarDashboardActivity.class)
                .putExtra("_carId", "c-arteon").putExtra("_carStatus", "CONFIGURED"));
        assertShows("Reconfigure");
        mHost.tap("alerts_banner").top(CarAlertsActivity.class);
        assertShows("My configuration", "This configuration is no longer available.");
    }

    /** WebViewActivity has no caller in the app: started through its own startActivity it opens the page. */
    @Test
    public void webViewActivityOpensThePageItIsStartedWith() {
        // Started from whatever activity is on top, with a title and a URL.
        WebViewActivity.startActivity(mHost.top(), "Prices", "https://www.carmaker.example/wltp");
        // settle() runs before the top activity is checked, so the started activity has come up
        // under the paused looper.
        mHost.settle().top(WebViewActivity.class);
        WebView web = mHost.top().findViewById(uk.co.daldazo.myvw.R.id.webView);
        // The WebView shadow records the last loadUrl call rather than fetching the page.
        assertEquals("https://www.carmaker.example/wltp", shadowOf(web).getLastLoadedUrl());
        assertShows("Prices");
    }

    /**
     * Returns true as soon as any header is named exactly Authorization and has a value starting
     * with Bearer and a space. Returns false when there are no headers.
     */
    private static boolean hasBearer(ShadowDownloadManager.ShadowRequest request) {
        for (Pair<String, String> header : request.getRequestHeaders()) {
            if ("Authorization".equals(header.first) && header.second.startsWith("Bearer ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the screen description once and checks each text as a substring, in any order. The
     * failure message quotes the whole screen.
     */
    private void assertShows(String... texts) {
        String screen = mHost.describe();
        for (String text : texts) {
            assertTrue("no '" + text + "' on " + screen, screen.contains(text));
        }
    }
}
