/*
 * Exports the saved articles and folders to a JSON text file, and imports such a file back by
 * merging it into the current history. Both directions go through the inner DbWrapper, with Gson
 * doing the conversion and the wrapper's serialized names fixing the JSON keys. Import reads the
 * chosen URI as text, parses it, adds folders that are not yet known, and then hands each article
 * to the history.
 */
package com.mirero.articlereader.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.mirero.articlereader.R;
import com.mirero.articlereader.model.Folder;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.util.OfflineArticleHandler;
import com.mirero.articlereader.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class DbBackupHandler {
    private static final String TAG = "DbBackupHandler";

    private History mHistory;
    private ContentResolver mContentResolver;
    private final OfflineArticleHandler mOfflineArticleHandler;

    public DbBackupHandler(Context context) {
        mHistory = History.getInstance(context);
        mContentResolver = context.getApplicationContext().getContentResolver();
        mOfflineArticleHandler = OfflineArticleHandler.getInstance(context);
    }

    /**
     * Serializes the history's bookmarks and folders on the calling thread. Returns the written
     * file, or null when no file exists afterwards.
     */
    public File exportSavedToFile() {
        DbWrapper wrapper = new DbWrapper(mHistory.getBookmarks(), mHistory.getFolders());
        String json = new Gson().toJson(wrapper);
        File file = mOfflineArticleHandler.getExportDbTextFile();
        mOfflineArticleHandler.saveTextFileOnThisThread(json, file);

        return file.exists() ? file : null;
    }

    /**
     * Any exception while opening, reading, parsing or merging is caught and reported only by a
     * failure toast; the start toast appears after mergeDb returns.
     */
    public void importDb(@NonNull Uri uri, Context context) {
        String filename = getFileName(uri);

        InputStream inputStream = null;
        try {
            if (uri.getScheme().equals("content")) {
                inputStream = mContentResolver.openInputStream(uri);
            } else if (uri.getScheme().equals("file")) {
                // For file URIs the path comes from getFileName, which returns the full URI
                // string, and that string is parsed again to get the path. Any other scheme leaves
                // inputStream null, which fails at the reader and ends in the failure toast.
                uri = Uri.parse(filename);
                File file = new File(uri.getPath());
                inputStream = new FileInputStream(file);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with newline characters, so the original line endings are not
                // kept.
                builder.append(line).append('\n');
            }
            reader.close();

            parseJson(builder.toString(), context);
            Utils.showToast(R.string.starting_load_new_articles, Toast.LENGTH_LONG, context);
        } catch (Exception e) {
            Utils.showToast(R.string.failed_to_import, Toast.LENGTH_LONG, context);
        }
    }

    private void parseJson(String json, Context context) {
        DbWrapper parseDb = new Gson().fromJson(json, DbWrapper.class);
        mergeDb(parseDb.getArticles(), parseDb.getFolders(), context);
    }

    /**
     * Folders are merged before articles. A folder is skipped when currentFolders already holds
     * one equal to it under Folder's equals.
     */
    private void mergeDb(List<HistoryItem> articlesToImport, List<Folder> foldersToImport, Context context) {
        List<Folder> currentFolders = mHistory.getFolders();
        for (Folder folder : foldersToImport) {
            if (!currentFolders.contains(folder)) {
                mHistory.addFolder(folder, true);
            }
        }

        // Articles are not checked against existing ones here; each is passed on to the history's
        // onArticleAdded.
        for (HistoryItem article : articlesToImport) {
            mHistory.onArticleAdded(article, context);
        }
    }


    /**
     * Returns the provider's display name for content URIs (null when the column is not text), the
     * whole URI string for file URIs, and null for any other scheme.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = mContentResolver.query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (cursor.getType(columnIndex) == Cursor.FIELD_TYPE_STRING) {
                        result = cursor.getString(columnIndex);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (uri.getScheme().equals("file")) {
            result = uri.toString();
        }

        return result;
    }


    /**
     * Holds both lists for Gson. The SerializedName keys "folders" and "articles" set the JSON
     * field names, so renaming the Java fields does not change the file format.
     */
    class DbWrapper {
        @SerializedName("folders")
        private List<Folder> mFolders = new LinkedList<>();
        @SerializedName("articles")
        private List<HistoryItem> mArticles = new LinkedList<>();

        public DbWrapper(List<HistoryItem> articles, List<Folder> folders) {
            mArticles = articles;
            mFolders = folders;
        }

        public List<Folder> getFolders() {
            return mFolders;
        }

        public List<HistoryItem> getArticles() {
            return mArticles;
        }
    }
}
