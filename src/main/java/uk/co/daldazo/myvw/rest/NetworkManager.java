/*
 * Keeps one lazily created instance that owns a single Volley request queue and an ImageLoader.
 * Both are built on the application instance, and the loader is backed by a TwoLevelCache.
 * Requests are tagged as they are queued so that they can be cancelled by tag later. RestHelper
 * applies setTimeOut and then queues with the URL as the tag.
 */
package uk.co.daldazo.myvw.rest;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import uk.co.daldazo.myvw.VolkswagenApp;
import uk.co.daldazo.myvw.rest.cache.TwoLevelCache;

/**
 * Holds the volley request queue and the image loader
 */
public class NetworkManager {

    public static final String TAG = "NetworkManager";

    private RequestQueue mRequestQueue;
    private ImageLoader.ImageCache mImageCache;
    private ImageLoader mImageLoader;
    private static NetworkManager INSTANCE = null;
    private static final int TIMEOUT_MS = 20000;

    // private constructor.
    private NetworkManager() {
        // The queue has to exist before the ImageLoader is constructed, because the loader is
        // given the queue.
        mRequestQueue = getRequestQueue();
        mImageCache = new TwoLevelCache(VolkswagenApp.getInstance());
        mImageLoader = new ImageLoader(mRequestQueue, mImageCache);
    }

    public static NetworkManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NetworkManager();
        }

        return (INSTANCE);
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(VolkswagenApp.getInstance());
        }

        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        getRequestQueue();
        return mImageLoader;
    }

    public ImageLoader.ImageCache getImageCache() {
        return mImageCache;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so cancelPendingRequest(TAG) also reaches these
        // requests.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequest(String obj) {
        if (mRequestQueue != null) {
            // Cancels every queued or running request whose tag equals obj, such as all requests
            // that RestHelper queued for one URL.
            mRequestQueue.cancelAll(obj);
        }
    }

    public void setTimeOut(CustomVolleyRestRequest<RestResponse> request) {
        // The first attempt waits 20000 ms, and each retry adds the current timeout times the
        // backoff multiplier; for example, a multiplier of 1 gives the next attempt 40000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }
}
