/*
 * Each test starts signed in because @Before signs in once and waits for the garage; the test then
 * relaunches with a new AppHost to see how the stored session is used, or calls RestHelper
 * directly. ApiServer.control changes the server's view of the tokens (expire, reset) between the
 * sign-in and the relaunch. request() waits for each error by running the main looper, since the
 * error callbacks are delivered there.
 */
package uk.co.daldazo.myvw.auth;

import android.os.Looper;

import com.android.volley.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.CarDetailsParser;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reopening the app, keeping the session alive, and how API errors reach the screens.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SessionJobsTest {

    @Before
    public void signIn() throws Exception {
        ApiServer.start();
        // top() fails the setup unless the garage is reached, so every test starts from a live
        // session.
        new AppHost().launch().tap("Log in or sign up").signIn("owner@example.com").top(NavigationActivity.class);
    }

    @Test
    public void reopeningTheAppGoesStraightToTheGarage() {
        // A new launch reuses the stored session without signing in again.
        AppHost host = new AppHost().launch();

        host.top(NavigationActivity.class);
        assertTrue(host.describe(), host.shows("My Golf"));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheGarageRequestRepeated() throws Exception {
        String before = AppConfig.getInstance().getAccessToken().getToken();
        // The server now treats the issued token as expired, so the garage request on relaunch is
        // refused until the token is renewed.
        ApiServer.control("POST", "tokens/expire", "{}");

        AppHost host = new AppHost().launch();

        host.top(NavigationActivity.class);
        // A different token afterwards shows that a renewal took place.
        assertNotEquals(before, AppConfig.getInstance().getAccessToken().getToken());
        assertTrue(host.describe(), host.shows("Work Polo"));
    }

    @Test
    public void aSessionTheApiNoLongerKnowsSendsTheUserToSignInAgain() throws Exception {
        // After a reset the server no longer knows the session, so the app cannot renew it.
        ApiServer.control("POST", "reset", "{}");

        AppHost host = new AppHost().launch();

        host.top(VWIdAuthenticationActivity.class);
        // A non-null URL shows that the VW ID sign-in page was opened.
        assertNotNull(host.browserUrl());
    }

    @Test
    public void errorBodiesAndLostNetworkReachTheCaller() {
        List<RestResponse<?>> errors = new ArrayList<>();
        // Dealer number 99999 is unknown, so the server answers with an error body whose first
        // error code is checked below.
        request(FeedConfig.get(String.format("api/retailer/1.7/retailer/retailerByDealerNumber?max=5&dealerNumber=%s", "99999")), errors);
        String authority = FeedConfig.authority;
        // Points requests at port 1 on localhost, where they cannot connect; the authority is put
        // back straight after.
        FeedConfig.authority = "localhost:1";
        request(FeedConfig.get("api/user/5.0/users"), errors);
        FeedConfig.authority = authority;

        // The errors come in request order because request() waits for each error before
        // returning.
        assertEquals("retailer.not.found", errors.get(0).getErrors().get(0).getCode());
        // A failed connection gives the callback NETWORK_NOT_AVAILABLE as the code instead of any
        // body.
        assertEquals(RestHelper.NETWORK_NOT_AVAILABLE, errors.get(1).getCode());
    }

    private static void request(String url, final List<RestResponse<?>> errors) {
        // The loop below waits for the list to grow past this size, which means one new error.
        final int count = errors.size();
        RestHelper.getInstance().requestAsync(new RestRequest.Builder().setUrl(url).setMethod(Request.Method.GET)
                .setParserClass(CarDetailsParser.class).setCallback(new RestResultCallback() {
                    @Override
                    public void onResponse(RestResponse response) {
                    }

                    @Override
                    public void onError(RestResponse response) {
                        errors.add(response);
                    }
                }));
        // Up to 200 rounds of 25 ms, about five seconds; a successful response is ignored, so in
        // that case the full time passes.
        for (int i = 0; i < 200 && errors.size() == count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so that the caller can still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }
}
