/*
 * Keeps offline copies of articles in the app's private files directory, with one folder per
 * article named by the decimal hashCode of its url. That folder holds the parsed html, the raw
 * html, the archive.mht web archive and resource files, each resource named by the hash of its own
 * url; styles.css, pdf_export and db_export sit beside these folders. A single lazily created
 * instance serves the app, and its html and text reads and writes synchronize on it, so a save on
 * a SaveHtmlThread and a read from another thread do not interleave. Saving html and css and
 * deleting folders run on new threads and return at once. I/O errors are swallowed and not
 * reported to the caller.
 */
package com.mirero.articlereader.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.events.CSSChangedEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class OfflineArticleHandler {
    private static final String TAG = "OfflineArticleHandler";

    private static final String PARSED_HTML_FILE_NAME = "html";
    private static final String RAW_HTML_FILE_NAME = "raw_html";
    private static final String STYLES_CSS_FILE_NAME = "styles.css";
    public static final String ASSET_WELCOME_FOLDER_NAME = "welcome_article";
    private static final String ASSET_WELCOME_HTML_FILE_NAME = "welcome_";
    private static final String FILE_PATH_PREFIX = "file://";

    private static OfflineArticleHandler ourInstance;

    /**
     * Only the files directory of the first context passed to getInstance is kept; later contexts
     * are ignored.
     */
    private final File mAppFolder;


    public static synchronized OfflineArticleHandler getInstance(Context context) {
        if (ourInstance == null) {
            synchronized (History.class) {
                if (ourInstance == null) {
                    ourInstance = new OfflineArticleHandler(context);
                }
            }
        }
        return ourInstance;
    }

    private OfflineArticleHandler(Context context) {
        mAppFolder = context.getFilesDir();
    }

    public synchronized void saveHtml(String url, Document html, boolean alteredForNightMode) {
        // Returns at once; the Document is turned into a string later, on the new thread.
        new SaveHtmlThread(url, html, alteredForNightMode).start();
    }

    public synchronized void saveParsedHtmlOnThisThread(String url, Document document, boolean alteredForNightMode) {
        saveHtmlOnThisThread(url, PARSED_HTML_FILE_NAME, document.toString(), alteredForNightMode);
    }
    public synchronized void saveRawHtmlOnThisThread(String url, String html, boolean alteredForNightMode) {
        saveHtmlOnThisThread(url, RAW_HTML_FILE_NAME, html, alteredForNightMode);
    }

    private synchronized void saveHtmlOnThisThread(String url, String fileName, String html, boolean alteredForNightMode) {
        // Folder names come straight from String.hashCode, so they may be negative, such as -42.
        File folder = new File(mAppFolder, String.valueOf(url.hashCode()));
        File file = new File(folder, fileName);

        folder.mkdir();
        saveTextFileOnThisThread(html, file);
    }

    public synchronized void saveTextFileOnThisThread(String text, File file) {
        OutputStreamWriter outputStreamWriter = null;
        try {
            // FileOutputStream truncates an existing file, so each save replaces the previous
            // text. The text is written as UTF-8, which matches readSavedHtml.
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            outputStreamWriter.write(text);
            outputStreamWriter.close();
        } catch (IOException e) {
        }
    }

    public synchronized String readParsedSavedHtml(String url) {
        return readSavedHtml(url, PARSED_HTML_FILE_NAME);
    }

    public synchronized String readRawSavedHtml(String url) {
        return readSavedHtml(url, RAW_HTML_FILE_NAME);
    }

    public File getRawHtmlFile(String url) {
        // Unlike the read methods, this creates the article folder when it is missing, so the
        // caller can write the file directly.
        File folder = getFolder(String.valueOf(url.hashCode()));
        return new File(folder, RAW_HTML_FILE_NAME);
    }

    private String readSavedHtml(String url, String fileName) {
        synchronized (this) {
            File folder = new File(mAppFolder, String.valueOf(url.hashCode()));
            File file =  new File(folder, fileName);
            if (file.exists()) {
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"), 8192);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line gets \n appended, so a stored "a\r\nb" reads back as "a\nb\n".
                        // An empty file reads as an empty string, while a missing file or a read
                        // error gives null.
                        stringBuilder.append(line).append("\n");
                    }

                    bufferedReader.close();

                    return stringBuilder.toString();

                } catch (IOException e) {
                }
            }
            return null;
        }
    }

    public File saveBitmapOnThisThread(String article, Bitmap bitmap, String resourceUrl) {
        File file = getResourceFile(resourceUrl, article, true);

        OutputStream stream = null;
        try {
            stream = new FileOutputStream(file, false);
            // Stored as JPEG at quality 75 whatever the source format, without taking the instance
            // lock. The File is returned whether or not writing succeeded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            stream.close();
        } catch (IOException e) {
        }

        return file;
    }

    public File getFolder(String folderName) {
        File folder = new File(mAppFolder, folderName);
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folder;
    }

    public void removeSavedArticleIfNotCurrent(String url, Context context) {
        String currentUrl = Utils.getCurrentUrl(context);
        if (!currentUrl.equals(url)) {
            removeSavedArticle(url);
        }
    }

    public void removeSavedIfNotBookmarked(String url, Context context) {
        if (!History.getInstance(context).isBookmarked(url)) {
            removeSavedArticle(url);
        }
    }

    private void removeFolder(File folder) {
        new Thread() {
            @Override
            public void run() {
                if (!folder.exists()) return;

                // Files are deleted first because File.delete removes a directory only when it is
                // empty. Only direct children are deleted.
                for (File file : folder.listFiles()) {
                    final File existingFile = new File(folder, file.getName());
                    existingFile.delete();
                }
                File folderFile = new File(mAppFolder, folder.getName());
                folderFile.delete();
            }
        }.start();
    }

    private void removeSavedArticle(String url) {
        // getFolder creates the folder if it is absent, so removing a url with no saved files
        // creates an empty folder that the background thread then deletes.
        removeFolder(getFolder(String.valueOf(url.hashCode())));
    }


    public void saveCss(final String css) {
        final File cssFile = new File(mAppFolder, STYLES_CSS_FILE_NAME);
        new Thread() {
            @Override
            public void run() {
                saveTextFileOnThisThread(css, cssFile);
                // Posted only after the write finishes, so subscribers that reload styles.css see
                // the new text.
                EventBus.getDefault().post(new CSSChangedEvent());
            }
        }.start();
    }

    public void processWelcomeArticle(Context context) {
        AssetManager assets = context.getAssets();
        InputStream stream = null;
        try {
            // The asset name ends with the lang string resource, so with lang "en" this opens
            // welcome_article/welcome_en.
            String filePath = ASSET_WELCOME_FOLDER_NAME + "/" + ASSET_WELCOME_HTML_FILE_NAME + context.getString(R.string.lang);
            stream = assets.open(filePath);
            Document document = Jsoup.parse(stream, "UTF-8", "http://example.com/");
            // The welcome article is stored under the key welcome_article in place of a url, so
            // its folder is named by that string's hash. Saving runs on a new thread and may still
            // be in progress when this method returns.
            saveHtml(ASSET_WELCOME_FOLDER_NAME, document, true);
            History.getInstance(context).addToHistory(ASSET_WELCOME_FOLDER_NAME, context.getString(R.string.welcome_to_ar_file_name));
            // Remove the previously current article's saved files unless it is bookmarked.
            String currentUrl = Utils.getCurrentUrl(context);
            if (!ASSET_WELCOME_FOLDER_NAME.equals(currentUrl)) {
                removeSavedIfNotBookmarked(currentUrl, context);
            }
            // Written last, after the previous current url has been read and handled.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastUrl", ASSET_WELCOME_FOLDER_NAME).apply();

        } catch (IOException e) {
        } finally {
            if (stream != null){
                try {
                    stream.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Like the other paths, the archive lives in the folder named by the article url's hash.
     */
    public File getWebArchiveFile(String articleUrl) {
        File webArchiveFolder = getFolder(String.valueOf(articleUrl.hashCode()));
        File webArchiveFile = new File(webArchiveFolder, "archive.mht");
        return webArchiveFile;
    }

    public String getWebArchiveReadPath(String articleUrl) {
        File file = getWebArchiveFile(articleUrl);
        return FILE_PATH_PREFIX + file.getAbsolutePath();
    }

    public File getExportDbTextFile() {
        File dbFolder = getFolder("db_export");
        File textFile = new File(dbFolder, "saved_articles.arl");
        return textFile;
    }

    public File getResourceFile(String resourceUrl, String articleUrl, boolean createFolder) {
        File folder = getFolder(String.valueOf(articleUrl.hashCode()));

        if (!folder.exists() && createFolder) {
            folder.mkdir();
        }

        // The same resource url saved for two articles gives two files, one in each article's
        // folder, so removing one article leaves the other article's copy.
        return new File(folder, String.valueOf(resourceUrl.hashCode()));
    }

    public File getResourceFile(String resourceUrl, String articleUrl) {
        return getResourceFile(resourceUrl, articleUrl, false);
    }


    private class SaveHtmlThread extends Thread {
        String mUrl;
        Document mDocument;
        boolean mAlteredForNightMode;

        SaveHtmlThread(String url, Document document, boolean alteredForNightMode) {
            mUrl = url;
            mDocument = document;
            mAlteredForNightMode = alteredForNightMode;
        }

        @Override
        public void run() {
            // Runs on the new thread and waits for the instance lock like any other save.
            saveParsedHtmlOnThisThread(mUrl, mDocument, mAlteredForNightMode);
        }
    }
}
