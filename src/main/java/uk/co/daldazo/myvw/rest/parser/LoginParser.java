/*
 * Turns a login response into a LoginResult holding the user uuid and an AccessToken whose
 * absolute expiry is computed from the relative "expires_in" seconds.
 */
package uk.co.daldazo.myvw.rest.parser;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.service.auth.AccessToken;
import uk.co.daldazo.myvw.service.auth.LoginResult;
import uk.co.daldazo.myvw.util.Log;

/**
 * Parser for parsing the response of login request.
 */
public class LoginParser extends JsonParser<LoginResult> {

    @Override
    public LoginResult parse(String response) {
        if (!isParsable(response)) {
            return null;
        }

        // Remains null if the response is not valid JSON.
        LoginResult loginResult = null;
        try {
            JSONObject jsonResponse = new JSONObject(response);

            loginResult = new LoginResult();
            loginResult.setMyVWUuid(jsonResponse.optString("uuid"));

            AccessToken accessToken = new AccessToken();
            // Missing token fields become empty strings, not null.
            accessToken.setToken(jsonResponse.optString("access_token"));
            accessToken.setTokenType(jsonResponse.optString("token_type"));
            accessToken.setScope(jsonResponse.optString("scope"));
            accessToken.setRefreshToken(jsonResponse.optString("refresh_token"));

            // A missing expires_in reads as 0, so the token is marked as expiring at the moment of
            // parsing.
            long expiresIn = jsonResponse.optInt("expires_in");

            // set the expiration time
            // compute the token expires on time
            // i.e., current time + expires in
            Calendar calendar = Calendar.getInstance();
            // Example: expires_in 3600 parsed at 10:00 gives an expiry of 11:00 by the device
            // clock.
            calendar.add(Calendar.SECOND, (int) expiresIn);
            accessToken.setExpires(calendar.getTime());

            loginResult.setAccessToken(accessToken);
        } catch (JSONException e) {
            Log.e("Error while parsing json", e);
        }

        return loginResult;
    }

}
