package uk.co.daldazo.myvw.auth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.OnBoardingActivity;

import static org.junit.Assert.assertTrue;

/**
 * Open the app, sign in with VW ID, browse my garage: from the launcher, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SignInJobsTest {

    @Before
    public void startApi() throws Exception {
        ApiServer.start();
    }

    @Test
    public void signedOutUserSeesOnboardingThenSignsInToTheGarageWithTheirCars() throws Exception {
        AppHost host = new AppHost().launch();
        host.top(OnBoardingActivity.class);

        host.tap("Log in or sign up").signIn("owner@example.com");

        host.top(NavigationActivity.class);
        String screen = host.describe();
        assertTrue(screen, screen.contains("My Golf"));
        assertTrue(screen, screen.contains("My new T-Roc"));
        assertTrue(screen, screen.contains("My ID.3 idea"));
        // the token's exp claim is a time, not a duration: the session ends within the stand-in's hour
        assertTrue(AppConfig.getInstance().getAccessToken().getExpires().getTime() <= System.currentTimeMillis() + 3600 * 1000L);
    }
}
