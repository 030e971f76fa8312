/*
 * Loads one web page on a background thread, extracts its main article content and publishes the
 * outcome over the default EventBus. The fragment is created with a URL argument, keeps itself
 * across configuration changes, starts a LoadStringThread and runs the load again when a
 * RetryEvent arrives. The thread first tries a stored HTML copy under the app files folder; a copy
 * whose body carries the BODY id counts as already composed and is posted as a sticky
 * ArticleComposedEvent. Otherwise the page is fetched with jsoup and any meta refresh is followed.
 * A content container is then chosen by several heuristics, cleaned, flattened into a list of
 * elements and rebuilt into a new document, which is handed to OfflineArticleHandler for saving.
 * I/O failures are reported as sticky ErrorEvents.
 */
package com.mirero.articlereader;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.mirero.articlereader.Events.ArticleComposedEvent;
import com.mirero.articlereader.Events.ChangeUrlEvent;
import com.mirero.articlereader.Events.ErrorEvent;
import com.mirero.articlereader.Events.RetryEvent;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class ModelFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the page URL and onCreate reads it back.
     */
    public static final String ARG_URL = "url";
    /**
     * Id given to the body of each document built by getDocument; run() looks for it on a stored
     * copy to tell an already composed article from raw page HTML.
     */
    public static final String BODY = "booooooody";
    /**
     * URL being loaded; the loader thread replaces it with the target of a meta refresh, so later
     * events, history entries and the saved copy use the new address.
     */
    private String mUrl = null;
    /**
     * Only the most recently started loader is kept here, so interrupt() and onDestroy reach that
     * one.
     */
    private LoadStringThread mLoadStringThread = null;
    /**
     * Composed article, assigned by the loader thread on the stored-copy path and after
     * composition; null until then.
     */
    private Article mArticle;
    /**
     * Set by interrupt(); it is consulted only before posting the event for a stored copy, while
     * the fetch path relies on the thread interrupt flag instead.
     */
    private boolean interruptedFragment;
    /**
     * Flattened content list from the latest composition, which getDocument also extends with the
     * title and site name elements.
     */
    private Elements articleElements;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the running loader and mArticle when the activity is
        // recreated.
        setRetainInstance(true);

        // A sticky ArticleComposedEvent left from an earlier article is removed first, so new
        // subscribers do not receive it.
        EventBus.getDefault().removeStickyEvent(ArticleComposedEvent.class);

        mUrl = getArguments().getString(ARG_URL);
        // For the URL "welcome_article" nothing is loaded and no RetryEvent subscription is made;
        // getArguments() must hold ARG_URL, as newInstance arranges.
        if(!"welcome_article".equals(mUrl)) {
            loadArticle(mUrl);
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Stops the latest loader and drops the RetryEvent subscription before the fragment goes away.
     */
    public void onDestroy() {
        if (mLoadStringThread != null) mLoadStringThread.interrupt();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * onCreate reads the URL from the arguments bundle set here, so instances should be made
     * through this factory.
     */
    public static ModelFragment newInstance(String url) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_URL, url);
        ModelFragment fragment = new ModelFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Returns null until a loader has composed or read an article.
     */
    public Article getModel() {
        return mArticle;
    }

    /**
     * Each retry starts a fresh loader for the current mUrl, which may already be the address
     * reached through a meta refresh.
     */
    @Subscribe
    public void onRetry(RetryEvent retryEvent) {
        loadArticle(mUrl);
    }

    /**
     * Replaces the reference to any earlier loader without stopping it.
     */
    private void loadArticle(String url) {
        mUrl = url;
        mLoadStringThread = new LoadStringThread();
        mLoadStringThread.start();
    }

    /**
     * Raising interruptedFragment as well as the thread flag covers the stored-copy path, which
     * never polls the thread's interrupt status.
     */
    public void interrupt() {
        interruptedFragment = true;
        if(mLoadStringThread != null) {
            mLoadStringThread.interrupt();
        }
    }

    /**
     * Worker thread that does all network, parsing and file work for one load and writes its
     * results into the fragment's fields.
     */
    private class LoadStringThread extends Thread {

        /**
         * Page being processed: the stored copy, the fetched page or the page reached through a
         * meta refresh.
         */
        private Document mDoc;
        /**
         * Title chosen by composeArticleAndPost and passed to getDocument.
         */
        String mTitle;

        public void run() {
            try {
                Log.i(getClass().getSimpleName(), mUrl);

                // A stored copy is returned only when its HTML file exists; a copy without the
                // BODY id falls through and is extracted again like a freshly fetched page.
                mDoc = retrieveDocument();
                if (mDoc != null && mDoc.body().attr("id").equals(BODY)) {
                        mArticle = new Article(mUrl, mDoc);
                        // Only the fragment flag set by interrupt() is checked here, not the
                        // thread's interrupt status.
                        if (!interruptedFragment) {
                            EventBus.getDefault().postSticky(new ArticleComposedEvent(mArticle));
                        }
                } else {
                    URL url;
                    // The first request only collects cookies; the second sends them back with a
                    // 20 second timeout and its body is parsed into mDoc. Both follow HTTP
                    // redirects.
                    if (mDoc == null) {
                        url = new URL(mUrl);
                        Connection.Response response = Jsoup.connect(mUrl).followRedirects(true).
                                userAgent("Mozilla/5.0 (compatible; Snacktory; +https://flynxapp.com)").execute();
                        mDoc = Jsoup.connect(mUrl).cookies(response.cookies()).timeout(20000).
                                followRedirects(true).
                                userAgent("Mozilla/5.0 (compatible; Snacktory; +https://flynxapp.com)").get();
                    }

                    // Records the page title in history under the requested URL, before any meta
                    // refresh is handled.
                    History.getInstance().updateItemTitle(mUrl, mDoc.title());

                    // Only the first meta refresh element is used, and Utils.findUrl decides which
                    // address its content attribute yields.
                    Elements redirects = mDoc.getElementsByAttributeValue("http-equiv", "refresh");
                    if (redirects.size() > 0) {
                        String newUrl = Utils.findUrl(redirects.first().attr("content"));
                        if (newUrl != null) {
                            // new URL throws MalformedURLException for an unusable address, which
                            // ends the load with an ErrorEvent before any event is posted or
                            // history is changed.
                            url = new URL(newUrl);

                            // Subscribers learn the new address, and history swaps the old entry
                            // for the new one with the redirected page's title.
                            EventBus.getDefault().postSticky(new ChangeUrlEvent(mUrl, newUrl));
                            History.getInstance().removeFromHistory(mUrl);

                            mDoc = Jsoup.connect(newUrl).timeout(20000).followRedirects(true).
                                    userAgent("Mozilla/5.0 (compatible; Snacktory; +https://flynxapp.com)").get();
                            History.getInstance().addToHistory(newUrl, mDoc.title());

                            mUrl = newUrl;
                        }
                    }

                    // Thread.interrupted() clears the flag as it reads it; a load interrupted by
                    // this point is abandoned without posting anything.
                    if (!Thread.interrupted()) {
                        Element contentEl = null;

                        // Heuristics run from the most to the least specific: a shared parent of
                        // itemprop articleBody elements, the longest article element over 600
                        // characters, then a single id=content element with at least 500
                        // characters outside links.
                        contentEl = findArticleByItemProp(mDoc);
                        if (contentEl == null) {
                            contentEl = findArticleByTag(mDoc);
                        }
                        if (contentEl == null) {
                            contentEl = findArticleById(mDoc);
                        }
                        // When a container was found only its subtree is cleaned; otherwise the
                        // whole document is, so the coefficient search below works on the cleaned
                        // body.
                        if (contentEl != null) {
                            cleanHtml(contentEl);
                        } else {
                            cleanHtml(mDoc);
                        }

                        Element body = mDoc.body();
                        // The text-density search is the fallback when no marked container
                        // qualifies; it returns null when no element with own text survives its
                        // filters, a case composeArticleAndPost handles.
                        if (contentEl == null && body != null) {
                            contentEl = findArticleByCoefficient(body);
                        }

                        composeArticleAndPost(contentEl);
                    }
                }
            } catch (MalformedURLException | SocketTimeoutException e) {
                // A URL that cannot be loaded, or a server that does not answer in time, is a
                // failed load.
                if (!interrupted()) {
                    // interrupted() is Thread's static test-and-clear of this thread's flag; the
                    // error is posted only if no interrupt is pending.
                    EventBus.getDefault().postSticky(new ErrorEvent(mUrl));
                }
            } catch (InterruptedIOException e){
                // Reached for interrupted I/O other than a timeout, since SocketTimeoutException
                // is a subclass caught by the clause above; the interrupt status is restored and
                // no error is posted.
                Thread.currentThread().interrupt();
            } catch (IOException ioe) {
                if (!interrupted()) {
                    // Any other I/O failure, including an HTTP error status raised by jsoup, is
                    // reported as a sticky error for the original or redirected URL.
                    EventBus.getDefault().postSticky(new ErrorEvent(mUrl));
                    Log.i(getClass().getSimpleName(), "Couldn't load string.", ioe);
                }

            }
        }

        /**
         * Looks for <files dir>/<mUrl.hashCode()>/html and parses it as UTF-8; the folder name is
         * the decimal hash and can carry a minus sign. Returns null when the file is missing.
         */
        private Document retrieveDocument() throws IOException {
            Document doc = null;

            File appFolder = getContext().getFilesDir();

            File articleFolder = new File(appFolder, String.valueOf(mUrl.hashCode()));
            File htmlFile = new File(articleFolder, "html");
            if (htmlFile.exists()) {
                doc = Jsoup.parse(htmlFile, "UTF-8");
            }

            return doc;
        }

        /**
         * Orders elements by descending text length; the subtraction cannot overflow because both
         * lengths are non-negative. Example: 700 and 300 characters give -400, so the longer one
         * sorts first.
         */
        private final Comparator<Element> mElementLengthComparator = new Comparator<Element>() {
            @Override
            public int compare(Element lhs, Element rhs) {
                return rhs.text().length() - lhs.text().length();
            }
        };

        /**
         * Prepends an h1 with the title and, when mUrl parses, a small.sitename element with its
         * host, at positions 0 and 1 of the caller's list. The list is serialized and parsed again
         * so the result is a full document with head and body; the head gets the title and
         * stylesheet link, the body the BODY id that marks the document as composed.
         */
        @NonNull
        private Document getDocument(Elements articleElements, String title) {

            Element h1FromOldOutput = new Element(Tag.valueOf("h1"), "").text(title);
            articleElements.add(0, h1FromOldOutput);

            try {
                URL link = new URL(mUrl);
                String host = link.getHost();
                Element sitenameElement = new Element(Tag.valueOf("small"), "").addClass("sitename").text(host);
                articleElements.add(1, sitenameElement);
            } catch (MalformedURLException e) {
                // A URL that does not parse only loses the site name line.
                e.printStackTrace();
            }
            Document doc = Parser.htmlParser().parseInput(articleElements.toString(), "");

            Element head = doc.head();
            doc.head().appendElement("title").text(title);

            head.append("<link id=css rel=\"stylesheet\" type=\"text/css\" href=\"file:///data/user/0/com.example.articlereader/files/styles.css\">");

            doc.body().attr("id", BODY);
            return doc;
        }

        /**
         * Removes clutter from elem's subtree in one pass over getAllElements(), which lists elem
         * first; starting at index 1 keeps elem itself. Descendants of an element removed earlier
         * are still visited, but they act on the detached subtree.
         */
        private void cleanHtml(Element elem) {

            String[] junkElementClassNames = new String[]{"social", "footer", "shar", "posts", "topics", "aside", "newsletter", "related", "ads", "banner", "hidden", "sidebar", "lates", "widget"};
            String[] junkTags = new String[]{"footer", "svg", "video", "form"};
            Elements allElements = elem.getAllElements();
            for (int i = 1; i < allElements.size(); i++) {
                boolean shouldRemove = false;
                boolean wasRemoved = false;
                Element currentElement = allElements.get(i);
                if (currentElement.tagName().equals("body")) {
                    continue;
                }
                // Any class containing "modal", whatever its case, is dropped regardless of size.
                if (currentElement.className().toLowerCase().contains("modal")) {
                    currentElement.remove();
                    continue;
                }
                for (String junkTagName : new String[]{"modal", "script", "meta"}) {
                    if (currentElement.tagName().equals(junkTagName)) {
                        currentElement.remove();
                        wasRemoved = true;
                        break;
                    }
                }

                if (wasRemoved) {
                    continue;
                }
                // Menus and navigation blocks go when link text is more than half of their text:
                // 100 characters with 60 in links gives 40 < 60, so it is removed; with 40 in
                // links it stays.
                if (currentElement.className().toLowerCase().contains("menu") || currentElement.className().toLowerCase().contains("navigation")) {
                    int currentLength = currentElement.text().length();
                    int linksLength = 0;
                    Elements links = currentElement.select("a");
                    for (Element linkEl : links) {
                        String linkText = linkEl.ownText();
                        linksLength += linkText.length();
                    }
                    if (currentLength - linksLength < linksLength) {
                        currentElement.remove();
                        continue;
                    }
                }
                String currentTag = currentElement.tagName();
                // Footers, svg, video and form elements are removed only while their text is under
                // 500 characters.
                for (String junkTag : junkTags) {
                    if (currentTag.equals(junkTag) && currentElement.text().length() < 500) {
                        shouldRemove = true;
                        break;
                    }
                }
                String className = currentElement.className().toLowerCase();
                if (currentElement.id().contains("comment")) {
                    shouldRemove = true;
                }
                // An element whose class mentions comment is removed if it has at most one class,
                // or if it holds divs while getElementsByAttributeValueContaining finds no comment
                // class.
                if (className.contains("comment")) {
                    boolean containInnerDivs = false;
                    boolean containCommentClassElements = false;
                    boolean hasOneClassWhichIsComment = false;

                    if (currentElement.select("div").size() > 0) {
                        containInnerDivs = true;
                    }
                    if (currentElement.getElementsByAttributeValueContaining("class", "comment").size() > 0) {
                        containCommentClassElements = true;
                    }
                    if (currentElement.classNames().size() <= 1) {
                        hasOneClassWhichIsComment = true;
                    }
                    if ((!containCommentClassElements && containInnerDivs) || hasOneClassWhichIsComment) {
                        shouldRemove = true;
                    }
                }
                if (shouldRemove) {
                    currentElement.remove();
                } else if (currentElement.text().length() <= 500) {
                    String currentId = currentElement.id().toLowerCase();
                    for (String junkClass : junkElementClassNames) {
                        if (className.contains(junkClass) || currentId.contains(junkClass)) {
                            shouldRemove = true;
                            break;
                        }
                    }
                    if (shouldRemove) {
                        currentElement.remove();
                    }
                }
            }
        }

        private Element findArticleByTextLength(Element body) {
            Elements textElements = body.getElementsContainingOwnText(".");
            final int MIN_LENGTH = 80;

            List<MeasuredParent> parents = new LinkedList<>();

            for (Element textElement : textElements) {
                if (
                        textElement.ownText().length() < MIN_LENGTH ||
                                textElement.tagName().equals("h1") ||
                                textElement.className().contains("comment") ||
                                textElement.parent().className().contains("comment")
                        ) {

                    continue;
                }

                int length = textElement.ownText().length();
                Element parent = textElement;
                while (
                        !parent.tagName().equals("div") &&
                                !parent.tagName().equals("artcicle") &&
                                !parent.tagName().equals("noindex") &&
                                !parent.tagName().equals("body")
                        ) {
                    parent = parent.parent();
                }

                if (parent.tagName().equals("noindex") || parent.tagName().equals("body") || parent.attr("style").equals("display:none;")) {
                    continue;
                }

                MeasuredParent measuredParent = new MeasuredParent(parent);
                int index = parents.indexOf(measuredParent);
                if (index < 0) {
                    parents.add(measuredParent);
                    measuredParent.setLength(length);
                } else {
                    measuredParent = parents.get(index);
                    measuredParent.setLength(measuredParent.getLength() + length);
                }
            }

            Element longestTextGrandParent;
            if (parents.size() == 0) {
                longestTextGrandParent = null;
            } else {
                Collections.sort(parents);
                MeasuredParent longestTextParent = parents.get(0);
                longestTextGrandParent = longestTextParent.getParent().parent();
            }

            return longestTextGrandParent;
        }

        /**
         * Picks the block-level container holding the most own text, then widens it to ancestors
         * whose added content is dense with text.
         */
        private Element findArticleByCoefficient(Element body) {

            Elements textElements = new Elements();

            Elements allElements = body.getAllElements();

            // Collects every element that has text of its own, whatever its length.
            for (Element element : allElements) {
                if(element.ownText().length() > 0) {
                    textElements.add(element);
                }
            }

            List<MeasuredParent> parents = new LinkedList<>();

            for (Element textElement : textElements) {
                if(textElement.tagName().equals("h1")) {
                    continue;
                }

                int length = textElement.ownText().length();
                // Each text element climbs to its nearest div, article, body or noindex ancestor,
                // itself included; own-text lengths are summed per container through
                // MeasuredParent equality.
                Element parent = textElement;
                while (
                        !parent.tagName().equals("div") &&
                                !parent.tagName().equals("article") &&
                                !parent.tagName().equals("body") &&
                                !parent.tagName().equals("noindex") &&
                                !parent.tagName().equals("body")
                        ) {
                    parent = parent.parent();
                }

                // Text under noindex, or inside a container styled exactly "display:none;", is
                // left out.
                if(parent.tagName().equals("noindex") || parent.attr("style").equals("display:none;")) {
                    continue;
                }

                MeasuredParent measuredParent = new MeasuredParent(parent);
                int index = parents.indexOf(measuredParent);
                if(index < 0) {
                    parents.add(measuredParent);
                    measuredParent.setLength(length);
                } else {
                    measuredParent = parents.get(index);
                    measuredParent.setLength(measuredParent.getLength() + length);
                }
            }

            if(parents.size() == 0) {
                return null;
            }

            // Sorting puts the container with the largest summed length first.
            Collections.sort(parents);

            Element articleParent = parents.get(0).getParent();

            Element child = articleParent;
            int childOwnTextsLength = calculateOwnText(child.getElementsContainingOwnText("."));

            // parents() lists ancestors from the nearest upward. Position 0 is skipped without
            // updating child, so the first comparison measures the grandparent against the
            // starting container; the walk ends at body.
            Elements ancestors = child.parents();
            for (Element parent : ancestors) {

                // omit the first parent
                int position = ancestors.indexOf(parent);

                if(position == 0) {
                    continue;
                }

                if(parent.tagName().equals("body")) {
                    break;
                }

                // Only elements whose own text contains a period are counted on both sides of the
                // difference.
                int parentOwnTextsLength = calculateOwnText(parent.getElementsContainingOwnText("."));
                int ownTextsLength = parentOwnTextsLength - childOwnTextsLength;
                int ownTextElementsSize = parent.getElementsContainingOwnText(".").size() - child.getElementsContainingOwnText(".").size();
                ownTextElementsSize = Math.max(1, ownTextElementsSize);

                // average letters
                float divisor1 = 1f * ownTextsLength / ownTextElementsSize;
                // divisor1 is the average own text per text element the ancestor adds and divisor2
                // is 0.04 per element it adds, at least 1. Example: 400 added characters in 4 text
                // elements over 50 added elements gives 100 / 2.0 = 50, above 25, so the ancestor
                // is taken; over 150 elements it gives 100 / 6.0 ≈ 16.7 and is not.
                float divisor2 = 0.04f * (parent.getAllElements().size() - child.getAllElements().size());
                divisor2 = Math.max(divisor2, 1f);
                float coefficient = divisor1 / divisor2;

                // coefficient needs to be more than 25
                if(coefficient > 25f) {
                    // A lower ancestor can be overridden by a higher one that also passes; a
                    // failing level does not stop the walk.
                    articleParent = parent;
                }

                // The ancestor becomes the baseline, so each next level is judged by what it adds
                // on its own.
                childOwnTextsLength = parentOwnTextsLength;
                child = parent;
            }

            return articleParent;
        }

        /**
         * Sums ownText lengths only, so nested text is counted only through the nested elements'
         * own entries in the list.
         */
        private int calculateOwnText(Elements ownTextElements) {
            int ownTextLength = 0;
            for(Element el : ownTextElements) {
                ownTextLength += el.ownText().length();
            }
            return ownTextLength;
        }

        /**
         * Only the longest article element is tested against the 600-character minimum; when it
         * fails, shorter ones are not tried.
         */
        private Element findArticleByTag(Element body) {
            Elements articles = body.select("article");
            if (articles.size() > 0) {
                Collections.sort(articles, mElementLengthComparator);
                Element element = articles.first();
                boolean articleHasText = element != null;
                boolean textHasEnoughSymbols = element.text().length() > 600;
                if (articleHasText && textHasEnoughSymbols) {
                    return element;
                }
            }
            return null;
        }

        /**
         * Returns the parent of the articleBody elements only when all of them share it; e.g. two
         * articleBody blocks under different sections give null, while several under one div give
         * that div.
         */
        private Element findArticleByItemProp(Element doc) {
            Element contentEl;
            Elements articleBodyElements = doc.getElementsByAttributeValue("itemprop", "articleBody");
            if (articleBodyElements.size() > 0) {
                contentEl = articleBodyElements.first().parent();
                for (Element current : articleBodyElements) {
                    if (!current.parent().equals(contentEl)) {
                        contentEl = null;
                        break;
                    }
                }
                return contentEl;
            }
            return null;
        }

        /**
         * Accepts only a single id=content element; 1200 characters of text with 800 in links
         * leaves 400, below 500, so it is rejected.
         */
        private Element findArticleById(Element doc) {
            Element contentEl;
            Elements articleIdContent = doc.getElementsByAttributeValue("id", "content");
            if (articleIdContent.size() > 1) {
                contentEl = null;
            } else if (articleIdContent.size() > 0) {
                contentEl = articleIdContent.first();
                Elements links = articleIdContent.select("a");
                int linkLength = 0;
                for (Element link : links) {
                    linkLength += link.text().length();
                }
                boolean articleTextIsLongEnough = contentEl.text().length() - linkLength >= 500;
                if (!articleTextIsLongEnough) {
                    contentEl = null;
                }
            } else {
                contentEl = null;
            }

            return contentEl;
        }

        /**
         * Turns the chosen container into the final document and stores it; a null container
         * instead posts a non-sticky ArticleComposedEvent whose Article has no document. The
         * success branch posts nothing itself and ends with the save through
         * OfflineArticleHandler.
         */
        private void composeArticleAndPost(Element articleParent) {
            if (!Thread.interrupted()) {
                if (articleParent != null) {
                    // Header and noindex blocks are dropped before the title is chosen, so an h1
                    // inside a header cannot become the title.
                    Elements headers = articleParent.select("header");
                    if (headers.size() > 0) {
                        headers.remove();
                    }
                    Elements noindexes = articleParent.select("noindex");
                    for (int i = noindexes.size(); i > 0; i--) {
                        noindexes.get(i - 1).remove();
                    }

                    String title = mDoc.title();

                    Elements h1s = articleParent.select("h1");

                    // When the page title contains the first h1's text, with non-breaking spaces
                    // turned into spaces, the h1 text becomes the title and that h1 is removed,
                    // since getDocument inserts its own h1. Example: title "Big news | Site" and
                    // h1 "Big news" give title "Big news".
                    if (h1s.size() > 0) {
                        Element h1 = h1s.get(0);
                        String h1Text = h1.text();

                        String h1TempText = h1Text.replace('\u00A0', ' ');
                        String tempTitle = title.replace('\u00A0', ' ');

                        if (tempTitle.contains(h1TempText)) {
                            title = h1Text;
                            h1.remove();
                        }
                    }

                    mTitle = title;
                    articleElements = composeArticle(articleParent);
                    // Trailing elements with no text that are not img are trimmed from the end;
                    // the first img or text-bearing element stops the trim.
                    for (int i = articleElements.size(); i > 0; i--) {
                        Element element = articleElements.get(i - 1);
                        String tag = element.tagName();
                        boolean isImage = tag.equals("img");
                        if (isImage || element.text().length() > 0) {
                            break;
                        }
                        articleElements.remove(element);
                    }

                    if(articleElements != null) {
                        // Each image is pointed at a local placeholder and loses its width and
                        // height before the document is rebuilt.
                        Elements images = articleElements.select("img, amp-img");
                            for (Element image : images) {
                                changeSrcToPlaceHolder(image);
                                clearSizeAttributes(image);
                            }
                    }

                    Document doc = getDocument(articleElements, mTitle);

                    // Inline styles are stripped before the iframe pass, so the width rule that
                    // pass may add survives; pre elements keep their style.
                    Elements elements = doc.getAllElements();
                    for (Element element : elements) {
                        clearStyle(element);
                    }

                    Elements iframes = doc.select("iframe");
                    for (Element element : iframes) {

                        // Percentage sizes are dropped, and an iframe left with neither size is
                        // stretched to the full width instead.
                        if(element.attr("height").contains("%")) {
                            element.removeAttr("height");
                        }

                        if(element.attr("width").contains("%")) {
                            element.removeAttr("width");
                        }

                        if (element.attr("width").equals("") && element.attr("height").equals("")) {
                            element.attr("style", "width: 100%;");
                        }

                        String widthStr = element.attr("width");
                        String heightStr = element.attr("height");

                        // When both sizes are plain integers after removing px and spaces, the
                        // iframe takes the width computed from the two Utils values and keeps its
                        // aspect ratio: 600 by 300 with a new width of 360 becomes 360 by 180.
                        if(!widthStr.equals("") && !heightStr.equals("")) {

                            widthStr = widthStr.replaceAll("px", "").replaceAll(" ", "");
                            heightStr = heightStr.replaceAll("px", "").replaceAll(" ", "");

                            int width, height;
                            try {
                                width = Integer.valueOf(widthStr);
                                height = Integer.valueOf(heightStr);
                            } catch (NumberFormatException e) {
                                continue; // a size that is not a plain number is left as it is
                            }
                            int newWidth = Math.round(Utils.getScreenShortestSide() / Utils.getDensityMultiplier() - 16f * Utils.getDensityMultiplier());
                            int newHeight = Math.round(height * (newWidth * 1f / width));
                            element.attr("width", String.valueOf(newWidth));
                            element.attr("height", String.valueOf(newHeight));
                        }
                    }

                    // Copies a dir attribute from the original head so right-to-left pages keep
                    // their direction.
                    setTextDirection(mDoc, doc);

                    mArticle = new Article(mUrl, doc);
                    // Saving is skipped if an interrupt arrived during composition; mArticle is
                    // set either way.
                    if(!Thread.interrupted()) {
                        OfflineArticleHandler.getInstance(getContext()).saveHtmlOnThisThread(mUrl, doc, true);
                    }
                } else {
                    Article article = new Article(mUrl, null);
                    ArticleComposedEvent articleComposedEvent = new ArticleComposedEvent(article);
                    EventBus.getDefault().post(articleComposedEvent);
                }
            }
        }

        /**
         * Used when the container has loose text of its own: child nodes are gathered into
         * paragraphs split at br and blank nodes, with hr kept as its own element. The last child
         * is always appended and flushed. Example: "First line.", br, "Second line." gives two p
         * elements, each with class my_own_class.
         */
        private Elements parseContentDiv(Element contentDiv) {
            Elements elements = new Elements();
            Element p;
            List<Node> contentDivChildren = contentDiv.childNodes();
            StringBuilder sb = new StringBuilder();
            int ownTextLines = 0;

            for (Node childNode : contentDivChildren) {
                String nodeString = childNode.toString();
                if (nodeString.equals("<hr>")) {
                    p = new Element(Tag.valueOf("hr"), "");
                    elements.add(p);
                } else if (nodeString.equals("<br>") || nodeString.equals("") || nodeString.equals(" ") || contentDivChildren.indexOf(childNode) == contentDivChildren.size() - 1) {
                    if (contentDivChildren.indexOf(childNode) == contentDivChildren.size() - 1) {
                        sb.append(nodeString);
                    }
                    if (sb.length() != 0) {
                        if (sb.toString().charAt(0) == '<' && ownTextLines == 1) { // a single collected node starting with a tag is parsed as an element
                            p = newElement(sb.toString());
                        } else {
                            p = new Element(Tag.valueOf("p"), "").append(sb.toString());
                        }
                        sb.setLength(0);
                        ownTextLines = 0;
                        p.addClass("my_own_class");
                        elements.add(p);
                    } else {
                        continue;
                    }
                } else {
                    // Nodes of up to two characters are dropped rather than collected.
                    if (nodeString.length() > 2) {
                        sb.append(nodeString);
                        ownTextLines++;
                    }
                }
            }
            return elements;
        }

        @NonNull
        private Element newElement(String nodeString) {
            Element p;
            Element element = Parser.htmlParser().parseInput(nodeString, "");
            element.addClass("my_own_class");
            Elements all = element.getAllElements();
            // A node that yields no element, such as a comment, becomes a paragraph like other text.
            p = all.size() > 4 ? all.get(4) : new Element(Tag.valueOf("p"), "").append(nodeString);
            return p;
        }

        /**
         * Flattens a container into a list of content elements by recursion: media, inline and
         * text tags are kept whole, tables only when they hold no div, and any other child is
         * descended into only if it holds media, an h1 or enough text.
         */
        private Elements composeArticle(Element articleParent) {
            final Elements articleElements = new Elements();
            Elements children;
            if(articleParent.ownText().length() > 3) {
                children = parseContentDiv(articleParent);
            } else {
                children = articleParent.children();
            }

            for (Element child : children) {

                if(child.equals(articleParent)) {
                    continue;
                }

                Element parent = child.parent();
                if(parent != null) {
                    String className = parent.className();
                }

                boolean containsImg = false;
                boolean enoughTextPerChild = false;

                if((child.select("img,amp-img, picture, iframe")).size() > 0) {
                    containsImg = true;
                }

                // childrenCount subtracts all descendant br and span elements from the direct
                // children and is floored at 1 to avoid dividing by zero.
                int imgsCount = child.select("img, amp-img, picture").size();

                int brCount = child.select("br").size();
                int spans = child.select("span").size();
                int childrenCount = child.children().size();
                childrenCount = childrenCount - brCount - spans;
                if(childrenCount <= 0) {
                    childrenCount = 1;
                }

                if(childrenCount > 0) {
                    int sizeOfLinksText = calculateOwnText(child.select("a"));
                    int sizeOfWholeText = child.text().length();
                    // Integer test of text per child, counting each image as 100 characters: 200
                    // characters with 50 in links, one image and 3 children gives (150 + 100) / 3
                    // = 83 > 30.
                    if(((sizeOfWholeText - sizeOfLinksText + imgsCount*100)/childrenCount) > 30) {
                        enoughTextPerChild = true;
                    }
                }

                switch (child.tagName()) {
                    case "hr":
                    case "iframe":
                    case "amp-img":
                    case "img":
                        articleElements.add(child);
                        continue;
                    // Only the first img of a picture is kept; its parent is still the picture,
                    // which changeSrcToPlaceHolder reads for source elements.
                    case "picture":
                        Element picture = child.select("img").first();
                        if (picture != null) {
                            articleElements.add(picture);
                        }
                        continue;
                    case "h1":
                    case "h2":
                    case "h3":
                    case "h4":
                    case "h5":
                    case "h6":
                    case "cite":
                    case "i":
                    case "b":
                    case "mark":
                    case "small":
                    case "del":
                    case "ins":
                    case "sub":
                    case "sup":
                    case "strong":
                    case "q":
                    case "blockquote":
                    case "em":
                    case "ul":
                    case "ol":
                    case "p":
                    case "figcaption":
                    case "pre":
                    case "code":
                    case "span":
                    case "a":
                        // Text tags with neither text nor media fall through to the descent check
                        // below.
                        if (child.hasText() || containsImg) {
                            articleElements.add(child);
                            continue;
                        }
                        break;
                    case "td":
                    case "tbody":
                    case "tr":
                    case "table":
                        boolean containsDiv = (child.select("div")).size() > 0;
                        // Table parts containing a div are not kept whole but descended into when
                        // the check below allows it.
                        if ((child.hasText() || containsImg) && !containsDiv) {
                            articleElements.add(child);
                            continue;
                        }
                        break;
                    default:
                        break;
                }

                // Children failing all three tests are dropped along with their whole subtree.
                if (!containsImg && child.select("h1").size() <= 0 && !enoughTextPerChild) {
                    continue;
                }

                Elements childElements = composeArticle(child);

                articleElements.addAll(childElements);
            }

            return articleElements;
        }



        /**
         * Finds the real image address and moves it into my-own-ar-src, leaving src on a bundled
         * placeholder; an image with no address is removed.
         */
        private void changeSrcToPlaceHolder(Element image) {

            String newSrc = null;

            Element parent = image.parent();
            // Inside a picture, the first source's srcset or data-srcset supplies the address up
            // to its first space, e.g. "a.jpg 1x, b.jpg 2x" gives a.jpg; a value without a space
            // is ignored.
            if(parent.tag().toString().equals("picture")){
                Element source = parent.select("source").first();
                if(source != null) {
                    String srcset = source.attr("srcset");

                    if(TextUtils.isEmpty(srcset)) {
                        srcset = source.attr("data-srcset");
                    }

                    if (!TextUtils.isEmpty(srcset) && srcset.contains(" ")) {
                        int separator = srcset.indexOf(" ");
                        newSrc = srcset.substring(0, separator);
                    }
                }
            }

            if(newSrc == null) {
                Attributes attributes = image.attributes();

                String src = image.attr("src");

                if(!TextUtils.isEmpty(src) && src.startsWith("data:image")) {
                    image.removeAttr("src"); //it's stub base64 picture. We'll have to find real src
                    src = null;
                }

                // Each non-empty attribute whose name contains src is removed, and the first one
                // met supplies the address, e.g. data-src.
                if (TextUtils.isEmpty(src)) {
                    for (Attribute attribute : attributes) {
                        if(attribute.getKey().contains("src")) {
                            if (!TextUtils.isEmpty(attribute.getValue())) {
                                if(TextUtils.isEmpty(src)) {
                                    // a srcset-style list gives its first address
                                    src = attribute.getValue().trim().split("\\s+")[0];
                                }
                                image.removeAttr(attribute.getKey());
                            }
                        }
                    }
                }
                // data-lazy has no src in its name, so it is still present as the last fallback.
                if(TextUtils.isEmpty(src)) {
                    src = image.attr("data-lazy");
                }
                newSrc = src;
            }

            if(TextUtils.isEmpty(newSrc)) {
                image.remove();
            } else {
                // Relative addresses such as /img/a.jpg are joined with mUrl through java.net.URL;
                // if that fails the image keeps its current attributes and gets no placeholder.
                if(!newSrc.startsWith("file:///android_asset")) {
                    try {
                        URI uri = new URI(newSrc);
                        if (!uri.isAbsolute()) {
                            newSrc = new URL(new URL(mUrl), newSrc).toString();
                        }
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), "Error while constructing src for image " + newSrc, e);
                        return;
                    }
                }
                image.attr("src", "file:///android_res/drawable/placeholder_img.png");
                image.attr("my-own-ar-src", newSrc);
                // The class becomes the decimal hashCode of the address, so images with the same
                // address share a class.
                image.attr("class", String.valueOf(newSrc.hashCode()));
            }
        }

        private void clearSizeAttributes(Element image) {
            image.removeAttr("width");
            image.removeAttr("height");
        }

        private void clearStyle(Element element) {
            if(!element.tagName().equals("pre")) {
                element.removeAttr("style");
            }
        }

        private void setTextDirection(Document oldDoc, Document newDoc) {
            // Only the head's dir is read; a dir set on the original body is not copied.
            String dir = oldDoc.head().attr("dir");
            if(!TextUtils.isEmpty(dir)) {
                newDoc.head().attr("dir", dir);
                newDoc.body().attr("dir", dir);
            }
        }

        /**
         * Pairs a container with the own-text length summed for it; equals and hashCode use only
         * the element, so indexOf finds the entry for the same container whatever its length.
         */
        private class MeasuredParent implements Comparable<MeasuredParent> {

            private Element mParent;
            private int mLength;

            MeasuredParent(Element parent) {
                mParent = parent;
                mLength = 0;
            }

            public Element getParent() {
                return mParent;
            }

            public int getLength() {
                return mLength;
            }

            public MeasuredParent setLength(int length) {
                mLength = length;
                return this;
            }

            @Override
            public int compareTo(MeasuredParent another) {
                return another.getLength() - mLength;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                MeasuredParent that = (MeasuredParent) o;

                return mParent.equals(that.getParent());
            }

            @Override
            public int hashCode() {
                return mParent.hashCode();
            }

            @Override
            public String toString() {
                return mParent.tag() + " " + mLength;
            }
        }

    }

}
