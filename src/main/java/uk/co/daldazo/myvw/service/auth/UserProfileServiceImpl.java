/*
 * Reads and updates the signed-in user's profile through the user API by building RestRequest
 * builders and handing them to RestHelper. getUserProfile GETs the profile, stores a clone in the
 * database and copies the account's four contact opt-ins into shared preferences, then passes the
 * whole response on. Both saveUserProfile variants only build a request body, one from an Address
 * and one from a UserProfile, and both send it through updateUserProfile, which PUTs it to the
 * user addressed by the MyVW uuid held in AppConfig. The callbacks may be null; results are then
 * dropped.
 */
package uk.co.daldazo.myvw.service.auth;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.model.service.Address;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.UserProfileParser;
import uk.co.daldazo.myvw.rest.provider.AccountProvider;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.rest.provider.IBaseProvider;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.util.Log;

/**
 * User profile operations against the API. The whole {@link RestResponse} is passed to the callback.
 */
public class UserProfileServiceImpl implements UserProfileService<RestResponse<UserProfile>, RestResponse> {

    /**
     * Gets the profile of the signed in user (resolved by the API from the access token)
     * and stores it in the database.
     */
    @Override
    public void getUserProfile(FragmentActivity activity,
                               final ResultCallback<RestResponse<UserProfile>, RestResponse> userProfileCallback) {
        // No MyVW uuid is part of this URL, so the call works before the account is known;
        // VWIDAuthentication uses it to look up the MyVW account and passes a null activity here.
        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(activity)
                .setParserClass(UserProfileParser.class)
                .setUrl(FeedConfig.get("api/user/5.0/users"))
                .setMethod(Request.Method.GET)
                .setProvider(new DefaultRequestProvider())
                .setCallback(new RestResultCallback<UserProfile>() {
                    @Override
                    public void onResponse(RestResponse<UserProfile> response) {
                        if (response.getData() != null) {
                            // A clone is saved, so the database write gets a separate object from
                            // the one handed to the callback below; the write is asynchronous and
                            // its result is ignored (null callback).
                            UserProfileDaoImpl.getInstance().saveUserProfileAsync(response.getData().clone(), null);
                            // the Keep me informed switches show the account's opt-ins, as after registration
                            VWSharedPreference.saveBooleanPreference("notify_email", response.getData().isOptInEmail());
                            VWSharedPreference.saveBooleanPreference("notify_text", response.getData().isOptInText());
                            VWSharedPreference.saveBooleanPreference("notify_phone", response.getData().isOptInPhone());
                            VWSharedPreference.saveBooleanPreference("notify_post", response.getData().isOptInPost());
                        }
                        // Called even when getData() is null, so callers check the data
                        // themselves; VWIDAuthentication treats a null profile as no MyVW account.
                        if (userProfileCallback != null) {
                            userProfileCallback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(RestResponse<UserProfile> e) {
                        if (userProfileCallback != null) {
                            userProfileCallback.onError(e);
                        }
                    }
                });
        RestHelper.getInstance().requestAsync(builder);
    }

    @Override
    public void saveUserProfile(FragmentActivity activity, Address address,
                                final ResultCallback<RestResponse<UserProfile>, RestResponse> userProfileCallback) {
        // Only the six address fields are sent; HashMap keeps null values, so a missing field
        // reaches the AccountProvider as null.
        Map<String, String> details = new HashMap<>();
        details.put("houseNumber", address.getHouseNumber());
        details.put("street", address.getStreet());
        details.put("street2", address.getStreet2());
        details.put("city", address.getCity());
        details.put("county", address.getCounty());
        details.put("postcode", address.getPostcode());

        AccountProvider provider = new AccountProvider();
        provider.init(details);
        updateUserProfile(activity, provider, userProfileCallback);
    }

    @Override
    public void saveUserProfile(FragmentActivity activity, UserProfile userProfile,
                                final ResultCallback<RestResponse<UserProfile>, RestResponse> userProfileCallback) {
        // Identity fields go at the top level and contact and address fields into a nested
        // "details" object, giving the body {title, firstName, surname, email, dateOfBirth,
        // details: {phone, houseNumber, ...}}.
        Map<String, Object> params = new HashMap<>();
        params.put("title", userProfile.getTitle());
        params.put("firstName", userProfile.getFirstName());
        params.put("surname", userProfile.getSurname());
        params.put("email", userProfile.getEmail());
        params.put("dateOfBirth", userProfile.getDateOfBirth());

        JSONObject details = new JSONObject();
        // JSONObject.put with a null value removes the key, so unset contact fields are left out
        // of details; a JSONException is only logged, and the request still goes out with whatever
        // was added.
        try {
            details.put("phone", userProfile.getPhone());
            details.put("houseNumber", userProfile.getHouseNumber());
            details.put("street", userProfile.getStreet());
            details.put("street2", userProfile.getStreet2());
            details.put("city", userProfile.getCity());
            details.put("county", userProfile.getCounty());
            details.put("postcode", userProfile.getPostcode());
        } catch (JSONException e) {
            Log.e("Error while creating json body", e);
        }
        params.put("details", details);

        SimpleJsonProvider provider = new SimpleJsonProvider();
        provider.init(params);
        updateUserProfile(activity, provider, userProfileCallback);
    }

    /**
     * PUT the given body to the user of the MyVW uuid
     */
    private void updateUserProfile(FragmentActivity activity, IBaseProvider provider,
                                   final ResultCallback<RestResponse<UserProfile>, RestResponse> userProfileCallback) {
        // The MyVW uuid must already be in AppConfig (VWIDAuthentication.setAccount stores it); it
        // fills the pattern's only %s.
        String url = String.format(FeedConfig.get("api/user/5.0/users/%s"), AppConfig.getInstance().getMyVWUuid());

        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(activity)
                .setParserClass(UserProfileParser.class)
                .setUrl(url)
                .setMethod(Request.Method.PUT)
                .setProvider(provider)
                .setCallback(new RestResultCallback<UserProfile>() {
                    @Override
                    public void onResponse(RestResponse<UserProfile> response) {
                        // Unlike getUserProfile, the PUT response is not written to the database
                        // or preferences; the caller gets it unchanged.
                        if (userProfileCallback != null) {
                            userProfileCallback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(RestResponse<UserProfile> e) {
                        if (userProfileCallback != null) {
                            userProfileCallback.onError(e);
                        }
                    }
                });
        RestHelper.getInstance().requestAsync(builder);
    }
}
