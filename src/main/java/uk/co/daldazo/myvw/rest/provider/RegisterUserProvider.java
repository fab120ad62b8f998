/*
 * Builds the JSON body for a user registration request from a UserProfile and returns it as bytes.
 * init must run first because it fills the tokens object. getPayload serialises whatever that
 * object holds, or returns null if init never ran.
 */
package uk.co.daldazo.myvw.rest.provider;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.util.Log;

public class RegisterUserProvider extends VWProvider<UserProfile> {
    private JSONObject tokens;

    /**
     * Initialize the provider, init should be called before provider is used.
     *
     * @param user to be registered
     */
    @Override
    public void init(UserProfile user) {
        tokens = new JSONObject();
        try {
            tokens.put("title", user.getTitle());
            tokens.put("firstName", user.getFirstName());
            tokens.put("surname", user.getSurname());
            tokens.put("email", user.getEmail());
            tokens.put("postcode", user.getPostcode());
            // Opt-in flags are sent as the strings "true" or "false", not as JSON booleans.
            tokens.put("optInEmail", String.valueOf(user.isOptInEmail()));
            tokens.put("optInPhone", String.valueOf(user.isOptInPhone()));
            tokens.put("optInText", String.valueOf(user.isOptInText()));
            tokens.put("optInPost", String.valueOf(user.isOptInPost()));
            // Phone is optional: a null or empty value leaves the key out of the body.
            if (user.getPhone() != null && user.getPhone().length() > 0) {
                tokens.put("phone", user.getPhone());
            }
        } catch (JSONException e) {
            // After a JSONException the object keeps every pair put before the failure, and that
            // partial body is still sent.
            Log.e("Error while creating json", e);
        }
    }

    /**
     * Returns payload for post request and null otherwise
     */
    @Override
    public byte[] getPayload() {
        if (tokens == null) {
            return null;
        }
        return tokens.toString().getBytes();
    }
}
