/*
 * Loads the HTML of one URL so it can be read offline. It tries a copy saved on disk first, then a
 * direct Jsoup download, and if neither gives good HTML it falls back to a WebView that runs
 * JavaScript. HTML counts as good when its text is at least 500 characters long. Good HTML is
 * saved together with the page's favicon URL and stylesheets. The WebView path runs on the main
 * thread and is driven by timer threads that read the DOM after the page settles. mRawDocument
 * holds the result of whichever path ran last, and getRawDocument and fetchAllImages read it from
 * there.
 */
package com.mirero.articlereader.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirero.articlereader.model.Article;
import com.mirero.articlereader.parser.ArticleFinder;
import com.mirero.articlereader.service.OnStringListener;
import com.mirero.articlereader.util.OfflineArticleHandler;
import com.mirero.articlereader.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Properties;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArticleProcessor {
    private static final String TAG = "ArticleProcessor";
    private final String mUrl;
    private WebView mDataWebView;
    private boolean mIsFetchedWithWebView;
    private Document mRawDocument;
    private FileLoader mFileLoader;
    private Thread mTimeOutTask;
    /**
     * Counts WebView reads that gave short HTML; getFetchedByWebViewHtml gives up once this
     * reaches 6.
     */
    private int mTriesToGetGoodHtml;
    private OfflineArticleHandler mOfflineArticleHandler;
    private Context mContext;

    public ArticleProcessor(String url, Context context) {
        mOfflineArticleHandler = OfflineArticleHandler.getInstance(context);
        mContext = context;
        mUrl = url;
        mFileLoader = new FileLoader(url, context);
    }

    /**
     * Blocks on disk and network, so it must run off the main thread; fetchHtml(listener, context)
     * does that. A document loaded from the file is checked and saved again just like a downloaded
     * one.
     */
    public boolean fetchHtml() {

        mRawDocument = getRawDocumentFromFile();

        if (mRawDocument == null)
            mRawDocument = fetchWithJSoup();

        boolean htmlLooksGood = isHtmlLooksGood(mRawDocument);

        // Once a WebView fetch has happened, any non-null document is accepted even if it is
        // shorter than 500 characters.
        if (htmlLooksGood || (mIsFetchedWithWebView && mRawDocument != null)) {
            saveInFileSystem(mRawDocument, mUrl);
            return true;
        }

        return false;
    }

    public void fetchHtmlWithWebView(@NonNull final OnStringListener onStringListener, Context context) {
        // WebView objects must be created and used on the main thread, so the work is posted to
        // the main looper.
        new Handler(Looper.getMainLooper()).post(() -> fetchWithWebView(onStringListener, context));
    }

    public void fetchHtml(final OnStringListener onStringListener, final Context context) {
        new Thread(() -> {
            // On success the listener is called on this worker thread; on failure the WebView path
            // takes over and reports later.
            if (fetchHtml())
                onStringListener.onStringFetched(mRawDocument, mUrl);
            else fetchHtmlWithWebView(onStringListener, context);
        }).start();
    }

    private void fetchWithWebView(@NonNull final OnStringListener onStringListener, Context context) {
        // Set before loading so that a later synchronous fetchHtml accepts short documents.
        mIsFetchedWithWebView = true;

        mDataWebView = new WebView(context);
        mDataWebView.setVisibility(View.VISIBLE);
        mDataWebView.getSettings().setJavaScriptEnabled(true);
        mDataWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mDataWebView.getSettings().setBlockNetworkImage(true);
        mDataWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mDataWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                handleWebViewError(errorCode);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the page's own errors count; a failed script, image or tracker does not.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final int errorCode = error.getErrorCode();
                    if (request.isForMainFrame()) handleWebViewError(errorCode);
                } else super.onReceivedError(view, request, error);
            }

            // -2 is a host lookup failure: give up and let the WebView go; other errors just retry
            // later
            private void handleWebViewError(int errorCode) {
                // Other errors do not fail the fetch; a DOM read is simply scheduled 10 seconds
                // later in case the page still rendered.
                if (errorCode != WebViewClient.ERROR_HOST_LOOKUP) restartTimeOut(10000, onStringListener);
                else {
                    mDataWebView.stopLoading();
                    mDataWebView.destroy();
                    onStringListener.onStringFailed(mUrl, OnStringListener.ERR_IO);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every finished page or redirect restarts a 5 second wait, so the DOM is read
                // only after loading has been quiet for that long.
                restartTimeOut(5000, onStringListener);
            }
        });
        mDataWebView.loadUrl(mUrl);
    }

    private void restartTimeOut(final int timeoutMillis, final OnStringListener listener) {
        // Interrupting the previous timer means only the most recent timer posts a DOM read; an
        // interrupt during sleep lands in the catch and is only logged.
        if (mTimeOutTask != null) mTimeOutTask.interrupt();
        mTimeOutTask = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeoutMillis);
                    if (!interrupted())
                        new Handler(Looper.getMainLooper()).post(() ->
                                getFetchedByWebViewHtml(listener));
                } catch (InterruptedException e) {
                    Utils.printErrorInLog(TAG, e);
                }
            }
        };
        mTimeOutTask.start();
    }

    public Document getRawDocument() {
        return mRawDocument;
    }

    private Document fetchWithJSoup() {

        Document jsoupDoc = null;

        try {
            // Fails early with a MalformedURLException for a bad URL, which the catch turns into a
            // null result.
            new URL(mUrl);

            // The first request only collects the cookies the server sets; the second sends them
            // back with a 20 second timeout and parses the page.
            Connection.Response response = Jsoup.connect(mUrl)
                    .followRedirects(true)
                    .userAgent("Mozilla/5.0 (compatible; Snacktory; +https://flynxapp.com)")
                    .execute();

            jsoupDoc = Jsoup.connect(mUrl)
                    .cookies(response.cookies())
                    .timeout(20000)
                    .followRedirects(true)
                    .userAgent("Mozilla/5.0 (compatible; Snacktory; +https://flynxapp.com)")
                    .get();

        } catch (Exception e) {
            Utils.printErrorInLog(TAG, e);
        }
        // Null on any failure, which makes fetchHtml treat the HTML as not good.
        return jsoupDoc;
    }

    private Document getRawDocumentFromFile() {
        // Stays null when there is no saved file or reading it throws, so the caller downloads
        // instead.
        Document document = null;
        try {
            File rawHtmlFile = mOfflineArticleHandler.getRawHtmlFile(mUrl);
            if (rawHtmlFile != null && rawHtmlFile.exists())
                document = Jsoup.parse(rawHtmlFile, "UTF-8");
        } catch (IOException e) {
            Utils.printErrorInLog(TAG, e);
        }
        return document;
    }

    public Article getSavedArticle(Context context) {
        String savedHtml = OfflineArticleHandler.getInstance(context).readParsedSavedHtml(mUrl);
        Article article = null;
        // Null when nothing parsed was saved for this URL.
        if (savedHtml != null) article = ArticleFinder.findArticle(savedHtml, mUrl, context);
        return article;
    }

    private boolean isHtmlLooksGood(Document document) {
        // For example, a page whose text is 499 characters fails and one with 500 passes.
        return !(document == null || document.text().length() < 500);
    }

    private void saveInFileSystem(@NonNull final Document document, final String url) {
        saveFavIconUrl(document, url);
        mOfflineArticleHandler.saveRawHtmlOnThisThread(url, document.toString(), false);
        saveCss(document);
    }

    private void saveInFileSystem(@NonNull final Document document, final String url, final OnStringListener onStringListener) {

        // Saving touches the disk and network, so it runs on its own thread; the listener is
        // called from that thread once saving is done.
        new Thread() {
            @Override
            public void run() {
                saveInFileSystem(document, url);
                onStringListener.onStringFetched(document, mUrl);
            }
        }.start();
    }

    private void saveFavIconUrl(@NonNull Document document, String url) {
        final String iconUrl = Utils.getFavicon(document, url);
        History.getInstance(mContext).updateFavicon(url, iconUrl);
    }

    private void saveCss(Document document) {
        // Each stylesheet link is fetched on its own; a failed one is logged and the rest are
        // still tried.
        final Elements stylesheets = document.getElementsByAttributeValue("rel", "stylesheet");

        for (Element css : stylesheets) {
            final String cssUrl = css.attr("href");

            try {
                mFileLoader.fetchCss(cssUrl);
            } catch (IOException e) {
                Utils.printErrorInLog(TAG, e);
            }
        }
    }

    final void getFetchedByWebViewHtml(final OnStringListener listener) {
        // evaluateJavascript hands back the HTML as a quoted, escaped string literal, or null; on
        // null nothing more happens and no new timer is started.
        mDataWebView.evaluateJavascript("(function(){return document.documentElement.outerHTML})();", value -> {
            if (value == null)
                return;
            String result = null;
            try {
                // Unescape the quoted string returned by evaluateJavascript
                Properties p = new Properties();
                p.load(new StringReader("key=" + value));
                result = p.getProperty("key");
            } catch (Exception e) {
                Utils.printErrorInLog(TAG, e);
            }
            if (result != null) {
                mRawDocument = null;
                try {
                    // The host of the URL is passed as the base URI; if parsing fails mRawDocument
                    // stays null and counts as not good.
                    mRawDocument = Jsoup.parse(result, new URL(mUrl).getHost());
                } catch (Exception ignored) {
                }
                // Once the page is saved or given up, the WebView is let go.
                if (isHtmlLooksGood(mRawDocument)) {
                    saveInFileSystem(mRawDocument, mUrl, listener);
                    mDataWebView.destroy();
                } else {
                    // Gives up after six retries 5 seconds apart: the counter goes 0 to 6 across
                    // retries, and the seventh short read fails the fetch.
                    if (mTriesToGetGoodHtml >= 6) {
                        listener.onStringFailed(mUrl, OnStringListener.ERR_IO);
                        mDataWebView.destroy();
                    } else {
                        mTriesToGetGoodHtml++;
                        restartTimeOut(5000, listener);
                    }
                }
            }
        });
    }

    public void fetchAllImages(final Context context) {

        // Does nothing if the user turned image loading off or no HTML has been fetched yet.
        if (!Utils.isImageLoadingOn(context))
            return;

        if (mRawDocument == null)
            return;

        Elements elements = mRawDocument.select("img, amp-img, picture");

        // Walks backwards so that removing the current element does not shift the ones still to be
        // visited.
        for (int i = elements.size() - 1; i >= 0; i--) {
            Element element = elements.get(i);
            boolean found = false;
            for (Element e : elements) {
                // Drops an element when another one has the same HTML, so only one copy of
                // identical image tags is downloaded.
                if (element.toString().equals(e.toString()) && e != element) {
                    elements.remove(element);
                    found = true;
                    break;
                }
            }
            // An img inside a picture is dropped, since the picture element is kept in its place.
            if (!found && element.tagName().equals("img") && element.parent().tagName().equals("picture"))
                elements.remove(element);
        }

        for (Element e : elements) {

            final String imgSrc = e.attr("src");

            // Only absolute http(s) or protocol-relative sources are downloaded; relative paths
            // and data URIs are skipped.
            if (imgSrc != null && (imgSrc.startsWith("http") || imgSrc.startsWith("//")))
                try {
                    mFileLoader.fetchImage(imgSrc, context);
                } catch (IOException ex) {
                    Utils.printErrorInLog(TAG, ex);
                }
        }
    }

    /**
     * Callback for the outcome of processing an article: the parsed Article on success, or onError
     * with no details.
     */
    public interface OnArticleProcessedListener {
        void onProcessed(Article data);

        void onError();
    }
}
