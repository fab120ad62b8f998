/*
 * Runs the app's sign-in through an OpenID Connect implicit flow and keeps the resulting session
 * in AppConfig. presentVWid opens the login page in a Custom Tab with a fresh state and nonce.
 * authenticate later receives the redirect, checks those values against the id_token, adopts the
 * token through AuthenticationService and then resolves the account uuid. authenticationRequired
 * and renewAccessToken reuse the same resolution step for a stored or renewed token. Each outcome
 * is reported through one VWIDAuthenticationCallback as onSuccess, onSuccessNoMyVWAccount,
 * onFailInvalidToken or onFail.
 */
package uk.co.daldazo.myvw.service.auth;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.LoginParser;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.rest.provider.VWProvider;
import uk.co.daldazo.myvw.util.Log;
import uk.co.daldazo.myvw.util.Utils;

/**
 * VW ID (OpenID Connect, implicit flow) login manager.
 * The VW ID login page is opened in a Custom Tab and redirects back to {@link #REDIRECT_URI}
 * (handled by VWIdAuthenticationActivity) with the tokens in the fragment or query.
 * The access token is a JWT (sub = VW ID uuid, exp, email); the MyVW account is then looked up
 * with the user profile endpoint.
 */
public class VWIDAuthentication {

    /**
     * Redirect URI registered for the app (intent filter of VWIdAuthenticationActivity)
     */
    public static final String REDIRECT_URI = "myvw://vwid/callback";

    private static final String AUTHORIZE_PATH = "vwid/authorize";
    /**
     * Sent as client_id, and also the value the id_token's aud claim must equal in authenticate,
     * so both uses must name the same registered client.
     */
    private static final String CLIENT_ID = "myvw-android";

    /**
     * Created on the first getInstance call; every caller shares this object and its pending login
     * values.
     */
    private static VWIDAuthentication INSTANCE;

    /**
     * Set by presentVWid, compared with the redirect's state and the id_token's nonce, and cleared
     * only after a match; a redirect that does not match leaves them in place.
     */
    private String pendingState;
    private String pendingNonce;

    /**
     * Creating the instance (at start-up, from AppConfig.initializeTokens) restores the stored access token
     * and the MyVW uuid of the stored user profile into AppConfig.
     */
    private VWIDAuthentication() {
        // Restores the stored tokens first, so AppConfig holds the access token before any login
        // or renewal method reads it.
        AuthenticationService.getInstance().initializeTokens();

        // The profile query answers asynchronously; the hasMyVWID check keeps it from replacing an
        // account that was set before it returned.
        UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
            @Override
            public void onQueryDone(UserProfile userProfile) {
                if (userProfile != null && !Utils.isNullOrEmpty(userProfile.getMyVWuuid())
                        && !AppConfig.getInstance().hasMyVWID()) {
                    setAccount(userProfile);
                }
            }
        });
    }

    public static VWIDAuthentication getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new VWIDAuthentication();
        }
        return INSTANCE;
    }

    /**
     * Opens the VW ID login page. The result comes back as a redirect intent, see {@link #authenticate(Uri, VWIDAuthenticationCallback)}.
     */
    public void presentVWid(Activity activity, VWIDAuthenticationCallback callback) {
        // Two independent random UUIDs are made for each attempt; calling this again replaces
        // both, so only the redirect of the latest request can match.
        pendingState = UUID.randomUUID().toString();
        pendingNonce = UUID.randomUUID().toString();
        // The response_type "id_token token" asks for both tokens in the redirect; state comes
        // back as a parameter and nonce inside the id_token claims.
        Uri uri = Uri.parse(FeedConfig.get(AUTHORIZE_PATH)).buildUpon()
                .appendQueryParameter("response_type", "id_token token")
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("scope", "openid profile email")
                .appendQueryParameter("state", pendingState)
                .appendQueryParameter("nonce", pendingNonce)
                .build();
        Log.d("Presenting VW ID login: " + uri);

        // Nothing is reported on success, because the outcome arrives later through authenticate;
        // a launch failure raised as RuntimeException, such as no app to open the URL, ends in
        // onFail.
        try {
            new CustomTabsIntent.Builder().build().launchUrl(activity, uri);
        } catch (RuntimeException e) {
            Log.e("Unable to open VW ID login", e);
            callback.onFail();
        }
    }

    /**
     * Handles the VW ID redirect: adopts the access token and resolves the MyVW account.
     *
     * @param responseUri redirect URI carrying access_token / id_token
     */
    public void authenticate(Uri responseUri, VWIDAuthenticationCallback callback) {
        if (responseUri == null) {
            callback.onFail();
            return;
        }

        // The id_token is decoded before any check, because its claims carry the nonce and aud
        // that are compared next.
        Map<String, String> params = getResponseParameters(responseUri);
        JSONObject idClaims = decodeJwtPayload(params.get("id_token"));
        // State, nonce and aud must all match; a redirect without an id_token fails here even when
        // it carries an access_token, and an error redirect also ends here, which is why the error
        // parameter is logged.
        if (pendingState == null || pendingNonce == null || !pendingState.equals(params.get("state"))
                || idClaims == null || !pendingNonce.equals(idClaims.optString("nonce"))
                || !CLIENT_ID.equals(idClaims.optString("aud"))) {
            Log.e("VW ID login response does not match the login request: " + params.get("error"));
            callback.onFail();
            return;
        }
        // Cleared only after a successful match, so the same redirect cannot be accepted a second
        // time.
        pendingState = null;
        pendingNonce = null;
        // The access token is preferred and the id_token is the fallback; whichever is used must
        // decode as a JWT with a non-empty sub claim, or onFailInvalidToken is reported.
        String jwt = params.get("access_token");
        if (Utils.isNullOrEmpty(jwt)) {
            jwt = params.get("id_token");
        }
        if (Utils.isNullOrEmpty(jwt)) {
            Log.e("VW ID login failed: " + params.get("error"));
            callback.onFail();
            return;
        }

        JSONObject payload = decodeJwtPayload(jwt);
        if (payload == null || Utils.isNullOrEmpty(payload.optString("sub"))) {
            callback.onFailInvalidToken();
            return;
        }

        // The access token is read back from AppConfig after vwidLogInResult, so the refresh token
        // is attached to what that call stored; it is skipped when nothing was stored or the
        // redirect has no refresh_token.
        AuthenticationService.getInstance().vwidLogInResult(payload, jwt);
        // keep the refresh token of the redirect, so that an expired access token can be renewed
        AccessToken accessToken = AppConfig.getInstance().getAccessToken();
        if (accessToken != null && !Utils.isNullOrEmpty(params.get("refresh_token"))) {
            accessToken.setRefreshToken(params.get("refresh_token"));
            AuthenticationService.getInstance().saveAccessTokenPreferences(accessToken);
        }
        // Passing false skips the stored profile and asks the API for the account of the newly
        // adopted token.
        resolveMyVWAccount(false, callback);
    }

    /**
     * Start-up check of the stored session.
     */
    public void authenticationRequired(VWIDAuthenticationCallback callback) {
        // There are three outcomes: no stored token gives onFail, a token rejected by
        // isAccessTokenValid gives onFailInvalidToken, and a valid one resolves the account from
        // the stored profile first.
        AccessToken accessToken = AppConfig.getInstance().getAccessToken();
        if (accessToken == null || Utils.isNullOrEmpty(accessToken.getToken())) {
            callback.onFail();
            return;
        }
        if (!AuthenticationService.getInstance().isAccessTokenValid()) {
            callback.onFailInvalidToken();
            return;
        }
        resolveMyVWAccount(true, callback);
    }

    /**
     * Renews the access token: with the stored refresh token (REFRESH_TOKEN_RENEW), or, when there is none,
     * by exchanging the current token for a token pair (REFRESH_TOKEN).
     */
    public void renewAccessToken(final VWIDAuthenticationCallback callback) {
        // With no token there is nothing to renew, and this is reported as onFailInvalidToken
        // rather than onFail.
        AccessToken accessToken = AppConfig.getInstance().getAccessToken();
        if (accessToken == null || Utils.isNullOrEmpty(accessToken.getToken())) {
            callback.onFailInvalidToken();
            return;
        }

        // Kept final so the response callback can put it back on the new token when the server
        // returns no refresh token.
        final String refreshToken = accessToken.getRefreshToken();
        String url;
        VWProvider provider;
        // With a refresh token, the renew endpoint gets the provider from getTokenProvider;
        // without one, the refreshToken endpoint is posted an empty JSON map.
        if (!Utils.isNullOrEmpty(refreshToken)) {
            url = FeedConfig.get("api/authentication/3.0/id/refreshToken/renew");
            provider = AuthenticationService.getInstance().getTokenProvider(refreshToken);
        } else {
            url = FeedConfig.get("api/authentication/3.0/id/refreshToken");
            SimpleJsonProvider jsonProvider = new SimpleJsonProvider();
            jsonProvider.init(new HashMap<String, Object>());
            provider = jsonProvider;
        }

        RestRequest.Builder builder = new RestRequest.Builder()
                .setParserClass(LoginParser.class)
                .setUrl(url)
                .setMethod(Request.Method.POST)
                .setProvider(provider)
                .setCallback(new RestResultCallback<LoginResult>() {
                    @Override
                    public void onResponse(RestResponse<LoginResult> response) {
                        LoginResult result = response.getData();
                        // A response without a usable access token is a plain onFail, not an
                        // invalid token.
                        if (result == null || result.getAccessToken() == null
                                || Utils.isNullOrEmpty(result.getAccessToken().getToken())) {
                            callback.onFail();
                            return;
                        }

                        AccessToken newToken = result.getAccessToken();
                        // Example: if the stored refresh token is "r1" and the response carries
                        // none, "r1" stays on the new token, so the next renewal still takes the
                        // renew branch.
                        if (Utils.isNullOrEmpty(newToken.getRefreshToken())) {
                            newToken.setRefreshToken(refreshToken);
                        }
                        // The new token is saved to preferences and set in AppConfig; the account
                        // uuid from the response is applied only when present, and resolution then
                        // starts from the stored profile.
                        AuthenticationService.getInstance().saveAccessTokenPreferences(newToken);
                        AppConfig.getInstance().setAccessToken(newToken);
                        if (!Utils.isNullOrEmpty(result.getMyVWUuid())) {
                            AppConfig.getInstance().setMyVWUuid(result.getMyVWUuid());
                        }
                        resolveMyVWAccount(true, callback);
                    }

                    @Override
                    public void onError(RestResponse<LoginResult> response) {
                        int status = getStatusCode(response);
                        // A 400 or 401 yields onFailInvalidToken; any other status, including 0
                        // when there was no HTTP response, yields onFail.
                        if (status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            callback.onFailInvalidToken();
                        } else {
                            callback.onFail();
                        }
                    }
                });
        // The request is asynchronous, so the callback fires after this method has returned.
        RestHelper.getInstance().requestAsync(builder, false);
    }

    /**
     * Signs the user out (tokens, database, preferences, notifications) and shows the onboarding screen.
     */
    public void logout(FragmentActivity activity, ResultCallback callback) {
        AuthenticationService.getInstance().logout(activity, callback);
    }

    // ================================================================================
    // Private
    // ================================================================================

    /**
     * Sets the MyVW uuid from the stored profile (if allowed and present) or from the API profile.
     */
    private void resolveMyVWAccount(boolean useStoredProfile, final VWIDAuthenticationCallback callback) {
        // Example: a fresh login passes false and always calls the API, while a start-up check or
        // a renewal passes true and reaches the API only when the stored profile lacks an account
        // uuid.
        if (!useStoredProfile) {
            fetchMyVWAccount(callback);
            return;
        }

        UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
            @Override
            public void onQueryDone(UserProfile userProfile) {
                if (userProfile != null && !Utils.isNullOrEmpty(userProfile.getMyVWuuid())) {
                    setAccount(userProfile);
                    callback.onSuccess();
                } else {
                    fetchMyVWAccount(callback);
                }
            }
        });
    }

    private void fetchMyVWAccount(final VWIDAuthenticationCallback callback) {
        new UserProfileServiceImpl().getUserProfile(null, new ResultCallback<RestResponse<UserProfile>, RestResponse>() {
            @Override
            public void onSuccess(RestResponse<UserProfile> response) {
                UserProfile userProfile = response.getData();
                // A profile with an account uuid gives onSuccess; a profile without one gives
                // onSuccessNoMyVWAccount and saves nothing; no profile at all first stores one
                // built from the token claims.
                if (userProfile != null && !Utils.isNullOrEmpty(userProfile.getMyVWuuid())) {
                    setAccount(userProfile);
                    callback.onSuccess();
                } else {
                    if (userProfile == null) {
                        saveVWIdProfile();
                    }
                    callback.onSuccessNoMyVWAccount();
                }
            }

            @Override
            public void onError(RestResponse response) {
                int status = getStatusCode(response);
                // A 404 is handled like an absent profile, storing the token-based profile and
                // reporting no account; a 401 means the token was refused.
                if (status == 404) {
                    saveVWIdProfile();
                    callback.onSuccessNoMyVWAccount();
                } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    callback.onFailInvalidToken();
                } else {
                    callback.onFail();
                }
            }
        });
    }

    private void setAccount(UserProfile userProfile) {
        AppConfig.getInstance().setMyVWUuid(userProfile.getMyVWuuid());
        // The second uuid is copied only when present, so an empty value never replaces one
        // already in AppConfig.
        if (!Utils.isNullOrEmpty(userProfile.getVwIduuid())) {
            AppConfig.getInstance().setVWIdUuid(userProfile.getVwIduuid());
        }
    }

    /**
     * Stores a profile made from the VW ID token claims, so registration can show the e-mail address.
     */
    private void saveVWIdProfile() {
        AccessToken accessToken = AppConfig.getInstance().getAccessToken();
        // Claims come from whichever token authenticate adopted, the access token or the id_token;
        // optString with a null default leaves email null when the claim is missing.
        JSONObject claims = accessToken != null ? decodeJwtPayload(accessToken.getToken()) : null;
        String email = claims != null ? claims.optString("email", null) : null;

        UserProfile userProfile = UserProfile.builder()
                .vwIduuid(AppConfig.getInstance().getVWIdUuid())
                .email(email)
                .build();
        // Saved asynchronously with no callback, so callers report their result without waiting
        // for the write.
        UserProfileDaoImpl.getInstance().saveUserProfileAsync(userProfile, null);
    }

    /**
     * @return the redirect parameters, from the fragment (implicit flow) or else from the query
     */
    private Map<String, String> getResponseParameters(Uri responseUri) {
        String encoded = responseUri.getEncodedFragment();
        if (Utils.isNullOrEmpty(encoded)) {
            encoded = responseUri.getEncodedQuery();
        }

        Map<String, String> params = new HashMap<>();
        if (encoded == null) {
            return params;
        }
        // Pairs are split before decoding, so an encoded '&' or '=' inside a value stays intact; a
        // pair without '=' or with an empty key is dropped, a repeated key keeps its last value,
        // and "k=" maps k to "".
        for (String pair : encoded.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                params.put(Uri.decode(pair.substring(0, index)), Uri.decode(pair.substring(index + 1)));
            }
        }
        return params;
    }

    /**
     * @return the payload of a JWT, or null if the token is not a JWT
     */
    private JSONObject decodeJwtPayload(String jwt) {
        if (jwt == null) {
            return null;
        }
        // Only the second dot-separated segment, the payload, is read; fewer than two segments
        // means the value is not a JWT.
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            // JWT segments are base64url without padding, hence these flags; bad base64, text that
            // is not valid JSON, or JSON that is not an object all end in the catch and return
            // null.
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, "UTF-8"));
        } catch (Exception e) {
            Log.e("Unable to decode the VW ID token", e);
            return null;
        }
    }

    /**
     * Returns 0 when the error has no HTTP response, such as a timeout or no connection, and
     * callers treat 0 as a general failure.
     */
    private int getStatusCode(RestResponse response) {
        if (response != null && response.volleyError != null && response.volleyError.networkResponse != null) {
            return response.volleyError.networkResponse.statusCode;
        }
        return 0;
    }
}
