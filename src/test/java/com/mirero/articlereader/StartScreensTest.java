/*
 * Drives the start screens, the settings, the clipboard overlay, the main menu, statistics,
 * sharing, rating and backup import and export the way a user would, by clicking real views and
 * menu items under Robolectric. Its static helpers are shared with StartRulesTest, so both read
 * the default preferences, the clipboard, the window manager and the settings list the same way.
 * Most checks follow one chain: change a preference, the permission or the clipboard; idle the
 * main looper so posted work runs; then inspect the started activity and service intents, toasts,
 * overlays or analytics log lines that the app left behind.
 */
package com.mirero.articlereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.mirero.articlereader.data.DataBaseHelper;
import com.mirero.articlereader.data.DbBackupHandler;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.service.ClipboardService;
import com.mirero.articlereader.service.SaveArticleService;
import com.mirero.articlereader.ui.MainActivity;
import com.mirero.articlereader.ui.OverlayExplanationActivity;
import com.mirero.articlereader.ui.SearchArticlesActivity;
import com.mirero.articlereader.ui.TourActivity;
import com.mirero.articlereader.ui.ads_explanation_activity.AdsExplanationActivity;
import com.mirero.articlereader.ui.history.HistoryActivity;
import com.mirero.articlereader.ui.preferences.PreferencesActivity;
import com.mirero.articlereader.ui.reader.ReaderActivity;
import com.mirero.articlereader.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start screens, the settings, clipboard link detection, the main menu, statistics and the
 * screens and calls that nothing starts, each run the way a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /**
     * Feeds the launcher lookup, the permission screen's package URI and the store links, so it
     * must equal the installed package name. Otherwise getLaunchIntentForPackage returns null.
     */
    static final String PACKAGE = "com.mirero.articlereader";
    private Application app;

    @Before
    public void setUp() throws Exception {
        Screens.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        Screens.resetSingletons();
    }

    /**
     * The same default preferences file that the settings screen writes, so tests can seed keys
     * and read back what a switch stored.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static Intent launcherIntent() {
        // Resolved through the package manager rather than built by hand, so MainActivity starts
        // with the launcher's own intent.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
    }

    static String component(Intent intent) {
        // Works only on explicit intents. An implicit intent such as a chooser has no component
        // and throws a NullPointerException here.
        return intent.getComponent().getClassName();
    }

    static List<String> events() {
        List<String> events = new ArrayList<>();
        // Analytics events are read from Robolectric's captured log lines for this tag, in the
        // order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // replace strips every occurrence of "event ", so a line "event overlay_buttons_shown"
            // becomes "overlay_buttons_shown".
            events.add(item.msg.replace("event ", ""));
        }
        return events;
    }

    static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text));
        // Idling the main looper lets the app's reaction to the clipboard change run before the
        // caller looks at overlays or intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlays that ClipboardService shows over other apps. */
    static List<View> overlays() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        // The window manager shadow holds every added view. Only views that contain the overlay's
        // open button count, so any other window is skipped.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.float_button_open) != null) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /** The real item of the activity's toolbar menu, as the user picks it. */
    static MenuItem menuItem(Activity activity, int toolbarId, int itemId) {
        Toolbar toolbar = activity.findViewById(toolbarId);
        // The toolbar menu may still be empty right after setup, so Screens.waitFor polls until
        // the item appears, and the test fails if it never does.
        assertTrue(Screens.waitFor(() -> toolbar.getMenu().findItem(itemId) != null));
        return toolbar.getMenu().findItem(itemId);
    }

    /** The row of the settings list with this title, scrolled into view. */
    static View preferenceRow(PreferencesActivity activity, String title) {
        // Looks the fragment up by its container id; a null here means the settings layout placed
        // no fragment there.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.activity_preferences_fragment);
        RecyclerView list = fragment.getListView();
        // RecyclerView attaches only the rows on screen, so each position is scrolled to and given
        // 50 ms before the attached children are scanned. A row far down the list is therefore
        // found only once scrolling brings it into view.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Every attached row must contain an android.R.id.title TextView, and titles must
                // match exactly, including case.
                if (((TextView) row.findViewById(android.R.id.title)).getText().toString().equals(title)) {
                    return row;
                }
            }
        }
        // Reached only after every position was scrolled to without a title match.
        throw new AssertionError("no row " + title);
    }

    static boolean isOn(PreferencesActivity activity, String title) {
        // Reads the checked state of the Checkable that Screens.find returns from the row, so a
        // switch and a checkbox are read alike.
        return Screens.find(preferenceRow(activity, title), Checkable.class).isChecked();
    }

    static void click(PreferencesActivity activity, String title) {
        // The whole row is clicked, like a tap on the title. Idling afterwards lets the stored
        // change and any started activity or service be recorded before the caller checks.
        preferenceRow(activity, title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen after the tour, with the welcome article already seen. */
    static ActivityController<MainActivity> mainScreen() {
        // These three preset keys put the app past its first-start path, the one that
        // firstStartExplainsTheOverlayPermission follows with empty preferences.
        prefs().edit().putBoolean("tourSeen", true).putBoolean("drawPermissionAsked", true)
                .putString("lastUrl", "welcome_article").commit();
        ActivityController<MainActivity> main = Screens.controller(MainActivity.class, launcherIntent()).setup();
        // The list of started intents is dropped. Tests using mainScreen then call
        // getNextStartedActivity and expect only intents caused by their own actions.
        Screens.startedBy(main.get());
        return main;
    }

    @Test
    public void firstStartExplainsTheOverlayPermission() throws Exception {
        // With empty preferences and no permission, the first start opens the explanation first
        // and the tour second, and stores detection as off.
        MainActivity main = Screens.controller(MainActivity.class, launcherIntent()).setup().get();
        List<Intent> started = Screens.startedBy(main);
        assertEquals(OverlayExplanationActivity.class.getName(), component(started.get(0)));
        assertEquals(TourActivity.class.getName(), component(started.get(1)));
        assertFalse(prefs().getBoolean("clipboard_link_detection", true));

        OverlayExplanationActivity explanation = Screens.start(started.get(0));
        List<String> texts = Screens.texts(explanation);
        // The first text is the explanation, and the next two are the buttons in screen order.
        assertTrue(texts.toString(), texts.get(0).contains("draw over other apps"));
        assertEquals(Arrays.asList("Grant", "Later"), texts.subList(1, 3));

        // Grant opens the system's screen; the user comes back without turning the permission on.
        explanation.findViewById(R.id.overlay_explanation_button_grant).performClick();
        // Grant starts the system's overlay permission screen for a result, with a package URI so
        // the system opens this app's own toggle.
        ShadowActivity.IntentForResult system = shadowOf(explanation).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", system.intent.getAction());
        assertEquals(Uri.parse("package:" + PACKAGE), system.intent.getData());
        // Idling lets the hint toast, which appears alongside the system screen, be shown before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.tap_permission_toggle), ShadowToast.getTextOfLatestToast());
        // A cancelled return with the permission still off keeps the explanation open, leaves the
        // switch off and starts no service.
        shadowOf(explanation).receiveResult(system.intent, Activity.RESULT_CANCELED, null);
        assertFalse(explanation.isFinishing());
        assertFalse(prefs().getBoolean("clipboard_link_detection", true));
        assertNull(shadowOf(app).getNextStartedService());

        // Second try: the permission comes back granted.
        explanation.findViewById(R.id.overlay_explanation_button_grant).performClick();
        system = shadowOf(explanation).getNextStartedActivityForResult();
        // The permission is turned on before the result is delivered, as the system would have
        // done while its screen was open.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(explanation).receiveResult(system.intent, Activity.RESULT_OK, null);
        // Granting closes the explanation, stores detection as on and starts ClipboardService in a
        // single step.
        assertTrue(explanation.isFinishing());
        assertTrue(prefs().getBoolean("clipboard_link_detection", false));
        assertEquals(ClipboardService.class.getName(), component(shadowOf(app).getNextStartedService()));

        // The next start runs detection and shows no explanation.
        Screens.startedBy(explanation);
        MainActivity next = Screens.controller(MainActivity.class, launcherIntent()).setup().get();
        // Every intent started by the second start must be the tour; the explanation must not
        // appear again.
        for (Intent intent : Screens.startedBy(next)) {
            assertEquals(TourActivity.class.getName(), component(intent));
        }
        assertEquals(ClipboardService.class.getName(), component(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void settingsSwitchesVersionLicencesAndUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = mainScreen().get();
        // The main start already started the service, so the list is cleared; later service checks
        // then see only what the settings clicks cause.
        shadowOf(app).clearStartedServices();
        main.onOptionsItemSelected(menuItem(main, R.id.activity_main_actionbar, R.id.preferences));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), component(intent));
        PreferencesActivity settings = Screens.start(intent);

        List<String> texts = Screens.texts(settings);
        // Version "2.65" is the text shown in the settings list, checked alongside the switch
        // titles.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Copied link detection",
                "Scroll with volume buttons", "Allow screen to sleep while reading", "Load images",
                "Send anonymous statistics", "Version", "2.65")));
        // The defaults that the screen shows are those the code reads.
        assertTrue(isOn(settings, "Copied link detection"));
        assertTrue(isOn(settings, "Scroll with volume buttons"));
        assertFalse(isOn(settings, "Allow screen to sleep while reading"));
        // The switch and Utils.isImageLoadingOn must agree, so the screen's default matches the
        // value the code falls back to.
        assertTrue(isOn(settings, "Load images") && Utils.isImageLoadingOn(app));
        assertTrue(isOn(settings, "Send anonymous statistics"));

        // Each switch writes the key that the code reads.
        for (String title : new String[]{"Scroll with volume buttons", "Allow screen to sleep while reading", "Load images"}) {
            click(settings, title);
        }
        assertFalse(prefs().getBoolean("scroll_with_volume", true));
        assertTrue(prefs().getBoolean("screen_sleep", false));
        assertFalse(Utils.isImageLoadingOn(app));

        // Detection off stops the service, on starts it again.
        click(settings, "Copied link detection");
        assertFalse(isOn(settings, "Copied link detection"));
        assertEquals(ClipboardService.class.getName(), component(shadowOf(app).getNextStoppedService()));
        click(settings, "Copied link detection");
        assertEquals(ClipboardService.class.getName(), component(shadowOf(app).getNextStartedService()));
        // Without the permission, turning it on shows the explanation instead.
        click(settings, "Copied link detection");
        ShadowSettings.setCanDrawOverlays(false);
        click(settings, "Copied link detection");
        intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(OverlayExplanationActivity.class.getName(), component(intent));
        // NEW_TASK is set on the explanation intent that the settings screen starts.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No service starts until the permission is granted.
        assertNull(shadowOf(app).getNextStartedService());

        click(settings, "Open source licences");
        assertEquals(OssLicensesMenuActivity.class.getName(), component(shadowOf(settings).getNextStartedActivity()));

        // The up button in the toolbar closes the screen.
        Toolbar toolbar = settings.findViewById(R.id.activity_preferences_actionbar);
        // The up button is found among the toolbar's children as the ImageButton described "Back",
        // and clicked like a tap.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && "Back".contentEquals(child.getContentDescription())) {
                child.performClick();
            }
        }
        assertTrue(settings.isFinishing());
    }

    @Test
    public void copiedLinkShowsOverlayWithOpenAndAddToReadingList() throws Exception {
        // The permission is granted first, so the started service goes to the foreground and
        // listens for copies.
        ShadowSettings.setCanDrawOverlays(true);
        Utils.startClipboardService(app);
        Intent start = shadowOf(app).getNextStartedService();
        // The controller builds the service with the same intent that Utils.startClipboardService
        // sent, so onStartCommand sees exactly what the app starts it with.
        ServiceController<ClipboardService> controller = Robolectric.buildService(ClipboardService.class, start).create();
        ClipboardService service = controller.get();
        // START_STICKY asks the system to recreate the service if it is killed, unlike the
        // START_NOT_STICKY it returns when the switch is off.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(start, 0, 1));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Copied link detection is on", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to turn off link detection", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the foreground notification opens the settings, where detection can be switched
        // off.
        assertEquals(PreferencesActivity.class.getName(), component(shadowOf(notification.contentIntent).getSavedIntent()));

        // Text that is no URL shows nothing.
        copy("read this later: http://127.0.0.1/nothing");
        assertTrue(overlays().isEmpty());

        // A clip that is exactly a URL shows one overlay carrying the two buttons read below.
        copy("http://127.0.0.1/first.html");
        View overlay = overlays().get(0);
        List<String> buttons = new ArrayList<>();
        for (int id : new int[]{R.id.float_button_open, R.id.float_button_add_to_reading_list}) {
            buttons.add(((TextView) overlay.findViewById(id)).getText().toString());
        }
        assertEquals(Arrays.asList("Open", "Add to reading list"), buttons);
        // Open removes the overlay and starts the reader with the copied URL in EXTRA_TEXT.
        overlay.findViewById(R.id.float_button_open).performClick();
        assertTrue(overlays().isEmpty());
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), component(reader));
        assertEquals("http://127.0.0.1/first.html", reader.getStringExtra(Intent.EXTRA_TEXT));

        copy("http://127.0.0.1/second.html");
        // "Add to reading list" removes the overlay, bookmarks the URL at once and starts
        // SaveArticleService with the same URL.
        overlays().get(0).findViewById(R.id.float_button_add_to_reading_list).performClick();
        assertTrue(overlays().isEmpty());
        assertTrue(History.getInstance(app).isBookmarked("http://127.0.0.1/second.html"));
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(SaveArticleService.class.getName(), component(save));
        assertEquals("http://127.0.0.1/second.html", save.getStringExtra(Intent.EXTRA_TEXT));

        // Left alone, the overlay hides by itself; a second copy replaces the first overlay.
        copy("http://127.0.0.1/third.html");
        copy("http://127.0.0.1/fourth.html");
        // Two quick copies leave a single overlay.
        assertEquals(1, overlays().size());
        // Advancing the clock by the service's own hide delay is enough to remove an untouched
        // overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ClipboardService.HIDE_OVERLAY_DELAY_MILLIS));
        assertTrue(overlays().isEmpty());
        // The statistics switch was never touched, so events are logged. The first three follow
        // the overlay's path in order: found, shown, open clicked.
        assertEquals(Arrays.asList("overlay_found_url_in_clipboard", "overlay_buttons_shown", "overlay_open_clicked"), events().subList(0, 3));
        controller.destroy();
    }

    @Test
    public void mainMenuItems() throws Exception {
        // Two visits, one of them also bookmarked, are stored before the main screen opens, so the
        // history screen has entries to list.
        History history = History.getInstance(app);
        history.addToHistory("http://127.0.0.1/visited.html", "Visited");
        history.addToHistory("http://127.0.0.1/kept.html", "Kept");
        history.addToBookmarks("http://127.0.0.1/kept.html", app);
        MainActivity main = mainScreen().get();
        Toolbar toolbar = main.findViewById(R.id.activity_main_actionbar);
        // The result is ignored. The call only waits until the menu is filled, with feedback as
        // its last item, before the titles are read.
        menuItem(main, R.id.activity_main_actionbar, R.id.feedback);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            titles.add(toolbar.getMenu().getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("Search", "History", "Open copied link", "Clear history", "Settings", "How to use", "Feedback"), titles);

        // Nothing copied yet: a toast says so.
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.open_clipped));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No link found in the clipboard", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        copy("http://127.0.0.1/copied.html");
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.open_clipped));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), component(intent));
        assertEquals("http://127.0.0.1/copied.html", intent.getStringExtra(Intent.EXTRA_TEXT));

        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.how_to_use));
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), component(intent));
        assertEquals("welcome_article", intent.getStringExtra(Intent.EXTRA_TEXT));
        // "How to use" opens the reader on the built-in welcome article, with a subject for its
        // title.
        assertEquals("How to use Article Reader", intent.getStringExtra(Intent.EXTRA_SUBJECT));

        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.feedback));
        intent = shadowOf(main).getNextStartedActivity();
        // Feedback starts a chooser that wraps an ACTION_SENDTO mail intent, read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        Intent mail = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.preferences));
        assertEquals(PreferencesActivity.class.getName(), component(shadowOf(main).getNextStartedActivity()));

        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.activity_main_search_articles));
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchArticlesActivity.class.getName(), component(intent));
        assertTrue(Screens.texts(Screens.start(intent)).contains("Search saved articles"));

        // History lists both visits; after "clear history" it lists none, the saved one stays saved.
        for (int round = 0; round < 2; round++) {
            main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.activity_main_history));
            intent = shadowOf(main).getNextStartedActivity();
            assertEquals(HistoryActivity.class.getName(), component(intent));
            // Started through a controller so it can be torn down before the next round opens a
            // new history screen.
            ActivityController<HistoryActivity> screen = Screens.controller(HistoryActivity.class, intent).setup();
            List<String> texts = Screens.texts(screen.get());
            assertTrue(texts.toString(), round == 0 ? texts.containsAll(Arrays.asList("Visited", "Kept"))
                    : texts.contains("No history yet") && !texts.contains("Visited") && !texts.contains("Kept"));
            screen.pause().stop().destroy();
            // Clearing is polled rather than checked once, because History runs its writes on its
            // own threads.
            main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.clear_history));
            assertTrue(Screens.waitFor(() -> history.getHistory().isEmpty()));
        }
        // Clearing the history leaves the bookmark in place.
        assertTrue(history.isBookmarked("http://127.0.0.1/kept.html"));
    }

    @Test
    public void statisticsReachAnalyticsOnlyWhileSendLogsIsOn() throws Exception {
        // Preferences are empty and the permission was never granted, so turning detection on
        // below leads to the explanation.
        ActivityController<PreferencesActivity> settings = Screens.controller(PreferencesActivity.class,
                new Intent(app, PreferencesActivity.class)).setup();
        click(settings.get(), "Send anonymous statistics");
        assertFalse(isOn(settings.get(), "Send anonymous statistics"));
        // Detection needs the permission first: the explanation opens, and "later" closes it.
        click(settings.get(), "Copied link detection");
        OverlayExplanationActivity explanation = Screens.start(shadowOf(settings.get()).getNextStartedActivity());
        explanation.findViewById(R.id.overlay_explanation_button_later).performClick();
        assertTrue(explanation.isFinishing());
        // Statistics are off, so neither the settings clicks nor the explanation's buttons log an
        // event.
        assertEquals(new ArrayList<String>(), events());
        // ... and it is not shown again at the next start.
        for (Intent intent : Screens.startedBy(Screens.controller(MainActivity.class, launcherIntent()).setup().get())) {
            assertEquals(TourActivity.class.getName(), component(intent));
        }

        // Brings the settings back to the front after the main screen was started on top of it.
        settings.pause().resume();
        click(settings.get(), "Send anonymous statistics");
        click(settings.get(), "Copied link detection");
        explanation = Screens.start(shadowOf(settings.get()).getNextStartedActivity());
        explanation.findViewById(R.id.overlay_explanation_button_grant).performClick();
        // With statistics back on, one tap on Grant logs these two events in this order.
        assertEquals(Arrays.asList("grant_permission_button_clicked", "overlay_button_grant_clicked"), events());
    }

    @Test
    public void screensAndCallsThatNothingStarts() throws Exception {
        // A bare Activity hosts the calls that no screen of the app starts itself.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsExplanationActivity ads = Screens.start(AdsExplanationActivity.newIntent(activity));
        List<String> texts = Screens.texts(ads);
        assertTrue(texts.toString(), texts.get(0).startsWith("Article Reader shows ads") && texts.contains("OK"));
        ads.findViewById(R.id.ads_explanation_activity_ok_button).performClick();
        assertTrue(ads.isFinishing());

        Utils.shareApp(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share Article Reader", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Check out Article Reader", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
        Utils.rateThisApp(activity);
        // The first rate attempt targets the store app through a market URI.
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + PACKAGE), rate.getData());
        // With no store app, the store's web page opens instead.
        shadowOf(app).checkActivities(true);
        Utils.rateThisApp(activity);
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());

        // Export the saved articles and folders, then import them into an empty app.
        History history = History.getInstance(app);
        // One bookmarked article filed in a folder, and one visit that was never saved; only the
        // saved one and the folder belong in the export.
        history.addToBookmarks("http://127.0.0.1/saved.html", app);
        history.addToHistory("http://127.0.0.1/only-seen.html", "Only seen");
        history.createFolder("Science", false);
        history.addToFolder("http://127.0.0.1/saved.html", "Science");
        // Exports to a file whose JSON text must name the saved article and its folder, but not
        // the visit.
        File exported = new DbBackupHandler(app).exportSavedToFile();
        String json = new String(Files.readAllBytes(exported.toPath()), "UTF-8");
        assertTrue(json, json.contains("saved.html") && json.contains("Science") && !json.contains("only-seen"));
        File backup = new File(app.getCacheDir(), "backup.arl");
        // The export is copied to a file with the .arl extension, which is imported later.
        Files.copy(exported.toPath(), backup.toPath());
        // The writes run on History's own threads; the empty app comes once they are done.
        assertTrue(Screens.waitFor(() -> DataBaseHelper.getInstance(app, null).getFolders().size() == 1
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(History.class.getName()))));
        // The helper is closed and the singletons reset before the database file is deleted, so
        // the next History opens a new, empty database.
        DataBaseHelper.getInstance(app, null).close();
        Screens.resetSingletons();
        app.deleteDatabase("ArticleReader.db");
        history = History.getInstance(app);
        assertTrue(history.getBookmarks().isEmpty() && history.getFolders().isEmpty());

        // A file that is no backup imports nothing.
        File wrong = new File(app.getCacheDir(), "empty.arl");
        wrong.createNewFile();
        // An empty file is not a backup, so the import shows the failure toast and adds nothing.
        new DbBackupHandler(app).importDb(Uri.fromFile(wrong), app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not import the articles", ShadowToast.getTextOfLatestToast());
        assertTrue(history.getBookmarks().isEmpty());

        shadowOf(app).clearStartedServices();
        // The real backup restores the article with its folder, and SaveArticleService is started
        // for it; the service list was cleared just before.
        new DbBackupHandler(app).importDb(Uri.fromFile(backup), app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Loading the imported articles", ShadowToast.getTextOfLatestToast());
        List<HistoryItem> saved = history.getBookmarks();
        assertEquals(1, saved.size());
        assertEquals("http://127.0.0.1/saved.html", saved.get(0).getUrl());
        assertEquals("Science", saved.get(0).getFolderName());
        assertEquals("Science", history.getFolders().get(0).getName());
        assertEquals(1, history.getFolders().size());
        assertEquals(SaveArticleService.class.getName(), component(shadowOf(app).getNextStartedService()));
        // Importing it again adds no second folder or article.
        new DbBackupHandler(app).importDb(Uri.fromFile(backup), app);
        assertEquals(1, history.getFolders().size());
        assertEquals(1, history.getBookmarks().size());
    }
}
