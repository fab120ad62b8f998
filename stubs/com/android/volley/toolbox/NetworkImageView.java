/*
 * Stand-in for Volley's com.android.volley.toolbox.NetworkImageView (Volley 1.2.1's own class is
 * kept out of the build): an ImageView that loads its image from a URL through an ImageLoader,
 * showing a default image while loading and an error image on failure. Unlike Volley's class it
 * has a setImageUrl overload with a Callback, told when the image is set or failed to load, as
 * the app was built against a Volley fork with that overload.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;

public class NetworkImageView extends ImageView {

    /**
     * Told when the image from the URL has been set, or could not be loaded.
     */
    public interface Callback {
        void onSuccess();

        void onError();
    }

    private String mUrl;
    private int mDefaultImageId;
    private int mErrorImageId;
    private ImageLoader mImageLoader;
    private ImageLoader.ImageContainer mImageContainer;
    private Callback mCallback;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the URL of the image to show; it is loaded once the view has been laid out.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        setImageUrl(url, imageLoader, null);
    }

    /**
     * Sets the URL of the image to show and the callback told about the outcome.
     */
    public void setImageUrl(String url, ImageLoader imageLoader, Callback callback) {
        mUrl = url;
        mImageLoader = imageLoader;
        mCallback = callback;
        loadImageIfNecessary(false);
    }

    /**
     * The image shown while the image is loading (0 for none).
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * The image shown when the image could not be loaded (0 for none).
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /**
     * Starts loading the image if the view has a size (or wraps its content) and the URL changed.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();
        ViewGroup.LayoutParams params = getLayoutParams();
        boolean wrapWidth = params != null && params.width == ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean wrapHeight = params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT;

        if (width == 0 && height == 0 && !(wrapWidth && wrapHeight)) {
            // Not laid out yet
            return;
        }

        if (TextUtils.isEmpty(mUrl)) {
            // An image set directly (setImageBitmap of a cached bitmap) is kept
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
                showDefaultImage();
            }
            return;
        }

        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                return;
            }
            mImageContainer.cancelRequest();
            showDefaultImage();
        }

        final Callback callback = mCallback;
        mImageContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                if (isImmediate && isInLayoutPass) {
                    // Do not change the image during a layout pass
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else if (mDefaultImageId != 0) {
                    setImageResource(mDefaultImageId);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
                if (callback != null) {
                    callback.onError();
                }
            }
        }, wrapWidth ? 0 : width, wrapHeight ? 0 : height, getScaleType());
    }

    private void showDefaultImage() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            // Release the bitmap; it is loaded again (from the cache) on the next layout
            mImageContainer.cancelRequest();
            setImageBitmap(null);
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }
}
