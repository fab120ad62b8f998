/*
 * Singleton that holds the signed-in session: it builds request providers for login, registration
 * and token refresh, turns a decoded JWT into an access token, and clears everything on logout.
 * Token state lives in two places that must be kept in step: default SharedPreferences, written by
 * saveAccessTokenPreferences and read by getAccessToken, and the in-memory token in AppConfig,
 * which initializeTokens reloads from preferences and isAccessTokenValid checks. Registration
 * posts through RestHelper asynchronously and reports back only through the supplied
 * ResultCallback.
 */
package uk.co.daldazo.myvw.service.auth;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import uk.co.daldazo.myvw.VolkswagenApp;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.notification.LocalNotificationService;
import uk.co.daldazo.myvw.notification.PushNotificationService;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.UserProfileParser;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.rest.provider.VWProvider;
import uk.co.daldazo.myvw.ui.activity.OnBoardingActivity;
import uk.co.daldazo.myvw.util.Log;

public class AuthenticationService implements IAuthenticationService {
    /**
     * These keys are shared by saveAccessTokenPreferences and getAccessToken, so renaming one
     * leaves previously stored values unreadable.
     */
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";
    private static final String TOKEN_TYPE_KEY = "token_type";
    private static final String EXPIRES_IN_KEY = "expires_in";
    private static final String TOKEN_SCOPE_KEY = "scope";
    /**
     * Read through VWSharedPreference by initializeTokens to restore the auto-refresh setting in
     * AppConfig.
     */
    private static final String REMEMBER_PREFERENCE_KEY = "is_remembered";
    /**
     * Created eagerly when the class loads, so getInstance normally returns this object without
     * building a new one.
     */
    private static AuthenticationService INSTANCE = new AuthenticationService();
    private long lastTimeRefreshed;

    private AuthenticationService() {
    }

    public static AuthenticationService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AuthenticationService();
        }
        return INSTANCE;
    }

    @Override
    public void register(VWProvider provider, final ResultCallback callback) {
        // The relative API path is passed to FeedConfig.get to form the URL that registerUser
        // posts to.
        String url = FeedConfig.get("api/user/5.0/users/register");
        registerUser(url, provider, callback);
    }

    @Override
    public void logout(FragmentActivity activity, final ResultCallback callback) {
        // Clears the in-memory identity and token, the local car database, scheduled local
        // notifications and the stored preferences before any navigation, so onboarding starts
        // from an empty session.
        new PushNotificationService().dissociate(null);
        AppConfig.getInstance().setAccessToken(null);
        AppConfig.getInstance().setMyVWUuid(null);
        AppConfig.getInstance().setVWIdUuid(null);
        CarDaoImpl.getInstance().deleteDatabase();
        (new LocalNotificationService()).cancelAllNotifications();
        VWSharedPreference.clearPreference();
        CipherUtils.getInstance().initCipherUtils();
        lastTimeRefreshed = 0;
        // Both arguments may be null: without an activity no screen is opened, and without a
        // callback nothing is reported; on success the callback receives null.
        if (activity != null) {
            OnBoardingActivity.startActivity(activity);
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Builds a session from JWT claims: "sub" becomes the user id and "exp" the expiry, with the
     * raw token as a Bearer token and no refresh token. "exp" is in seconds and is scaled to
     * milliseconds, so 1700000000 becomes 1700000000000 ms. A missing "exp" reads as 0, giving an
     * epoch expiry that isAccessTokenValid treats as expired.
     */
    public LoginResult vwidLogInResult(JSONObject jWTObject, String jwtToken) {
        LoginResult loginResult = new LoginResult();

        loginResult.setMyVWUuid(jWTObject.optString("sub"));

        AccessToken accessToken = new AccessToken();
        accessToken.setToken(jwtToken);
        accessToken.setTokenType("Bearer");
        accessToken.setRefreshToken(null);
        long expInSeconds = jWTObject.optLong("exp");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(expInSeconds * 1000);
        accessToken.setExpires(calendar.getTime());

        loginResult.setAccessToken(accessToken);
        // The token is persisted before AppConfig is updated; the "sub" value is stored as the
        // myVW id in the result but as the VW ID id in AppConfig.
        saveAccessTokenPreferences(loginResult.getAccessToken());
        updateAppConfig(accessToken, jWTObject.optString("sub"));

        return loginResult;
    }

    private void updateAppConfig(AccessToken accessToken, String myVWUuid) {
        AppConfig.getInstance().setAccessToken(accessToken);
        AppConfig.getInstance().setVWIdUuid(myVWUuid);
    }

    private void updateAccessToken(LoginResult tokenResult) {
    }

    /**
     * Writes synchronously with commit. Android treats putString with a null value as a removal,
     * so a token without a refresh token or scope deletes those stored entries. The token must
     * have a non-null expiry, which is dereferenced here.
     */
    public void saveAccessTokenPreferences(AccessToken token) {

        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(VolkswagenApp.getInstance()).edit();
        preferenceEditor.putString(ACCESS_TOKEN_KEY, token.getToken());
        preferenceEditor.putString(REFRESH_TOKEN_KEY, token.getRefreshToken());
        preferenceEditor.putString(TOKEN_SCOPE_KEY, token.getScope());
        preferenceEditor.putString(TOKEN_TYPE_KEY, token.getTokenType());
        preferenceEditor.putLong(EXPIRES_IN_KEY, token.getExpires().getTime());
        preferenceEditor.commit();
    }

    /**
     * Always returns a new non-null AccessToken even when nothing is stored; missing strings come
     * back null and a missing expiry becomes the epoch date, so callers must rely on the expiry
     * check, not a null check.
     */
    public AccessToken getAccessToken() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(VolkswagenApp.getInstance());
        return new AccessToken(
                preference.getString(ACCESS_TOKEN_KEY, null),
                preference.getString(TOKEN_TYPE_KEY, null),
                preference.getString(REFRESH_TOKEN_KEY, null),
                new Date(preference.getLong(EXPIRES_IN_KEY,0L)),
                preference.getString(TOKEN_SCOPE_KEY, null));
    }

    /**
     * The device id header is looked up each time getHeader is called, not once when the provider
     * is built.
     */
    public VWProvider getLoginProvider(String login, String password) {
        SimpleJsonProvider loginProvider = new SimpleJsonProvider() {
            @Override
            public Map<String, String> getHeader() {
                Map<String, String> headers = super.getHeader();
                String updatedDeviceId = Settings.Secure.getString(VolkswagenApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
                headers.put("x-access-device-id", updatedDeviceId);
                return headers;
            }
        };
        // The credentials go into the provider's parameters under "username" and "password".
        HashMap<String, Object> loginParams = new HashMap<>();
        loginParams.put("username", login);
        loginParams.put("password", password);
        loginProvider.init(loginParams);
        return loginProvider;
    }

    /**
     * Resets both user ids, restores the auto-refresh flag and loads the persisted token into
     * AppConfig; the loaded token is never null, because getAccessToken always returns an object.
     */
    public void initializeTokens() {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setVWIdUuid(null);
        appConfig.setMyVWUuid(null);
        appConfig.setIsAutoRefresh(VWSharedPreference.getBooleanPreference(REMEMBER_PREFERENCE_KEY, false));
        appConfig.setAccessToken(getAccessToken());
    }

    /**
     * Returns false for a missing token or one whose expiry is already past; an expiry exactly
     * equal to the current time still counts as valid.
     */
    public boolean isAccessTokenValid() {
        AccessToken accessToken = AppConfig.getInstance().getAccessToken();
        if (accessToken == null) {
            return false;
        }
        Log.e("Access token last updated : " + accessToken.getExpires().toString());

        if (System.currentTimeMillis() > accessToken.getExpires().getTime()) {
            Log.e("Access token expired.");
            return false;
        }
        return true;
    }

    /**
     * On a response carrying a profile, the profile is saved asynchronously, both user ids go into
     * AppConfig, the four opt-in flags are saved, and onSuccess is called. onError is then called
     * when there is no profile, or when an error is present with HTTP 400. Errors with other codes
     * raise no onError as long as a profile came back.
     */
    public void registerUser(String url, VWProvider provider, final ResultCallback<UserProfile, RestResponse> callback) {
        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(null)
                .setParserClass(UserProfileParser.class)
                .setUrl(url)
                .setProvider(provider)
                .setMethod(Request.Method.POST)
                .setCallback(new RestResultCallback<UserProfile>() {
                    @Override
                    public void onResponse(RestResponse<UserProfile> response) {
                        UserProfile userProfile = response.getData();
                        if (userProfile != null) {
                            UserProfileDaoImpl.getInstance().saveUserProfileAsync(userProfile.clone(), null);
                            AppConfig.getInstance().setVWIdUuid(userProfile.getVwIduuid());
                            AppConfig.getInstance().setMyVWUuid(userProfile.getMyVWuuid());
                            VWSharedPreference.saveBooleanPreference("notify_email", userProfile.isOptInEmail());
                            VWSharedPreference.saveBooleanPreference("notify_text", userProfile.isOptInText());
                            VWSharedPreference.saveBooleanPreference("notify_phone", userProfile.isOptInPhone());
                            VWSharedPreference.saveBooleanPreference("notify_post", userProfile.isOptInPost());
                            if (callback != null) {
                                callback.onSuccess(userProfile);
                            }
                        }
                        // This check runs after the success branch, not as its else, so the
                        // conditions below decide onError separately from onSuccess.
                        if (response.getError() != null || userProfile == null) {
                            if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST || userProfile == null) {
                                if (callback != null) {
                                    callback.onError(response);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(RestResponse<UserProfile> errorResponse) {
                        if (callback != null) {
                            callback.onError(errorResponse);
                        }
                    }
                });
        RestHelper.getInstance().requestAsync(builder, false);
    }

    /**
     * Builds a refresh-token grant body; the caller supplies the stored refresh token, and no
     * device header is added, unlike the login provider.
     */
    public VWProvider getTokenProvider(String refreshToken) {
        SimpleJsonProvider provider = new SimpleJsonProvider();
        HashMap<String, Object> params = new HashMap<>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        provider.init(params);
        return provider;
    }
}
