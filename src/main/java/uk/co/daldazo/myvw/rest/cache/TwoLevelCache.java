package uk.co.daldazo.myvw.rest.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.toolbox.ImageLoader;

/**
 * A two level cache, in-memory + disk based cache.
 */
public class TwoLevelCache implements ImageLoader.ImageCache {

    /**
     * Memory cache for the images.
     */
    private BitmapLruCache memoryCache;

    /**
     * Disk cache resource.
     */
    private SimpleDiskCache diskCache;

    /**
     * Create a two level cache.
     *
     * @param context
     *            for the disk cache.
     */
    public TwoLevelCache(Context context) {
        memoryCache = new BitmapLruCache();
        diskCache = new SimpleDiskCache(context);
    }

    @Override
    public Bitmap getBitmap(String url) {
        // use only the part of the key that
        // begins with http
        if (!TextUtils.isEmpty(url) && url.length() > 4) {
            // Trimmed like putBitmap so both levels share one key. The disk cache trims again,
            // which changes nothing once the key starts with "http".
            url = url.substring(url.indexOf("http"));

            Bitmap bitmap = memoryCache.getBitmap(url);
            if (bitmap == null) {
                bitmap = diskCache.getBitmap(url);
                if (bitmap != null) {
                    // bitmap was found in the disk cache
                    // hence put it into the memory cache also
                    memoryCache.put(url, bitmap);
                }
            }
            return bitmap;
        }

        return null;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        // Unlike getBitmap there is no length check here, so url must contain "http".
        url = url.substring(url.indexOf("http"));

        memoryCache.putBitmap(url, bitmap);
        diskCache.putBitmap(url, bitmap);
    }
}
