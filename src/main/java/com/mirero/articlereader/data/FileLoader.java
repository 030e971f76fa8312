/*
 * Downloads the stylesheets and images that an article refers to, and caches them as files through
 * OfflineArticleHandler, keyed by the article URL and a resource file name. Each fetch resolves
 * the URL against the article URL, takes the file name from its last path segment, and returns an
 * existing file without downloading. Stylesheets are read over HttpURLConnection and saved as
 * UTF-8 text. Images are loaded as bitmaps through a blocking Glide call with one https retry.
 * isImageFileExists checks the same cache location without any network access.
 */
package com.mirero.articlereader.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.mirero.articlereader.util.OfflineArticleHandler;
import com.mirero.articlereader.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FileLoader {
    /**
     * Used both as URL prefixes and as the strings swapped in the https retry; the prefix "http"
     * also matches https URLs.
     */
    public static final String HTTP = "http";
    public static final String HTTPS = "https";

    private static final String TAG = "FileLoader";
    private String mArticleUrl;
    private List<String> imagesToLoad = new LinkedList<>();
    private final OfflineArticleHandler mOfflineArticleHandler;

    public FileLoader(String articleUrl, Context context) {
        mArticleUrl = articleUrl;
        mOfflineArticleHandler = OfflineArticleHandler.getInstance(context);
    }

    /**
     * Takes the text after the last slash and cuts off any query: ".../css/main.css?v=2" gives
     * "main.css".
     */
    private String getFileNameFromUrl(String url) throws MalformedURLException {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int qPos = name.indexOf("?");
        return qPos != -1 ? name.substring(0, qPos) : name;
    }


    /**
     * Returns the cached file if present. Otherwise it reads the whole body into memory and saves
     * it as text before returning the file.
     */
    public File fetchCss(String url) throws IOException {
        InputStream inputStream = null;
        ByteArrayOutputStream buffer = null;
        try {
            url = Utils.getAbsoluteUrl(url, mArticleUrl);
            String name = getFileNameFromUrl(url);
            File file = mOfflineArticleHandler.getResourceFile(name, mArticleUrl);

            if (file.exists()) {
                return file;
            }

            inputStream = getInputStream(url);
            buffer = new ByteArrayOutputStream();

            byte[] data = new byte[1024];
            int count;
            while (inputStream != null && (count = inputStream.read(data)) != -1) {
                buffer.write(data, 0, count);
            }

            // The bytes are decoded as UTF-8 whatever charset the server declares.
            String css = buffer.toString("UTF-8");
            mOfflineArticleHandler.saveTextFileOnThisThread(css, file);
            return file;
        } finally {
            // Both streams are closed even when the download or the save throws.
            if (inputStream != null) {
                inputStream.close();
            }
            if (buffer != null) {
                buffer.close();
            }
        }
    }

    public boolean isImageFileExists(String imagePath) {
        // Only paths starting with http are checked; relative or empty paths return false without
        // touching the cache.
        if (!TextUtils.isEmpty(imagePath) && imagePath.startsWith(HTTP)) {

            try {
                final String url = Utils.getAbsoluteUrl(imagePath, mArticleUrl);
                File file = mOfflineArticleHandler.getResourceFile(getFileNameFromUrl(url), mArticleUrl);
                if (file.exists()) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoding bounds reads only the image header. BitmapFactory reports -1
                    // dimensions when it cannot decode the file, so a corrupt or non-image file
                    // counts as missing.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    return options.outWidth != -1 && options.outHeight != -1;
                }
            } catch (IOException e) {
                Utils.printErrorInLog(TAG, e);
            }
        }
        return false;
    }

    /**
     * Blocks on Glide, so it must be called off the main thread.
     */
    public File fetchImage(String url, Context context) throws IOException {
        url = Utils.getAbsoluteUrl(url, mArticleUrl);
        String name = getFileNameFromUrl(url);
        File file = mOfflineArticleHandler.getResourceFile(name, mArticleUrl);

        if (file.exists()) {
            return file;
        }

        Bitmap bitmap = null;
        try {
            bitmap = fetchImageWithGlide(url, context);
        } catch (IOException e) {
            // After an IOException on a URL that does not contain https, http is rewritten to
            // https and the load is tried once more; a second failure propagates. Any other
            // exception is swallowed and ends in the IOException below.
            if (!url.contains(HTTPS)) {
                url = url.replace(HTTP, HTTPS);
                bitmap = fetchImageWithGlide(url, context);
            }
        } catch (Exception e) {
        }

        // Also reached when the context is null, since fetchImageWithGlide then returns null.
        if (bitmap == null) {
            throw new IOException("Failed to load bitmap");
        }

        // Saved under the same name the cache check used, so the next call finds the file.
        file = mOfflineArticleHandler.saveBitmapOnThisThread(mArticleUrl, bitmap, name);
        return file;
    }

    /**
     * Blocks until Glide finishes, so it must run off the main thread. Returns null when the
     * context is null, and throws IOException when the load fails.
     */
    private Bitmap fetchImageWithGlide(String url, Context context) throws IOException {
        if (context != null) {
            try {
                return Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .submit()
                        .get();
            } catch (InterruptedException | ExecutionException e) {
                // Wrapped as an IOException so that fetchImage's handler sees Glide failures and
                // can retry with https.
                throw new IOException(e);
            }
        }

        return null;
    }

    private InputStream getInputStream(String address) throws IOException {
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            // HttpURLConnection does not follow a redirect that switches between http and https,
            // even with this set.
            connection.setInstanceFollowRedirects(true);
            // the connection is released when the caller closes the returned stream
            return connection.getInputStream();
        } catch (IOException e) {
            // On failure the connection is disconnected before rethrowing, because no stream
            // reaches the caller to close.
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
    }
}
