/*
 * SQLite store of the reading history, one articles table holding URL, title, last-read date,
 * bookmark date and reading position per row, with -1 meaning unset. getInstance hands out one
 * shared helper bound to the application context. updateHistory updates or inserts by URL,
 * getHistory lists rows newest-date first, removeItem deletes by URL, and clearHistory resets
 * dates without deleting rows. onUpgrade removes duplicate URLs and rebuilds the table before
 * adding the position columns.
 */
package com.mirero.articlereader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;

public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Every date and position column defaults to -1, the value the rest of the class treats as
     * unset.
     */
    public static final String SQL_CREATE_ARTICLE_TABLE = "" +
            "CREATE TABLE IF NOT EXISTS articles (url TEXTS, title TEXTS, date INTEGER DEFAULT -1, " +
            "bookmarked_date INTEGER DEFAULT -1, element_index INTEGER DEFAULT -1, element_offset REAL DEFAULT -1.0);";
    private static final String TABLE_ARTICLES = "articles";
    private static final String DATABASE_NAME = "ArticleReader.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade when the database is next opened.
     */
    private static final int SCHEMA_VERSION = 2;
    private static final String COL_URL = "url";
    /**
     * SQLite's implicit row id, used to address single rows when URLs repeat.
     */
    private static final String COL_ROWID = "ROWID";
    private static final String COL_DATE = "date";
    private static final String COL_BOOKMARKED_DATE = "bookmarked_date";
    private static final String COL_TITLE = "title";
    private static final String COL_ELEMENT_INDEX = "element_index";
    private static final String COL_ELEMENT_OFFSET = "element_offset";
    private static DataBaseHelper singleton = null;

    private DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper. The application context
     * keeps any caller's Activity from being held.
     */
    public synchronized static DataBaseHelper getInstance(Context context) {
        if (singleton == null) {
            singleton = new DataBaseHelper(context.getApplicationContext());
        }

        return singleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ARTICLE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= oldVersion) {
            // Ordered by ROWID ascending so that the earliest row of each URL is the one kept.
            Cursor cursor = db.query(TABLE_ARTICLES, new String[]{COL_ROWID, COL_URL, COL_TITLE, COL_DATE, COL_BOOKMARKED_DATE},
                    null, null, null, null, COL_ROWID + " ASC");
            ArrayList<String> processedUrls = new ArrayList<>();
            ContentValues cv = new ContentValues();
            String url;
            boolean changedFields;

            // keep the first row of each url, fix its unset dates and drop the duplicates
            while (cursor.moveToNext()) {
                url = cursor.getString(1);
                if (!processedUrls.contains(url)) {
                    processedUrls.add(url);
                    cv.clear();
                    changedFields = false;
                    // Dates of 0 are rewritten to -1 so they match the unset marker. For example,
                    // rows (1, a), (2, b), (3, a) keep rows 1 and 2 and delete row 3.
                    if (cursor.getLong(3) == 0) {
                        changedFields = true;
                        cv.put(COL_DATE, -1);
                    }
                    if (cursor.getLong(4) == 0) {
                        changedFields = true;
                        cv.put(COL_BOOKMARKED_DATE, -1);
                    }
                    if (changedFields) {
                        db.update(TABLE_ARTICLES, cv, COL_ROWID + "=?", new String[]{String.valueOf(cursor.getLong(0))});
                    }
                } else {
                    db.delete(TABLE_ARTICLES, COL_ROWID + "=?", new String[]{String.valueOf(cursor.getLong(0))});
                }
            }
            cursor.close();

            // Copying four columns through a temporary table rebuilds articles with exactly url,
            // title, date and bookmarked_date, dropping any other columns, before the position
            // columns are added with a default of -1.
            db.execSQL("CREATE TEMPORARY TABLE articles_backup (url TEXTS, title TEXTS, date INTEGER DEFAULT -1, bookmarked_date INTEGER DEFAULT -1);");
            db.execSQL("INSERT INTO articles_backup SELECT url,title, date, bookmarked_date FROM articles;");
            db.execSQL("DROP TABLE articles;");
            db.execSQL("CREATE TABLE articles (url TEXTS, title TEXTS, date INTEGER DEFAULT -1, bookmarked_date INTEGER DEFAULT -1);");
            db.execSQL("INSERT INTO articles SELECT url,title, date, bookmarked_date FROM articles_backup;");
            db.execSQL("ALTER TABLE " + TABLE_ARTICLES + " ADD COLUMN " + COL_ELEMENT_INDEX + " INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE " + TABLE_ARTICLES + " ADD COLUMN " + COL_ELEMENT_OFFSET + " INTEGER DEFAULT -1");
            // The table already exists here, so the IF NOT EXISTS create statement does nothing.
            onCreate(db);
        }
    }

    @NonNull
    private ArrayList<HistoryItem> cursorToHistoryItems(Cursor cursor) {
        ArrayList<HistoryItem> itemls = new ArrayList<>();
        while (cursor.moveToNext()) {
            itemls.add(new HistoryItem(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), cursor.getInt(4), cursor.getFloat(5)));
        }
        return itemls;
    }

    public void updateHistory(HistoryItem historyItem) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_URL, historyItem.getUrl());
        cv.put(COL_DATE, historyItem.getDate());
        cv.put(COL_BOOKMARKED_DATE, historyItem.getBookmarkedDate());
        cv.put(COL_ELEMENT_INDEX, historyItem.getElementIndex());
        cv.put(COL_ELEMENT_OFFSET, historyItem.getElementOffset());

        // An empty title is left out, so an update keeps the stored title, and an insert leaves it
        // null through the null-column hack on title.
        String title = historyItem.getTitle();
        if (!TextUtils.isEmpty(title)) {
            cv.put(COL_TITLE, title);
        }

        // Only the first row with this URL is found and updated; when no row exists, a new one is
        // inserted.
        Cursor cursor = getReadableDatabase().query(TABLE_ARTICLES, new String[]{COL_ROWID}, COL_URL + "=?",
                new String[]{historyItem.getUrl()}, null, null, null);

        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            db.update(TABLE_ARTICLES, cv, COL_ROWID + "=?", new String[]{String.valueOf(id)});
        } else {
            db.insert(TABLE_ARTICLES, COL_TITLE, cv);
        }
        cursor.close();
    }

    public ArrayList<HistoryItem> getHistory() {
        // Newest date first, so cleared rows with date -1 sort to the end.
        Cursor cursor = getReadableDatabase().query(TABLE_ARTICLES, new String[]{COL_URL, COL_TITLE, COL_DATE, COL_BOOKMARKED_DATE, COL_ELEMENT_INDEX, COL_ELEMENT_OFFSET},
                null, null, null, null, COL_DATE + " DESC");
        ArrayList<HistoryItem> historyItems = cursorToHistoryItems(cursor);
        cursor.close();
        return historyItems;
    }

    public void removeItem(HistoryItem historyItem) {
        // Deletes every row with this URL, not just one.
        getWritableDatabase().delete(TABLE_ARTICLES, COL_URL + "=?",
                new String[]{historyItem.getUrl()});
    }

    public void clearHistory() {
        SQLiteDatabase db = getWritableDatabase();
        final ContentValues cv = new ContentValues();
        // Only the date is reset, for every row; bookmark dates, titles and reading positions
        // stay, and the rows are not deleted.
        cv.put(COL_DATE, -1);
        db.update(TABLE_ARTICLES, cv, null, null);
    }
}
