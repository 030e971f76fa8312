/*
 * Keeps every article the app has seen in one in-memory list of HistoryItem objects, loaded once
 * from DataBaseHelper when the singleton is built, and copies each change to the database on a new
 * background thread. One item can be in history, in bookmarks, or both: a date of -1L means it is
 * not in history, and a bookmarked date of -1L means it is not bookmarked. Reads filter that
 * shared list and sort it newest first. Writes find the item by URL, change its dates, title or
 * scroll fields, and pass it to updateHistory. That method inserts or drops the item, and bookmark
 * changes also post BookmarksChangedEvent on the EventBus.
 */
package com.mirero.articlereader;

import android.support.annotation.NonNull;
import android.widget.Toast;

import com.mirero.articlereader.Events.BookmarksChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;

public class History {

    /**
     * History module is form lightweight database providing methods for getting and setting data
     */

    private static History ourInstance = new History();
    private DataBaseHelper mDataBaseHelper = DataBaseHelper.getInstance(MyApplication.getAppContext());
    private ArrayList<HistoryItem> mArticles = new ArrayList<>();

    private History() {
        // Field initializers run before this body, so mDataBaseHelper is already set here; the
        // empty list from the initializer is replaced by whatever the database returns.
        mArticles = mDataBaseHelper.getHistory();
    }

    public static History getInstance() {
        return ourInstance;
    }

    /**
     * Builds a new list of the items whose date is set and sorts it newest first, for example
     * dates 100, -1, 300, 200 give 300, 200, 100. The list is new, but it holds the same objects
     * as mArticles, so later changes to them show here too.
     */
    public ArrayList<HistoryItem> getHistory() {
        ArrayList<HistoryItem> history = new ArrayList<>();
        for (HistoryItem item : mArticles) {
            if (item.getDate() != -1L) {
                history.add(item);
            }
        }
        Collections.sort(history, new Comparator<HistoryItem>() {
            @Override
            public int compare(HistoryItem historyItem, HistoryItem anotherHistoryItem) {
                // The arguments are swapped relative to the comparator's parameters, which makes
                // the sort descending.
                return Long.compare(anotherHistoryItem.getDate(), historyItem.getDate());
            }
        });
        return history;
    }

    public ArrayList<HistoryItem> getData(DataType dataType) {
        ArrayList<HistoryItem> list = null;
        switch (dataType) {
            case HISTORY:
                list = getHistory();
                break;
            case BOOKMARKED:
                list = getBookmarks();
                break;
        }
        return list;
    }

    /**
     * A new item starts unbookmarked, with -1 and -1.0F as its scroll fields. An existing item
     * only has its date refreshed and keeps its old title, so re-opening a bookmark-only item also
     * puts it back into history.
     */
    public void addToHistory(String url, String title) {
        HistoryItem itemToAdd = getItemByUrl(url);
        if (itemToAdd == null) {
            itemToAdd = new HistoryItem(
                    url,
                    title,
                    System.currentTimeMillis(),
                    -1L,
                    -1,
                    -1.0F);
        } else {
            itemToAdd.setDate(System.currentTimeMillis());
        }
        updateHistory(itemToAdd);
    }

    /**
     * Only the history date is cleared. An item that is still bookmarked stays in the list and
     * database, while one that is not is deleted by updateHistory.
     */
    public void removeFromHistory(String url) {
        HistoryItem item = getItemByUrl(url);
        if (item != null) {
            item.setDate(-1L);
            updateHistory(item);
        }
    }

    public ArrayList<HistoryItem> getBookmarks() {
        ArrayList<HistoryItem> list = new ArrayList<>();
        for (HistoryItem item : mArticles) {
            if (item.getBookmarkedDate() != -1L) {
                list.add(item);
            }
        }
        Collections.sort(list, new Comparator<HistoryItem>() {
            @Override
            public int compare(HistoryItem historyItem, HistoryItem anotherHistoryItem) {
                return Long.compare(anotherHistoryItem.getBookmarkedDate(), historyItem.getBookmarkedDate());
            }
        });
        return list;
    }

    /**
     * A new bookmark gets a null title and date -1L, so it shows in bookmarks but not in history.
     * The toast and event are sent even when the URL was already bookmarked; in that case only its
     * timestamp moves.
     */
    public void addToBookmarks(String url) {
        HistoryItem itemToBookmark = getItemByUrl(url);
        if (itemToBookmark == null) {
            itemToBookmark = new HistoryItem(url,
                    null,
                    -1L,
                    System.currentTimeMillis(),
                    -1,
                    -1.0F);
        } else {
            itemToBookmark.setBookmarkedDate(System.currentTimeMillis());
        }
        updateHistory(itemToBookmark);
        Utils.showToast(R.string.added_to_reading_list, Toast.LENGTH_SHORT);
        EventBus.getDefault().post(new BookmarksChangedEvent());
    }

    /**
     * The toast and the event are skipped when the URL is unknown. HistoryFragment passes false
     * because it has already removed the row from its own adapter.
     */
    public void removeFromBookmarks(String url, boolean needEmitEvent) {
        HistoryItem itemToRemove = getItemByUrl(url);
        if (itemToRemove != null) {
            itemToRemove.setBookmarkedDate(-1L);
            updateHistory(itemToRemove);
            Utils.showToast(R.string.removed_from_reading_list, Toast.LENGTH_SHORT);
            if(needEmitEvent) {
                EventBus.getDefault().post(new BookmarksChangedEvent());
            }
        }
    }

    /**
     * contains and remove compare items by URL (see HistoryItem.equals), so an item is stored once
     * per URL and a new one goes to the front. Once both dates are -1L the item leaves the list
     * and its database row is deleted; any other change is written back as an update.
     */
    private void updateHistory(final HistoryItem itemToUpdate) {
        /**
         * For every change in HistoryItem we add creating new thread and
         * do the same in real database
         */
        if (!mArticles.contains(itemToUpdate)) {
            mArticles.add(0, itemToUpdate);
        }
        if (itemToUpdate.getDate() == -1L &&
                itemToUpdate.getBookmarkedDate() == -1L) {
            mArticles.remove(itemToUpdate);
            new Thread() {
                @Override
                public void run() {
                    mDataBaseHelper.removeItem(itemToUpdate);
                }
            }.start();
        } else {
            new Thread() {
                @Override
                public void run() {
                    mDataBaseHelper.updateHistory(itemToUpdate);
                }
            }.start();
        }
    }

    /**
     * A null title or unknown URL changes nothing. The event is sticky so a list that registers
     * later still gets it; the bookmarks HistoryFragment removes it after reloading.
     */
    public void updateItemTitle(@NonNull String url, String title) {
        HistoryItem item = getItemByUrl(url);
        if (title != null && item != null) {
            item.setTitle(title);
            updateHistory(item);
            EventBus.getDefault().postSticky(new BookmarksChangedEvent());
        }
    }

    /**
     * Stores the reader's scroll place for an article that is already known; unknown URLs are
     * ignored.
     */
    public void setScroll(String url, int index, float offset) {
        HistoryItem item = getItemByUrl(url);
        if (item != null) {
            item.setElementIndex(index);
            item.setElementOffset(offset);
            updateHistory(item);
        }
    }

    public boolean isBookmarked(String url) {
        HistoryItem item = getItemByUrl(url);
        return item != null
                && item.getBookmarkedDate() != -1L;
    }

    /**
     * Empties the whole in-memory list, bookmarked items included, then clears the database on a
     * background thread.
     */
    public void clearHistory() {
        mArticles.clear();
        new Thread() {
            @Override
            public void run() {
                mDataBaseHelper.clearHistory();
            }
        }.start();
    }

    /**
     * Linear scan using String.equals on the URL, returning the shared object (not a copy) or
     * null.
     */
    public HistoryItem getItemByUrl(String url) {
        for (HistoryItem item : mArticles) {
            if (item.getUrl().equals(url)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Each constant gives a numeric code and the title and message shown when its list is empty,
     * read from the app's resources on every call.
     */
    public enum DataType {

        BOOKMARKED {
            @Override
            public int getDataType() {
                return 0;
            }

            @Override
            public String stateViewTitle() {
                return MyApplication.getAppContext().
                        getString(R.string.empty_reading_list_yet);
            }

            @Override
            public String stateViewMessage() {
                return MyApplication.getAppContext().
                        getString(R.string.reading_list_description);
            }
        },
        HISTORY {
            @Override
            public int getDataType() {
                return 1;
            }

            @Override
            public String stateViewTitle() {
                return MyApplication.getAppContext().
                        getString(R.string.no_history_yet);
            }

            @Override
            public String stateViewMessage() {
                return MyApplication.getAppContext().
                        getString(R.string.history_description);
            }
        };

        public abstract int getDataType();

        public abstract String stateViewTitle();

        public abstract String stateViewMessage();
    }
}
