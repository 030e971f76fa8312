/*
 * Stores article history, bookmarks and folders in a SQLite database, with one row per article URL
 * in the articles table and one row per folder in the folders table. A single instance comes from
 * getInstance. onCreate builds the current schema, while onUpgrade walks older databases forward
 * through a chain of per-version steps. Article rows are read back through getHistory and
 * cursorToHistoryItems, which rely on a fixed column order, and are written through updateHistory,
 * which updateItems and replaceContent reuse. An article's folder is stored as the folder's name,
 * so folder renames and deletes also rewrite article rows.
 */
package com.mirero.articlereader.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mirero.articlereader.model.Folder;
import com.mirero.articlereader.model.HistoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper implements DataBaseHandler {

    /**
     * Raising this needs a matching case in onUpgrade, which throws for any old version it does
     * not list.
     */
    private static final int SCHEMA_VERSION = 9;
    private static final String DATABASE_NAME = "ArticleReader.db";

    private static final String TABLE_ARTICLES = "articles";
    private static final String TABLE_FOLDERS = "folders";

    private static final String COL_URL = "url";
    private static final String COL_TITLE = "title";
    private static final String COL_DATE = "date";
    private static final String COL_BOOKMARKED_DATE = "bookmarked_date";
    private static final String COL_ELEMENT_INDEX = "element_index";
    private static final String COL_ELEMENT_OFFSET = "element_offset";
    private static final String COL_FOLDER = "folders";
    private static final String COL_FOLDER_NAME = "folder_name";
    private static final String COL_IS_READ = "is_read";
    private static final String COL_HIGHLIGHTS = "highlights";
    /**
     * SQLite's implicit rowid; neither table declares a primary key, so single rows are addressed
     * by this for updates and deletes.
     */
    private static final String COL_ROWID = "ROWID";
    private static final String COL_FAV_ICON = "favicon";
    private static final String COL_VERSION = "version";

    /**
     * Appended after every highlight by highlightsToString and used as the split pattern by
     * stringToHighlights; String.split treats it as a regular expression.
     */
    private static final String HIGHLIGHT_SEPARATOR = ">_<=1%9=>_<";


    /**
     * Schema for fresh installs at the current version. The -1 defaults on the date and position
     * columns match the value up1To2 writes over stored zeros and the value removeArticlesByFolder
     * puts into bookmarked_date.
     */
    private static final String SQL_CREATE_ARTICLE_TABLE = String.format(
            "CREATE TABLE IF NOT EXISTS " + TABLE_ARTICLES + " (%s TEXT, %s TEXT,"
                    + " %s INTEGER DEFAULT -1, %s INTEGER DEFAULT -1,"
                    + " %s INTEGER DEFAULT -1," + " %s REAL DEFAULT -1.0, %s TEXT, %s TEXT, %s INTEGER DEFAULT 0, %s TEXT, %s INTEGER DEFAULT 1 );",
            COL_URL, COL_TITLE, COL_DATE, COL_BOOKMARKED_DATE, COL_ELEMENT_INDEX,
            COL_ELEMENT_OFFSET, COL_FOLDER, COL_HIGHLIGHTS, COL_IS_READ, COL_FAV_ICON, COL_VERSION);

    private static final String SQL_CREATE_FOLDER_TABLE = String.format(
            "CREATE TABLE IF NOT EXISTS " + TABLE_FOLDERS + " (%s TEXT, %s INTEGER);",
            COL_FOLDER_NAME, COL_DATE);

    /**
     * Created once by getInstance; the listener from that first call is the only one ever stored.
     */
    private static DataBaseHelper singleton = null;
    private DbListener mDbListener;

    private DataBaseHelper(Context context, DbListener dbListener) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
        mDbListener = dbListener;
    }



    /**
     * Synchronized so that concurrent first calls create only one instance; later calls return it
     * and ignore both arguments. The application context is stored, so the long-lived helper does
     * not hold on to the caller's context.
     */
    public static synchronized DataBaseHelper getInstance(Context context, DbListener dbListener) {
        if (singleton == null) {
            singleton = new DataBaseHelper(context.getApplicationContext(), dbListener);
        }
        return singleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ARTICLE_TABLE);
        db.execSQL(SQL_CREATE_FOLDER_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, final int oldVersion, int newVersion) {
        // Cases 1 to 6 have no break, so a database at version N runs its own step and every later
        // one up to the break at case 7. For example, version 4 runs up4To5, up5To6 and up6To7.
        // Version 8 runs only up8To9.
        switch (oldVersion) {
            case 1:
                up1To2(db);
            case 2:
                up2To3(db);
            case 3:
                up3To4(db);
            case 4:
                up4To5(db);
            case 5:
                up5To6(db);
            case 6:
                up6To7(db);
            case 7:
                break;
            case 8:
                up8To9(db);
                break;

            default:
                // Any old version not listed above ends the database open with this exception.
                throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

    /**
     * Deduplicates articles by URL, then rebuilds the table with its four original columns and
     * appends the two position columns.
     */
    private void up1To2(SQLiteDatabase db) {
        // remove duplicate articles
        List<String> list = new ArrayList<>();
        // Ascending ROWID order makes the earliest-inserted row for each URL the one kept; later
        // rows with the same URL are deleted in the else branch.
        Cursor cursor = db.query(TABLE_ARTICLES, new String[]{COL_ROWID, COL_URL, COL_TITLE, COL_DATE, COL_BOOKMARKED_DATE},
                null, null, null, null, COL_ROWID + " ASC");

        ContentValues articleCV = new ContentValues();
        while (cursor.moveToNext()) {
            String url = cursor.getString(1);
            if (!list.contains(url)) {
                list.add(url);
                articleCV.clear();

                boolean needUpdate = false;
                // change 0 date value to new default value of -1
                if (cursor.getLong(3) == 0) {
                    articleCV.put(COL_DATE, -1);
                    needUpdate = true;
                }
                if (cursor.getLong(4) == 0) {
                    articleCV.put(COL_BOOKMARKED_DATE, -1);
                    needUpdate = true;
                }
                if (needUpdate) {
                    db.update(TABLE_ARTICLES, articleCV, COL_ROWID + "=?",
                            new String[]{String.valueOf(cursor.getLong(0))});
                }

            } else {
                db.delete(TABLE_ARTICLES, COL_ROWID + "=?",
                        new String[]{String.valueOf(cursor.getLong(0))});
            }
        }
        cursor.close();

        // create backup table
        String[] createBackupColumns = {COL_URL, COL_TITLE, COL_DATE, COL_BOOKMARKED_DATE};
        String dropQuery = "DROP TABLE " + TABLE_ARTICLES + ";";
        // Only the four listed columns are copied through the temporary table, so any other column
        // in the old table is dropped by this rebuild.
        db.execSQL("CREATE TEMPORARY TABLE " + TABLE_ARTICLES + "_backup"
                + " (" + COL_URL + " TEXT, " + COL_TITLE + " TEXT, "
                + COL_DATE + " INTEGER DEFAULT -1, " + COL_BOOKMARKED_DATE + " INTEGER DEFAULT -1);");
        db.execSQL("INSERT INTO " + TABLE_ARTICLES + "_backup" + " SELECT "
                + TextUtils.join(",", createBackupColumns) + " FROM " + TABLE_ARTICLES + ";");
        // drop original table
        db.execSQL(dropQuery);

        // create new table
        db.execSQL(String.format(
                "CREATE TABLE " + TABLE_ARTICLES  + " (%s TEXT, %s TEXT,"
                        + " %s INTEGER DEFAULT -1, %s INTEGER DEFAULT -1);",
                COL_URL, COL_TITLE, COL_DATE, COL_BOOKMARKED_DATE));
        // copy data back
        db.execSQL("INSERT INTO " + TABLE_ARTICLES + " SELECT "
                + TextUtils.join(",", createBackupColumns) + " FROM " + TABLE_ARTICLES + "_backup;");

        // add new columns
        db.execSQL(String.format("ALTER TABLE " + TABLE_ARTICLES + " ADD COLUMN %s INTEGER DEFAULT -1", COL_ELEMENT_INDEX));
        // Added after the rebuild, so every surviving row takes the -1 default.
        db.execSQL(String.format("ALTER TABLE " + TABLE_ARTICLES + " ADD COLUMN %s INTEGER DEFAULT -1", COL_ELEMENT_OFFSET));

    }

    /**
     * Creates the folders table with only a name column, and adds the article column that holds a
     * folder reference.
     */
    private void up2To3(SQLiteDatabase db) {
        db.execSQL(String.format(
                "CREATE TABLE IF NOT EXISTS " + TABLE_FOLDERS + " (%s TEXT);", COL_FOLDER_NAME));

        // add folder column to articles
        db.execSQL(String.format("ALTER TABLE " + TABLE_ARTICLES + " ADD COLUMN %s TEXT;", COL_FOLDER));
    }

    private void up3To4(SQLiteDatabase db) {
        db.execSQL(String.format("ALTER TABLE " + TABLE_FOLDERS + " ADD COLUMN %s INTEGER;", COL_DATE));

        // Each existing folder gets its own date, one millisecond apart and starting just after
        // now. Three folders read at time T receive T+1, T+2 and T+3 in cursor order, which gives
        // getFolders a definite newest-first order.
        long time = System.currentTimeMillis();
        Cursor cursor = db.query(TABLE_FOLDERS, new String[]{COL_FOLDER_NAME}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            time++;
            ContentValues cv = new ContentValues();
            cv.put(COL_DATE, time);
            // Matches by name, so folders sharing a name all end with the last date assigned to
            // that name.
            db.update(TABLE_FOLDERS, cv, COL_FOLDER_NAME + "=?", new String[]{cursor.getString(0)});
        }
    }

    private void up4To5(SQLiteDatabase db) {
        db.execSQL(String.format(
                "ALTER TABLE " + TABLE_ARTICLES + " ADD COLUMN %s TEXT;", COL_HIGHLIGHTS));
    }

    private void up5To6(SQLiteDatabase db) {
        db.execSQL(String.format(
                "ALTER TABLE " + TABLE_ARTICLES + " ADD COLUMN %s INTEGER DEFAULT 1;", COL_IS_READ));
    }

    /**
     * Adds the favicon column, plus a version column that existing rows fill with 0.
     */
    private void up6To7(SQLiteDatabase db) {
        db.execSQL(String.format("ALTER TABLE " + TABLE_ARTICLES + " ADD COLUMN %s TEXT;", COL_FAV_ICON));
        db.execSQL(String.format("ALTER TABLE " + TABLE_ARTICLES + " ADD COLUMN %s INTEGER DEFAULT 0;", COL_VERSION));
    }

    /**
     * Rewrites article folder references that hold a folder's date, as text, into that folder's
     * name. For example, a folder named Work with date 42 turns every article whose folders column
     * reads "42" into "Work". Folders are read through the db handle passed to onUpgrade.
     */
    private void up8To9(SQLiteDatabase db) {
        for (Folder folder : getFolders(db)) {
            ContentValues cv = new ContentValues();
            String name = String.valueOf(folder.getName());
            cv.put(COL_FOLDER, name);
            db.update(TABLE_ARTICLES, cv, COL_FOLDER + "=?", new String[]{String.valueOf(folder.getDate())});
        }
    }

    @NonNull
    private ArrayList<HistoryItem> cursorToHistoryItems(Cursor cursor) {
        ArrayList<HistoryItem> list = new ArrayList<>();
        HistoryItem item;
        while (cursor.moveToNext()) {
            item = new HistoryItem(
                    cursor.getString(0), cursor.getString(9),
                    cursor.getString(1), cursor.getLong(2), cursor.getLong(3),
                    cursor.getInt(4),
                    cursor.getFloat(5),
                    cursor.getString(6), stringToHighlights(cursor.getString(7)),
                    cursor.getInt(8) == 1, cursor.getInt(10));
            list.add(item);
        }
        return list;
    }

    @Override
    public synchronized void updateHistory(HistoryItem item) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(COL_URL, item.getUrl());
        cv.put(COL_FAV_ICON, item.getFaviconUrl());
        cv.put(COL_VERSION, item.getVersion());
        cv.put(COL_FOLDER, item.getFolderName());
        cv.put(COL_DATE, item.getDate());
        cv.put(COL_BOOKMARKED_DATE, item.getBookmarkedDate());
        cv.put(COL_ELEMENT_INDEX, item.getElementIndex());
        cv.put(COL_ELEMENT_OFFSET, item.getElementOffset());
        cv.put(COL_HIGHLIGHTS, highlightsToString(item.getHighlights()));
        cv.put(COL_IS_READ, item.isRead() ? 1 : 0);

        String title = item.getTitle();
        // An empty or null title is left out of the values, so an update keeps the stored title
        // and an insert leaves the title null.
        if (!TextUtils.isEmpty(title)) {
            cv.put(COL_TITLE, title);
        }

        Cursor cursor = getReadableDatabase().query(TABLE_ARTICLES, new String[]{COL_ROWID},
                COL_URL + "=?", new String[]{item.getUrl()}, null, null, null);
        // If several rows share the URL, only the first one returned is updated.
        if (cursor.moveToFirst()) {
            db.update(TABLE_ARTICLES, cv, COL_ROWID + "=?",
                    new String[]{String.valueOf(cursor.getLong(0))});
        } else {
            // COL_TITLE is the null-column hack, which only matters for empty values; cv always
            // holds at least the URL here.
            db.insert(TABLE_ARTICLES, COL_TITLE, cv);
        }
        cursor.close();
    }

    @Override
    public void fetchHistoryAsync() {
    }

    @Override
    public ArrayList<HistoryItem> getHistory() {
        // The order must match the indices read in cursorToHistoryItems.
        String[] columns = new String[]{COL_URL, COL_TITLE, COL_DATE, COL_BOOKMARKED_DATE,
                COL_ELEMENT_INDEX, COL_ELEMENT_OFFSET, COL_FOLDER, COL_HIGHLIGHTS, COL_IS_READ, COL_FAV_ICON, COL_VERSION};
        // Newest date first.
        Cursor cursor = getReadableDatabase().query(TABLE_ARTICLES, columns,
                null, null, null, null, COL_DATE + " DESC");
        ArrayList<HistoryItem> list = cursorToHistoryItems(cursor);
        cursor.close();
        return list;
    }

    @Override
    public void removeItem(HistoryItem item) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes every row with this URL, not just one.
        db.delete(TABLE_ARTICLES, COL_URL + "=?", new String[]{item.getUrl()});
    }

    @Override
    public void updateItems(List<HistoryItem> items) {
        for (HistoryItem item : items) {
            updateHistory(item);
        }
    }

    @Override
    public ArrayList<Folder> getFolders() {
        return getFolders(getReadableDatabase());
    }

    /**
     * Takes the database explicitly so up8To9 can read folders through the handle it received in
     * onUpgrade. Folders come back newest date first.
     */
    public ArrayList<Folder> getFolders(SQLiteDatabase db) {
        ArrayList<Folder> list = new ArrayList<>();
        Cursor cursor = db.query(TABLE_FOLDERS, new String[]{COL_FOLDER_NAME, COL_DATE},
                null, null, null, null, COL_DATE + " DESC");
        while (cursor.moveToNext()) {
            list.add(new Folder(cursor.getString(0), cursor.getLong(1)));
        }
        cursor.close();
        return list;
    }

    @Override
    public void createFolder(Folder folder) {
        ContentValues cv = getFolderCV(folder);
        // A folder with a null name is not stored, and the caller is not told.
        if (cv == null) return;
        getWritableDatabase().insert(TABLE_FOLDERS, null, cv);
    }

    @Nullable
    private ContentValues getFolderCV(Folder folder) {
        if (folder.getName() == null) return null;
        ContentValues cv = new ContentValues();
        cv.put(COL_FOLDER_NAME, folder.getName());
        cv.put(COL_DATE, folder.getDate());
        return cv;
    }

    @Nullable
    private ContentValues getFolderCV(String name, long date) {
        // Wraps the values in a Folder so the null-name rule of the other overload applies.
        return getFolderCV(new Folder(name, date));
    }

    @Override
    public void deleteFolder(String folderName) {
        // Articles are detached first and keep their bookmarked date; then the folder row is
        // removed by name.
        removeArticlesByFolder(folderName, false);
        getWritableDatabase().delete(TABLE_FOLDERS, COL_FOLDER_NAME + "=?", new String[]{folderName});
    }

    @Override
    public int getUnreadCount(String folderName) {
        // The count is the cursor's row count of articles in this folder whose is_read is exactly
        // 0.
        Cursor cursor = getWritableDatabase().query(TABLE_ARTICLES, new String[]{COL_ROWID},
                COL_FOLDER + "=? and " + COL_IS_READ + "= 0",
                new String[]{folderName}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Override
    public void removeArticlesByFolder(String folderName, boolean stopBookmarkFromFolder) {
        // All row ids are collected and the cursor is closed before any update runs; each row is
        // then updated by its id.
        Cursor cursor = getWritableDatabase().query(TABLE_ARTICLES, new String[]{COL_ROWID},
                COL_FOLDER + "=?", new String[]{folderName}, null, null, null);
        String[] articles = new String[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            articles[i] = String.valueOf(cursor.getLong(0));
            i++;
        }
        cursor.close();

        ContentValues cv = new ContentValues();
        // A null folder column leaves the article in no folder. With stopBookmarkFromFolder,
        // bookmarked_date is also reset to the -1 default.
        cv.putNull(COL_FOLDER);
        if (stopBookmarkFromFolder) {
            cv.put(COL_BOOKMARKED_DATE, -1);
        }

        for (String row : articles) {
            getWritableDatabase().update(TABLE_ARTICLES, cv, COL_ROWID + "=?", new String[]{row});
        }
    }

    @Override
    public void renameFolder(Folder folder, String newName) {
        // The folder keeps its date while its row is renamed; then every article under the old
        // name is moved to the new name.
        ContentValues cv = getFolderCV(newName, folder.getDate());
        getWritableDatabase().update(TABLE_FOLDERS, cv, COL_FOLDER_NAME + "=?", new String[]{folder.getName()});

        cv = new ContentValues();
        cv.put(COL_FOLDER, newName);
        getWritableDatabase().update(TABLE_ARTICLES, cv, COL_FOLDER + "=?", new String[]{folder.getName()});
    }

    @Override
    public void replaceContent(List<HistoryItem> articles, List<Folder> folders) {
        //remove all info
        final SQLiteDatabase writableDb = getWritableDatabase();
        // Articles are cleared and refilled before folders. Each article goes through
        // updateHistory, so duplicate URLs in the list collapse into one row holding the last
        // item's values.
        writableDb.execSQL("delete from articles");
        for (HistoryItem item : articles) {
            updateHistory(item);
        }
        // Folders with a null name are dropped by createFolder.
        writableDb.execSQL("delete from folders");
        for (Folder folder : folders) {
            createFolder(folder);
        }
    }

    @Override
    public void removeArticles(List<HistoryItem> articlesToRemove) {
        for (HistoryItem article : articlesToRemove) {
            removeItem(article);
        }
    }

    /**
     * Each highlight is followed by the separator, the last one included: ["a", "b"] becomes a,
     * separator, b, separator. An empty list gives an empty string, and a null list throws
     * NullPointerException.
     */
    private String highlightsToString(List<String> list) {
        StringBuilder sb = new StringBuilder();

        for (String item : list) {
            sb.append(item);
            sb.append(HIGHLIGHT_SEPARATOR);
        }

        return sb.toString();
    }

    private ArrayList<String> stringToHighlights(String string) {
        // Null and empty text both read back as an empty list.
        if (TextUtils.isEmpty(string)) {
            return new ArrayList<>();
        }

        // split drops the trailing empty piece left by the final separator, so the example in
        // highlightsToString reads back as ["a", "b"].
        String[] array = string.split(HIGHLIGHT_SEPARATOR);
        return new ArrayList<>(Arrays.asList(array));
    }

}
