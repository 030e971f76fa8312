/*
 * Stores articles for offline reading in the app's internal files directory. Each article gets one
 * folder, named by the decimal hash code of its URL, holding its HTML, its saved images and a tts
 * subfolder for audio. A single instance, created on the first getInstance call, keeps the
 * application context. saveHtml, saveImage, saveCss and the removal methods hand their work to new
 * threads, while the OnThisThread variants and the read methods run on the caller's thread.
 * Finished work is announced through EventBus events. The welcome article is loaded from assets,
 * saved like any other article under the key welcome_article, and then made the current article in
 * the default shared preferences.
 */
package com.mirero.articlereader;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mirero.articlereader.Events.ArticleComposedEvent;
import com.mirero.articlereader.Events.CSSChangedEvent;
import com.mirero.articlereader.Events.ImageSavedEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
    public static final String ASSET_WELCOME_FOLDER = "welcome_article";
    public static final String ASSET_WELCOME_HTML_FILE = "welcome_";
    public static final String HTML_FILE = "html";
    public static final String TTS_FOLDER_NAME = "tts";
    /**
     * Set once by the first getInstance call and never replaced afterwards.
     */
    private static OfflineArticleHandler ourInstance;
    /**
     * Application context taken in the constructor, so the long-lived singleton does not keep an
     * Activity alive; used for getFilesDir and string lookups.
     */
    Context mContext;

    /**
     * Lazily creates the singleton, so only the first caller's context is used and later arguments
     * are ignored; the method and the inner block both lock on the class object.
     */
    public static synchronized OfflineArticleHandler getInstance(Context context) {
        synchronized (OfflineArticleHandler.class) {
            if (ourInstance == null) {
                ourInstance = new OfflineArticleHandler(context);
            }
        }
        return ourInstance;
    }

    private OfflineArticleHandler(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * Returns at once; the new SaveHtmlThread calls saveHtmlOnThisThread, which waits for this
     * instance's lock, so the write is serialised with the other synchronized saves and reads.
     */
    public synchronized void saveHtml(String url, Document articleHtml, boolean needLoadPage) {
        new SaveHtmlThread(url, articleHtml, needLoadPage).start();
    }

    public synchronized void saveHtmlOnThisThread(String url, Document articleHtml, boolean needLoadPage) {
        // The folder name is the URL's int hash code in decimal, so it may start with a minus
        // sign; readSavedHtml, saveImage and the removal methods derive the same name to find this
        // article's files.
        String folderName = String.valueOf(url.hashCode());
        File appFolder = this.mContext.getFilesDir();
        File articleFolder = new File(appFolder, folderName);
        File htmlFile = new File(articleFolder, HTML_FILE);
        // mkdir creates only the last path element, which is enough because the files directory
        // already exists; its result is ignored, so an existing folder is simply reused.
        articleFolder.mkdir();
        saveTextFileOnThisThread(articleHtml.toString(), htmlFile);
        if (needLoadPage) {
            // A sticky post keeps the event held by EventBus, so a subscriber that registers after
            // the save still receives the composed article.
            EventBus.getDefault().postSticky(new ArticleComposedEvent(new Article(url, articleHtml)));
        }
    }

    public synchronized void saveTextFile(String text, File txtFile) {
        saveTextFileOnThisThread(text, txtFile);
    }

    /**
     * Overwrites the file with UTF-8 text through an 8 KB buffer, and close flushes that buffer;
     * an IOException is only printed, so callers cannot tell a failed write from a successful one.
     */
    public synchronized void saveTextFileOnThisThread(String text, File txtFile) {
        try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(txtFile), "utf8"), 8192);
            bw.write(text);
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the welcome_en asset on the caller's thread and returns it as one string. Line breaks
     * are dropped, because readLine strips them and nothing is appended between lines. Returns
     * null if opening or reading fails.
     */
    public synchronized String readWelcomeHtml() {
        BufferedReader reader = null;
        String fileContentString = null;
        try {
            InputStream is = MyApplication.getAppContext().getAssets().open("welcome_article/welcome_en");
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                String receiveString = reader.readLine();
                if (receiveString == null) {
                    break;
                }
                stringBuilder.append(receiveString);
            }
            reader.close();
            fileContentString = stringBuilder.toString();
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        } finally {
            // Closes again in case an exception skipped the close inside the try; closing an
            // already closed reader has no effect.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return fileContentString;
    }

    /**
     * Looks up the HTML that saveHtmlOnThisThread stored for the same URL and returns it as one
     * string without line breaks; returns null when the file does not exist or reading fails.
     */
    public synchronized String readSavedHtml(String url) {
        String fileContentString = null;
        File appFolder = this.mContext.getFilesDir();
        File articleFolder = new File(appFolder, String.valueOf(url.hashCode()));
        File htmlFile = new File(articleFolder, HTML_FILE);
        if (htmlFile.exists()) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(htmlFile), "utf8"), 8192);
                StringBuilder stringBuilder = new StringBuilder();
                while (true) {
                    String receiveString = bufferedReader.readLine();
                    if (receiveString == null) {
                        break;
                    }
                    stringBuilder.append(receiveString);
                }
                bufferedReader.close();
                fileContentString = stringBuilder.toString();
            } catch (FileNotFoundException e) {
                Log.e("login activity", "File not found: " + e.toString());
            } catch (IOException e) {
                Log.e("login activity", "Can not read file: " + e.toString());
            }
        }
        return fileContentString;
    }

    public void saveImage(String articleUrl, String imageUrl, Bitmap bitmap, boolean needNotifyAboutSaving) {
        String folderName = String.valueOf(articleUrl.hashCode());
        // The image file is named by the image URL's hash code inside the article's folder. The
        // folder is created here, on the calling thread, before the writer thread starts, so the
        // write has a directory to land in.
        File file = getFile(folderName, String.valueOf(imageUrl.hashCode()), true);
        new SaveBitmapThread(file, bitmap, imageUrl, needNotifyAboutSaving).start();
    }

    /**
     * With needToCreate false this only builds the path, and the returned File may point into a
     * folder that does not exist.
     */
    public File getFile(String folderName, String fileName, boolean needToCreate) {
        File articleFolder = getFolder(folderName);
        if (!articleFolder.exists() && needToCreate) {
            articleFolder.mkdir();
        }
        return new File(articleFolder, fileName);
    }

    private File getFolder(String folderName) {
        File appFolder = this.mContext.getFilesDir();
        File articleFolder = new File(appFolder, folderName);
        return articleFolder;
    }

    /**
     * mkdir does not create parents, so the tts folder is only created when the article folder
     * already exists.
     */
    public File getAudioFolder(String articleFolderName) {
        File audioFolder = new File(getFolder(articleFolderName), TTS_FOLDER_NAME);
        if (!audioFolder.exists()) {
            audioFolder.mkdir();
        }
        return audioFolder;
    }

    public File getAudioFile(String articleFolderName, String audioFileName) {
        File audioFile = new File(getAudioFolder(articleFolderName), audioFileName);
        return audioFile;
    }

    class SaveBitmapThread extends Thread {
        Bitmap mBitmap;
        File mFile;
        String mImgUrl;
        boolean mNeedNotify;

        public SaveBitmapThread(File file, Bitmap bitmap, String imageUrl, boolean needNotify) {
            this.mImgUrl = imageUrl;
            this.mBitmap = bitmap;
            this.mFile = file;
            this.mNeedNotify = needNotify;
        }

        @Override
        public void run() {
            try {
                // Append is false, so this truncates any earlier image stored under the same hash
                // name.
                OutputStream outputStream = new FileOutputStream(this.mFile, false);
                // Encodes as JPEG at quality 75, whatever format the image was downloaded in.
                this.mBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                outputStream.close();
                if (this.mNeedNotify) {
                    EventBus.getDefault().post(new ImageSavedEvent(this.mImgUrl, "file://" + this.mFile.getPath()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs saveHtmlOnThisThread off the caller's thread so that saveHtml returns immediately.
     */
    private class SaveHtmlThread extends Thread {
        Document mDocument;
        boolean mNeedLoadPage;
        String mUrl;

        public SaveHtmlThread(String url, Document document, boolean needLoadPage) {
            this.mUrl = url;
            this.mDocument = document;
            this.mNeedLoadPage = needLoadPage;
        }

        @Override
        public void run() {
            OfflineArticleHandler.this.saveHtmlOnThisThread(this.mUrl, this.mDocument, this.mNeedLoadPage);
        }
    }

    /**
     * Deletes the article's saved files unless its URL equals the one Utils.getCurrentUrl returns,
     * so the article being shown keeps its files.
     */
    public void removeSavedArticleIfNotCurrent(String url) {
        String currentUrl = Utils.getCurrentUrl();
        if (!currentUrl.equals(url)) {
            removeSavedArticle(url);
        }
    }

    /**
     * Deletes the article's saved files unless History reports the URL as bookmarked.
     */
    public void removeSavedIfNotBookmarked(String url) {
        boolean isBookmarked = History.getInstance().isBookmarked(url);
        if (!isBookmarked) {
            removeSavedArticle(url);
        }
    }

    /**
     * On a new thread, deletes each direct entry of the folder and then the folder itself; a
     * folder that does not exist is left alone.
     */
    private void removeFolder(final File folder) {
        new Thread() {
            @Override
            public void run() {
                if (folder.exists()) {
                    File[] listFiles = folder.listFiles();
                    for (File file : listFiles) {
                        new File(folder, file.getName()).delete();
                    }
                    folder.delete();
                }
            }
        }.start();
    }

    private void removeSavedArticle(String url) {
        File articleCacheFolder = getFolder(String.valueOf(url.hashCode()));
        removeFolder(articleCacheFolder);
    }

    public void removeAudioFolder(String url) {
        // Removes only the tts subfolder, leaving the article's HTML and images in place.
        removeFolder(new File(getFolder(String.valueOf(url.hashCode())), TTS_FOLDER_NAME));
    }

    /**
     * The stylesheet is stored as styles.css directly in the files directory, outside any article
     * folder, so one file serves every article.
     */
    public void saveCss(final String css) {
        final File cssFile = new File(this.mContext.getFilesDir(), "styles.css");
        new Thread() {
            @Override
            public void run() {
                OfflineArticleHandler.this.saveTextFileOnThisThread(css, cssFile);
                // Posted after the write finishes, so listeners that reload the stylesheet read
                // the new content.
                EventBus.getDefault().post(new CSSChangedEvent());
            }
        }.start();
    }

    public void processWelcomeArticle() {
        AssetManager assetManager = MyApplication.getAppContext().getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            // The asset name is built from the localised lang string; for example, lang "en" gives
            // welcome_article/welcome_en.
            String language = MyApplication.getAppContext().getString(R.string.lang);
            // The base URI is used by Jsoup to resolve relative links in the asset HTML.
            Document doc = Jsoup.parse(assetManager.open(ASSET_WELCOME_FOLDER + "/" + ASSET_WELCOME_HTML_FILE + language),
                    "UTF-8", "http://example.com/");
            // Saved under the key welcome_article instead of a real URL, so its folder name is the
            // hash code of that string; needLoadPage true posts the composed article once it is
            // saved.
            saveHtml(ASSET_WELCOME_FOLDER, doc, true);
            History.getInstance().addToHistory(ASSET_WELCOME_FOLDER, mContext.getString(R.string.welcome_to_ar_file_name));
            // Read before lastUrl is overwritten below, so this is the article that was current
            // before the welcome one.
            String lastUrl = Utils.getCurrentUrl();
            // Skipped when the welcome article was already current; otherwise the welcome
            // article's own folder could be removed.
            if (!ASSET_WELCOME_FOLDER.equals(lastUrl)) {
                getInstance(MyApplication.getAppContext()).removeSavedIfNotBookmarked(lastUrl);
            }
            // the welcome article becomes the current one
            PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit()
                    .putString("lastUrl", ASSET_WELCOME_FOLDER).commit();
        } catch (IOException e) {
            // If the asset cannot be opened or parsed, nothing is saved, and history and lastUrl
            // stay unchanged.
            Log.e(getClass().getSimpleName(), "Processing Welcome Article", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1, writing only the count actually read, so a
     * short final chunk of, say, 300 bytes adds no leftover buffer bytes.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int read = in.read(buffer);
            if (read != -1) {
                out.write(buffer, 0, read);
            } else {
                return;
            }
        }
    }
}
