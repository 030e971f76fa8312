/*
 * Keeps one process-wide in-memory list of HistoryItem records and a list of folders, both loaded
 * from the database handler when the singleton is built. The history and reading-list views are
 * filtered, newest-first copies of that single list, and NONE marks a missing visit or bookmark
 * date. Most mutators change the shared objects at once on the caller's thread, then write to the
 * database on a fresh background thread and post EventBus events through a main-looper Handler. An
 * item left with neither date is dropped from the list and the database instead of being updated.
 * As the DbListener, it also merges articles reported by the database layer.
 */
package com.mirero.articlereader.data;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirero.articlereader.R;
import com.mirero.articlereader.events.BookmarksChangedEvent;
import com.mirero.articlereader.events.FoldersChangedEvent;
import com.mirero.articlereader.events.HistoryChangedEvent;
import com.mirero.articlereader.model.Folder;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class History implements DbListener {

    /**
     * Sentinel for a missing date or index; it equals the -1 that List.indexOf and
     * getFolderIndexByName return when nothing matches, which onArticleAdded and renameFolder rely
     * on.
     */
    public static final int NONE = -1;

    /**
     * One list backs both history and bookmarks, so an item can appear in both views; new items go
     * in at index 0, and the views re-sort by their own date.
     */
    private List<HistoryItem> mArticles = new ArrayList<>();
    private List<Folder> mFolders = new ArrayList<>();
    private static History ourInstance;

    private DataBaseHandler mDataBaseHandler;
    private Handler mMainHandler;

    private History(Context context) {
        init(context);

    }

    /**
     * Only the Context given on the first call is used; later calls return the existing instance
     * and ignore their argument.
     */
    public static History getInstance(Context context) {
        if (ourInstance == null) {
            synchronized (History.class) {
                if (ourInstance == null) {
                    ourInstance = new History(context);
                }
            }
        }

        return ourInstance;
    }

    private void init(Context context) {
        // Bound to the context's main looper so every post helper delivers its EventBus event on
        // the main thread, even when called from a worker thread.
        mMainHandler = new Handler(context.getMainLooper());
        mDataBaseHandler = DataBaseHelper.getInstance(context, this);

        // The lists are replaced only when the handler returns non-null; otherwise they stay the
        // empty ArrayLists set at declaration.
        if (mDataBaseHandler.getHistory() != null) {
            mArticles = mDataBaseHandler.getHistory();
            postBookmarksChangedEvent();
            postHistoryChangedEvent();
        }

        if (mDataBaseHandler.getFolders() != null) {
            mFolders = mDataBaseHandler.getFolders();
            postFoldersChangedEvent();
        }
    }

    /**
     * Counted by the database, not from the in-memory list.
     */
    public int getCountUnread(String folderName) {
        return mDataBaseHandler.getUnreadCount(folderName);
    }

    /**
     * Returns a new list, but its entries are the shared objects, so changing one changes stored
     * state. Sorted descending, for example dates 100 and 300 come back as 300 then 100.
     */
    public ArrayList<HistoryItem> getHistory() {
        final ArrayList<HistoryItem> historyItems = new ArrayList<>();
        for (HistoryItem item : mArticles) {
            if (item.getDate() != NONE) {
                historyItems.add(item);
            }
        }

        Collections.sort(historyItems, (o1, o2) -> Long.compare(o2.getDate(), o1.getDate()));

        return historyItems;
    }

    /**
     * FOLDER is not handled here and yields null.
     */
    @Nullable
    public ArrayList<HistoryItem> getData(DataType dataType) {
        switch (dataType) {
            case HISTORY:
                return getHistory();
            case BOOKMARKED:
                return getBookmarks();
        }

        return null;
    }

    /**
     * An existing item only gets a fresh date and keeps its old title; the given title is used
     * only when a new item is built.
     */
    public void addToHistory(String url, String title) {
        HistoryItem item = getItemByUrl(url);

        if (item == null) {
            item = new HistoryItem(url, null, title, System.currentTimeMillis(), NONE, NONE, -1.0F, new ArrayList<>(), false, HistoryItem.ACTUAL_VERSION);
        } else {
            item.setDate(System.currentTimeMillis());
        }

        updateHistory(item);
    }

    /**
     * Clearing the date deletes the item only when it also has no bookmark; a bookmarked item
     * stays stored and just leaves getHistory.
     */
    public void removeFromHistory(String url, boolean needEmitEvent) {
        HistoryItem item = getItemByUrl(url);

        if (item != null) {
            item.setDate(NONE);

            updateHistory(item, needEmitEvent);
        }
    }

    public ArrayList<HistoryItem> getBookmarks() {
        final ArrayList<HistoryItem> historyItems = new ArrayList<>();
        for (HistoryItem item : mArticles) {
            if (item.getBookmarkedDate() != NONE) {
                historyItems.add(item);
            }
        }

        // Newest bookmark first, using the bookmark date rather than the visit date.
        Collections.sort(historyItems, (o1, o2) -> Long.compare(o2.getBookmarkedDate(), o1.getBookmarkedDate()));

        return historyItems;
    }

    public void addToBookmarks(String url, Context context) {
        addToBookmarks(url, context, false);
    }

    /**
     * For an existing item, the bookmark date is refreshed even if it was already bookmarked,
     * which moves it to the top, and read is applied. A new item ignores read. The toast appears
     * in both cases.
     */
    public void addToBookmarks(String url, Context context, boolean read) {
        HistoryItem item = getItemByUrl(url);

        if (item == null) {
            item = new HistoryItem(url, null, null, NONE, System.currentTimeMillis(), NONE, -1.0F, new ArrayList<>(), false, HistoryItem.ACTUAL_VERSION);
        } else {
            item.setBookmarkedDate(System.currentTimeMillis());
            item.setRead(read);
        }

        updateHistory(item);

        Utils.showToast(R.string.added_to_reading_list, Toast.LENGTH_SHORT, context);
    }

    public void removeFromBookmarks(String url, Context context) {
        removeFromBookmarks(url, context, true);
    }

    public void removeFromBookmarks(String url, Context context, boolean postBookmarksChangedEvent) {
        final HistoryItem item = getItemByUrl(url);

        if (item == null) {
            return;
        }

        // Folder and read flag are reset with the bookmark, so a later re-bookmark starts unfiled
        // and unread; an item with no visit date is then deleted by updateHistory.
        item.setFolderName(null);
        item.setRead(false);
        item.setBookmarkedDate(NONE);

        updateHistory(item, postBookmarksChangedEvent);
        // The update itself posts no bookmark event for an item without a bookmark date.
        if (postBookmarksChangedEvent) {
            postBookmarksChangedEvent();
        }

        Utils.showToast(R.string.removed_from_reading_list, Toast.LENGTH_SHORT, context);
    }

    public void updateHistory(final HistoryItem itemToUpdate) {
        updateHistory(itemToUpdate, true);
    }

    /**
     * The list change happens before the thread starts, so reads right after the call already see
     * it. Each call starts its own thread for the database write and the event. The contains check
     * keeps an already tracked object from being added twice.
     */
    private void updateHistory(final HistoryItem itemToUpdate, final boolean needEmitEvent) {
        if (isShouldRemoveFromDB(itemToUpdate)) {
            mArticles.remove(itemToUpdate);

            new Thread() {
                @Override
                public void run() {
                    mDataBaseHandler.removeItem(itemToUpdate);
                    postUpdateEvent(needEmitEvent, itemToUpdate);
                }
            }.start();
        } else {
            if (!mArticles.contains(itemToUpdate)) {
                mArticles.add(0, itemToUpdate);
            }

            new Thread() {
                @Override
                public void run() {
                    mDataBaseHandler.updateHistory(itemToUpdate);
                    postUpdateEvent(needEmitEvent, itemToUpdate);
                }
            }.start();
        }
    }

    private void postUpdateEvent(boolean needEmitEvent, HistoryItem changedItem) {
        if (needEmitEvent) {
            // Bookmark listeners hear here only about items that still carry a bookmark date; a
            // removed bookmark (NONE) posts just the history event, and removeFromBookmarks posts
            // the bookmark event itself.
            if (changedItem.getBookmarkedDate() > 0) {
                postBookmarksChangedEvent();
            }

            postHistoryChangedEvent();
        }
    }

    /**
     * A history item cleared by removeFromHistory survives here if its bookmark date is set, and
     * is removed only once both dates are NONE.
     */
    private boolean isShouldRemoveFromDB(HistoryItem itemToUpdate) {
        return itemToUpdate.getDate() == NONE && itemToUpdate.getBookmarkedDate() == NONE;
    }

    public void updateItemTitle(@NonNull String url, String title) {
        updateItemFaviconAndTitle(url, null, title);
    }

    /**
     * Does nothing when title is null or the URL is unknown. The favicon is replaced only when
     * non-null, so updateItemTitle keeps the existing favicon.
     */
    public void updateItemFaviconAndTitle(@NonNull String url, @Nullable String faviconUrl, String title) {
        HistoryItem item = getItemByUrl(url);
        if (title != null && item != null) {
            if (faviconUrl != null) {
                item.setFaviconUrl(faviconUrl);
            }

            item.setTitle(title);

            updateHistory(item);
        }
    }

    public void updateFavicon(String url, String faviconUrl) {
        HistoryItem item = getItemByUrl(url);

        if (item == null) {
            return;
        }

        if (faviconUrl != null) {
            item.setFaviconUrl(faviconUrl);
        }

        // The version is raised even when faviconUrl is null.
        item.setVersion(HistoryItem.ACTUAL_VERSION);

        updateHistory(item);
    }

    /**
     * Stores the reading position for a tracked URL; unknown URLs are ignored.
     */
    public void setScroll(String url, int elementIndex, float elementOffset) {
        HistoryItem item = getItemByUrl(url);

        if (item != null) {
            item.setElementIndex(elementIndex);
            item.setElementOffset(elementOffset);
            updateHistory(item);
        }
    }

    public void removeFromFolder(String url) {
        final HistoryItem item = getItemByUrl(url);

        // Captured before clearing so the folder event names the folder the article left; the
        // article stays bookmarked.
        final String folderName = item.getFolderName();
        item.setFolderName(null);

        updateHistory(item);
        postFolderChangedEvent(folderName);
    }

    public void addToFolder(String url, String folderName) {
        HistoryItem item = getItemByUrl(url);
        final long currentTimeMillis = System.currentTimeMillis();

        // A URL not yet tracked becomes an item with the current time as both of its first two
        // date arguments.
        if (item == null) {
            item = new HistoryItem(url, null, null, currentTimeMillis, currentTimeMillis, NONE, -1.0F, new ArrayList<>(), false, HistoryItem.ACTUAL_VERSION);
        }

        // An already bookmarked item keeps its bookmark date, so filing it does not change its
        // place in the reading list.
        if (!isBookmarked(url)) {
            item.setBookmarkedDate(currentTimeMillis);
        }

        item.setFolderName(folderName);

        updateHistory(item);
        postFolderChangedEvent(folderName);
    }

    public boolean isBookmarked(String url) {
        HistoryItem item = getItemByUrl(url);
        // True only for a tracked item whose bookmark date is not NONE.
        return item != null && !(item.getBookmarkedDate() == NONE);
    }

    public void clearHistory() {
        final List<HistoryItem> itemsToUpdate = new LinkedList<>();
        final List<HistoryItem> itemsToDelete = new LinkedList<>();

        // Walks backwards so that removing the item at index i only shifts entries that have
        // already been visited. Bookmarked items are kept with their date cleared, and only the
        // history event is posted.
        for (int i = mArticles.size() - 1; i >= 0; i--) {
            final HistoryItem item = mArticles.get(i);
            if (item.getDate() != NONE) {
                item.setDate(NONE);

                if (isShouldRemoveFromDB(item)) {
                    itemsToDelete.add(item);

                    mArticles.remove(item);
                } else {
                    itemsToUpdate.add(item);
                }
            }
        }

        new Thread() {
            @Override
            public void run() {
                mDataBaseHandler.updateItems(itemsToUpdate);
                mDataBaseHandler.removeArticles(itemsToDelete);

                postHistoryChangedEvent();
            }
        }.start();
    }

    /**
     * Linear scan returning the first item whose URL equals the argument, or null when none does.
     */
    public HistoryItem getItemByUrl(String url) {
        for (HistoryItem item : mArticles) {
            if (item.getUrl().equals(url)) {
                return item;
            }
        }

        return null;
    }

    @Nullable
    public Folder createFolder(String name, boolean needEmitEvent) {
        // A null or empty name creates nothing and returns null. Duplicate names are not checked
        // here; isFolderExist is a separate query.
        if (!TextUtils.isEmpty(name)) {
            final Folder folder = new Folder(name, System.currentTimeMillis());

            addFolder(folder, needEmitEvent);

            return folder;
        }

        return null;
    }

    public void addFolder(Folder folder, boolean needEmitEvent) {
        mFolders.add(0, folder);

        new Thread(() -> {
            mDataBaseHandler.createFolder(folder);
            if (needEmitEvent) {
                postFoldersChangedEvent();
            }
        }).start();
    }

    /**
     * Sorts the shared list in place and returns that list itself, not a copy.
     */
    public List<Folder> getFolders() {
        Collections.sort(mFolders, (o1, o2) -> Long.compare(o2.getDate(), o1.getDate()));

        return mFolders;
    }

    public ArrayList<HistoryItem> getArticlesByFolder(String folderName) {
        final ArrayList<HistoryItem> bookmarks = getBookmarks();
        ArrayList<HistoryItem> result = new ArrayList<>();

        for (HistoryItem item : bookmarks) {
            // A null folderName selects bookmarks that have no folder. The result keeps the
            // newest-bookmark-first order from getBookmarks.
            if (folderName == null) {
                if (item.getFolderName() == null) {
                    result.add(item);
                }
            } else if (folderName.equals(item.getFolderName())) {
                result.add(item);
            }
        }

        return result;
    }

    public boolean isFolderExist(String name) {
        if (name == null) {
            return false;
        }

        for (Folder folder : mFolders) {
            if (name.equals(folder.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Articles in the folder stay bookmarked and are only unfiled in memory; the folder entry is
     * then removed by index, and the database delete and events run on a background thread.
     */
    public void removeFolder(final String folderName, final boolean emitFoldersChanged, final boolean emitBookmarksChanged) {
        List<HistoryItem> articlesByFolder = getArticlesByFolder(folderName);
        for (HistoryItem item : articlesByFolder) {
            item.setFolderName(null);
        }

        mFolders.remove(getFolderIndexByName(folderName));

        new Thread(() -> {
            mDataBaseHandler.deleteFolder(folderName);

            if (emitFoldersChanged) {
                postFoldersChangedEvent();
            }

            if (emitBookmarksChanged) {
                postBookmarksChangedEvent();
            }
        }).start();
    }

    public void removeFolderAndArticles(final String folderName, Context context,
                                        boolean emitFoldersChanged, boolean emitBookmarksChanged) {
        // Articles are unbookmarked first with their events suppressed, then the folder is
        // removed, posting both folder and bookmark events.
        removeArticlesByFolder(folderName, true, context, false);
        removeFolder(folderName, true, true);
    }

    public void removeArticlesByFolder(final String folderName, final boolean deleteFromDb, final Context context) {
        removeArticlesByFolder(folderName, deleteFromDb, context, true);
    }

    private void removeArticlesByFolder(final String folderName, final boolean deleteFromDb,
                                        final Context context, final boolean emitEvents) {
        // Backwards because removeFromBookmarks deletes an item with no visit date from this list.
        // folderName must be non-null, since equals is called on it. Without deleteFromDb,
        // articles are only unfiled.
        for (int i = mArticles.size() - 1; i >= 0; i--) {
            HistoryItem item = mArticles.get(i);
            if (folderName.equals(item.getFolderName())) {
                if (deleteFromDb) {
                    removeFromBookmarks(item.getUrl(), context, false);
                } else {
                    item.setFolderName(null);
                }
            }
        }

        new Thread(() -> {
            mDataBaseHandler.removeArticlesByFolder(folderName, deleteFromDb);

            if (emitEvents) {
                postFolderChangedEvent(folderName);
                postBookmarksChangedEvent();
            }
        }).start();
    }

    public void renameFolder(String oldFolderName, String newFolderName) {
        int folderIndex = getFolderIndexByName(oldFolderName);
        // An unknown old name makes this a no-op. The replacement Folder keeps the old date, so
        // its sort position is unchanged.
        if (folderIndex != NONE) {
            List<HistoryItem> articlesByFolder = getArticlesByFolder(oldFolderName);
            for (HistoryItem item : articlesByFolder) {
                item.setFolderName(newFolderName);
            }

            final Folder oldFolder = mFolders.get(folderIndex);
            mFolders.set(folderIndex, new Folder(newFolderName, oldFolder.getDate()));

            new Thread(() -> {
                mDataBaseHandler.renameFolder(oldFolder, newFolderName);
                postFoldersChangedEvent();
            }).start();
        }
    }

    /**
     * Exact, case-sensitive name match; returns NONE when no folder has the name.
     */
    private int getFolderIndexByName(String folderName) {
        for (int i = 0; i < mFolders.size(); i++) {
            if (mFolders.get(i).getName().equals(folderName)) {
                return i;
            }
        }

        return NONE;
    }

    @Override
    public void onArticleAdded(HistoryItem articleItem, Context context) {
        // The save decision is made before the list is updated, so it checks the bookmarks as they
        // were. No database write or event follows.
        saveIfNeeded(articleItem, context);

        // indexOf relies on HistoryItem.equals; a match is replaced by the given object, otherwise
        // that object is inserted at the front.
        int historyItemIndex = mArticles.indexOf(articleItem);
        if (historyItemIndex == NONE) {
            mArticles.add(0, articleItem);
        } else {
            mArticles.set(historyItemIndex, articleItem);
        }
    }

    private void saveIfNeeded(HistoryItem articleItem, Context context) {
        boolean shouldSaveToDisk;

        // Saved to disk only when the incoming item is bookmarked and no equal item is already in
        // the reading list.
        if (articleItem.getBookmarkedDate() == NONE) {
            shouldSaveToDisk = false;
        } else {
            shouldSaveToDisk = !getBookmarks().contains(articleItem);
        }

        if (shouldSaveToDisk) {
            Utils.saveArticle(articleItem.getUrl(), context);
        }
    }

    private void postFolderChangedEvent(final String folderName) {
        mMainHandler.post(() -> EventBus.getDefault().post(new FoldersChangedEvent(folderName)));
    }

    private void postBookmarksChangedEvent() {
        mMainHandler.post(() -> EventBus.getDefault().post(new BookmarksChangedEvent()));
    }

    private void postHistoryChangedEvent() {
        mMainHandler.post(() -> EventBus.getDefault().post(new HistoryChangedEvent()));
    }

    private void postFoldersChangedEvent() {
        mMainHandler.post(() -> EventBus.getDefault().post(new FoldersChangedEvent()));
    }

    /**
     * Each list type supplies its own empty-state title and message from string resources.
     */
    public enum DataType {
        FOLDER {
            @Override
            public String stateViewTitle(@NonNull Context context) {
                return context.getString(R.string.folder_is_empty);
            }

            @Override
            public String stateViewMessage(@NonNull Context context) {
                return context.getString(R.string.go_to_saved_and_add_to_folder);
            }
        },
        BOOKMARKED {
            @Override
            public String stateViewTitle(@NonNull Context context) {
                return context.getString(R.string.no_saved_articles);
            }

            @Override
            public String stateViewMessage(@NonNull Context context) {
                return context.getString(R.string.saved_list_description);
            }
        },
        HISTORY {
            @Override
            public String stateViewTitle(@NonNull Context context) {
                return context.getString(R.string.no_history_yet);
            }

            @Override
            public String stateViewMessage(@NonNull Context context) {
                return context.getString(R.string.history_description);
            }
        };

        public abstract String stateViewTitle(Context context);

        public abstract String stateViewMessage(Context context);
    }
}
