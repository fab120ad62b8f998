package uk.co.daldazo.myvw.rest.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Log;

/**
 * A simple disk cache implementation that saves and retrieves
 * images from the device disk.
 */
public class SimpleDiskCache implements ImageLoader.ImageCache {

    /**
     * Cache folder name.
     */
    private static final String CACHE_FOLDER = "images";

    /**
     * File suffix.
     */
    private static final String FILE_SUFFIX = ".png";

    /**
     * Compress format.
     */
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;

    /**
     * Compression quality.
     */
    private static final int COMPRESS_QUALITY = 90;

    /**
     * Cache folder on the device storage.
     */
    private File diskCacheDir;

    /**
     * Flag to indicate whether a cache folder is available.
     */
    private boolean cacheIsAvailable;

    /**
     * Context for resources.
     */
    private Context mContext;

    /**
     * Create a disk cache with the context passed.
     *
     * @param context
     *            - context for resources.
     */
    public SimpleDiskCache(Context context) {
        // Prefers the external cache folder when external storage is writable, else the internal
        // one. If both are null the cache stays unavailable, and getBitmap and putBitmap do
        // nothing.
        mContext = context;
        File cacheDir;
        if (DeviceUtils.isExternalStorageWritable() && (cacheDir = context.getExternalCacheDir()) != null) {
            diskCacheDir = new File(cacheDir, CACHE_FOLDER);
        } else if ((cacheDir = context.getCacheDir()) != null) {
            diskCacheDir = new File(cacheDir, CACHE_FOLDER);
        }

        if (diskCacheDir != null) {
            diskCacheDir.mkdirs();
            cacheIsAvailable = true;
        }
    }

    /**
     * Return the bitmap from the cache retrieved via the url passed.
     *
     * @param url
     *            - url of the bitmap file.
     * @return bitmap if it was found in the cache else null.
     */
    @Override
    public Bitmap getBitmap(String url) {
        if (!cacheIsAvailable) {
            return null;
        }

        // Volley's ImageLoader puts the requested size in front of the URL in its cache key.
        // Dropping everything before "http" lets one file serve every size. The key must contain
        // "http", or indexOf gives -1 and substring throws.
        url = url.substring(url.indexOf("http"));

        Bitmap bitmap = null;
        String filename = filenameFromURL(url);

        if (!fileExists(filename)) {
            return null;
        }

        File file = new File(diskCacheDir, filename);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // decodeStream returns null for a file that is not a decodable image, which callers
            // see as a miss.
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (IOException e) {
            Log.e("Exception while decoding file stream", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e("Exception while closing file stream", e);
                }
            }
        }

        return bitmap;
    }

    /**
     * Decode sampled bitmap from stream. This will scale down the bitmap.
     *
     * @param fis
     *            - filestream.
     * @return scaled bitmap or null if the file cant be decoded.
     */
    public Bitmap decodeSampledBitmapFromStream(FileInputStream fis) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(fis, null, options);
        try {
            // The bounds pass has consumed the stream, so it is moved back to the start of the
            // file. Without this the full decode would begin mid-file. A failed rewind returns
            // null.
            fis.getChannel().position(0);
        } catch (IOException e) {
            Log.e("Exception while rewinding file stream", e);
            return null;
        }

        options.inSampleSize = calculateInSampleSize(options, mContext.getResources().getDisplayMetrics().widthPixels,
                mContext.getResources().getDisplayMetrics().heightPixels);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(fis, null, options);
    }

    /**
     * Calculate how much the bitmap needs to be scaled down/up with the given
     * width and height.
     *
     * @param options
     *            image bounds.
     * @param reqWidth
     *            - width to be reduced.
     * @param reqHeight
     *            - height to be reduced.
     * @return scaled value.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Returns 1 when the image already fits. Example: a 4000x3000 image with a 1000x700 target
        // has halves of 2000x1500. A size of 2 passes since 1500 > 700 and 2000 > 1000. A size of
        // 4 fails since 1000 is not > 1000, so the result is 2 and the decode is 2000x1500.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    public void putBitmap(final String url, final Bitmap bitmap) {
        if (!cacheIsAvailable) {
            return;
        }

        // write the bitmap to disk in the background
        AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    writeBitmapToFile(bitmap, url);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        // The thread pool lets several writes run at once instead of queuing on the serial default
        // executor. The call returns before the file exists, so a getBitmap straight after may
        // still miss.
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Write bitmap to the file on disk.
     *
     * @param bitmap
     *            - bitmap to be saved.
     * @param url
     *            - url of bitmap to identify the file path.
     * @return true if the bitmap was compressed into the file.
     * @throws IOException
     *             if the file cannot be written.
     */
    private boolean writeBitmapToFile(Bitmap bitmap, String url) throws IOException {
        url = url.substring(url.indexOf("http"));

        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(diskCacheDir, filenameFromURL(url)));
            // PNG is lossless, so the compressor ignores COMPRESS_QUALITY.
            return bitmap.compress(mCompressFormat, COMPRESS_QUALITY, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Check whether the file exists in the cache directory.
     *
     * @param fileName
     *            - file name of the file to be found.
     * @return true if the file is in the cache, false otherwise.
     */
    public boolean fileExists(String fileName) {
        // listFiles returns null when the folder is missing or unreadable, which counts as not
        // found.
        File[] list = diskCacheDir.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.getName().equals(fileName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Generate a unique file name, for the file for the url, using MD5 hash algorithm.
     *
     * @param url
     *            - url to be converted.
     * @return filename of the url given.
     */
    private static String filenameFromURL(String url) {
        String filename = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(url.getBytes(), 0, url.length());
            // Signum 1 reads the digest as a positive number. toString(16) drops leading zeros, so
            // a name can be shorter than 32 hex digits. A digest starting with byte 0x0a gives a
            // name starting with "a".
            filename = new BigInteger(1, m.digest()).toString(16);
            return filename + FILE_SUFFIX;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return filename;
    }

}
