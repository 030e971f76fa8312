/*
 * Drives ReaderActivity, WebReaderActivity, AddToReadingListActivity and SaveArticleService under
 * Robolectric against pages served by a local PageServer, then checks what reaches the WebView,
 * the default preferences, History and the files directory. Each test puts pages on the server,
 * starts a screen with a VIEW or SEND intent or a plain EXTRA_TEXT, and reads the shown article
 * back from the shadow WebView as a jsoup document. Robolectric's WebView runs no page, so the
 * tests call the WebViewClient, the JavaScript callbacks and the popup menus themselves, in the
 * order a real WebView and user would. setUp and tearDown give every test a fresh server and reset
 * singletons on both sides, so no server or singleton state crosses from one test to the next.
 */
package com.mirero.articlereader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirero.articlereader.data.History;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.service.SaveArticleService;
import com.mirero.articlereader.ui.reader.ReaderActivity;
import com.mirero.articlereader.ui.webviewreader.WebReaderActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

/**
 * The reading jobs a user runs from a link: open an article, a page with no article, the welcome
 * article, a link in an article, the copied-link banner and images kept offline.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderArticleTest {
    private PageServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Reset on both sides of each test: here so nothing left by an earlier run is seen, in
        // tearDown so this test leaves nothing behind.
        Screens.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        mServer = new PageServer();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the HttpServer with no delay, so no request is answered once the test is over.
        mServer.close();
        Screens.resetSingletons();
    }

    /**
     * The intent a browser link gives: ACTION_VIEW with the URL as data, made explicit with
     * setClass so it goes straight to ReaderActivity.
     */
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClass(RuntimeEnvironment.getApplication(), ReaderActivity.class);
    }

    /**
     * A plain-text share; the text may hold a URL among other words, or no URL at all, and the
     * reader must pick the link out itself.
     */
    private static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClass(RuntimeEnvironment.getApplication(), ReaderActivity.class);
    }

    /** Waits for the reader's WebView to get a page and returns it as a document. */
    private static Document shownArticle(ReaderActivity reader) {
        // The reader loads the article as data with a base URL rather than by URL, so the shadow's
        // last loadDataWithBaseURL call holds the article HTML; it stays null until the article is
        // ready.
        ShadowWebView webView = shadowOf((WebView) reader.findViewById(R.id.fragment_reader_webview));
        assertTrue(Screens.waitFor(() -> webView.getLastLoadDataWithBaseURL() != null));
        // Parsing with jsoup lets the tests check title, body text and selected elements instead
        // of raw strings.
        return Jsoup.parse(webView.getLastLoadDataWithBaseURL().data);
    }

    private String lastUrl() {
        // The reader records the last opened URL under the key lastUrl in the default preferences;
        // null means none has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("lastUrl", null);
    }

    @Test
    public void openArticleByLinkAndByShareReadsSavedCopyAgain() throws Exception {
        // putArticle wraps six paragraphs and a nav reading Home in an article element, so the
        // reader should keep the paragraphs and drop the nav, as the assertions below check.
        String foxes = mServer.putArticle("/foxes.html", "Foxes");
        ActivityController<ReaderActivity> first = Screens.controller(ReaderActivity.class, view(foxes)).setup();
        Document article = shownArticle(first.get());
        System.out.println("== job 1, VIEW: " + article.title() + " | " + article.body().text().substring(0, 120));
        assertEquals("Foxes", article.title());
        assertTrue(article.body().text().contains("Paragraph 6 of Foxes"));
        assertFalse(article.body().text().contains("Home"));
        assertEquals(foxes, lastUrl());
        // The history title is waited for, not read at once, since it may be stored after the
        // article is shown.
        assertTrue(Screens.waitFor(() -> "Foxes".equals(titleOf(foxes))));
        // A saved copy lives in a folder named by the URL's String.hashCode under the files
        // directory, with the article in a file named html.
        assertTrue(new File(mContext.getFilesDir(), foxes.hashCode() + "/html").exists());
        // Left scrolled down, the reader keeps the place (the page measures its elements); left
        // back at the top, where no element starts above the view, it keeps none.
        ShadowWebView page = shadowOf((WebView) first.get().findViewById(R.id.fragment_reader_webview));
        // Pausing makes the reader ask the page for its element positions; the callback is fed by
        // hand because Robolectric runs no JavaScript.
        first.pause();
        // The value is a JSON string of start__end pairs separated by spaces; index 1 is asserted,
        // the pair from -100 to 100, the only one that spans position 0.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"-300__-100    -100__100    100__300    \"");
        assertEquals(1, History.getInstance(mContext).getItemByUrl(foxes).getElementIndex());
        first.resume().pause();
        // Here the pairs start at 8 and 100, both at or past 0, so -1 is stored.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"8__100    100__300    \"");
        assertEquals(-1, History.getInstance(mContext).getItemByUrl(foxes).getElementIndex());
        // Turned, the reader keeps its WebView, now on the new screen.
        first.resume().recreate();
        // After recreate, first.get() is the new activity; the WebView in the container must have
        // its context chain lead to it, not to the destroyed one.
        assertSame(first.get(), activityOf(first.get().findViewById(R.id.fragment_reader_web_view_container)));
        // Fully destroys the first reader so the next start is a new instance.
        first.pause().stop().destroy();

        // The same link again: the page has changed on the server, the reader shows the saved copy.
        mServer.putArticle("/foxes.html", "Wolves");
        // The server now answers with a Wolves article on the same path; seeing Foxes proves the
        // saved copy was read, not the network.
        article = shownArticle(Screens.start(view(foxes)));
        System.out.println("== job 1, again: " + article.title());
        assertEquals("Foxes", article.title());

        // A shared text that holds a link opens that link; the previous article's copy is dropped.
        String owls = mServer.putArticle("/owls.html", "Owls");
        // Words stand on both sides of the URL, so the link must be found inside the text.
        ReaderActivity shared = Screens.start(send("Look at this: " + owls + " it is good"));
        article = shownArticle(shared);
        System.out.println("== job 1, SEND: " + article.title() + ", history: " + titleOf(foxes) + ", " + titleOf(owls));
        assertEquals("Owls", article.title());
        assertEquals(owls, lastUrl());
        // Opening owls deletes the foxes folder while the foxes history entry stays, which is why
        // the history count below is 2.
        assertTrue(Screens.waitFor(() -> "Owls".equals(titleOf(owls))
                && !new File(mContext.getFilesDir(), String.valueOf(foxes.hashCode())).exists()));
        assertEquals(2, History.getInstance(mContext).getHistory().size());

        // A shared text with no link shows the hint and opens nothing.
        ReaderActivity noLink = Screens.start(send("no link in this text"));
        List<String> texts = Screens.texts(noLink);
        System.out.println("== job 1, no link: " + texts);
        assertTrue(texts.contains(mContext.getString(R.string.tutorial_text)));
        // No fragment sits in the content container, so nothing was opened.
        assertNull(noLink.getSupportFragmentManager().findFragmentById(R.id.content));
        // lastUrl still holds owls from the share before, so a text without a link changes nothing
        // stored.
        assertEquals(owls, lastUrl());
    }

    @Test
    public void pageWithNoArticleShowsWebPageWithItsMenu() throws Exception {
        // Twenty short list items and no long paragraphs, so the reader does not take the page for
        // an article.
        StringBuilder links = new StringBuilder();
        for (int i = 1; i <= 20; i++) {
            links.append("<li><a href=\"/page").append(i).append(".html\">Another page number ").append(i)
                    .append(" of the link list</a></li>");
        }
        String url = mServer.putHtml("/links.html", "<html><head><title>Link list</title></head><body><ul>"
                + links + "</ul></body></html>");
        ReaderActivity reader = Screens.start(view(url));
        // The reader hands a non-article page off by starting WebReaderActivity and finishing
        // itself.
        assertTrue(Screens.waitFor(reader::isFinishing));
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(WebReaderActivity.class.getName(), started.getComponent().getClassName());

        WebReaderActivity web = Screens.start(started);
        WebView webView = web.findViewById(R.id.web_view_fragment_webview);
        // The web reader loads the page by URL, unlike the article reader.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // A part of the page whose host is not found leaves the page; the page's own failure
        // shows its saved copy.
        Screens.hostNotFound(webView, false);
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
        Screens.hostNotFound(webView, true);
        // The saved copy holds the last of the twenty links, so the whole page was stored.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Another page number 20"));
        // A second controller on the same intent is recreated to check that the kept WebView moves
        // to the new activity, as for the reader above.
        ActivityController<WebReaderActivity> turned = Screens.controller(WebReaderActivity.class, started).setup().recreate();
        assertSame(turned.get(), activityOf(turned.get().findViewById(R.id.fragment_web_view_container)));
        Toolbar toolbar = web.findViewById(R.id.activity_base_fragment_actionbar);
        // The toolbar holds the options menu, so its items are read and selected directly from it.
        Menu menu = toolbar.getMenu();
        System.out.println("== job 2: " + web.getTitle() + " loads " + shadowOf(webView).getLastLoadedUrl()
                + ", menu " + visibleTitles(menu));
        // Before saving only the save item shows; the two items swap after each save or remove
        // below.
        assertTrue(menu.findItem(R.id.activity_webreader_save).isVisible());
        assertFalse(menu.findItem(R.id.activity_webreader_remove).isVisible());

        // Save bookmarks the URL at once, then asks the WebView for the page HTML to get its
        // title.
        web.onOptionsItemSelected(menu.findItem(R.id.activity_webreader_save));
        assertTrue(History.getInstance(mContext).isBookmarked(url));
        // The WebView hands the page back as a JSON string; its title is stored.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\\u003Chtml>\\u003Chead>"
                + "\\u003Ctitle>Link list\\u003C/title>\\u003C/head>\\u003Cbody>\\u003C/body>\\u003C/html>\"");
        assertEquals("Link list", titleOf(url));
        assertTrue(menu.findItem(R.id.activity_webreader_remove).isVisible());
        web.onOptionsItemSelected(menu.findItem(R.id.activity_webreader_remove));
        assertFalse(History.getInstance(mContext).isBookmarked(url));
        assertTrue(menu.findItem(R.id.activity_webreader_save).isVisible());

        // Five items are selected in turn; each starts an intent that startedBy collects.
        web.onOptionsItemSelected(menu.findItem(R.id.fragment_reader_menu_share));
        web.onOptionsItemSelected(menu.findItem(R.id.fragment_reader_menu_open_in_browser));
        web.onOptionsItemSelected(menu.findItem(R.id.report_problem));
        web.onOptionsItemSelected(menu.findItem(R.id.fragment_reader_menu_view_settings_menu_feedback));
        web.onOptionsItemSelected(menu.findItem(R.id.show_article_view));
        // The indices below assume the intents come back in the order the items were selected:
        // share, browser, report, feedback, article view.
        List<Intent> intents = Screens.startedBy(web);
        System.out.println("== job 2, menu intents: " + intents);
        // Share, report and feedback come wrapped, the real intent held in EXTRA_INTENT as a
        // chooser holds it.
        Intent share = intents.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a blank line, then the URL.
        assertEquals("Link list\n\n" + url, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Intent.ACTION_VIEW, intents.get(1).getAction());
        assertEquals(url, intents.get(1).getDataString());
        Intent report = intents.get(2).getParcelableExtra(Intent.EXTRA_INTENT);
        // The report URI ends with the page URL in Uri.encode form; on failure the message shows
        // the actual URI.
        assertTrue(report.getDataString(), report.getDataString().endsWith(Uri.encode(url)));
        Intent feedback = intents.get(3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // Show article view sends the URL back to ReaderActivity as EXTRA_TEXT and finishes the
        // web reader.
        assertEquals(ReaderActivity.class.getName(), intents.get(4).getComponent().getClassName());
        assertEquals(url, intents.get(4).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(web.isFinishing());
    }

    @Test
    public void welcomeArticleOpensFromTheAsset() throws Exception {
        // No action and no data: EXTRA_TEXT holding welcome_article alone selects the bundled
        // article.
        ReaderActivity reader = Screens.start(new Intent(mContext, ReaderActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "welcome_article"));
        Document article = shownArticle(reader);
        System.out.println("== job 3: " + article.title() + " | " + article.select("h2").eachText());
        assertEquals("How to use Article Reader", article.title());
        assertTrue(article.select("h2").eachText().contains("Open an article"));
        // The key welcome_article is stored as the last URL and is also the history key.
        assertEquals("welcome_article", lastUrl());
        assertEquals(mContext.getString(R.string.welcome_to_ar_file_name), titleOf("welcome_article"));

        // It has no web address: "Open in browser" in the reader's menu says so and opens nothing.
        reader.onContentClick();
        // The overflow button appears after the content tap; this waitFor result is not asserted,
        // and the click below fails if the button is missing.
        Screens.waitFor(() -> reader.findViewById(R.id.overflow) != null);
        reader.findViewById(R.id.overflow).performClick();
        // clickPopupItem finds the item by its text in the popup that showed last.
        clickPopupItem(mContext.getString(R.string.open_in_browser));
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
        System.out.println("== job 3, open in browser: " + ShadowToast.getTextOfLatestToast());
        assertEquals(mContext.getString(R.string.can_not_open_welcome_in_browser), ShadowToast.getTextOfLatestToast());
        // No activity was started, so no browser was asked to open the article.
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    public void linkInArticleOpensLinkMenu() throws Exception {
        // The link points at a real served article so its URL can be followed from the menu.
        String other = mServer.putArticle("/other.html", "Other");
        String url = mServer.putHtml("/linked.html", "<html><head><title>Linked</title></head><body><article><h1>Linked</h1>"
                + PARAGRAPHS + "<p>Read <a href=\"" + other + "\">the other article</a> too.</p></article></body></html>");
        ReaderActivity reader = Screens.start(view(url));
        Document article = shownArticle(reader);
        // The link's absolute href is kept unchanged in the shown article.
        assertEquals(other, article.select("a").attr("href"));
        ShadowWebView webView = shadowOf((WebView) reader.findViewById(R.id.fragment_reader_webview));
        WebViewClient client = webView.getWebViewClient();
        WebView view = reader.findViewById(R.id.fragment_reader_webview);
        // Robolectric's WebView draws nothing: the page-finished call and the link tap are made
        // here as the WebView makes them.
        client.onPageFinished(view, url);

        // True means the client took the tap itself and showed the link menu; each menu click
        // closes it, so the tap is repeated before every choice.
        assertTrue(client.shouldOverrideUrlLoading(view, other));
        System.out.println("== job 9, link menu: " + popupItems());
        clickPopupItem(mContext.getString(R.string.open_in_article_reader));
        Intent open = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());
        // The link goes to the new reader as EXTRA_TEXT, not as intent data.
        assertEquals(other, open.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(client.shouldOverrideUrlLoading(view, other));
        clickPopupItem(mContext.getString(R.string.add_to_reading_list));
        // The reading-list choice starts SaveArticleService and bookmarks the link right away,
        // before that service has run.
        Intent save = shadowOf(reader).getNextStartedService();
        assertEquals(SaveArticleService.class.getName(), save.getComponent().getClassName());
        assertEquals(other, save.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(History.getInstance(mContext).isBookmarked(other));

        assertTrue(client.shouldOverrideUrlLoading(view, other));
        clickPopupItem(mContext.getString(R.string.open_in_browser));
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(other, browser.getDataString());
        System.out.println("== job 9, intents: " + open + " " + save + " " + browser);

        // A link the app cannot read is refused with a message, and the article stays.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
        // The toast may be posted rather than shown at once, so it is waited for.
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(mContext.getString(R.string.error_message_cannot_open_link), ShadowToast.getTextOfLatestToast());
        assertFalse(reader.isFinishing());
    }

    @Test
    public void copiedLinkBannerOpensAndDismisses() throws Exception {
        String foxes = mServer.putArticle("/foxes.html", "Foxes");
        String owls = mServer.putArticle("/owls.html", "Owls");
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip with no link leaves the banner hidden, so plain text is never offered.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "some words, no link"));
        ActivityController<ReaderActivity> controller = Screens.controller(ReaderActivity.class, view(foxes)).setup();
        ReaderActivity reader = controller.get();
        shownArticle(reader);
        View banner = reader.findViewById(R.id.open_clipped_url_layout);
        assertEquals(View.GONE, banner.getVisibility());

        // The new clip is checked only after a pause, stop, restart and resume cycle, which is
        // when the banner is seen to change here.
        clipboard.setPrimaryClip(ClipData.newPlainText("", owls));
        controller.pause().stop().restart().resume();
        System.out.println("== job 11, banner: " + Screens.texts(reader));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(owls, ((TextView) reader.findViewById(R.id.clipped_url_text)).getText().toString());
        // Opening the clip hides the banner and loads owls in the same reader; lastUrl is waited
        // for before the article is read.
        reader.findViewById(R.id.open_clipped_url_button).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(Screens.waitFor(() -> owls.equals(lastUrl())));
        Document article = shownArticle(reader);
        System.out.println("== job 11, opened: " + article.title());
        assertEquals("Owls", article.title());

        // Only a URL is built; nothing is served at bats.html, and the banner is dismissed without
        // opening it.
        String bats = mServer.url("/bats.html");
        clipboard.setPrimaryClip(ClipData.newPlainText("", bats));
        controller.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
        reader.findViewById(R.id.close_clipped_url).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // With the same clip still on the clipboard, another cycle keeps the banner hidden: a
        // dismissed clip is not offered again.
        controller.pause().stop().restart().resume();
        System.out.println("== job 11, dismissed then back: " + Screens.texts(reader));
        assertEquals(View.GONE, banner.getVisibility());
        // Dismissing opened nothing, so lastUrl still holds owls.
        assertEquals(owls, lastUrl());
    }

    @Test
    public void savedArticleImagesAreKeptOfflineUnlessImageLoadingIsOff() throws Exception {
        // One 400 by 300 PNG is served at two paths, one for each article.
        byte[] png = png(400, 300);
        String pictureUrl = mServer.put("/pic.png", "image/png", png);
        String lynx = putArticleWithPicture("/lynx.html", "Lynx", pictureUrl);
        String hares = putArticleWithPicture("/hares.html", "Hares", mServer.put("/hare.png", "image/png", png));

        // Shared to the reading list, the article is saved with its picture.
        File picture = saveToReadingList("Saved for later: " + lynx);
        System.out.println("== job 12, saved picture: " + picture + " " + picture.length() + " bytes");
        // A non-empty file shows the picture was fetched and written into the article's folder.
        assertTrue(picture.length() > 0);

        // With "image_loading" off, a saved article's pictures are not fetched.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("image_loading", false).commit();
        File hare = saveToReadingList(hares);
        // The helper has already seen raw_html for hares, so the article was saved, just without
        // its picture file.
        assertFalse(hare.exists());

        // Offline, the reader shows the saved article and serves its picture from the saved file;
        // the other article's picture is the empty placeholder.
        mServer.close();
        // With the server stopped, the reader can only show lynx from its saved copy.
        ReaderActivity reader = Screens.start(view(lynx));
        Document article = shownArticle(reader);
        // The img src keeps the original URL; the picture is served by the WebView client
        // intercepting that URL, not by a rewritten path.
        assertEquals(pictureUrl, article.select("img").attr("src"));
        WebResourceResponse shown = requestFromWebView(reader, pictureUrl);
        System.out.println("== job 12, offline: " + article.title() + ", picture " + shown.getMimeType());
        // Byte-for-byte equal to the saved file, so the client returns the stored picture.
        assertArrayEquals(readAll(new FileInputStream(picture)), readAll(shown.getData()));
        WebResourceResponse placeholder = requestFromWebView(reader, mServer.url("/hare.png"));
        // The unsaved hare picture gets the bytes of empty.png from the app's assets instead of a
        // network response.
        assertArrayEquals(readAll(mContext.getAssets().open("empty.png")), readAll(placeholder.getData()));
    }

    /**
     * Shares the text to AddToReadingListActivity, which bookmarks the URL, finishes and starts
     * SaveArticleService; Robolectric only records that start, so the service is built and run
     * here by hand. Returns where the picture should be saved, a file that may not exist, which
     * the image_loading check relies on.
     */
    private File saveToReadingList(String text) throws Exception {
        Activity share = Screens.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).setClass(mContext, AddToReadingListActivity.class));
        assertTrue(share.isFinishing());
        Intent service = shadowOf(share).getNextStartedService();
        String url = service.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(History.getInstance(mContext).isBookmarked(url));
        ServiceController<SaveArticleService> controller = Robolectric.buildService(SaveArticleService.class, service);
        // Create, then one start command with flags 0 and start id 1, the way a startService call
        // is delivered.
        controller.create().startCommand(0, 1);
        // The folder name is the URL's hashCode, the same naming the reader's saved copies use.
        File folder = new File(mContext.getFilesDir(), String.valueOf(url.hashCode()));
        // raw_html marks the article written and stopSelf marks the service finished, pictures
        // included, so both are waited for.
        assertTrue(Screens.waitFor(() -> new File(folder, "raw_html").exists() && shadowOf(controller.get()).isStoppedBySelf()));
        // The picture file is named by the hashCode of the image's file name; the two articles are
        // told apart by the ending of their URL.
        String name = url.endsWith("lynx.html") ? "pic.png" : "hare.png";
        return new File(folder, String.valueOf(name.hashCode()));
    }

    /**
     * The picture sits between two runs of six paragraphs, so it is inside the article body the
     * reader keeps.
     */
    private String putArticleWithPicture(String path, String title, String pictureUrl) {
        return mServer.putHtml(path, "<html><head><title>" + title + "</title></head><body><article><h1>" + title
                + "</h1>" + PARAGRAPHS + "<p><img src=\"" + pictureUrl + "\"></p>" + PARAGRAPHS + "</article></body></html>");
    }

    /** Asks the reader's WebView client for a resource on a background thread, as the WebView does. */
    private static WebResourceResponse requestFromWebView(ReaderActivity reader, String url) throws Exception {
        WebView view = reader.findViewById(R.id.fragment_reader_webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The client is called from a new thread, as a real WebView calls it off the main thread;
        // FutureTask carries its result or exception back, and get rethrows the exception.
        FutureTask<WebResourceResponse> request = new FutureTask<>(() -> client.shouldInterceptRequest(view, url));
        new Thread(request).start();
        assertTrue(Screens.waitFor(request::isDone));
        return request.get();
    }

    /**
     * Builds a PNG with varied pixels. For 400 by 300 the largest value is 399*7 + 299*3 = 3690,
     * so the mask never changes a pixel and the image is never one flat color.
     */
    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, (x * 7 + y * 3) & 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the stream even when reading fails, so asset and file streams
        // are not left open.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /**
     * Six copies of one long paragraph, the amount putArticle also uses, enough for a page to be
     * read as an article.
     */
    private static final String PARAGRAPHS = String.join("", java.util.Collections.nCopies(6,
            "<p>The quick brown fox jumps over the lazy dog, and the reader keeps reading this long paragraph.</p>"));

    /** Clicks the item with the title in the popup menu that shows last, as a user's tap does. */
    private static void clickPopupItem(String title) {
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
                // Idling the main looper runs the work the item click posts, so its effects are
                // seen when this returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The error lists the items actually shown, so a wrong title is easy to spot.
        throw new AssertionError(title + " not in " + popupItems());
    }

    private static List<String> popupItems() {
        ListView list = popupList();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    private static ListView popupList() {
        // Always the latest popup the application showed; a dismissed one fails the isShowing
        // check.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup shown", window);
        assertTrue(window.isShowing());
        View content = window.getContentView();
        // The list sits somewhere below the popup's content; the first child is followed down each
        // level, and a view that is neither a list nor a group would fail the cast.
        while (!(content instanceof ListView)) {
            content = ((ViewGroup) content).getChildAt(0);
        }
        return (ListView) content;
    }

    /**
     * Used only in the printed line, to show which items are visible.
     */
    private static List<String> visibleTitles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** The screen that the context of the WebView on top in the container belongs to. */
    private static Activity activityOf(ViewGroup container) {
        // The last child is the view on top; its context may be wrapped, so getBaseContext is
        // followed until an Activity is reached.
        Context context = container.getChildAt(container.getChildCount() - 1).getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /**
     * Null when the URL has no history item, so waitFor conditions can compare safely before the
     * item exists.
     */
    private String titleOf(String url) {
        HistoryItem item = History.getInstance(mContext).getItemByUrl(url);
        return item == null ? null : item.getTitle();
    }
}
