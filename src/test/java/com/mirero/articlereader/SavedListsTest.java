/*
 * Runs the app's saved-articles screens under Robolectric as a user would, then checks both what
 * the screens show and what the History singleton holds. Each test seeds History directly, starts
 * MainActivity or a screen it opens, and acts through row taps, popup item menus, name and confirm
 * dialogs, and options menus. Every UI step is followed by idling the main looper so that posted
 * work runs. Database writes happen on background threads, so settle must be called before
 * asserting on anything they change. freshApp resets the singletons before each test, so History
 * binds to that test's own database.
 */
package com.mirero.articlereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirero.articlereader.data.History;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.service.SaveArticleService;
import com.mirero.articlereader.ui.MainActivity;
import com.mirero.articlereader.ui.SearchArticlesActivity;
import com.mirero.articlereader.ui.reader.ReaderActivity;
import com.mirero.articlereader.util.OfflineArticleHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The saved page, folders, folder screen, folder chooser, history, search and restarts, each run
 * the way a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedListsTest {

    /** The app's singletons outlive a test's application and database: each test starts fresh. */
    @Before
    public void freshApp() throws Exception {
        Screens.resetSingletons();
    }

    /**
     * The Robolectric application, used as the context for every History lookup, launch intent and
     * started-service check.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * History is looked up on every call rather than kept in a field, so after
     * Screens.resetSingletons the next call reaches the new instance.
     */
    static History history() {
        return History.getInstance(app());
    }

    /** Saves an article the way the share flow leaves it once fetched: bookmarked, with a title. */
    static void save(String url, String title) {
        // The bookmark must exist before its title is updated; settling after each step makes the
        // title write land after the row's write.
        history().addToBookmarks(url, app());
        settle();
        history().updateItemTitle(url, title);
        settle();
    }

    /**
     * Waits for the app's background threads (History's database writes, the save service) to end
     * and lets their events reach the screen. Each History change writes on its own thread, so
     * quick changes of one article could reach the database in another order, as no user is that
     * quick.
     */
    static void settle() {
        // The wait runs twice, so a thread started just as the first wait ended is also waited
        // for.
        for (int i = 0; i < 2; i++) {
            // Waits until no other thread named like "Thread-N" is either running a frame from the
            // app's package or has an empty stack, which is counted as still busy; the test fails
            // if Screens.waitFor reports false.
            assertTrue(Screens.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                    && e.getKey().getName().matches("Thread-\\d+") && (e.getValue().length == 0 || Arrays.stream(e.getValue())
                            .anyMatch(frame -> frame.getClassName().startsWith("com.mirero.articlereader."))))));
        }
    }

    /** Lays the list out and returns its rows' views. */
    static List<View> rowViews(RecyclerView list) {
        // Idling first applies adapter changes posted to the main looper; the fixed exact 1080 by
        // 4000 size makes the RecyclerView bind and lay out rows. Only rows that fit on screen
        // become children, so a row below 4000 pixels would be missing.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Runs work that was posted during layout before the children are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> rows = new ArrayList<>();
        // Rows come back in child order, which the assertions treat as the list's display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The text of each row's view with the given id. */
    static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rowViews(list)) {
            // Assumes every row has a TextView with this id; a row without one throws a
            // NullPointerException here.
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Returns the first row whose text matches, so the first of two duplicate titles wins; each
     * call lays the list out again.
     */
    static View row(RecyclerView list, int textId, String text) {
        for (View row : rowViews(list)) {
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                return row;
            }
        }
        // The failure message lists the texts the list shows at this moment.
        throw new AssertionError("no row " + text + " in " + rows(list, textId));
    }

    /** Opens a row's item menu and returns the titles it shows. */
    static List<String> openItemMenu(View row) {
        // The overflow icon opens a popup window; the idle lets it attach before it is searched
        // for.
        row.findViewById(R.id.item_overflow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = popupList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each adapter entry is cast to MenuItem, and titles keep adapter order, so the tests
            // can compare the whole menu as an exact list.
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Picks the item with this title in the open item menu. */
    static void pick(String title) {
        ListView menu = popupList();
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((MenuItem) adapter.getItem(i)).getTitle().toString())) {
                // A null view is passed; the position and id are what the popup's item-click
                // handling uses.
                menu.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Opens a row's item menu and picks an item. */
    static void menu(View row, String title) {
        // The titles returned by openItemMenu are ignored here; only the pick matters.
        openItemMenu(row);
        pick(title);
    }

    private static ListView popupList() {
        // Robolectric's window manager shadow records each view that is added as a window, popups
        // included.
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // Scans from the newest window to the oldest, so a popup just opened wins over older
        // windows still attached; isShown skips those that are hidden or dismissed.
        for (int i = views.size() - 1; i >= 0; i--) {
            ListView list = Screens.find(views.get(i), ListView.class);
            if (list != null && list.isShown()) {
                return list;
            }
        }
        throw new AssertionError("no popup menu shown");
    }

    /** Types a name into the open name dialog and presses its button; returns the error shown. */
    static CharSequence submitName(String name) {
        // Idling first makes sure the dialog opened by the previous click exists before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView field = dialog.findViewById(R.id.dialog_create_edit_folder_name);
        field.setText(name);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A dialog that is still showing means the name was refused, so its error is returned; a
        // closed dialog returns null. For example, "  " returns "The name cannot be empty" and
        // "Night owls" returns null.
        return dialog.isShowing()
                ? ((TextInputLayout) dialog.findViewById(R.id.text_input_layout)).getError() : null;
    }

    /** Presses the positive button of the open dialog; returns its message. */
    static String confirm() {
        // The message is read before the click, while the dialog is still showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    static MainActivity startMain() {
        // Starts from the package's launch intent, as a launcher would, and runs setup to bring
        // the activity up.
        return Screens.controller(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
    }

    /**
     * The main, folder, history and search screens all use this id for their article list.
     */
    static RecyclerView savedList(Activity activity) {
        return activity.findViewById(R.id.history_recyclerview);
    }

    static List<String> titles(RecyclerView list) {
        return rows(list, R.id.title_text);
    }

    @Test
    public void savedPageListsUnfiledArticlesAndItsItemMenuWorks() throws Exception {
        // Three saved articles, with Bees filed in Nature: the saved page shows only unfiled ones,
        // newest first, so Owls, saved after Foxes, comes first.
        String foxes = "https://news.example.com/foxes";
        String owls = "https://birds.example.org/owls";
        String bees = "https://bees.example.net/hive";
        save(foxes, "Foxes");
        save(owls, "Owls");
        save(bees, "Bees");
        history().createFolder("Nature", false);
        history().addToFolder(bees, "Nature");

        MainActivity main = startMain();
        settle();
        RecyclerView list = savedList(main);
        assertEquals(Arrays.asList("Owls", "Foxes"), titles(list));
        // The address column shows only the host of each URL.
        assertEquals(Arrays.asList("birds.example.org", "news.example.com"), rows(list, R.id.url_text));
        // A newly saved article is unread, so its mark is visible.
        assertEquals(View.VISIBLE, row(list, R.id.title_text, "Owls").findViewById(R.id.iv_unread).getVisibility());

        // A tap opens the reader on the article.
        row(list, R.id.title_text, "Foxes").performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is checked only once.
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(foxes, reader.getStringExtra(Intent.EXTRA_TEXT));

        // Mark as read hides the unread mark; the menu then offers "mark as unread".
        assertEquals(Arrays.asList("Rename", "Add to folder", "Delete from saved", "Mark as read"),
                openItemMenu(row(list, R.id.title_text, "Owls")));
        pick("Mark as read");
        // Read hides the mark with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row(list, R.id.title_text, "Owls").findViewById(R.id.iv_unread).getVisibility());
        assertTrue(openItemMenu(row(list, R.id.title_text, "Owls")).contains("Mark as unread"));
        pick("Mark as unread");
        // The second toggle is checked in History, not on screen.
        assertFalse(history().getItemByUrl(owls).isRead());

        // Rename: an empty name is refused with the dialog's error, a new one renames the row.
        menu(row(list, R.id.title_text, "Owls"), "Rename");
        // A whitespace-only name counts as empty; String.valueOf turns a null return into "null",
        // so a dialog that closed fails this comparison.
        assertEquals("The name cannot be empty", String.valueOf(submitName("  ")));
        assertNull(submitName("Night owls"));
        // The rename is written on a background thread, so it is settled before the rows are read.
        settle();
        assertEquals(Arrays.asList("Night owls", "Foxes"), titles(list));

        // Add to folder opens the folder chooser for this article.
        menu(row(list, R.id.title_text, "Foxes"), "Add to folder");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser is matched by class name as a string.
        assertEquals("com.mirero.articlereader.ui.FoldersChooserActivity", chooser.getComponent().getClassName());
        assertEquals(foxes, chooser.getStringExtra("extra_url"));

        // Delete from saved, down to the empty state.
        menu(row(list, R.id.title_text, "Foxes"), "Delete from saved");
        menu(row(list, R.id.title_text, "Night owls"), "Delete from saved");
        settle();
        assertEquals(0, titles(list).size());
        assertFalse(history().isBookmarked(foxes) || history().isBookmarked(owls));
        List<String> texts = Screens.texts(main);
        assertTrue(texts.toString(), texts.contains("No saved articles"));
        System.out.println("== saved page, emptied: " + texts);
    }

    @Test
    public void sharingLinksSavesThemOfflineWithTitleAndFavicon() throws Exception {
        // PageServer serves the pages over HTTP and is closed by the try block when the test ends.
        try (PageServer server = new PageServer()) {
            String foxes = server.putArticle("/foxes.html", "Foxes");
            // A page with a relative icon link and a body of the same sentence repeated 20 times.
            String owls = server.putHtml("/owls.html", "<html><head><title>Owls</title>"
                    + "<link rel=\"icon\" href=\"/img/owl.png\"></head><body><article><h1>Owls</h1>"
                    + "<p>" + "Owls hunt at night and see well in the dark. ".repeat(20) + "</p></article></body></html>");
            String bees = server.putArticle("/bees.html", "Bees");
            String ants = server.putArticle("/ants.html", "Ants");
            List<Intent> services = new ArrayList<>();
            // Six shares: a URL inside a sentence, a bare URL, text with no link, an empty string,
            // and two more bare URLs.
            for (String text : new String[]{"Read this: " + foxes + " today", owls, "no link in this text", "", bees, ants}) {
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text).setClass(app(), AddToReadingListActivity.class);
                // The share screen finishes at once instead of staying on screen.
                assertTrue(Screens.controller(AddToReadingListActivity.class, share).setup().get().isFinishing());
                Intent service;
                // Drains every service started by this share, so the count below counts all of
                // them.
                while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    services.add(service);
                }
            }
            // The texts with no URL added nothing.
            assertEquals(4, services.size());
            // Bookmarks come newest first, so Ants, shared last, leads the list.
            assertEquals(Arrays.asList(ants, bees, owls, foxes), urls(history().getBookmarks()));

            // The service saves the shared links one after another.
            ServiceController<SaveArticleService> controller = Robolectric.buildService(SaveArticleService.class).create();
            for (int i = 0; i < services.size(); i++) {
                controller.withIntent(services.get(i)).startCommand(0, i + 1);
            }
            SaveArticleService service = controller.get();
            // The service has put itself in the foreground with this notification while saving.
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("Saving article", notification.extras.getString(Notification.EXTRA_TITLE));
            System.out.println("== notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

            OfflineArticleHandler files = OfflineArticleHandler.getInstance(app());
            String[][] pages = {{foxes, "Foxes"}, {owls, "Owls"}, {bees, "Bees"}, {ants, "Ants"}};
            // The service stops itself once all the saves are done; settling afterwards lets its
            // History writes land.
            assertTrue(Screens.waitFor(() -> shadowOf(service).isStoppedBySelf()));
            settle();
            for (String[] page : pages) {
                assertEquals(page[1], history().getItemByUrl(page[0]).getTitle());
                assertTrue(page[1], files.readRawSavedHtml(page[0]).contains("<title>" + page[1] + "</title>"));
            }
            // Foxes, built by putArticle, gets the server's /favicon.ico; the relative link of
            // Owls is resolved against its page address.
            assertEquals(server.url("/favicon.ico"), history().getItemByUrl(foxes).getFaviconUrl());
            assertEquals(server.url("/img/owl.png"), history().getItemByUrl(owls).getFaviconUrl());

            MainActivity main = startMain();
            settle();
            assertEquals(Arrays.asList("Ants", "Bees", "Owls", "Foxes"), titles(savedList(main)));
            System.out.println("== saved page after sharing: " + Screens.texts(main));
        }
    }

    /**
     * Keeps the items' order, so the tests compare ordered URL lists.
     */
    static List<String> urls(List<HistoryItem> items) {
        List<String> urls = new ArrayList<>();
        for (HistoryItem item : items) {
            urls.add(item.getUrl());
        }
        return urls;
    }

    /**
     * On the main screen the folders are the pager's second page, index 1; the chooser has no
     * pager, so its list is read directly.
     */
    static FoldersPage foldersPage(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.history_view_pager);
        if (pager != null) {
            pager.setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return new FoldersPage(activity);
    }

    /** The folders list of the main screen's second page or of the folder chooser. */
    static class FoldersPage {
        final Activity activity;
        final RecyclerView list;

        /**
         * The main screen's folders page and the chooser share this list id.
         */
        FoldersPage(Activity activity) {
            this.activity = activity;
            this.list = activity.findViewById(R.id.fragment_folders_recycler_view);
        }

        List<String> names() {
            return rows(list, R.id.text_item_name);
        }

        /** Each folder's name and its unread count, when one shows. */
        List<String> namesAndCounts() {
            List<String> texts = new ArrayList<>();
            for (View row : rowViews(list)) {
                TextView count = row.findViewById(R.id.tv_unread_count);
                // The count is appended only while it is visible, e.g. "Nature 2"; a folder with
                // no unread articles, such as the new Zoo, shows its name alone.
                texts.add(((TextView) row.findViewById(R.id.text_item_name)).getText()
                        + (count.getVisibility() == View.VISIBLE ? " " + count.getText() : ""));
            }
            return texts;
        }

        View row(String name) {
            return SavedListsTest.row(list, R.id.text_item_name, name);
        }

        /** Presses "new folder" and submits the name; returns the error shown, if any. */
        CharSequence create(String name) {
            activity.findViewById(R.id.fragment_folders_add_folder).performClick();
            CharSequence error = submitName(name);
            // A refused name leaves its dialog open, so it is dismissed; the next create then
            // reads a fresh dialog through getLatestDialog.
            if (error != null) {
                ShadowDialog.getLatestDialog().dismiss();
            }
            return error;
        }

        /** Picks a sort order in the sort menu's bottom sheet. */
        void sort(int buttonId) {
            // The sort item opens a bottom sheet that Robolectric tracks as the latest dialog.
            shadowOf(activity).clickMenuItem(R.id.im_folders_sort);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void foldersPageCreatesCountsSortsAndEditsFolders() throws Exception {
        String foxes = "https://news.example.com/foxes";
        String owls = "https://birds.example.org/owls";
        String bees = "https://bees.example.net/hive";
        save(foxes, "Foxes");
        save(owls, "Owls");
        save(bees, "Bees");
        history().createFolder("Nature", false);
        history().createFolder("Animals", false);
        history().addToFolder(foxes, "Nature");
        history().addToFolder(owls, "Nature");
        history().addToFolder(bees, "Animals");

        MainActivity main = startMain();
        FoldersPage folders = foldersPage(main);
        settle();
        // Folders come newest first by default: Animals, created after Nature, comes first.
        assertEquals(Arrays.asList("Animals 1", "Nature 2"), folders.namesAndCounts());

        // New folder: an empty or existing name is refused with the dialog's error.
        assertEquals("The name cannot be empty", String.valueOf(folders.create("")));
        // A name already used by a folder is refused like an empty one.
        assertEquals("A folder with this name already exists", String.valueOf(folders.create("Nature")));
        assertNull(folders.create("Zoo"));
        // The new folder goes on top and shows no count, since it holds no articles.
        assertEquals(Arrays.asList("Zoo", "Animals 1", "Nature 2"), folders.namesAndCounts());

        // A-Z, and the choice is kept for the next start.
        folders.sort(R.id.folder_fragment_sort_a_z);
        assertEquals(Arrays.asList("Animals", "Nature", "Zoo"), folders.names());
        // A newly started main screen reads the kept choice and lists the folders A-Z.
        assertEquals(Arrays.asList("Animals", "Nature", "Zoo"), foldersPage(startMain()).names());

        // Rename: the folder keeps its articles.
        menu(folders.row("Animals"), "Rename");
        assertNull(submitName("Wild"));
        settle();
        // After the rename the list stays sorted A-Z, so Wild moves between Nature and Zoo.
        assertEquals(Arrays.asList("Nature 2", "Wild 1", "Zoo"), folders.namesAndCounts());
        assertEquals(Arrays.asList(bees), urls(history().getArticlesByFolder("Wild")));

        // Remove all articles from the folder: they go back to the saved page.
        menu(folders.row("Nature"), "Remove all articles from folder");
        // The confirm message states the count, here 2 articles.
        assertEquals("The 2 articles will be taken out of this folder. They stay in Saved.", confirm());
        settle();
        // Nature stays but shows no count once it is empty.
        assertEquals(Arrays.asList("Nature", "Wild 1", "Zoo"), folders.namesAndCounts());
        assertEquals(Arrays.asList("Owls", "Foxes"), titles(savedList(main)));

        // Delete the folder only: its article goes back to the saved page.
        history().addToFolder(foxes, "Nature");
        menu(folders.row("Nature"), "Delete folder, keep articles");
        // With one article the message uses the singular.
        assertEquals("The folder will be deleted. Its article stays in Saved.", confirm());
        settle();
        assertEquals(Arrays.asList("Wild", "Zoo"), folders.names());
        // A null folder name means the article is unfiled again.
        assertNull(history().getItemByUrl(foxes).getFolderName());

        // Delete the folder and its articles.
        menu(folders.row("Wild"), "Delete folder and its articles");
        assertEquals("The folder and its article will be deleted from the app.", confirm());
        settle();
        assertEquals(Arrays.asList("Zoo"), folders.names());
        assertFalse(history().isBookmarked(bees));

        // Delete all its articles: the folder stays.
        history().addToFolder(foxes, "Zoo");
        history().addToFolder(owls, "Zoo");
        menu(folders.row("Zoo"), "Delete its articles from the app");
        assertEquals("The 2 articles in this folder will be deleted from the app.", confirm());
        settle();
        assertEquals(Arrays.asList("Zoo"), folders.names());
        // Foxes and Owls were the last bookmarks, Bees having gone with Wild, so none are left.
        assertEquals(0, history().getBookmarks().size());
        assertEquals(0, titles(savedList(main)).size());
        System.out.println("== folders page: " + Screens.texts(main));
    }

    @Test
    public void folderScreenListsItsArticlesAndTheirMenuMovesRemovesDeletes() throws Exception {
        String foxes = "https://news.example.com/foxes";
        String owls = "https://birds.example.org/owls";
        String bees = "https://bees.example.net/hive";
        save(foxes, "Foxes");
        save(owls, "Owls");
        save(bees, "Bees");
        history().createFolder("Animals", false);
        history().createFolder("Nature", false);
        history().addToFolder(foxes, "Nature");
        history().addToFolder(owls, "Nature");
        history().addToFolder(bees, "Nature");

        MainActivity main = startMain();
        foldersPage(main).row("Nature").performClick();
        // Screens.start brings up the folder screen from the intent the tap started.
        Activity folder = Screens.start(shadowOf(main).getNextStartedActivity());
        settle();
        assertEquals("Nature", folder.getTitle().toString());
        RecyclerView list = savedList(folder);
        // The folder screen also lists its articles newest first.
        assertEquals(Arrays.asList("Bees", "Owls", "Foxes"), titles(list));
        System.out.println("== folder screen: " + Screens.texts(folder));

        // Move to another folder: the folder chooser files it there.
        assertEquals(Arrays.asList("Rename", "Move to another folder", "Remove from folder", "Delete from app",
                "Mark as read"), openItemMenu(row(list, R.id.title_text, "Owls")));
        pick("Move to another folder");
        Activity chooser = Screens.start(shadowOf(folder).getNextStartedActivity());
        new FoldersPage(chooser).row("Animals").performClick();
        // Picking a folder in the chooser files the article and closes the chooser.
        assertTrue(chooser.isFinishing());
        settle();
        // The moved article leaves this folder's list once its write has settled.
        assertEquals(Arrays.asList("Bees", "Foxes"), titles(list));
        assertEquals(Arrays.asList(owls), urls(history().getArticlesByFolder("Animals")));

        // Remove from folder puts it back on the saved page; delete from app unsaves it.
        menu(row(list, R.id.title_text, "Bees"), "Remove from folder");
        menu(row(list, R.id.title_text, "Foxes"), "Delete from app");
        settle();
        assertEquals(0, titles(list).size());
        assertFalse(history().isBookmarked(foxes));
        // Bees, removed from its folder, is back on the main saved page.
        assertEquals(Arrays.asList("Bees"), titles(savedList(main)));
        List<String> texts = Screens.texts(folder);
        assertTrue(texts.toString(), texts.contains("This folder is empty"));
        System.out.println("== folder screen, emptied: " + texts);
    }

    @Test
    public void folderChooserFilesTheArticleAndCreatesFolders() throws Exception {
        String foxes = "https://news.example.com/foxes";
        String owls = "https://birds.example.org/owls";
        save(foxes, "Foxes");
        save(owls, "Owls");
        history().createFolder("Nature", false);

        MainActivity main = startMain();
        RecyclerView saved = savedList(main);
        menu(row(saved, R.id.title_text, "Foxes"), "Add to folder");
        Activity chooser = Screens.start(shadowOf(main).getNextStartedActivity());
        FoldersPage folders = new FoldersPage(chooser);
        settle();
        assertEquals(Arrays.asList("Nature"), folders.names());
        // In the chooser the folder rows have no item menu, so their overflow icon is hidden.
        assertEquals(View.INVISIBLE, folders.row("Nature").findViewById(R.id.item_overflow).getVisibility());

        assertEquals("The name cannot be empty", String.valueOf(folders.create(" ")));
        assertNull(folders.create("Reading"));
        // A folder created in the chooser goes on top of its list.
        assertEquals(Arrays.asList("Reading", "Nature"), folders.names());
        folders.row("Reading").performClick();
        assertTrue(chooser.isFinishing());

        menu(row(saved, R.id.title_text, "Owls"), "Add to folder");
        chooser = Screens.start(shadowOf(main).getNextStartedActivity());
        folders = new FoldersPage(chooser);
        folders.row("Nature").performClick();
        assertTrue(chooser.isFinishing());
        settle();

        assertEquals(Arrays.asList(foxes), urls(history().getArticlesByFolder("Reading")));
        assertEquals(Arrays.asList(owls), urls(history().getArticlesByFolder("Nature")));
        // Both articles are now filed, so the saved page is empty.
        assertEquals(0, titles(saved).size());
        System.out.println("== after the chooser: " + foldersPage(main).namesAndCounts());
    }

    @Test
    public void historyScreenListsVisitsAndItsMenusSaveDeleteClearAndSearch() throws Exception {
        String foxes = "https://news.example.com/foxes";
        String owls = "https://birds.example.org/owls";
        String bees = "https://bees.example.net/hive";
        // addToHistory records visits only; none of these articles is bookmarked.
        history().addToHistory(foxes, "Foxes");
        history().addToHistory(owls, "Owls");
        history().addToHistory(bees, "Bees");
        settle();

        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.activity_main_history);
        Activity screen = Screens.start(shadowOf(main).getNextStartedActivity());
        settle();
        assertEquals("History", screen.getTitle().toString());
        RecyclerView list = savedList(screen);
        // Visits are listed newest first.
        assertEquals(Arrays.asList("Bees", "Owls", "Foxes"), titles(list));
        System.out.println("== history: " + Screens.texts(screen));

        assertEquals(Arrays.asList("Save", "Save to folder", "Delete from history"),
                openItemMenu(row(list, R.id.title_text, "Owls")));
        pick("Delete from history");
        // The row goes away without a settle, so the list updates at once.
        assertEquals(Arrays.asList("Bees", "Foxes"), titles(list));
        // The visit is removed from History entirely.
        assertNull(history().getItemByUrl(owls));

        // Save fetches the article in the background; save to folder also opens the chooser.
        menu(row(list, R.id.title_text, "Foxes"), "Save");
        // Save starts the save service with the article's URL.
        assertEquals(foxes, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getStringExtra(Intent.EXTRA_TEXT));
        menu(row(list, R.id.title_text, "Bees"), "Save to folder");
        assertEquals(bees, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getStringExtra(Intent.EXTRA_TEXT));
        // Save to folder starts the save service and also opens the chooser for the same URL.
        assertEquals(bees, shadowOf(screen).getNextStartedActivity().getStringExtra("extra_url"));
        assertTrue(history().isBookmarked(foxes) && history().isBookmarked(bees));

        shadowOf(screen).clickMenuItem(R.id.activity_history_search_articles);
        Intent search = shadowOf(screen).getNextStartedActivity();
        // The search screen is told to search history rather than saved articles.
        assertEquals(History.DataType.HISTORY, search.getSerializableExtra("extra_data_type"));

        // Clear history: the list empties, saved articles stay saved.
        shadowOf(screen).clickMenuItem(R.id.clear_history);
        settle();
        assertEquals(0, titles(list).size());
        List<String> texts = Screens.texts(screen);
        assertTrue(texts.toString(), texts.contains("No history yet"));
        // Clearing history keeps the bookmarks, newest first: Bees, then Foxes.
        assertEquals(Arrays.asList(bees, foxes), urls(history().getBookmarks()));
        assertEquals(Arrays.asList("Bees", "Foxes"), titles(savedList(main)));
        System.out.println("== history, cleared: " + texts);
    }

    @Test
    public void searchFiltersSavedArticlesByTitleOrUrlAsTyped() throws Exception {
        save("https://news.example.com/foxes", "Foxes");
        save("https://birds.example.org/owls", "Owls");
        save("https://news.example.com/nightjar", "Night birds");
        // Bees is only visited, not saved, so a search for it finds nothing.
        history().addToHistory("https://bees.example.net/hive", "Bees");

        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.activity_main_search_articles);
        Activity search = Screens.start(shadowOf(main).getNextStartedActivity());
        settle();
        List<String> texts = Screens.texts(search);
        assertTrue(texts.toString(), texts.contains("Search saved articles")
                && texts.contains("Type a word from the title or the address."));
        SearchView field = Screens.find(search.findViewById(R.id.activity_search_actionbar), SearchView.class);
        RecyclerView list = savedList(search);

        // Matching ignores case and looks at the title and the address: "BIRDS" finds the "Night
        // birds" title and the birds.example.org host, newest first.
        field.setQuery("BIRDS", false);
        assertEquals(Arrays.asList("Night birds", "Owls"), titles(list));
        field.setQuery("fox", false);
        assertEquals(Arrays.asList("Foxes"), titles(list));
        System.out.println("== search \"fox\": " + Screens.texts(search));
        field.setQuery("bees", false);
        assertEquals(0, titles(list).size());
        texts = Screens.texts(search);
        assertTrue(texts.toString(), texts.contains("No results for \"bees\""));
        // An empty query shows no rows and the hint again.
        field.setQuery("", false);
        assertEquals(0, titles(list).size());
        texts = Screens.texts(search);
        assertTrue(texts.toString(), texts.contains("Type a word from the title or the address."));

        // Restored by the system, the screen shows the results of the query typed before.
        Bundle state = new Bundle();
        state.putString(SearchArticlesActivity.STATE_QUERY, "fox");
        // setup(state) hands the bundle to the new activity as its saved state, as the system
        // would after recreating it.
        Activity restored = Screens.controller(SearchArticlesActivity.class, search.getIntent()).setup(state).get();
        settle();
        assertEquals(Arrays.asList("Foxes"), titles(savedList(restored)));
    }

    @Test
    public void aRestartShowsTheSameArticlesFoldersReadMarksAndHighlights() throws Exception {
        String foxes = "https://news.example.com/foxes";
        String owls = "https://birds.example.org/owls";
        String bees = "https://bees.example.net/hive";
        save(foxes, "Foxes");
        save(owls, "Owls");
        history().addToHistory(bees, "Bees");
        history().createFolder("Nature", false);
        history().addToFolder(owls, "Nature");
        // The item is changed in memory, and updateHistory writes the read mark and both
        // highlights.
        HistoryItem item = history().getItemByUrl(foxes);
        item.setRead(true);
        item.addHighlight("the quick brown fox");
        item.addHighlight("lazy dog");
        history().updateHistory(item);

        // A new History over the same database, as after the app's process ends.
        settle();
        // Settling first gets every write into the database before History is replaced.
        Screens.resetSingletons();
        assertEquals(Arrays.asList("the quick brown fox", "lazy dog"), history().getItemByUrl(foxes).getHighlights());
        // The bookmarks keep their newest-first order after the restart.
        assertEquals(Arrays.asList(owls, foxes), urls(history().getBookmarks()));
        // The history list holds only the visited Bees, not the saved articles.
        assertEquals(Arrays.asList(bees), urls(history().getHistory()));
        assertEquals(Arrays.asList(owls), urls(history().getArticlesByFolder("Nature")));
        // Only Foxes was marked read, so Owls is still unread.
        assertFalse(history().getItemByUrl(owls).isRead());

        MainActivity main = startMain();
        settle();
        // Owls is filed in Nature, so the saved page shows only Foxes.
        assertEquals(Arrays.asList("Foxes"), titles(savedList(main)));
        // The read mark persists: the unread icon stays hidden.
        assertEquals(View.INVISIBLE, row(savedList(main), R.id.title_text, "Foxes").findViewById(R.id.iv_unread).getVisibility());
        assertEquals(Arrays.asList("Nature 1"), foldersPage(main).namesAndCounts());
        System.out.println("== after a restart: " + Screens.texts(main));
    }
}
