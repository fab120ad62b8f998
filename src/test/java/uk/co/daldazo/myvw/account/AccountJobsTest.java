/*
 * Drives the app through AppHost as a user would, from launch through taps and typing, and checks
 * each result in up to three places: the screen, the server state read back through
 * ApiServer.control("GET", "state"), and the profile stored on the device read through
 * UserProfileDaoImpl. Each test reaches its starting screen through register() or account(), acts,
 * and then asserts. Because the looper is PAUSED, main-thread work runs only when AppHost settles
 * it, so dbProfile() has to keep settling until the DAO callback arrives.
 */
package uk.co.daldazo.myvw.account;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import uk.co.daldazo.myvw.ApiServer;
import uk.co.daldazo.myvw.AppHost;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.ui.activity.AddressCaptureActivity;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.OnBoardingActivity;
import uk.co.daldazo.myvw.ui.activity.account.AccountDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.account.RegistrationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Registration, address after login, the account screens: from the launcher, against the API stand-in.
 * An existing user is empty@example.com (an address, no cars); a new VW ID user has no My VW account.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountJobsTest {

    /**
     * Has a VW ID but no account on the server, so signing in with it leads to
     * RegistrationActivity, as register() checks.
     */
    private static final String NEW_USER = "new.user@example.com";
    /**
     * Exists on the server with an address and a phone number; tests that edit or delete it read
     * the server record back afterwards to see the effect.
     */
    private static final String USER = "empty@example.com";

    /**
     * Runs before every test, so the server is up before any launch.
     */
    @Before
    public void startApi() throws Exception {
        ApiServer.start();
    }

    @Test
    public void newVwIdUserCompletesRegistrationAndTheGarageOpens() throws Exception {
        // register() returns the host right after "Sign up", with title, names, postcode, phone
        // and the four yes/no choices filled in.
        AppHost host = register();

        JSONObject user = user(NEW_USER);
        assertEquals("Nina", user.getString("firstName"));
        JSONObject details = user.getJSONObject("details");
        assertEquals("MK9 2AB", details.getString("postcode"));
        assertTrue(details.getBoolean("optInEmail"));
        assertFalse(details.getBoolean("optInPost"));
        assertTrue(details.getBoolean("optInText"));
        // The uuid the server gave the new account must be the one saved in the device profile,
        // which ties the two records together.
        assertEquals(user.getString("uuid"), dbProfile(host).getMyVWuuid());
        // The text opt-in chosen in register() is kept on the device as well as on the server, as
        // optInText above.
        assertTrue(VWSharedPreference.getBooleanPreference("notify_text", false));
        // Passing describe() as the message prints the whole screen on failure; the stack line
        // must read exactly onboarding and then navigation.
        assertTrue(host.describe(), host.describe().contains("stack: OnBoardingActivity > NavigationActivity"));
    }

    @Test
    public void newUserWithoutAnAddressAddsItInOneLastStepThenSeesTheGarage() throws Exception {
        AppHost host = register();
        // register() never types an address line, so after signing up the app asks for one on its
        // own screen.
        host.top(AddressCaptureActivity.class);
        assertTrue(host.shows("One last step"));

        // Fields are found by their label here; other tests also pass view ids, as in
        // "my_account_details_telephone" below.
        host.type("Address line 1", "Silbury Boulevard").type("Town or city", "Milton Keynes").tap("Save and continue");

        host.top(NavigationActivity.class);
        assertEquals("Silbury Boulevard", user(NEW_USER).getJSONObject("details").getString("street"));
        // The city is checked on the device profile, while the street is checked on the server, so
        // both copies are covered.
        assertEquals("Milton Keynes", dbProfile(host).getCity());
    }

    @Test
    public void myDetailsSavesPhoneAndAddressToTheServerAndTheDevice() throws Exception {
        // The form opens already holding the street the server has for this user.
        AppHost host = account(USER).tap("My details");
        assertTrue(host.describe(), host.shows("'Parliament Street'"));

        // Mixes a view id and a label, and "done" submits the form.
        host.type("my_account_details_telephone", "07700900111").type("Address line 1", "Whitehall").tap("done");

        assertTrue(host.describe(), host.shows("Your account details have been saved"));
        JSONObject details = user(USER).getJSONObject("details");
        assertEquals("07700900111", details.getString("phone"));
        assertEquals("Whitehall", details.getString("street"));
        assertEquals("Whitehall", dbProfile(host).getStreet());
    }

    @Test
    public void changingMyEmailUpdatesTheAccountAndLogsMeOut() throws Exception {
        // The first tap opens the settings screen and the second opens the change form on it.
        AppHost host = account(USER).tap("Account settings").tap("Change email address");

        host.type("changeEmailNew", "emma@example.com").type("changeEmailConfirm", "emma@example.com").tap("done");
        assertTrue(host.describe(), host.shows("Your email address has been updated"));
        // The logout is checked only after OK dismisses the confirmation.
        host.tap("OK");

        host.top(OnBoardingActivity.class);
        // The same uuid now sits under the new address, so the e-mail was changed on the existing
        // account rather than a new account being made.
        assertEquals("u-empty", user("emma@example.com").getString("uuid"));
    }

    @Test
    public void anEmailUsedByAnotherAccountShowsTheMappedErrorAndChangesNothing() throws Exception {
        AppHost host = account(USER).tap("Account settings").tap("Change email address");

        // This address already belongs to another server account; the expected message below is
        // the one ErrorMapTest shows for changeEmailCommand.newEmail.alreadyExists.
        host.type("changeEmailNew", "other@example.com").type("changeEmailConfirm", "other@example.com").tap("done");

        assertTrue(host.describe(), host.shows("This email address is already registered to another account."));
        // The account is still found under its old address with its old uuid.
        assertEquals("u-empty", user(USER).getString("uuid"));
    }

    @Test
    public void changingMyEmailWithoutANetworkSaysSoAndChangesNothing() throws Exception {
        AppHost host = account(USER).tap("Account settings").tap("Change email address");
        // FeedConfig.authority is static and outlives this test, so it is saved here to be put
        // back.
        String authority = FeedConfig.authority;
        // Sends the app's requests to port 1 on localhost so the change request cannot connect; it
        // is put back straight after the taps, so only that request fails.
        FeedConfig.authority = "localhost:1";

        host.type("changeEmailNew", "emma@example.com").type("changeEmailConfirm", "emma@example.com").tap("done");
        FeedConfig.authority = authority;

        assertTrue(host.describe(), host.shows("No internet connection. Please check your connection and try again."));
        assertEquals("u-empty", user(USER).getString("uuid"));
    }

    @Test
    public void removingMyAccountDeletesItAndLogsMeOut() throws Exception {
        AppHost host = account(USER).tap("Account settings").tap("Remove my account");

        // Confirms the removal in the dialog.
        host.tap("I'm sure");

        host.top(OnBoardingActivity.class);
        // user() returns null when no server user has this e-mail.
        assertNull(user(USER));
    }

    @Test
    public void keepMeInformedSavesTheEmailSwitchAndTheTextSwitchWithItsMobileNumber() throws Exception {
        AppHost host = account(USER).tap("Notifications & preferences");

        // Each switch saves as soon as it is flipped, because the server and the device preference
        // are checked without any save tap.
        host.check("emailPreference", true);
        assertTrue(user(USER).getJSONObject("details").getBoolean("optInEmail"));
        assertTrue(VWSharedPreference.getBooleanPreference("notify_email", false));

        host.check("textMessagePreference", true);
        // Turning text messages on shows a phone field that already holds the number on file.
        assertTrue(host.describe(), host.shows("'07700900456'"));
        host.type("keepMeInformedPhoneField", "07700900222").tap("done");

        JSONObject details = user(USER).getJSONObject("details");
        assertTrue(details.getBoolean("optInText"));
        assertEquals("07700900222", details.getString("phone"));
        assertEquals("07700900222", dbProfile(host).getPhone());
        assertTrue(VWSharedPreference.getBooleanPreference("notify_text", false));
    }

    @Test
    public void loggingOutFromTheAccountMenuWipesTheDeviceAndShowsOnboarding() throws Exception {
        AppHost host = account(USER).tap("Log out");

        // Confirms the logout in the dialog.
        host.tap("Confirm");

        host.top(OnBoardingActivity.class);
        // Logging out clears the stored access token as well as the profile checked next.
        assertNull(AppConfig.getInstance().getAccessToken());
        assertNull(dbProfile(host));
    }

    @Test
    public void registrationWithEmptyFieldsAndABadPostcodeShowsTheErrorsWithoutRegistering() throws Exception {
        // Skips register(), so the form is left almost empty.
        AppHost host = new AppHost().launch().tap("Log in or sign up").signIn(NEW_USER);

        // Only the postcode is typed, and "12345" fails the UK postcode rule; the empty first name
        // and the unanswered yes/no choices give the other errors.
        host.type("registrationFieldPostCode", "12345").tap("Sign up");

        // The app stays on the registration form instead of moving on.
        host.top(RegistrationActivity.class);
        String screen = host.describe();
        assertTrue(screen, screen.contains("Please enter your first name."));
        assertTrue(screen, screen.contains("Please enter a valid postcode."));
        assertTrue(screen, screen.contains("Please choose yes or no"));
        // No account was created on the server, so nothing was sent.
        assertNull(user(NEW_USER));
    }

    @Test
    public void myDetailsWithoutAddressLineAndWithABadPostcodeShowsTheErrorsWithoutSaving() throws Exception {
        AppHost host = account(USER).tap("My details");

        host.type("Address line 1", "").type("Postcode", "SW1A").tap("done");

        String screen = host.describe();
        assertTrue(screen, screen.contains("Please enter your address line 1."));
        assertTrue(screen, screen.contains("Please enter a valid postcode."));
        // The server still has the old street, so nothing was saved.
        assertEquals("Parliament Street", user(USER).getJSONObject("details").getString("street"));
    }

    /** A new VW ID user signs in and completes the registration form. */
    private static AppHost register() throws Exception {
        AppHost host = new AppHost().launch().tap("Log in or sign up").signIn(NEW_USER);
        host.top(RegistrationActivity.class);
        // "emailPreference > Yes" picks the Yes option inside that preference group; the choices
        // made here are the ones the first test checks on the server.
        host.select("title_spinner", "Ms").type("registrationFieldFirstName", "Nina").type("registrationFieldSurname", "Newton")
                .type("registrationFieldPostCode", "MK9 2AB").type("registrationFieldPhone", "07700900999")
                .check("emailPreference > Yes", true).check("postPreference > No", true)
                .check("telephonePreference > No", true).check("textMessagePreference > Yes", true);
        // Returns the host as it is after signing up; callers check which screen comes next.
        return host.tap("Sign up");
    }

    /** An existing user signs in and opens My account from the garage. */
    private static AppHost account(String email) throws Exception {
        AppHost host = new AppHost().launch().tap("Log in or sign up").signIn(email);
        // Two taps on "My account" are needed before top() confirms that the account dashboard is
        // in front.
        host.tap("My account").tap("My account").top(AccountDashboardActivity.class);
        return host;
    }

    /** The stand-in's user with that e-mail, or null. */
    private static JSONObject user(String email) throws Exception {
        // Reads the whole server state on each call, so the result always reflects the latest
        // change.
        JSONArray users = new JSONObject(ApiServer.control("GET", "state", null)).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            // The match ignores case, and the first user found with that e-mail is returned.
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user profile stored on the device, once the app's query has answered. */
    private static UserProfile dbProfile(AppHost host) {
        // One-element arrays let the lambda write results back, because it can only capture final
        // locals.
        final UserProfile[] profile = new UserProfile[1];
        final boolean[] done = new boolean[1];
        // The profile comes back through a callback rather than as a return value, so it has to be
        // waited for.
        UserProfileDaoImpl.getInstance().getUserProfile(result -> {
            profile[0] = result;
            done[0] = true;
        });
        // Settles up to 50 times until the callback has run, so a stored null and a callback that
        // never arrives both give null.
        for (int i = 0; i < 50 && !done[0]; i++) {
            host.settle();
        }
        return profile[0];
    }
}
