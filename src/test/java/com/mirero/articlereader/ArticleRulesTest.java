/*
 * Checks the reading rules against the real classes under Robolectric. One test feeds hand-built
 * pages to ArticleFinder and asserts what the cleaned document keeps. Another checks pages that
 * are already stored in the finder's own format. A third checks Utils.findUrl and how
 * ReaderActivity picks its URL from an intent. The last serves pages from a local PageServer to
 * ArticleProcessor and checks what OfflineArticleHandler keeps and drops. Singletons are reset
 * before and after each test, so History and the offline store start empty.
 */
package com.mirero.articlereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.mirero.articlereader.data.ArticleProcessor;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.model.Article;
import com.mirero.articlereader.parser.ArticleFinder;
import com.mirero.articlereader.service.OnStringListener;
import com.mirero.articlereader.ui.reader.ReaderActivity;
import com.mirero.articlereader.util.OfflineArticleHandler;
import com.mirero.articlereader.util.Utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules the reading jobs rest on: how an article is found in a page, how a link is found in
 * shared text, and how pages are kept offline.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleRulesTest {
    /**
     * 360 characters, four copies of a 90-character sentence. The tests use one, two or three
     * copies as text long enough to be an article, against short text such as "Too short" that is
     * not.
     */
    private static final String TEXT = String.join("", Collections.nCopies(4,
            "The quick brown fox jumps over the lazy dog, and the reader keeps reading this paragraph. "));
    private static final String URL = "http://news.example/story/1.html";

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        Screens.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        Screens.resetSingletons();
    }

    /**
     * Wraps body in a page titled "Fox news" and returns the found article's document, or null
     * when ArticleFinder finds no article.
     */
    private Document find(String body) {
        Article article = ArticleFinder.findArticle("<html><head><title>Fox news</title></head><body>" + body
                + "</body></html>", URL, mContext);
        return article == null ? null : article.getDocument();
    }

    @Test
    public void extractionFindsTheArticleAndCleansIt() {
        // The entry is added without a title, so the later assertion can see the title filled in
        // from the page.
        History.getInstance(mContext).addToHistory(URL, null);
        Document doc = find("<nav class=\"menu\"><a href=\"/\">Home</a></nav><script>track()</script>"
                + "<article><h1>Fox news</h1><p style=\"color:red\" onclick=\"go()\">" + TEXT + "</p>"
                + "<div class=\"ads\">Buy now</div><div id=\"comments\">Nice, " + TEXT + "</div>"
                + "<p><img src=\"/pics/fox.jpg\" width=\"800\"><img alt=\"no source\"></p>"
                + "<iframe src=\"http://video.example/v\" width=\"100%\" height=\"50%\"></iframe>"
                + "<p>" + TEXT + "</p></article><footer>Copyright</footer>");
        // The page's h1 equals its title: it becomes the title; the site name follows it.
        assertEquals("Fox news", doc.title());
        assertEquals("news.example", doc.select("small.sitename").text());
        // A cleaned body carries this id and the finder's current version. The next test shows
        // that a page stored with that id is used as it is.
        assertEquals("booooooody", doc.body().id());
        assertEquals(ArticleFinder.CURRENT_VERSION, doc.body().attr("version"));
        // Only the three paragraphs inside the article tag survive: the first text, the pictures
        // and the last text. The ads and comments blocks go.
        assertEquals(3, doc.select("p").size());
        String text = doc.body().text();
        assertFalse(text, text.contains("Home") || text.contains("Buy now") || text.contains("Nice")
                || text.contains("Copyright"));
        // Scripts, inline styles, event handlers and fixed widths are all stripped.
        assertTrue(doc.select("script, p[style], [onclick], img[width], iframe[width]").isEmpty());
        // The relative source is resolved against URL, and the picture with no source at all is
        // dropped, which leaves one img.
        assertEquals("http://news.example/pics/fox.jpg", doc.select("img").attr("src"));
        assertEquals(1, doc.select("img").size());
        // The iframe's width attribute is replaced by a full-width style.
        assertEquals("width: 100%;", doc.select("iframe").attr("style"));
        // A picture with an empty source takes the first address of its srcset list.
        assertEquals("http://news.example/pics/cub.webp", find("<article><p>" + TEXT + TEXT + "</p><p><img src=\"\" srcset=\""
                + "http://news.example/pics/cub.webp 480w, http://news.example/pics/cub-2x.webp 800w\"></p></article>").select("img").attr("src"));
        // The history entry without a title gets the page's title.
        assertEquals("Fox news", History.getInstance(mContext).getItemByUrl(URL).getTitle());

        // The other ways to find it: itemprop, id "content", the densest block, the single h1.
        assertTrue(find("<div><div itemprop=\"articleBody\"><p>" + TEXT + "</p></div><div itemprop=\"articleBody\"><p>"
                + TEXT + "</p></div></div><div class=\"sidebar\">Sidebar</div>").body().text().contains(TEXT.trim()));
        assertTrue(find("<div id=\"content\"><p>" + TEXT + TEXT + "</p></div>").body().text().contains(TEXT.trim()));
        // The block with two long paragraphs outweighs the block holding one link, so the link's
        // text is left out.
        Document byBlock = find("<div><a href=\"/a\">A link</a></div><div><p>" + TEXT + "</p><p>" + TEXT + "</p></div>");
        assertFalse(byBlock.body().text().contains("A link"));
        // Text beside a single h1, with no paragraphs, is still found, and the heading is kept.
        assertTrue(find("<section><h1>Fox</h1><span>" + TEXT + "</span></section>").body().text().contains("Fox"));
        // Of several article tags the longest is the article; its plain text keeps a CDATA part
        // between line breaks out; a right-to-left page stays right to left.
        assertFalse(find("<article><p>Wolves: " + TEXT + TEXT + "</p></article><article><p>" + TEXT + TEXT + TEXT
                + "</p></article>").body().text().contains("Wolves"));
        assertTrue(find("<article>" + TEXT + "<br><![CDATA[ note ]]><br>" + TEXT + TEXT + "</article>").body().text().contains(TEXT.trim()));
        assertEquals("rtl", ArticleFinder.findArticle("<html dir=\"rtl\"><body><article><p>" + TEXT + TEXT
                + "</p></article></body></html>", URL, mContext).getDocument().body().attr("dir"));

        // A page of links has no article.
        assertNull(find(String.join("", Collections.nCopies(20, "<div><a href=\"/x\">Another page in the long list of links</a></div>"))));
    }

    @Test
    public void savedArticlesAreShownAsTheyAreOrConverted() throws Exception {
        // This body already has the finder's id and version 2, so its content comes back
        // unchanged.
        String saved = "<html><head><title>Saved</title></head><body id=\"booooooody\" version=\"2\"><p>Kept as it is</p></body></html>";
        Article article = ArticleFinder.findArticle(saved, URL, mContext);
        assertEquals("Kept as it is", article.getDocument().body().text());

        // An older saved version gets its pictures' own sources back and is saved again.
        String older = "<html><body id=\"booooooody\"><img src=\"file:///placeholder.png\" my-own-ar-src=\"http://news.example/a.jpg\"></body></html>";
        // This copy has no version attribute. Its placeholder source is replaced by the address
        // kept in my-own-ar-src.
        article = ArticleFinder.findArticle(older, URL, mContext);
        assertEquals("http://news.example/a.jpg", article.getDocument().select("img").attr("src"));
        OfflineArticleHandler offline = OfflineArticleHandler.getInstance(mContext);
        // The converted copy is stored again in the background, so the test polls until the parsed
        // copy holds the restored address.
        assertTrue(Screens.waitFor(() -> offline.readParsedSavedHtml(URL) != null
                && offline.readParsedSavedHtml(URL).contains("src=\"http://news.example/a.jpg\"")));
    }

    @Test
    public void urlsAreFoundInSharedText() throws Exception {
        // Each case pulls the same address out of text: amid words, inside quotes, on its own line
        // between other lines, and alone. Text with no address gives null.
        assertEquals("http://a.example/x", Utils.findUrl("Read this http://a.example/x now"));
        assertEquals("https://a.example/x", Utils.findUrl("'https://a.example/x'"));
        assertEquals("http://a.example/x", Utils.findUrl("Title\nhttp://a.example/x\nSent from my phone"));
        assertEquals("http://a.example/x", Utils.findUrl("http://a.example/x"));
        assertNull(Utils.findUrl("no link here"));

        // The reader: a link in a shared text's second line; a VIEW intent's data wins over a text.
        Screens.start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "A title\nhttp://127.0.0.1:9/one\nSent from my phone")
                .setClass(mContext, ReaderActivity.class));
        // lastUrl is the preference in which ReaderActivity records the URL it opened, here the
        // address from the shared text's second line.
        assertEquals("http://127.0.0.1:9/one", lastUrl());
        Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/two"))
                .putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:9/three").setClass(mContext, ReaderActivity.class));
        // The VIEW data ".../two" is used, and the ".../three" in EXTRA_TEXT is ignored.
        assertEquals("http://127.0.0.1:9/two", lastUrl());
        // Two reader starts give two history entries, one and two. Three is never added.
        assertEquals(2, History.getInstance(mContext).getHistory().size());
    }

    private String lastUrl() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("lastUrl", null);
    }

    @Test
    public void pagesAreKeptOfflineAndDroppedUnlessSaved() throws Exception {
        // try-with-resources shuts the local server down even when an assertion fails.
        try (PageServer server = new PageServer()) {
            server.put("/style.css", "text/css", "p { color: black }".getBytes("UTF-8"));
            // putHtml returns the page's full address on the local server.
            String url = server.putHtml("/long.html", "<html><head><link rel=\"stylesheet\" href=\"style.css\">"
                    + "<link rel=\"icon\" href=\"/fav.png\"></head><body><p>" + TEXT + TEXT + "</p></body></html>");
            String shortUrl = server.putHtml("/short.html", "<html><body><p>Too short</p></body></html>");
            // A page saved before the history is first read, and so not in it, is saved all the same.
            assertTrue(new ArticleProcessor(url, mContext).fetchHtml());
            History.getInstance(mContext).addToHistory(url, null);
            OfflineArticleHandler offline = OfflineArticleHandler.getInstance(mContext);

            // A long page is saved with its stylesheet and favicon; a short one is not saved.
            assertTrue(new ArticleProcessor(url, mContext).fetchHtml());
            assertTrue(offline.readRawSavedHtml(url).contains("The quick brown fox"));
            // The stylesheet is stored beside the page and looked up by its relative name and the
            // page's URL.
            assertEquals("p { color: black }", new String(java.nio.file.Files.readAllBytes(
                    offline.getResourceFile("style.css", url).toPath()), "UTF-8"));
            // The relative favicon link is resolved against the server and recorded on the history
            // item.
            assertEquals(server.url("/fav.png"), History.getInstance(mContext).getItemByUrl(url).getFaviconUrl());
            // fetchHtml returns false for a page too short to be an article, and nothing is stored
            // for it.
            assertFalse(new ArticleProcessor(shortUrl, mContext).fetchHtml());
            assertNull(offline.readRawSavedHtml(shortUrl));
            // A WebView then reads it once loaded, though one of its parts failed, and is let go.
            ArticleProcessor web = new ArticleProcessor(shortUrl, mContext);
            // The callback may run on another thread, hence the thread-safe list.
            List<String> results = new CopyOnWriteArrayList<>();
            web.fetchHtml(new OnStringListener() {
                @Override
                public void onStringFetched(Document document, String charset) {
                    results.add(document.text());
                }

                @Override
                public void onStringFailed(String message, int errorCode) {
                    results.add("failed");
                }
            }, mContext);
            // The WebView is created asynchronously and kept in the private field mDataWebView,
            // which the test reads by reflection.
            assertTrue(Screens.waitFor(() -> ReflectionHelpers.getField(web, "mDataWebView") != null));
            WebView view = ReflectionHelpers.getField(web, "mDataWebView");
            Screens.hostNotFound(view, false);
            // Finishing the load makes the processor ask the page for its HTML through
            // evaluateJavascript, whose callback the test then answers.
            shadowOf(view).getWebViewClient().onPageFinished(view, shortUrl);
            assertTrue(Screens.waitFor(() -> shadowOf(view).getLastEvaluatedJavascriptCallback() != null));
            // The value is given as a quoted string, the form evaluateJavascript returns. Two
            // copies of TEXT make it long enough to count as an article.
            shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<p>" + TEXT + TEXT + "</p>\"");
            assertTrue(Screens.waitFor(() -> !results.isEmpty()));
            assertTrue(results.toString(), results.get(0).contains("The quick brown fox"));
            // After delivering the result, the processor destroys its WebView.
            assertTrue(shadowOf(view).wasDestroyCalled());

            // The welcome article drops the previous article's copy unless that one is saved.
            String saved = "http://news.example/saved";
            // Stored as a parsed copy and bookmarked, so it counts as saved.
            offline.saveParsedHtmlOnThisThread(saved, Jsoup.parse("<p>saved</p>"), false);
            History.getInstance(mContext).addToBookmarks(saved, mContext);
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("lastUrl", saved).commit();
            // The first call runs while lastUrl points at the saved article, whose copy must
            // survive. The second runs while lastUrl points at the unsaved long page.
            offline.processWelcomeArticle(mContext);
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("lastUrl", url).commit();
            offline.processWelcomeArticle(mContext);
            assertEquals("welcome_article", lastUrl());
            // Offline copies live in a folder named after the URL's hashCode, under the app's
            // files directory.
            File folder = new File(mContext.getFilesDir(), String.valueOf(url.hashCode()));
            assertTrue(Screens.waitFor(() -> !folder.exists()));
            assertTrue(offline.readParsedSavedHtml(saved).contains("saved"));
            assertTrue(Screens.waitFor(() -> offline.readParsedSavedHtml("welcome_article") != null));
        }
    }
}
