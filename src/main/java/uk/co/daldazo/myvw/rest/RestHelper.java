/*
 * Turns a RestRequest.Builder into a CustomVolleyRestRequest with a success listener and an error
 * listener, sets its timeout and queues it under its URL. The success listener passes the
 * RestResponse to the request's RestResultCallback. The error listener splits failures into two
 * kinds. With no HTTP reply, it sends a synthetic network error with code NETWORK_NOT_AVAILABLE;
 * with an HTTP reply, it parses the body as feed errors. Both listeners then remove the builder
 * from the set mRequestQueue.
 */
package uk.co.daldazo.myvw.rest;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashSet;
import java.util.Set;

import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.util.Log;
import uk.co.daldazo.myvw.util.Utils;

public class RestHelper {
    // debug purpose
    public static final String TAG = "RestHelper";

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    public static RestHelper INSTANCE = null;

    // 1.  api call from activity - registered as http request
    private Set<RestRequest.Builder> mRequestQueue = new HashSet<>();

    // 2. http error code network not available
    public static final int NETWORK_NOT_AVAILABLE = 1085;

    public static RestHelper getInstance() {
        if (INSTANCE == null)
            INSTANCE = new RestHelper();

        return INSTANCE;
    }

    /**
     * request from activity
     */
    public void requestAsync(RestRequest.Builder builder) {
        // Uses true for isServerError.
        requestAsync(builder, true);
    }

    /**
     * async request from activity
     * @param builder
     * @param isServerError
     */
    public void requestAsync(RestRequest.Builder builder, boolean isServerError) {
        // A null builder throws instead of being ignored.
        if (builder != null) {
            RestRequest request = builder.build();
            // build copies the builder's fields at this point, so later changes to the builder do
            // not affect a request already queued.
            CustomVolleyRestRequest<RestResponse> customVolleyRestRequest = new CustomVolleyRestRequest<>(request, getSuccessCallback(request, builder), getErrorCallback(request, isServerError, builder));
            NetworkManager.getInstance().setTimeOut(customVolleyRestRequest);
            // With the URL as the tag, cancelPendingRequest(url) cancels every pending request to
            // that URL.
            NetworkManager.getInstance().addToRequestQueue(customVolleyRestRequest, request.getUrl());
        } else {
            throw new RuntimeException("Invalid Rest request");
        }
    }

    /**
     * callback called when request success
     * @param restRequest
     * @param builder
     * @return
     */
    public Response.Listener<RestResponse> getSuccessCallback(final RestRequest restRequest, final RestRequest.Builder builder) {
        return new Response.Listener<RestResponse>() {
            @Override
            public void onResponse(RestResponse response) {
                // A callback that is not a RestResultCallback receives nothing, although the
                // builder is still removed.
                if (restRequest.getCallback() != null && restRequest.getCallback() instanceof RestResultCallback) {
                    restRequest.getCallback().onResponse(response);
                }
                // Builder does not override equals, so removal matches only this exact builder
                // instance.
                mRequestQueue.remove(builder);
            }
        };
    }

    /**
     * call common error callback when receive error from server
     * @param restRequest
     * @param isServerError
     * @param builder
     * @return
     */
    private Response.ErrorListener getErrorCallback(final RestRequest restRequest, final boolean isServerError, final RestRequest.Builder builder) {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A VolleyError with no networkResponse means no HTTP reply arrived, such as a
                // timeout or no connection; in that case a synthetic error is reported.
                if (volleyError.networkResponse == null) {
                    if (restRequest.getCallback() != null)
                        restRequest.getCallback().onError(getNetworkError(volleyError));
                    mRequestQueue.remove(builder);
                    return;
                }

                // The code of this response is not set and stays 0; the HTTP status is available
                // through the attached VolleyError.
                RestResponse response = new RestResponse();
                response.setVolleyError(volleyError);

                byte[] responseData = volleyError.networkResponse.data;
                // Decodes with the platform default charset, whereas the success path uses the
                // charset from the reply headers.
                String responseString = new String(responseData);

                // An empty body is replaced by the status text, so a 404 with no body becomes
                // "404". parseError then sees "404" and the callback still fires.
                if (responseString.length() == 0)
                    responseString = String.valueOf(volleyError.networkResponse.statusCode);

                if (!Utils.isNullOrEmpty(responseString)) {
                    // 1. check whether it is a feed error
                    CustomVolleyRestRequest.parseError(response, responseString);

                    // 3. print on failure http error
                    Log.e("Network error : status=" + volleyError.networkResponse.statusCode + ", data= " + responseString);

                    if (restRequest.getCallback() != null) restRequest.getCallback().onError(response);
                }

                mRequestQueue.remove(builder);
            }
        };
    }

    /**
     * get network error response
     * @param volleyError
     * @return
     */
    private RestResponse getNetworkError(VolleyError volleyError) {
        // Produces one error with code network.not.available, a response code of 1085 and the
        // original VolleyError attached.
        RestError domainError = new RestError();
        domainError.setCode("network.not.available");
        domainError.setMessage("Network connection lost");
        RestResponse response = new RestResponse();
        response.setCode(NETWORK_NOT_AVAILABLE);
        response.setVolleyError(volleyError);
        response.setError(domainError);
        return response;
    }

}
