/*
 * Drives the reader and its neighbouring screens through Robolectric as a user would, by tapping
 * the WebView, clicking panel buttons, picking overflow menu items and pressing keys, and then
 * checks the intents started, toasts, stored settings and files. Robolectric's WebView and
 * TextToSpeech are replaced by the WebEngine and SpeechEngine shadows. WebEngine records searches,
 * scrolls by the container's height and writes a one-page PDF. SpeechEngine keeps a speaking flag
 * that the tests turn on and off. Engine callbacks such as find results, engine init and utterance
 * start or done are fired by the tests through the listeners the reader registered. So a speech
 * engine must be made ready before speaking() and done() mean anything. Every controller placed in
 * mControllers is closed in tearDown, and the Screens singletons and PageServer are renewed around
 * each test.
 */
package com.mirero.articlereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirero.articlereader.aloud.AloudReader;
import com.mirero.articlereader.aloud.AloudReaderFragment;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.events.CSSChangedEvent;
import com.mirero.articlereader.ui.FoldersChooserActivity;
import com.mirero.articlereader.ui.MainActivity;
import com.mirero.articlereader.ui.highlights.HighlightActivity;
import com.mirero.articlereader.ui.reader.ReaderActivity;
import com.mirero.articlereader.ui.reader.ViewSettingsFragment;
import com.mirero.articlereader.ui.webviewreader.WebReaderActivity;
import com.mirero.articlereader.util.ViewSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader's tools, run as a user runs them: the settings panel and its menu, find text,
 * highlights, read aloud, export to PDF and the volume keys. Pages come from a PageServer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderToolsTest.WebEngine.class, ReaderToolsTest.SpeechEngine.class})
public class ReaderToolsTest {
    // The Robolectric application, used for resources, the files directory, default preferences
    // and its shadow's popup windows.
    private final Application mApp = RuntimeEnvironment.getApplication();
    // Each activity controller a test starts is added here so tearDown can close it. The order
    // matters: languagesAfterTurn recreates the last entry, and the settings test closes the first
    // reader by index 0.
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();
    // Serves the articles a test puts; created in setUp and closed in tearDown, so articles never
    // carry over between tests.
    private PageServer mServer;

    /**
     * Robolectric's WebView has no engine: it finds, pages, draws and prints nothing. This plays
     * the engine's part for the calls the reader makes; what the engine reports back (find results)
     * the tests report through the WebView's own listener.
     */
    @Implements(WebView.class)
    public static class WebEngine extends ShadowWebView {
        /**
         * The WebView this shadow belongs to, injected by Robolectric; paging scrolls this real
         * view, so getScrollY() in the tests reflects it.
         */
        @RealObject
        private WebView mView;
        /**
         * The last string passed to findAllAsync, or null before any search. The highlight test
         * also reads it to see which text the reader searched for when scrolling to a highlight.
         */
        String mFound;
        /**
         * One entry per findNext call, in call order, true for forward; the find test compares the
         * whole list.
         */
        final List<Boolean> mFindNext = new ArrayList<>();
        /**
         * Set by clearMatches and never reset by this shadow; a fresh shadow comes with each
         * WebView.
         */
        boolean mMatchesCleared;

        /**
         * Only records the search; the match counts the reader shows come from report(), which
         * calls the find listener by hand.
         */
        @Implementation
        protected void findAllAsync(String find) {
            mFound = find;
        }

        /**
         * Records the direction instead of moving to a match; the active index is likewise
         * reported through report().
         */
        @Implementation
        protected void findNext(boolean forward) {
            mFindNext.add(forward);
        }

        /**
         * Lets the find test check that closing find mode cleared the page's matches.
         */
        @Implementation
        protected void clearMatches() {
            mMatchesCleared = true;
        }

        /** The engine measures nothing here, so a page is the height of the WebView's container. */
        static int page(WebView view) {
            // Precondition: the WebView is attached and its parent is a View. Before layout the
            // height can be 0, which is why the volume test asserts a positive page height first.
            return ((View) view.getParent()).getHeight();
        }

        @Implementation
        protected boolean pageDown(boolean bottom) {
            // Scrolls one full page whatever bottom says and with no limit at the content's end;
            // returning true tells the caller the page moved.
            mView.scrollBy(0, page(mView));
            return true;
        }

        @Implementation
        protected boolean pageUp(boolean top) {
            // Clamps at the top so the scroll never goes negative: with scrollY 300 and a page of
            // 800, min(300, 800) = 300 scrolls back to exactly 0.
            mView.scrollBy(0, -Math.min(mView.getScrollY(), page(mView)));
            return true;
        }

        /** A loaded page has been laid out and drawn. */
        @Implementation
        protected int getContentHeight() {
            // Reports 0 before any loadDataWithBaseURL and a fixed 2000 after, so code that waits
            // for drawn content proceeds only once a page has been loaded.
            return getLastLoadDataWithBaseURL() == null ? 0 : 2000;
        }

        @Implementation
        protected int getProgress() {
            // Progress is fixed at 100, so any page counts as fully loaded.
            return 100;
        }

        /** Lays the loaded page out as one page and writes it as a small PDF. */
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            // The text is taken from the last loaded HTML when the adapter is created.
            // Precondition: a page has been loaded; Jsoup's text() flattens the markup, which is
            // what lets the export test find a paragraph's words in the file.
            String text = Jsoup.parse(getLastLoadDataWithBaseURL().data).text();
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                     CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                    // One page, and true marks the layout as changed so the print framework goes
                    // on to onWrite.
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                    CancellationSignal signal, WriteResultCallback callback) {
                    // Try-with-resources closes the stream on the destination's descriptor once
                    // the bytes are written. The bytes are a PDF header, the document name, the
                    // page text and the end marker, enough for the export test's startsWith and
                    // contains checks.
                    try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                        out.write(("%PDF-1.4\n% " + documentName + "\n% " + text + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8));
                        // Reports every page as written; any exception on the way is turned into
                        // onWriteFailed with its string.
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (Exception e) {
                        callback.onWriteFailed(e.toString());
                    }
                }
            };
        }
    }

    /**
     * Robolectric's TextToSpeech has no engine: it knows no languages and is never speaking. This
     * plays the engine: it offers Danish, English and French and speaks from speak() until stop();
     * the tests start and end an utterance through the reader's UtteranceProgressListener.
     */
    @Implements(TextToSpeech.class)
    public static class SpeechEngine extends ShadowTextToSpeech {
        /**
         * Static, so it is shared by every engine instance and outlives a test; setUp clears it.
         * speak() sets it, and stop(), done() and the read-aloud test clear it. The reader sees it
         * through isSpeaking().
         */
        static boolean sSpeaking;

        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            // Three locales; the read-aloud test expects the spinner to list them as Danish,
            // English, French.
            return new HashSet<>(Arrays.asList(Locale.FRENCH, Locale.ENGLISH, new Locale("da")));
        }

        @Implementation
        protected boolean isSpeaking() {
            return sSpeaking;
        }

        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // The flag is set before delegating; the Robolectric shadow records the text, which
            // getLastSpokenText and getSpokenTextList then return.
            sSpeaking = true;
            return super.speak(text, queueMode, params, null);
        }

        @Implementation
        protected int stop() {
            // Clears the flag first, then lets the Robolectric shadow record the stop that
            // isStopped() reports.
            sSpeaking = false;
            return super.stop();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Settings, history and other singletons would otherwise keep what an earlier test left.
        Screens.resetSingletons();
        // The speaking flag is static, so one test ending mid-utterance would leave the next
        // engine reporting that it speaks.
        SpeechEngine.sSpeaking = false;
        // A spinner selects as on a device: through a layout pass, not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // A new server per test, so URLs such as /fox.html hold only what this test puts.
        mServer = new PageServer();
    }

    @After
    public void tearDown() {
        // Closes every controller the test registered, including ones a test already closed;
        // close() skips those.
        for (ActivityController<? extends Activity> controller : mControllers) {
            close(controller);
        }
        // Stops the server only after the activities are gone, since a reader may still be loading
        // from it.
        mServer.close();
        // Undoes the spinner setting from setUp so it does not leak into other test classes in the
        // same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Clears the singletons again so state this test left does not reach the next class
        // either.
        Screens.resetSingletons();
    }

    // ---- helpers ----

    private static void close(ActivityController<? extends Activity> controller) {
        // A controller that is already destroyed, such as the reader the settings test closes by
        // hand, needs nothing more.
        if (controller.get().isDestroyed()) {
            return;
        }
        // Pause, stop and destroy run in this order, each in its own try. A controller already
        // paused and stopped, such as the highlight list, still reaches destroy.
        for (Runnable step : new Runnable[]{controller::pause, controller::stop, controller::destroy}) {
            try {
                step.run();
            } catch (RuntimeException ignored) {
                // the activity was already past this step
            }
        }
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by that much and runs what was posted for that span,
        // unlike idle(), which runs only what is already due. The tap and find steps use it for
        // the reader's delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ReaderActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume. The wait then holds until
        // the WebView has received its first page, so every caller gets a reader with content.
        ActivityController<ReaderActivity> controller = Screens.controller(ReaderActivity.class, intent).setup();
        mControllers.add(controller);
        ReaderActivity reader = controller.get();
        // Fails the test if no page arrives within Screens.waitFor's limit.
        assertTrue(Screens.waitFor(() -> page(reader) != null));
        return reader;
    }

    /** Opens the URL as a link opened in the app. */
    private ReaderActivity open(String url) {
        // A VIEW intent with the URL as data and ReaderActivity as its explicit target.
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(mApp, ReaderActivity.class));
    }

    private static WebView webView(Activity reader) {
        return reader.findViewById(R.id.fragment_reader_webview);
    }

    private static WebEngine engine(Activity reader) {
        // The cast holds because the class's @Config installs WebEngine as WebView's shadow.
        return (WebEngine) shadowOf(webView(reader));
    }

    /** The HTML last loaded into the reader's WebView. */
    private static String page(Activity reader) {
        // Null until the reader has called loadDataWithBaseURL; start() and the volume test wait
        // on that null.
        ShadowWebView.LoadDataWithBaseURL data = engine(reader).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    private static ViewSettingsFragment panel(ReaderActivity reader) {
        // The tests rely on this returning null while the panel is hidden, for example after a
        // second tap or after a menu pick.
        return (ViewSettingsFragment) reader.getSupportFragmentManager().findFragmentById(R.id.preferences);
    }

    /** A tap on the article: the panel shows, or hides when it showed. */
    private static ViewSettingsFragment tap(ReaderActivity reader) {
        // Both events share one down time and one position 50 ms apart, which reads as a single
        // tap rather than a drag or a long press.
        long now = SystemClock.uptimeMillis();
        webView(reader).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        webView(reader).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        // Lets the reader's delayed tap handling and the panel's fragment transaction run before
        // the panel is looked up.
        idleFor(150);
        return panel(reader);
    }

    private static View click(android.support.v4.app.Fragment fragment, int id) {
        // Precondition: the fragment's view exists and holds the id; a missing id fails with a
        // NullPointerException here.
        View view = fragment.getView().findViewById(id);
        view.performClick();
        // Runs the work the click posted, such as toasts, fragment changes and started intents,
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** Opens the panel's overflow menu and picks the item with that title. */
    private void pick(ReaderActivity reader, int title) {
        // Reuses a panel that is already showing; a second tap would hide it instead.
        ViewSettingsFragment panel = panel(reader) != null ? panel(reader) : tap(reader);
        click(panel, R.id.overflow);
        // The overflow opens as a popup window, so the list is found in the application's latest
        // popup rather than in the activity's views.
        ListView list = Screens.find(shadowOf(mApp).getLatestPopupWindow().getContentView(), ListView.class);
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their shown title against the string resource, so a renamed
            // string moves the match.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(mApp.getString(title))) {
                // performItemClick goes through the list's item click listener as a real touch
                // would, then the looper runs what the pick posted.
                list.performItemClick(items.getView(i, null, list), i, items.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item has the title, which gives a clearer failure than a missing
        // intent later.
        throw new AssertionError("no menu item " + mApp.getString(title));
    }

    /** The intent inside a chooser. */
    private static Intent chosen(Intent chooser) {
        // Checks the wrapper, then returns the intent it carries as EXTRA_INTENT, which holds the
        // action and extras the tests inspect.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Intent last(Activity activity) {
        // The intents the activity started, oldest first, so the last entry is the most recent
        // one.
        List<Intent> started = Screens.startedBy(activity);
        assertFalse("nothing started", started.isEmpty());
        return started.get(started.size() - 1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Spins until the wall clock moves to the next millisecond, so bookmarks added just before and
    // just after it cannot share a timestamp. The "newest saved first" order checked in the
    // settings test relies on that.
    private static void waitAMillisecond() {
        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() == now) {
            Thread.onSpinWait();
        }
    }

    // ---- jobs ----

    @Test
    public void settingsPanelChangesFontThemeBrightnessAndSavesAndPages() throws Exception {
        // Each call returns the article's full URL on the server; older and newer exist only to
        // fill the saved list around this one.
        String older = mServer.putArticle("/older.html", "Older article");
        String newer = mServer.putArticle("/newer.html", "Newer article");
        String url = mServer.putArticle("/fox.html", "Foxes");
        // Saved before the wait, so older has the earliest time of the bookmarks.
        History.getInstance(mApp).addToBookmarks(older, mApp);
        waitAMillisecond();
        ReaderActivity reader = open(url);
        // The default settings show up as the body's classes, font style roman and theme day.
        assertTrue(page(reader).contains("class=\"roman day\""));

        ViewSettingsFragment panel = tap(reader);
        assertNotNull("a tap on the article shows the panel", panel);
        View view = panel.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_settings_layout).getVisibility());
        // Paging between saved articles is offered only once this article is saved; it is checked
        // again after saving.
        assertEquals("no paging for an unsaved article", View.GONE, view.findViewById(R.id.paging_layout).getVisibility());
        // Each size change rewrites the reader's stylesheet.
        File css = new File(mApp.getFilesDir(), "styles.css");
        // The stylesheet's base size is 120% at the 100% setting, and each value is 120 times the
        // setting. 105% becomes 126%, and 95% becomes 114%.
        assertTrue(Screens.waitFor(() -> read(css).startsWith("body {font-size: 120%;")));
        assertEquals("100%", text(view, R.id.view_settings_size_text));
        click(panel, R.id.increase_font);
        assertEquals("105%", text(view, R.id.view_settings_size_text));
        assertTrue(Screens.waitFor(() -> read(css).startsWith("body {font-size: 126%;")));
        click(panel, R.id.decrease_font);
        assertTrue(Screens.waitFor(() -> read(css).startsWith("body {font-size: 120%;")));
        click(panel, R.id.decrease_font);
        assertEquals("95%", text(view, R.id.view_settings_size_text));
        assertTrue(Screens.waitFor(() -> read(css).startsWith("body {font-size: 114%;")));

        // Picking sans marks its button active.
        click(panel, R.id.font_style_sans);
        assertTrue(view.findViewById(R.id.font_style_sans).isActivated());
        // The font style is applied by a javascript: URL that swaps the body element's classes in
        // place, keeping the day theme, instead of reloading the page.
        assertEquals("javascript:(function() {document.getElementById('booooooody').className = 'sans day';})()",
                engine(reader).getLastLoadedUrl());

        // Brightness follows the system until automatic is turned off.
        assertFalse(view.findViewById(R.id.increase_brightness).isEnabled());
        // -1 is the window's "no override" value, so the screen follows the system brightness.
        assertEquals(-1f, reader.getWindow().getAttributes().screenBrightness, 0f);
        // Turning automatic off starts manual brightness at progress 50.
        click(panel, R.id.brightness_auto);
        SeekBar brightness = view.findViewById(R.id.fragment_settings_seekbar);
        assertEquals(50, brightness.getProgress());
        click(panel, R.id.increase_brightness);
        // The increase button raises progress from 50 to 62, and the window brightness follows as
        // progress / 100, 0.62.
        assertEquals(62, brightness.getProgress());
        assertEquals(0.62f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
        click(panel, R.id.decrease_brightness);
        // The decrease button then takes 62 down to 49, 0.49, so the two steps are not equal.
        assertEquals(49, brightness.getProgress());
        assertEquals(0.49f, reader.getWindow().getAttributes().screenBrightness, 0.001f);

        // Save, unsave, save again; save to folder opens the folder chooser.
        View save = click(panel, R.id.save);
        // Saving activates the button and shows the reading-list toast; the next click unsaves and
        // the one after saves again.
        assertTrue(save.isActivated());
        assertEquals(mApp.getString(R.string.added_to_reading_list), ShadowToast.getTextOfLatestToast());
        click(panel, R.id.save);
        assertFalse(save.isActivated());
        assertFalse(History.getInstance(mApp).isBookmarked(url));
        click(panel, R.id.save);
        assertTrue(History.getInstance(mApp).isBookmarked(url));
        // Save to folder starts the folder chooser with this article's URL in extra_url.
        click(panel, R.id.fragment_view_settings_save_to_folder);
        Intent chooser = last(reader);
        assertEquals(FoldersChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(url, chooser.getStringExtra("extra_url"));

        // Previous / next saved article, newest saved first: newer, this one, older.
        waitAMillisecond();
        // Added after the wait, so newer is the most recent bookmark and the order becomes newer,
        // this article, older.
        History.getInstance(mApp).addToBookmarks(newer, mApp);
        // The panel is hidden and shown again so it is rebuilt with both paging buttons now that
        // the article is saved.
        assertNull("a second tap hides the panel", tap(reader));
        panel = tap(reader);
        assertEquals(View.VISIBLE, panel.getView().findViewById(R.id.next_bookmark).getVisibility());
        assertEquals(View.VISIBLE, panel.getView().findViewById(R.id.prev_bookmark).getVisibility());
        click(panel, R.id.next_bookmark);
        // Next leads to the older article and previous to the newer one; the reader starts each
        // with its URL in EXTRA_TEXT.
        assertEquals(older, last(reader).getStringExtra(Intent.EXTRA_TEXT));
        click(panel, R.id.prev_bookmark);
        assertEquals(newer, last(reader).getStringExtra(Intent.EXTRA_TEXT));

        // The theme in use again changes nothing; night restarts the screen in the night theme.
        click(panel, R.id.theme_day);
        // Day is already in use, so the click neither restarts nor finishes the screen.
        assertFalse(reader.isFinishing());
        click(panel, R.id.theme_night);
        // Night finishes the reader and starts it again with the intent checked next.
        assertTrue(reader.isFinishing());
        Intent restart = last(reader);
        // The first reader is destroyed before the restarted one starts, so two readers never run
        // together; tearDown then skips it.
        close(mControllers.get(0));
        ReaderActivity night = start(restart);
        // The restarted page keeps the sans font picked earlier and now uses the night theme.
        assertTrue(page(night).contains("class=\"sans night\""));
        // Masking with 0xffffff drops the alpha byte, and %06X writes the colour as six upper-case
        // hex digits, zero-padded.
        String nightLinks = String.format("a {color: #%06X;", ViewSettings.Theme.NIGHT.getLinksColor(mApp) & 0xffffff);
        assertTrue(Screens.waitFor(() -> read(css).contains(nightLinks)));
        // The screen's content background takes the night theme's background colour.
        assertEquals(ViewSettings.Theme.NIGHT.getBackgroundColor(mApp),
                ((ColorDrawable) night.findViewById(android.R.id.content).getBackground()).getColor());
        System.out.println("settings panel: 95%, sans, brightness 49, saved, paging, theme " + ViewSettings.getInstance(mApp).getTheme());

        // Back leads to the main screen.
        click(tap(night), R.id.back);
        Intent main = last(night);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(night.isFinishing());

        // On a page that still loads, a size change finds no article to restyle and fails nothing.
        ActivityController<ReaderActivity> loading = Screens.controller(ReaderActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(mServer.url("/loading.html"))).setClass(mApp, ReaderActivity.class)).setup();
        mControllers.add(loading);
        // Registered before the size change so both the new stylesheet event and any handler
        // failure are caught.
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        click(tap(loading.get()), R.id.increase_font);
        assertTrue(Screens.waitFor(() -> !bus.mEvents.isEmpty()));
        // The first event must be the stylesheet event; a handler's exception would have come
        // first, as a Throwable.
        assertEquals(CSSChangedEvent.class, bus.mEvents.get(0).getClass());
    }

    /** What the app's event bus delivers after the reader's handlers: a new stylesheet, or a handler's failure. */
    public static class Bus {
        /**
         * A thread-safe list because events can be added from the thread that posts them while
         * Screens.waitFor reads the list.
         */
        final List<Object> mEvents = new CopyOnWriteArrayList<>();

        /**
         * Delivered on the main thread, the same thread the reader's own stylesheet handling runs
         * on.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onCssChanged(CSSChangedEvent event) {
            mEvents.add(event);
        }

        /**
         * Default POSTING mode. EventBus posts a SubscriberExceptionEvent when a subscriber
         * throws, and its throwable is kept so its class differs from the stylesheet event's.
         */
        @Subscribe
        public void onFailure(SubscriberExceptionEvent event) {
            mEvents.add(event.throwable);
        }
    }

    @Test
    public void overflowMenuSharesOpensReportsAndShowsTheWebPage() throws Exception {
        String url = mServer.putArticle("/fox.html", "Foxes");
        ReaderActivity reader = open(url);

        // Share is wrapped in a chooser around a SEND intent whose text is the title, a blank line
        // and the URL.
        pick(reader, R.string.share);
        Intent share = chosen(last(reader));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Foxes\n\n" + url, share.getStringExtra(Intent.EXTRA_TEXT));
        // Picking from the menu leaves the panel hidden.
        assertNull("the menu hides the panel", panel(reader));

        // Open in browser starts a VIEW intent on the article's URL directly, with no chooser.
        pick(reader, R.string.open_in_browser);
        Intent browser = last(reader);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        pick(reader, R.string.feedback);
        // Feedback is a chooser around a mailto intent. Report look ends its data with a body
        // parameter holding the encoded article URL.
        assertEquals("mailto", chosen(last(reader)).getData().getScheme());
        pick(reader, R.string.report_look);
        assertTrue(chosen(last(reader)).getDataString().endsWith("body=" + Uri.encode(url)));

        // Show web page starts WebReaderActivity with the URL and finishes the reader.
        pick(reader, R.string.show_web_view);
        Intent web = last(reader);
        assertEquals(WebReaderActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra(WebReaderActivity.EXTRA_URL));
        assertTrue(reader.isFinishing());

        System.out.println("overflow menu: share \"" + share.getStringExtra(Intent.EXTRA_TEXT).replace('\n', ' ')
                + "\", browser " + browser.getDataString() + ", web page " + web.getComponent().getShortClassName());

        // The welcome article has no web address to open.
        ReaderActivity welcome = start(new Intent(mApp, ReaderActivity.class).putExtra(Intent.EXTRA_TEXT, "welcome_article"));
        pick(welcome, R.string.open_in_browser);
        // Nothing is started; a toast explains why instead.
        assertTrue(Screens.startedBy(welcome).isEmpty());
        assertEquals(mApp.getString(R.string.can_not_open_welcome_in_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findTextCountsMatchesStepsThroughThemAndCloses() throws Exception {
        ReaderActivity reader = open(mServer.putArticle("/fox.html", "Foxes"));
        // The find bar stays hidden until it is picked from the menu.
        View find = reader.findViewById(R.id.fragment_reader_find_view);
        assertEquals(View.GONE, find.getVisibility());
        pick(reader, R.string.find_in_page);
        assertEquals(View.VISIBLE, find.getVisibility());
        // While finding, a tap on the article does not bring up the panel.
        assertNull("no panel over find mode", tap(reader));

        EditText field = find.findViewById(R.id.find_text_edit);
        TextView matches = find.findViewById(R.id.find_text_matches);
        field.setText("lazy dog");
        // The typed text reaches the engine only after the looper has run for a while, hence
        // idleFor rather than idle.
        idleFor(300);
        assertEquals("lazy dog", engine(reader).mFound);
        // The engine reports the first of its matches through the WebView's find listener.
        int count = Jsoup.parse(page(reader)).text().split("lazy dog", -1).length - 1;
        assertEquals(6, count);
        // Active index 0 of 6 is shown as "1/6", so the shown position is one-based.
        report(reader, 0, count);
        assertEquals(View.VISIBLE, matches.getVisibility());
        assertEquals("1/6", matches.getText().toString());
        find.findViewById(R.id.find_text_next).performClick();
        find.findViewById(R.id.find_text_next).performClick();
        find.findViewById(R.id.find_text_prev).performClick();
        // Next, next, previous reach the engine as true, true, false; the shown position changes
        // only when the engine reports.
        assertEquals(Arrays.asList(true, true, false), engine(reader).mFindNext);
        report(reader, 1, count);
        assertEquals("2/6", matches.getText().toString());

        // A word the article does not hold.
        field.setText("wolf");
        idleFor(300);
        assertEquals("wolf", engine(reader).mFound);
        // A count of 0 shows the no-matches text instead of a position.
        report(reader, 0, 0);
        assertEquals(mApp.getString(R.string.no_matches), matches.getText().toString());
        System.out.println("find text: lazy dog 1/6 then 2/6, wolf: " + matches.getText());

        // Closing hides the bar, clears the matches and empties the field, and taps show the panel
        // again.
        find.findViewById(R.id.find_text_close_button).performClick();
        assertEquals(View.GONE, find.getVisibility());
        assertTrue(engine(reader).mMatchesCleared);
        assertEquals("", field.getText().toString());
        assertNotNull("out of find mode a tap shows the panel again", tap(reader));
    }

    /** The engine's answer to findAllAsync / findNext, as WebView hands it to its find listener. */
    private static void report(Activity reader, int active, int count) {
        // The listener the reader installed on the WebView is read by reflection from its private
        // field and called as the engine would.
        WebView.FindListener engineListener = ReflectionHelpers.getField(webView(reader), "mFindListener");
        // true marks the count as final.
        engineListener.onFindResultReceived(active, count, true);
    }

    @Test
    public void highlightsAreMadeFromTheSelectionListedCopiedSharedDeletedAndScrolledTo() throws Exception {
        String url = mServer.putArticle("/fox.html", "Foxes");
        ReaderActivity reader = open(url);
        // With no highlights the pick only toasts and starts nothing.
        pick(reader, R.string.highlights);
        assertEquals(mApp.getString(R.string.message_there_are_no_highlight), ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.startedBy(reader).isEmpty());

        // Each selection becomes a mark in the reloaded page, even when it runs across sentences
        // as in the second one.
        highlight(reader, "Paragraph 2 of Foxes");
        highlight(reader, "Paragraph 5 of Foxes. The quick");
        assertTrue(page(reader).contains("<mark>Paragraph 2 of Foxes</mark>"));
        assertTrue(page(reader).contains("<mark>Paragraph 5 of Foxes. The quick</mark>"));

        // The highlight list opens as HighlightActivity, titled with the article's title and with
        // one row per highlight in the order they were made.
        pick(reader, R.string.highlights);
        Intent listIntent = last(reader);
        assertEquals(HighlightActivity.class.getName(), listIntent.getComponent().getClassName());
        ActivityController<HighlightActivity> controller = Screens.controller(HighlightActivity.class, listIntent).setup();
        mControllers.add(controller);
        HighlightActivity list = controller.get();
        assertEquals("Foxes", list.getTitle().toString());
        RecyclerView rows = list.findViewById(R.id.recycler_view_highlights);
        assertEquals(2, rows.getChildCount());
        assertEquals("Paragraph 2 of Foxes", text(rows.getChildAt(0), R.id.tv_highlight));

        rows.getChildAt(0).findViewById(R.id.iv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy and share both use the highlight, a blank line, then the source line formatted with
        // the URL.
        String copied = "Paragraph 2 of Foxes\n\n" + mApp.getString(R.string.text_src_url, url);
        assertEquals(copied, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(mApp.getString(R.string.text_copied_in_clipboard), ShadowToast.getTextOfLatestToast());
        rows.getChildAt(0).findViewById(R.id.iv_share).performClick();
        assertEquals(copied, chosen(last(list)).getStringExtra(Intent.EXTRA_TEXT));

        // Deleting posts a list update, so the looper must run before the row count drops to 1.
        rows.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getChildCount());
        // Tapping the remaining card finishes the list with a result for the reader.
        rows.getChildAt(0).findViewById(R.id.iv_card).performClick();
        assertTrue(list.isFinishing());
        System.out.println("highlights: " + History.getInstance(mApp).getItemByUrl(url).getHighlights());

        // Back in the reader, the remaining highlight is marked and the page scrolls to it once drawn.
        controller.pause().stop();
        shadowOf(reader).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The reader's reloaded page has lost the deleted mark and keeps the other one.
        assertFalse(page(reader).contains("<mark>Paragraph 2"));
        assertTrue(page(reader).contains("<mark>Paragraph 5 of Foxes. The quick</mark>"));
        // Invalidating and running the looper lets the reader handle the drawn page and search for
        // the highlight, which WebEngine records as mFound.
        webView(reader).invalidate();
        idleFor(100);
        assertEquals("Paragraph 5 of Foxes. The quick", engine(reader).mFound);

        // The highlight is stored with the article.
        assertTrue(Screens.waitFor(() -> {
            // Clearing the History singleton on each poll makes getInstance load afresh, so the
            // check sees what was stored, not what is held in memory.
            ReflectionHelpers.setStaticField(History.class, "ourInstance", null);
            return Arrays.asList("Paragraph 5 of Foxes. The quick").equals(History.getInstance(mApp).getItemByUrl(url).getHighlights());
        }));
    }

    /** Selects the text and picks Highlight in the selection's action mode. */
    private static void highlight(ReaderActivity reader, String selection) {
        // The callback does nothing of its own. create returns true so the mode starts, and the
        // reader's Highlight item found next is there only because the reader added it.
        ActionMode mode = webView(reader).startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        }, ActionMode.TYPE_FLOATING);
        // Precondition: the reader has added its Highlight item under
        // ReaderActivity.ID_ITEM_MENU_HIGHLIGHT with the highlight title.
        MenuItem item = mode.getMenu().findItem(ReaderActivity.ID_ITEM_MENU_HIGHLIGHT);
        assertEquals(reader.getString(R.string.context_text_highlight), item.getTitle().toString());
        // The pick makes the reader ask the page for its selection by evaluating the script
        // checked next.
        assertTrue(mode.getMenu().performIdentifierAction(ReaderActivity.ID_ITEM_MENU_HIGHLIGHT, 0));
        // The page answers the selection script with the selected text as a JSON string.
        assertEquals("(function(){return window.getSelection().toString()})()", engine(reader).getLastEvaluatedJavascript());
        // The selection is handed back wrapped in double quotes, as a JSON string would be; the
        // reader then marks it.
        engine(reader).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + selection + "\"");
        // Runs the reload of the marked page before the caller looks at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportToPdfWritesTheFileAndOffersItThroughTheFileProvider() throws Exception {
        // The 36-character title checks that the file name is cut to its first 24 characters.
        String url = mServer.putArticle("/fox.html", "Foxes and their long winter journeys");
        ReaderActivity reader = open(url);
        pick(reader, R.string.export_article_to_pdf);
        Intent send = chosen(last(reader));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name keeps "Foxes and their long win" plus .pdf. Its spaces are encoded as %20
        // in the provider URI under the pdf_export path.
        assertEquals("content://com.mirero.articlereader.fileprovider/pdf_export/Foxes%20and%20their%20long%20win.pdf", uri.toString());
        // The SEND intent grants read access so the receiving app can open the provider's URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The PDF is written under the app's files directory in pdf_export, with the spaces as
        // they are.
        File pdf = new File(mApp.getFilesDir(), "pdf_export/Foxes and their long win.pdf");
        assertTrue(pdf.exists());
        // The provider reports the file's name and byte size through the standard openable
        // columns.
        try (Cursor served = mApp.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals(pdf.getName(), served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(pdf.length(), served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
        }
        String content = read(pdf);
        assertTrue(content.startsWith("%PDF"));
        // The PDF holds the page text, so a paragraph of the article appears in it.
        assertTrue(content.contains("Paragraph 6 of Foxes and their long winter journeys"));
        System.out.println("export to PDF: " + uri);

        // A second article's export replaces the first in the export folder.
        ReaderActivity other = open(mServer.putArticle("/owl.html", "Owls"));
        pick(other, R.string.export_article_to_pdf);
        assertEquals(Arrays.asList("Owls.pdf"), Arrays.asList(pdf.getParentFile().list()));

        // A slash in the title stays out of the file's path.
        ReaderActivity band = open(mServer.putArticle("/acdc.html", "AC/DC live"));
        pick(band, R.string.export_article_to_pdf);
        assertEquals(Arrays.asList("AC_DC live.pdf"), Arrays.asList(pdf.getParentFile().list()));
    }

    @Test
    public void volumeKeysScrollTheArticleUnlessReadAloudShowsOrTheSettingIsOff() throws Exception {
        ActivityController<ReaderActivity> controller = Screens.controller(ReaderActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(mServer.putArticle("/fox.html", "Foxes"))).setClass(mApp, ReaderActivity.class)).setup();
        // The controller is kept here as well, so the test can pause, stop, restart and resume
        // this reader later.
        mControllers.add(controller);
        ReaderActivity reader = controller.get();
        assertTrue(Screens.waitFor(() -> page(reader) != null));
        WebView web = webView(reader);
        // Lets layout run so the WebView's container has the height that one page scroll uses.
        idleFor(100);
        int pageHeight = WebEngine.page(web);
        assertTrue(pageHeight > 0);

        // Each volume-down press scrolls one page down, so two presses reach twice the page
        // height.
        assertTrue(press(reader, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(press(reader, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2 * pageHeight, web.getScrollY());
        // Volume up goes back one page.
        assertTrue(press(reader, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(pageHeight, web.getScrollY());
        System.out.println("volume keys: scrolled to " + web.getScrollY() + " of page height " + pageHeight);

        // With read aloud showing the keys keep their normal role.
        click(tap(reader), R.id.listen);
        assertNotNull(reader.getSupportFragmentManager().findFragmentById(R.id.activity_reader_frame_aloud_fragment));
        assertFalse(press(reader, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(pageHeight, web.getScrollY());
        // Back closes the read-aloud fragment rather than the screen.
        reader.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reader.getSupportFragmentManager().findFragmentById(R.id.activity_reader_frame_aloud_fragment));

        // Turned off in the settings, which the reader reads again when it comes back.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("scroll_with_volume", false).apply();
        controller.pause().stop().restart().resume();
        assertFalse(press(reader, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(pageHeight, web.getScrollY());
    }

    /** Presses and releases the key; returns whether the reader took it. */
    private static boolean press(Activity reader, int key) {
        // Down and up are sent separately, each through the activity's key dispatch.
        boolean down = reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        boolean up = reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        shadowOf(Looper.getMainLooper()).idle();
        // The reader must take both halves of a press or neither.
        assertEquals(down, up);
        return down;
    }

    @Test
    public void readAloudSpeaksParagraphsPausesStepsChangesRateAndLanguageAndAnnouncesTheEnd() throws Exception {
        // Paragraphs of more than 300 characters are spoken one at a time.
        StringBuilder html = new StringBuilder("<html><head><title>Foxes</title></head><body><article><h1>Foxes</h1>");
        for (int i = 1; i <= 4; i++) {
            html.append("<p>Paragraph ").append(i).append(".");
            for (int sentence = 0; sentence < 5; sentence++) {
                html.append(" The quick brown fox jumps over the lazy dog, and the reader keeps listening.");
            }
            html.append("</p>");
        }
        ReaderActivity reader = open(mServer.putHtml("/fox.html", html.append("</article></body></html>").toString()));
        // Listen opens read aloud. It shows progress, and the pause button stays hidden until the
        // engine reports that it is ready.
        click(tap(reader), R.id.listen);
        AloudReaderFragment aloud = (AloudReaderFragment) reader.getSupportFragmentManager()
                .findFragmentById(R.id.activity_reader_frame_aloud_fragment);
        View view = aloud.getView();
        View pause = view.findViewById(R.id.fragment_aloud_btn_pause_resume);
        assertEquals(View.VISIBLE, view.findViewById(R.id.fragment_aloud_progress).getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        // The reader's first engine; once it is ready, English is its language.
        SpeechEngine engine = engineReady(null);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(Locale.ENGLISH, engine.getCurrentLanguage());
        // Short parts join the next one: the title and the site are spoken with paragraph 1.
        assertTrue(engine.getLastSpokenText(), engine.getLastSpokenText().startsWith("Foxes\n127.0.0.1\nParagraph 1. The quick"));
        assertTrue(engine.getLastSpokenText().endsWith("reader keeps listening."));
        speaking(aloud, engine);

        // Pause stops the engine and shows the paused state.
        click(aloud, R.id.fragment_aloud_btn_pause_resume);
        assertTrue(engine.isStopped());
        assertTrue("shows paused", pause.isActivated());
        click(aloud, R.id.fragment_aloud_btn_pause_resume);
        // Resume speaks the same part again, so the list holds it twice.
        assertTrue(Screens.waitFor(() -> engine.getSpokenTextList().size() == 2));
        assertEquals(engine.getSpokenTextList().get(0), engine.getLastSpokenText());
        speaking(aloud, engine);
        assertFalse(pause.isActivated());

        // Next jumps to paragraph 2, and previous goes back to the part holding the title.
        click(aloud, R.id.fragment_aloud_btn_next);
        assertTrue(Screens.waitFor(() -> engine.getLastSpokenText().startsWith("Paragraph 2.")));
        speaking(aloud, engine);
        click(aloud, R.id.fragment_aloud_btn_prev);
        assertTrue(Screens.waitFor(() -> engine.getLastSpokenText().startsWith("Foxes")));
        speaking(aloud, engine);
        // The engine finishes the part: the next one follows.
        done(engine);
        assertTrue(Screens.waitFor(() -> engine.getLastSpokenText().startsWith("Paragraph 2.")));
        speaking(aloud, engine);

        // Speech rate 1.5: the part starts again at that rate, which is kept for the next time.
        SeekBar rate = view.findViewById(R.id.fragment_aloud_rate_seekbar);
        // Progress 5 is where the rate bar starts. Moving it to 10 and ending the drag sets rate
        // 1.5, stored in the preferences and given to the engine as 150.
        assertEquals(5, rate.getProgress());
        rate.setProgress(10);
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        assertEquals(1.5f, PreferenceManager.getDefaultSharedPreferences(mApp).getFloat(AloudReaderFragment.PREF_SPEECH_RATE, 0), 0);
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        int spoken = engine.getSpokenTextList().size();
        // The rate change speaks the current part again, so exactly one more utterance appears,
        // still paragraph 2.
        assertTrue(Screens.waitFor(() -> engine.getSpokenTextList().size() == spoken + 1));
        assertTrue(engine.getLastSpokenText().startsWith("Paragraph 2."));
        // The poll sees the part end before the engine's done call: the next part follows.
        speaking(aloud, engine);
        // The flag is cleared without onDone. The reader's check of isSpeaking alone moves it on
        // to paragraph 3.
        SpeechEngine.sSpeaking = false;
        assertTrue(Screens.waitFor(() -> engine.getLastSpokenText().startsWith("Paragraph 3.")));

        // Language: the spinner lists the engine's languages; French starts again from the top.
        Spinner languages = view.findViewById(R.id.fragment_aloud_spinner_lng);
        // The spinner shows the engine's three languages, with English selected.
        assertEquals(View.VISIBLE, languages.getVisibility());
        assertEquals(Arrays.asList("Danish", "English", "French"), Arrays.asList(languages.getItemAtPosition(0), languages.getItemAtPosition(1), languages.getItemAtPosition(2)));
        assertEquals("English", languages.getSelectedItem());
        TextToSpeech english = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Picking French shuts the English engine down, creates a new engine, stores "fr", starts
        // again from the title part and keeps rate 150.
        languages.setSelection(2);
        idleFor(100);
        SpeechEngine french = engineReady(english);
        assertTrue(engine.isShutdown());
        assertEquals(Locale.FRENCH, french.getCurrentLanguage());
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(mApp).getString(AloudReaderFragment.PREF_LANGUAGE, null));
        assertTrue(french.getLastSpokenText().startsWith("Foxes"));
        params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        // Back from the first part stays on it; then the parts run to the end, which is announced.
        speaking(aloud, french);
        click(aloud, R.id.fragment_aloud_btn_prev);
        assertTrue(Screens.waitFor(() -> french.getSpokenTextList().size() == 2));
        assertTrue(french.getLastSpokenText().startsWith("Foxes"));
        // Each finished part leads to the next paragraph, through paragraph 4.
        for (int part = 2; part <= 4; part++) {
            speaking(aloud, french);
            done(french);
            String next = "Paragraph " + part + ".";
            assertTrue(french.getSpokenTextList().toString(), Screens.waitFor(() -> french.getLastSpokenText().startsWith(next)));
        }
        speaking(aloud, french);
        done(french);
        // After the last paragraph the end text is spoken, and next is disabled.
        assertTrue(Screens.waitFor(() -> french.getLastSpokenText().equals(mApp.getString(R.string.the_end_article))));
        speaking(aloud, french);
        assertFalse(view.findViewById(R.id.fragment_aloud_btn_next).isEnabled());
        // Finishing the end text speaks nothing more.
        done(french);
        idleFor(200);
        assertEquals(mApp.getString(R.string.the_end_article), french.getLastSpokenText());
        System.out.println("read aloud: " + french.getSpokenTextList().size() + " parts in French, last: " + french.getLastSpokenText());

        // The same reader set up again plays again; a turned screen's spinner shows the language spoken.
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ((AloudReader) ReflectionHelpers.getField(aloud, "mAloudReader")).init(ReflectionHelpers.getField(aloud, "mTexts"), 0);
        speaking(aloud, engineReady(last));
        // After a turn, the spinner shows French, the language being spoken.
        Spinner shown = languagesAfterTurn();
        assertEquals("French", shown.getSelectedItem());

        // Danish, first in the list, is shown after the next turn, and the pick after it switches the voice.
        TextToSpeech frenchAgain = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Picking Danish creates another engine, and Danish is what the spinner shows after the
        // next turn.
        shown.setSelection(0);
        idleFor(100);
        engineReady(frenchAgain);
        Spinner first = languagesAfterTurn();
        assertEquals("Danish", first.getSelectedItem());
        TextToSpeech danish = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Picking English from that turned screen switches the new engine to English.
        first.setSelection(1);
        idleFor(100);
        assertEquals(Locale.ENGLISH, engineReady(danish).getCurrentLanguage());
    }

    /** The read-aloud language list of the last reader, turned, once its set-up is done. */
    private Spinner languagesAfterTurn() {
        // recreate() replaces the last registered activity as a configuration change would; the
        // controller stays in mControllers for tearDown.
        ReaderActivity turned = (ReaderActivity) mControllers.get(mControllers.size() - 1).recreate().get();
        Spinner languages = turned.getSupportFragmentManager().findFragmentById(R.id.activity_reader_frame_aloud_fragment)
                .getView().findViewById(R.id.fragment_aloud_spinner_lng);
        // The adapter is set only once the recreated fragment's set-up is done. The extra idle
        // lets the spinner's selection go through its layout pass.
        assertTrue(Screens.waitFor(() -> languages.getAdapter() != null));
        idleFor(100);
        return languages;
    }

    /** The reader's new engine, once created, is ready: it reports success as the platform does. */
    private static SpeechEngine engineReady(TextToSpeech previous) {
        // Waits for an engine other than the one passed in, so a caller that switches language
        // gets the replacement, not the old engine.
        assertTrue(Screens.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                && ShadowTextToSpeech.getLastTextToSpeechInstance() != previous));
        SpeechEngine engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Calls the reader's init listener with SUCCESS, then runs the looper so the reader starts
        // speaking before the caller checks.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    /** The engine reports that it started the utterance; waits until the reader has seen it speak. */
    private static void speaking(AloudReaderFragment aloud, SpeechEngine engine) {
        // The utterance id is not checked by the reader as far as these tests go; any id starts
        // it.
        engine.getUtteranceProgressListener().onStart("utterance");
        Object reader = ReflectionHelpers.getField(aloud, "mAloudReader");
        // Waits until the reader's private flag shows that starting has finished, so the next step
        // acts on a part that is already playing.
        assertTrue(Screens.waitFor(() -> !(Boolean) ReflectionHelpers.getField(reader, "mIsPlayInitiating")));
    }

    /** The engine has spoken the utterance to its end. */
    private static void done(SpeechEngine engine) {
        // The flag is cleared before onDone, so a check of isSpeaking made while handling onDone
        // already sees the utterance over.
        SpeechEngine.sSpeaking = false;
        engine.getUtteranceProgressListener().onDone("utterance");
    }

    private static String read(File file) {
        try {
            // Reads the whole file as UTF-8 text.
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A missing or unreadable file reads as empty text.
            return "";
        }
    }
}
