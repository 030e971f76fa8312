/*
 * Exercises History, which holds visited, saved and filed articles, both directly and through the
 * app's screens. Articles are written with updateHistory or with the add, remove and folder
 * methods, and settle() runs between steps. reopened() builds a new History over the same database
 * to show that a change was stored and not only held in memory. Static helpers from SavedListsTest
 * start screens, find rows and run item menus. The last test writes old-schema databases by hand
 * and checks their upgrade.
 */
package com.mirero.articlereader;

import static com.mirero.articlereader.SavedListsTest.app;
import static com.mirero.articlereader.SavedListsTest.history;
import static com.mirero.articlereader.SavedListsTest.menu;
import static com.mirero.articlereader.SavedListsTest.row;
import static com.mirero.articlereader.SavedListsTest.save;
import static com.mirero.articlereader.SavedListsTest.savedList;
import static com.mirero.articlereader.SavedListsTest.settle;
import static com.mirero.articlereader.SavedListsTest.startMain;
import static com.mirero.articlereader.SavedListsTest.titles;
import static com.mirero.articlereader.SavedListsTest.urls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.mirero.articlereader.data.DataBaseHelper;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.events.BookmarksChangedEvent;
import com.mirero.articlereader.model.Folder;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.ui.SearchArticlesActivity;
import com.mirero.articlereader.ui.history.HistoryActivity;
import com.mirero.articlereader.util.OfflineArticleHandler;
import com.mirero.articlereader.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the saved list, folders and history rest on: History's lists, bookmark, history and
 * folder rules, folder sort orders, menu branches and the database upgrades.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {
    /**
     * Marks an unset date: an article with NONE as its visit date is left out of history, and one
     * with NONE as its save date is left out of the saved list.
     */
    private static final int NONE = History.NONE;

    @Before
    public void freshApp() throws Exception {
        Screens.resetSingletons();
    }

    private static HistoryItem item(String url, long date, long bookmarkedDate) {
        return new HistoryItem(url, null, url.substring(url.lastIndexOf('/') + 1), date, bookmarkedDate,
                NONE, -1.0F, new ArrayList<>(), false, 1);
    }

    /** A second History over the same database, as after the app's process ends. */
    private static History reopened() throws Exception {
        // Settling before the reset lets the new History see what the old one wrote.
        settle();
        Screens.resetSingletons();
        return history();
    }

    @Test
    public void historyAndBookmarkListsKeepTheirOwnDatesAndOrder() throws Exception {
        History history = history();
        String a = "https://a.example.com/a", b = "https://b.example.com/b", c = "https://c.example.com/c";
        String d = "https://d.example.com/d", e = "https://e.example.com/e";
        history.updateHistory(item(a, 100, NONE));
        history.updateHistory(item(b, 300, 200));
        history.updateHistory(item(c, NONE, 400));
        history.updateHistory(item(d, 200, 100));
        settle();
        // History holds visited articles, newest visit first; bookmarks by their own date.
        assertEquals(Arrays.asList(b, d, a), urls(history.getHistory()));
        assertEquals(Arrays.asList(c, b, d), urls(history.getBookmarks()));

        // Visiting again moves an article to the top of history and keeps its bookmark.
        history.addToHistory(d, "D again");
        assertEquals(d, history.getHistory().get(0).getUrl());
        assertTrue(history.isBookmarked(d));

        // Leaving history deletes an article only when it is not bookmarked either.
        history.removeFromHistory(a, true);
        // a has no save date, so it is deleted. b is saved, so it stays and only its visit date
        // becomes NONE.
        history.removeFromHistory(b, true);
        assertNull(history.getItemByUrl(a));
        assertEquals(NONE, history.getItemByUrl(b).getDate());
        assertEquals(Arrays.asList(c, b, d), urls(history.getBookmarks()));
        settle();

        // Filing a new article saves it and records a visit; filing a saved one keeps its place.
        history.createFolder("Box", false);
        // e is new, so filing saves it and records a visit in one step, which makes both dates
        // equal. b was already saved and keeps its save date of 200.
        history.addToFolder(e, "Box");
        history.addToFolder(b, "Box");
        HistoryItem filed = history.getItemByUrl(e);
        assertEquals(filed.getDate(), filed.getBookmarkedDate());
        assertEquals(200, history.getItemByUrl(b).getBookmarkedDate());
        // The null folder lists saved articles that are in no folder: c at 400 and d at 100, since
        // b and e went into Box.
        assertEquals(Arrays.asList(c, d), urls(history.getArticlesByFolder(null)));
        settle();

        // Unsaving clears folder and read mark; a visited article stays in history. The saved
        // lists hear of each.
        BookmarkEvents events = new BookmarkEvents();
        EventBus.getDefault().register(events);
        // b is marked read first, so the test can show that unsaving it removes the read mark
        // along with the row. b has no visit date, so the row is deleted.
        history.getItemByUrl(b).setRead(true);
        history.removeFromBookmarks(b, app());
        history.removeFromBookmarks(d, app());
        assertNull(history.getItemByUrl(b));
        HistoryItem unsaved = history.getItemByUrl(d);
        assertFalse(history.isBookmarked(d));
        // e was saved at the moment it was filed, which is later than c's 400, so e comes first. d
        // drops out of the saved list but stays in history below e's newer visit.
        assertEquals(Arrays.asList(e, c), urls(history.getBookmarks()));
        assertEquals(Arrays.asList(e, d), urls(history.getHistory()));
        settle();
        // Two removals post two BookmarksChangedEvents.
        assertEquals(2, events.mCount);

        // Saving again as read (the reader's save button) marks it read and puts it first.
        history.addToBookmarks(d, app(), true);
        // The item fetched before saving it again now reads true, so the change reaches that
        // instance.
        assertTrue(unsaved.isRead());
        assertEquals(Arrays.asList(d, e, c), urls(history.getBookmarks()));
        settle();

        // Clearing history keeps saved articles, without their visit date, and drops the rest.
        history.addToHistory(a, "A");
        settle();
        history.clearHistory();
        assertEquals(0, history.getHistory().size());
        assertNull(history.getItemByUrl(a));
        assertEquals(Arrays.asList(d, e, c), urls(history.getBookmarks()));
        // The same rules are checked on what was stored, including d's read mark and e's folder.
        History again = reopened();
        assertEquals(0, again.getHistory().size());
        assertNull(again.getItemByUrl(a));
        assertEquals(Arrays.asList(d, e, c), urls(again.getBookmarks()));
        assertTrue(again.getItemByUrl(d).isRead());
        assertEquals("Box", again.getItemByUrl(e).getFolderName());
    }

    public static class BookmarkEvents {
        int mCount;

        @Subscribe
        public void onBookmarksChanged(BookmarksChangedEvent event) {
            mCount++;
        }
    }

    @Test
    public void foldersRenameRemoveAndCountTheirUnreadArticles() throws Exception {
        History history = history();
        String a = "https://a.example.com/a", b = "https://b.example.com/b", c = "https://c.example.com/c";
        // Folders with dates 100, 300 and 200 are listed newest first: New, Middle, Old.
        history.addFolder(new Folder("Old", 100), false);
        history.addFolder(new Folder("New", 300), false);
        history.addFolder(new Folder("Middle", 200), false);
        // An empty name creates no folder and returns null.
        assertNull(history.createFolder("", false));
        assertEquals(Arrays.asList("New", "Middle", "Old"), names(history.getFolders()));
        assertTrue(history.isFolderExist("Middle"));
        // Folder names must match exactly, with case counted, and null matches nothing.
        assertFalse(history.isFolderExist("middle") || history.isFolderExist(null));

        history.updateHistory(item(a, 100, 100));
        history.updateHistory(item(b, NONE, 200));
        history.updateHistory(item(c, NONE, 300));
        settle();
        history.addToFolder(a, "Old");
        history.addToFolder(b, "Old");
        history.addToFolder(c, "New");
        history.getItemByUrl(b).setRead(true);
        // The read mark is written back with updateHistory. Old then holds a unread and b read,
        // which gives 1, and New holds c, which gives 1.
        history.updateHistory(history.getItemByUrl(b));
        settle();
        assertEquals(1, history.getCountUnread("Old"));
        assertEquals(1, history.getCountUnread("New"));

        // Renaming keeps the folder's place and moves its articles, in memory and stored.
        history.renameFolder("Old", "Archive");
        // Renaming a folder that does not exist changes nothing.
        history.renameFolder("Missing", "Other");
        assertEquals(Arrays.asList("New", "Middle", "Archive"), names(history.getFolders()));
        // b comes before a because of their save dates, 200 and 100.
        assertEquals(Arrays.asList(b, a), urls(history.getArticlesByFolder("Archive")));
        settle();
        // The unread count follows the new name, and the old name now counts 0.
        assertEquals(1, history.getCountUnread("Archive"));
        assertEquals(0, history.getCountUnread("Old"));

        // Taking the articles out leaves them saved; deleting the folder only does the same.
        history.removeArticlesByFolder("Archive", false, app());
        assertEquals(Arrays.asList(b, a), urls(history.getArticlesByFolder(null)));
        history.addToFolder(a, "Middle");
        settle();
        history.removeFolder("Middle", true, true);
        assertFalse(history.isFolderExist("Middle"));
        assertEquals(Arrays.asList(b, a), urls(history.getArticlesByFolder(null)));
        settle();

        // Deleting a folder with its articles unsaves them: a visited one stays in history.
        history.addToFolder(a, "New");
        settle();
        // c was never visited, so it is deleted. a has a visit date of 100, so it stays in history
        // but is no longer saved.
        history.removeFolderAndArticles("New", app(), true, true);
        assertEquals(Arrays.asList("Archive"), names(history.getFolders()));
        assertNull(history.getItemByUrl(c));
        assertFalse(history.isBookmarked(a));
        assertEquals(Arrays.asList(a), urls(history.getHistory()));
        assertEquals(Arrays.asList(b), urls(history.getBookmarks()));

        History again = reopened();
        assertEquals(Arrays.asList(a), urls(again.getHistory()));
        assertEquals(Arrays.asList(b), urls(again.getBookmarks()));
        assertEquals(Arrays.asList(b), urls(again.getArticlesByFolder(null)));
        assertEquals(Arrays.asList("Archive"), names(again.getFolders()));
    }

    @Test
    public void twoWritesOfANewArticleStoreOneRow() throws Exception {
        // A new article's title and favicon are written from two threads at once.
        History history = history();
        // Twenty new URLs each get a title write and a favicon write.
        for (int i = 0; i < 20; i++) {
            String url = "https://news.example.com/" + i;
            history.addToHistory(url, "Title " + i);
            history.updateFavicon(url, url + "/favicon.ico");
        }
        // Exactly 20 entries after reopening means each URL was stored as a single row.
        assertEquals(20, reopened().getHistory().size());
    }

    private static List<String> names(List<Folder> folders) {
        List<String> names = new ArrayList<>();
        for (Folder folder : folders) {
            names.add(folder.getName());
        }
        return names;
    }

    @Test
    public void folderSortOrdersAndTheSortSheetMarksTheKeptChoice() throws Exception {
        // Dates 100, 200 and 300 give the default newest-first order: Mango, apple, Zoo.
        history().addFolder(new Folder("Zoo", 100), false);
        history().addFolder(new Folder("apple", 200), false);
        history().addFolder(new Folder("Mango", 300), false);
        SavedListsTest.FoldersPage folders = SavedListsTest.foldersPage(startMain());
        assertEquals(Arrays.asList("Mango", "apple", "Zoo"), folders.names());

        int[] buttons = {R.id.folder_fragment_sort_from_old, R.id.folder_fragment_sort_a_z,
                R.id.folder_fragment_sort_z_a, R.id.folder_fragment_sort_from_new};
        List<List<String>> orders = new ArrayList<>();
        // Each sort button is clicked in turn and its order recorded. With case counted, "apple"
        // would sort after both "Mango" and "Zoo".
        for (int button : buttons) {
            folders.sort(button);
            orders.add(folders.names());
        }
        // A-Z and Z-A ignore case.
        assertEquals(Arrays.asList(
                Arrays.asList("Zoo", "apple", "Mango"),
                Arrays.asList("apple", "Mango", "Zoo"),
                Arrays.asList("Zoo", "Mango", "apple"),
                Arrays.asList("Mango", "apple", "Zoo")), orders);

        // The sheet opens with the kept choice checked.
        folders.sort(R.id.folder_fragment_sort_z_a);
        // Opens the sort sheet through its menu item. Idling the main looper lets the dialog
        // appear.
        shadowOf(folders.activity).clickMenuItem(R.id.im_folders_sort);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        for (int button : buttons) {
            View view = sheet.findViewById(button);
            boolean chosen = button == R.id.folder_fragment_sort_z_a;
            // Only the chosen row's check mark is VISIBLE. The others are INVISIBLE, not GONE.
            assertEquals(chosen ? View.VISIBLE : View.INVISIBLE, view.findViewWithTag("folder_fragment_check").getVisibility());
        }
        // The choice is kept in the "sort_folders" preference, where Z-A is stored as 3.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app()).getInt("sort_folders", 0));
    }

    @Test
    public void itemMenuBranchesForTheOpenAndWelcomeArticles() throws Exception {
        String open = "https://news.example.com/open";
        String other = "https://news.example.com/other";
        // Marks open as the open article through the lastUrl preference.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("lastUrl", open).commit();
        history().addToHistory(other, "Other");
        history().addToHistory("welcome_article", "Welcome");
        history().addToHistory(open, "Open");
        settle();

        Activity screen = Screens.start(new Intent(app(), HistoryActivity.class));
        settle();
        RecyclerView list = savedList(screen);
        // The open article and the welcome article are saved at once: nothing is fetched.
        menu(row(list, R.id.title_text, "Open"), "Save");
        menu(row(list, R.id.title_text, "Welcome"), "Save");
        // No service was started, so nothing is fetched for either article.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(history().isBookmarked(open) && history().isBookmarked("welcome_article"));
        // Save to folder on a saved article only opens the chooser.
        menu(row(list, R.id.title_text, "Open"), "Save to folder");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The folder chooser receives the URL in extra_url, the key FoldersChooserActivity reads.
        assertEquals(open, shadowOf(screen).getNextStartedActivity().getStringExtra("extra_url"));

        // Deleting the open article from saved keeps its offline copy; another one's is removed.
        OfflineArticleHandler files = OfflineArticleHandler.getInstance(app());
        // Both articles get offline copies, so the effect of deleting each can be checked.
        files.saveRawHtmlOnThisThread(open, "<html><title>Open</title></html>", false);
        files.saveRawHtmlOnThisThread(other, "<html><title>Other</title></html>", false);
        history().addToBookmarks(other, app());
        Activity main = startMain();
        settle();
        menu(row(savedList(main), R.id.title_text, "Open"), "Delete from saved");
        menu(row(savedList(main), R.id.title_text, "Other"), "Delete from saved");
        // The other copy is removed asynchronously, hence the poll.
        assertTrue(Screens.waitFor(() -> files.readRawSavedHtml(other) == null));
        assertNotNull(files.readRawSavedHtml(open));
        // Of the saved articles, only Welcome is left in the main screen's list.
        assertEquals(Arrays.asList("Welcome"), titles(savedList(main)));
    }

    @Test
    public void searchCoversAllSavedOrAllVisitedArticles() throws Exception {
        save("https://news.example.com/foxes", "Foxes");
        history().createFolder("Box", false);
        history().addToFolder("https://news.example.com/foxes", "Box");
        // Saved with no title, so the list shows "Tap to download" for it.
        history().addToBookmarks("https://news.example.com/untitled", app());
        history().addToHistory("https://news.example.com/visited", "Visited news");

        // Saved: filed articles too, and one with no title yet by its address.
        Activity saved = Screens.start(SearchArticlesActivity.newIntent(app(), History.DataType.BOOKMARKED));
        settle();
        Screens.find(saved.findViewById(R.id.activity_search_actionbar), SearchView.class).setQuery("news", false);
        // Neither title contains "news", so both match on their address. The untitled article was
        // saved last and comes first, and the filed one is included.
        assertEquals(Arrays.asList("Tap to download", "Foxes"), titles(savedList(saved)));

        Activity visited = Screens.start(SearchArticlesActivity.newIntent(app(), History.DataType.HISTORY));
        settle();
        assertTrue(Screens.texts(visited).contains("Search history"));
        Screens.find(visited.findViewById(R.id.activity_search_actionbar), SearchView.class).setQuery("news", false);
        // Only the visited article matches, because the saved ones were never visited.
        assertEquals(Arrays.asList("Visited news"), titles(savedList(visited)));
    }

    /**
     * Writes the app's database file by hand at the given schema version, so the next History
     * opens it and upgrades it.
     */
    private static void createDatabase(int version, String... statements) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("ArticleReader.db"), null);
        for (String statement : statements) {
            db.execSQL(statement);
        }
        db.setVersion(version);
        db.close();
    }

    private static void dropDatabase() throws Exception {
        // The helper is closed and the singletons reset before the file is deleted, so the next
        // createDatabase starts from an empty file.
        DataBaseHelper.getInstance(app(), null).close();
        Screens.resetSingletons();
        app().deleteDatabase("ArticleReader.db");
    }

    @Test
    public void olderDatabasesUpgradeToSchemaNine() throws Exception {
        // Schema 1: duplicate rows, 0 for unset dates.
        createDatabase(1, "CREATE TABLE articles (url TEXT, title TEXT, date INTEGER, bookmarked_date INTEGER)",
                "INSERT INTO articles VALUES ('https://a.example.com/a', 'A', 0, 500)",
                "INSERT INTO articles VALUES ('https://a.example.com/a', 'A again', 700, 700)",
                "INSERT INTO articles VALUES ('https://b.example.com/b', 'B', 900, 0)");
        // a's two rows become one, which keeps the first row's title "A". A stored 0 becomes NONE,
        // so a is saved but not visited and b is visited but not saved. a also comes out read,
        // with version 0 and no highlights.
        History history = history();
        HistoryItem a = history.getItemByUrl("https://a.example.com/a");
        assertEquals(Arrays.asList("https://b.example.com/b"), urls(history.getHistory()));
        assertEquals(Arrays.asList("https://a.example.com/a"), urls(history.getBookmarks()));
        assertEquals("A", a.getTitle());
        assertEquals(NONE, a.getDate());
        assertEquals(900, history.getItemByUrl("https://b.example.com/b").getDate());
        assertTrue(a.isRead());
        assertEquals(0, a.getVersion());
        assertTrue(a.getHighlights().isEmpty());
        // Two rows remain, one for each URL.
        assertEquals(2, DataBaseHelper.getInstance(app(), null).getHistory().size());
        dropDatabase();

        // Schema 3: folders by name only; each gets its own date, in order.
        createDatabase(3, "CREATE TABLE articles (url TEXT, title TEXT, date INTEGER DEFAULT -1,"
                        + " bookmarked_date INTEGER DEFAULT -1, element_index INTEGER DEFAULT -1,"
                        + " element_offset INTEGER DEFAULT -1, folders TEXT)",
                "CREATE TABLE folders (folder_name TEXT)",
                "INSERT INTO folders VALUES ('First')", "INSERT INTO folders VALUES ('Second')",
                "INSERT INTO articles (url, title, bookmarked_date, folders) VALUES ('https://c.example.com/c', 'C', 300, 'Second')");
        history = history();
        assertEquals(Arrays.asList("Second", "First"), names(history.getFolders()));
        // The upgraded folders get dates one apart, in their stored order. Second is one higher,
        // so newest-first lists it before First.
        assertEquals(history.getFolders().get(1).getDate() + 1, history.getFolders().get(0).getDate());
        assertEquals(Arrays.asList("https://c.example.com/c"), urls(history.getArticlesByFolder("Second")));
        dropDatabase();

        // Schema 8: articles name their folder by its date; schema 9 by its name.
        String columns = "(url TEXT, title TEXT, date INTEGER DEFAULT -1, bookmarked_date INTEGER DEFAULT -1,"
                + " element_index INTEGER DEFAULT -1, element_offset REAL DEFAULT -1.0, folders TEXT, highlights TEXT,"
                + " is_read INTEGER DEFAULT 0, favicon TEXT, version INTEGER DEFAULT 1)";
        // In schema 8 an article's folders column holds its folder's date as text, '1111' for News
        // and '2222' for Blogs. After the upgrade, both articles are found by folder name.
        createDatabase(8, "CREATE TABLE articles " + columns, "CREATE TABLE folders (folder_name TEXT, date INTEGER)",
                "INSERT INTO folders VALUES ('News', 1111)", "INSERT INTO folders VALUES ('Blogs', 2222)",
                "INSERT INTO articles (url, title, bookmarked_date, folders) VALUES ('https://d.example.com/d', 'D', 10, '1111')",
                "INSERT INTO articles (url, title, bookmarked_date, folders) VALUES ('https://e.example.com/e', 'E', 20, '2222')");
        history = history();
        assertEquals(Arrays.asList("https://d.example.com/d"), urls(history.getArticlesByFolder("News")));
        assertEquals(Arrays.asList("https://e.example.com/e"), urls(history.getArticlesByFolder("Blogs")));
    }
}
