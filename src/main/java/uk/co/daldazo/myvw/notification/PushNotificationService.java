/*
 * Registers and unregisters the device's Airship channel id with the user API by posting the
 * channel id and channelType "android" to a user-specific endpoint. A shared boolean preference
 * records whether association is done; associate skips the request while it is set, and a
 * successful dissociate clears it. Both requests are asynchronous. The optional callback receives
 * each result before the flag is updated.
 */
package uk.co.daldazo.myvw.notification;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.HashMap;

import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.VWStringParser;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.util.Log;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Service for associating/dissociating device to push notification
 *
 */
public class PushNotificationService {

    /**
     * Preference key to track if the push notification channel id has been associated or not
     */
    private final String PUSH_NOTIFICATION_CHANNEL_ID_ASSOCIATION_PREFERENCE_KEY = "is_push_notification_channel_id_associated";

    /**
     * Associate the device's push notification channel id with the Api.
     * Save in shared preferences if the process completed successfully to prevent future calls.
     *
     * @param callback (optional) callback
     */
    public void associate(final RestResultCallback<String> callback) {

        // Set by the receiver's onChannelCreated; with no id stored nothing is sent.
        final String channelId = AppConfig.getInstance().getUrbanAirShipChannelId();
        Log.i("Association channel id: " + channelId);

        // Defaults to false, so a fresh install makes one attempt.
        boolean isChannelIdAssociated = VWSharedPreference.getBooleanPreference(PUSH_NOTIFICATION_CHANNEL_ID_ASSOCIATION_PREFERENCE_KEY, false);

        // Both must hold: for example, a stored flag of true or an empty channel id returns at
        // once with no request and no callback.
        if (!isChannelIdAssociated && !Utils.isNullOrEmpty(channelId)) {

            final String myVWUuid = AppConfig.getInstance().getMyVWUuid();
            String endPoint = FeedConfig.get("api/user/5.0/users/%s/notifications/push/associate");
            // The %s in the endpoint path is filled with the current MyVW uuid, tying the channel
            // to that user.
            String url = String.format(endPoint, myVWUuid);

            SimpleJsonProvider provider = new SimpleJsonProvider();
            // JSON body fields sent to the server: the channel id and a fixed channel type.
            HashMap<String, Object> postBody = new HashMap<>();
            postBody.put("channelId", channelId);
            postBody.put("channelType", "android");

            provider.init(postBody);

            // Response body is parsed as a plain string and sent as a POST carrying the JSON
            // provider.
            RestRequest.Builder builder = new RestRequest.Builder()
                    .setParserClass(VWStringParser.class)
                    .setUrl(url)
                    .setProvider(provider)
                    .setMethod(Request.Method.POST)
                    .setCallback(new RestResultCallback<String>() {
                        @Override
                        public void onResponse(RestResponse<String> response) {
                            // The caller's callback runs first, so it sees the response before the
                            // flag is written.
                            if (callback != null) {
                                callback.onResponse(response);
                            }
                            //save result in preference to avoid useless next call
                            if (response.getCode() == HttpURLConnection.HTTP_OK) {
                                VWSharedPreference.saveBooleanPreference(PUSH_NOTIFICATION_CHANNEL_ID_ASSOCIATION_PREFERENCE_KEY, true);
                            } else {
                                // Any other code, including other 2xx values such as 201, leaves
                                // the flag false so the next associate call retries.
                                VWSharedPreference.saveBooleanPreference(PUSH_NOTIFICATION_CHANNEL_ID_ASSOCIATION_PREFERENCE_KEY, false);
                            }
                        }

                        @Override
                        public void onError(RestResponse responseStatus) {
                            // The error is passed to the caller before the flag is set.
                            if (callback != null) {
                                callback.onError(responseStatus);
                            }
                            //Something went wrong, but save response to prevent useless next call
                            VWSharedPreference.saveBooleanPreference(PUSH_NOTIFICATION_CHANNEL_ID_ASSOCIATION_PREFERENCE_KEY, true);
                        }
                    });

            // Queued asynchronously; associate returns before any response arrives.
            RestHelper.getInstance().requestAsync(builder);
        }
    }

    /**
     * Dissociate the device push notification channel id with the Api.
     * Reset the association flag in shared preferences if the process completed successfully.
     *
     * @param callback (optional) callback
     */
    public void dissociate(final RestResultCallback<String> callback) {

        // Unlike associate, the stored flag is not checked: a request is sent whenever a channel
        // id exists.
        final String channelId = AppConfig.getInstance().getUrbanAirShipChannelId();
        if (!Utils.isNullOrEmpty(channelId)) {

            final String myVWUuid = AppConfig.getInstance().getMyVWUuid();
            // Same body and user path as association, but posted to the disassociate endpoint.
            String endPoint = FeedConfig.get("api/user/5.0/users/%s/notifications/push/disassociate");
            String url = String.format(endPoint, myVWUuid);

            SimpleJsonProvider provider = new SimpleJsonProvider();
            HashMap<String, Object> postBody = new HashMap<>();
            postBody.put("channelId", channelId);
            postBody.put("channelType", "android");

            provider.init(postBody);

            RestRequest.Builder builder = new RestRequest.Builder()
                    .setParserClass(VWStringParser.class)
                    .setUrl(url)
                    .setProvider(provider)
                    .setMethod(Request.Method.POST)
                    .setCallback(new RestResultCallback<String>() {
                        @Override
                        public void onResponse(RestResponse<String> response) {
                            if (callback != null) {
                                callback.onResponse(response);
                            }
                            // Only HTTP 200 clears the flag; any other code or an error leaves it
                            // set, so later associate calls keep being skipped.
                            if (response.getCode() == HttpURLConnection.HTTP_OK) {
                                VWSharedPreference.saveBooleanPreference(PUSH_NOTIFICATION_CHANNEL_ID_ASSOCIATION_PREFERENCE_KEY, false);
                            }
                        }

                        @Override
                        public void onError(RestResponse responseStatus) {
                            // Errors are only forwarded; the association flag is left unchanged.
                            if (callback != null) {
                                callback.onError(responseStatus);
                            }
                        }
                    });

            // Queued through the two-argument requestAsync overload; dissociate returns before the
            // response.
            RestHelper.getInstance().requestAsync(builder, true);
        }
    }
}
