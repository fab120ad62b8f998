/*
 * Robolectric end-to-end check that choosing another API environment in the settings screen
 * redirects the app's next request. Before each test ApiServer is started. The test signs in
 * through AppHost, then opens the preferences screen through the system's application-preferences
 * intent. It then compares AppHost's recorded request list before and after navigating back.
 */
package uk.co.daldazo.myvw.notification;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.ui.activity.AppPreferenceActivity;

import static org.junit.Assert.assertTrue;

/**
 * Switch the API environment: the app's settings screen, opened from the system's app settings,
 * changes the host the next request goes to (the garage's refresh on return).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ApiEnvironmentJobTest {

    @Before
    public void startApi() throws Exception {
        // Runs before each test, because the sign-in and the request assertions below depend on
        // the server answering.
        ApiServer.start();
    }

    @Test
    public void choosingStagingSendsTheNextRequestThere() throws Exception {
        AppHost host = new AppHost().launch().tap("Log in or sign up").signIn("owner@example.com");

        // The intent is limited to this app's package, so the application-preferences action
        // resolves to this app's own settings screen.
        host.start(new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        host.top(AppPreferenceActivity.class);
        assertTrue(host.describe(), host.shows("localhost:8443"));
        host.tap("API environment");
        assertTrue(host.describe(), host.shows("This machine (API stand-in)"));
        host.tap("Staging");
        assertTrue(host.describe(), host.shows("api.example-staging.invalid"));

        // The test relies on this list growing in place. Its size taken before going back marks
        // where the request made on return will appear.
        List<String> requests = host.requests();
        int sent = requests.size();
        host.back();
        assertTrue(requests.toString(), requests.size() > sent);
        // Only the first request after returning is checked. It must go to the staging host's user
        // endpoint, which shows the choice took effect at once.
        assertTrue(requests.get(sent), requests.get(sent).startsWith("https://api.example-staging.invalid/api/user/5.0/users/"));
    }
}
