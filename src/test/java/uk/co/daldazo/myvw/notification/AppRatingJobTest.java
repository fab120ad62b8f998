/*
 * Robolectric flow test for the rating prompt that sits in front of the warning-lights link in
 * Help & guides. After sign-in it taps the link three times. After "Later" the page still opens
 * and the stored flag stays true. After "Rate it now" the store intent is sent and the flag turns
 * false. The third tap opens the page with no prompt. AppHost's outside list records the intents
 * sent out of the app, and asking reads the same preferences file the prompt writes.
 */
package uk.co.daldazo.myvw.notification;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rate the app: asked before the warning-lights page while the flag says so; "Later" keeps asking,
 * "Rate it now" opens the store page and stops asking.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppRatingJobTest {

    /**
     * Recorded outside intents have the form "action data-URI", so these constants are compared
     * with whole list entries.
     */
    private static final String WARNING_LIGHTS = "android.intent.action.VIEW https://www.volkswagen.co.uk/en/owners/warning-lights.html";
    private static final String STORE = "android.intent.action.VIEW http://play.google.com/store/apps/details?id=uk.co.daldazo.myvw";

    @Before
    public void startApi() throws Exception {
        ApiServer.start();
    }

    @Test
    public void ratingIsAskedBeforeWarningLightsUntilTheUserRates() throws Exception {
        AppHost host = new AppHost().launch().tap("Log in or sign up").signIn("owner@example.com")
                .tap("My Golf").tap("My Golf").tap("Help & guides");
        // Read later by index after each tap; the test relies on this list growing as intents go
        // out.
        List<String> outside = host.outside();

        host.tap("help_and_guides_dash_lights").tap("Later");
        assertEquals(WARNING_LIGHTS, outside.get(outside.size() - 1));
        assertTrue(asking());

        host.tap("help_and_guides_dash_lights");
        assertTrue(host.describe(), host.shows("Enjoying My Volkswagen?"));
        host.tap("Rate it now");
        assertEquals(STORE, outside.get(outside.size() - 1));
        assertFalse(asking());

        // Marks the list length after rating. The next tap may add exactly one entry, at index
        // opened, and it must be the page itself.
        int opened = outside.size();
        host.tap("help_and_guides_dash_lights");
        assertFalse(host.describe(), host.shows("Enjoying My Volkswagen?"));
        assertEquals(opened + 1, outside.size());
        assertEquals(WARNING_LIGHTS, outside.get(opened));
    }

    private static boolean asking() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_rating_shared_preference_key", Context.MODE_PRIVATE);
        // Defaults to true, so a missing value counts as still asking. Only a stored false stops
        // the prompt.
        return prefs.getBoolean("app_rating_preference_key", true);
    }
}
