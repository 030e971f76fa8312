/*
 * Downloads a web page, finds the block that holds its article, and saves a new, simpler HTML page
 * that contains only that article for offline reading. findArticle loads the page twice with jsoup
 * (the first load only collects cookies for the second), follows one meta-refresh redirect, and
 * then tries the itemprop, article-tag, id and coefficient searches in that order until one
 * returns a container. The chosen container is cleaned, flattened into a list of content blocks by
 * composeArticle, wrapped into a new document by getDocument, and then images and iframes are
 * rewritten before OfflineArticleHandler saves it. The fields mUrl, mDoc, mParsedDocument and
 * mTitle carry state between these steps, so findArticle must run before removeImageElement, which
 * needs mParsedDocument. Thread.interrupted() is checked at several points, and each check also
 * clears the thread's interrupt flag.
 */
package com.mirero.articlereader;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.mirero.articlereader.Events.ErrorEvent;
import com.squareup.picasso.Picasso;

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

/**
 * Finds an article on page and composes new html page just for article.
 */

public class ArticleFinder {

    /**
     * Url to load the html page.
     */
    private String mUrl = null;
    /**
     * Page's initial html document.
     */
    private Document mDoc;
    /**
     * Html document composed from the filtered article elements.
     */
    private Document mParsedDocument;
    /**
     * Extracted article title.
     */
    private String mTitle;

    /**
     * Read only by the catch blocks of findArticle: while it is true, a failed load posts no
     * ErrorEvent and logs nothing.
     */
    boolean interrupted;

    /**
     * Compares elements by their text.
     */
    private final Comparator<Element> mElementLengthComparator = new Comparator<Element>() {
        // Orders elements by String.compareTo on their full text, which is dictionary order and
        // not length, so "apple pie" sorts before "b" whatever the lengths.
        @Override
        public int compare(Element lhs, Element rhs) {
            return lhs.text().compareTo(rhs.text());
        }
    };

    /**
     * The address is not checked here; findArticle validates it first and reports a bad address
     * through its IOException branch.
     */
    public ArticleFinder(String url) {
        mUrl = url;
    }

    /**
     * Analyze html page and extract the article container element.
     * Compose new html document, which contains only article parts
     * and save it offline.
     */
    public void findArticle() {
        Element articleParent;
        try {
            // Parses the address only to validate it: a MalformedURLException is an IOException,
            // so a bad address ends in the error event below without any network call.
            new URL(mUrl);
            // getting first html.
            Connection.Response response = Jsoup.connect(mUrl).
                    followRedirects(true)
                    .userAgent("Mozilla/5.0 (compatible; Snacktory; +https://flynxapp.com)").execute();
            // final page html.
            mDoc = Jsoup.connect(mUrl)
                    .cookies(response.cookies())
                    .timeout(20000)
                    .followRedirects(true)
                    .userAgent("Mozilla/5.0 (compatible; Snacktory; +https://flynxapp.com)")
                    .get();
            // The history entry is keyed by the address as given, but its title comes from the
            // second, cookie-bearing load.
            History.getInstance().updateItemTitle(mUrl, mDoc.title());
            // A meta tag with http-equiv="refresh" means the page redirects in the browser, which
            // jsoup's followRedirects does not handle; only the first such tag is followed, and
            // only once.
            Elements redirectMetas = mDoc.getElementsByAttributeValue("http-equiv", "refresh");
            if (redirectMetas.size() > 0){
                // The null check below covers a content attribute that yields no address, in which
                // case the refresh tag is ignored and the current page is used.
                String url = Utils.findUrl(redirectMetas.first().attr("content"));
                if (url != null) {
                    new URL(url);
                    // This reload sends no cookies, unlike the main load above.
                    mDoc = Jsoup.connect(url).timeout(20000)
                            .followRedirects(true).userAgent("Mozilla/5.0 (compatible; Snacktory; +https://flynxapp.com)").get();
                    // The bookmark moves from the old address to the redirect target, and mUrl is
                    // switched last so that image file keys, relative image paths and the saved
                    // page all use the new address.
                    History.getInstance().removeFromBookmarks(mUrl, true);
                    History.getInstance().addToBookmarks(url);
                    History.getInstance().updateItemTitle(url, mDoc.title());
                    mUrl = url;
                }
            }
            // Thread.interrupted() returns and also clears the flag, so an interrupt seen here
            // skips all parsing and saving without propagating further.
            if (!Thread.interrupted()) {
                /*
                    4 methods: by itemProp, by tag (e.g. body-article),
                    by id and by coefficient of character count (looks for the largest parent of
                    elements with own text)
                 */
                // looking for elements with itemprop articleBody
                articleParent = findArticleByItemProp(mDoc);
                // Each search runs only if the ones before it found nothing, so a page with an
                // itemprop="articleBody" group never reaches the tag or id searches.
                if (articleParent == null) {
                    // looking for existing tag article
                    articleParent = findArticleByTag(mDoc);
                }
                if (articleParent == null) {
                    // try finding by id content
                    articleParent = findArticleById(mDoc);
                }
                // clean html
                if (articleParent != null) {
                    // When a container is already known, only its subtree is cleaned; otherwise
                    // the whole document is cleaned so that the coefficient search below measures
                    // text without menus, comments and other junk.
                    cleanHtml(articleParent);
                } else {
                    cleanHtml(mDoc);
                }
                // if this page has no specific structure, looking for article here
                Element body = mDoc.body();
                if ((articleParent == null) && (body != null)) {
                    // Runs on the already cleaned body and may return body itself when body holds
                    // the most own text.
                    articleParent = findArticleByCoefficient(body);
                }
                // creating final article document
                composeArticleAndPost(articleParent);
            }
        } catch (SocketTimeoutException timeout) {
            // The server did not answer in time: the load failed.
            if (!interrupted) {
                // SocketTimeoutException is a subclass of InterruptedIOException, so it must be
                // caught first; otherwise a timeout would be treated as an interrupt and no error
                // would be posted.
                EventBus.getDefault().postSticky(new ErrorEvent(mUrl));
            }
        } catch (InterruptedIOException ignored) {
            // Restores the interrupt flag that the I/O interruption consumed, so code further up
            // the thread can still see it.
            Thread.currentThread().interrupt();
        } catch (IOException ioe) {
            if (!interrupted) {
                // The event is posted sticky, so a subscriber that registers after the failure
                // still receives it.
                EventBus.getDefault().postSticky(new ErrorEvent(mUrl));
                Log.i(getClass().getSimpleName(), "Couldn't load string.", ioe);
            }
        }
    }

    /**
     * Paste needed html tags and compose final document.
     * @param articleElements filtered article elements
     * @param title article's theme
     * @return composed document
     */
    @NonNull
    private Document getDocument(Elements articleElements, String title) {
        // The result is the page title as an h1 at position 0 and the host as a small.sitename
        // element at position 1, followed by the article blocks; with a malformed mUrl only the h1
        // is added.
        Element titleElement = newElement("<h1></h1>");
        titleElement.text(title);
        articleElements.add(0, titleElement);
        try {
            String host = new URL(mUrl).getHost();
            Element element = newElement("<small class=\"sitename\"></small>");
            element.text(host);
            articleElements.add(1, element);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The blocks are serialized and parsed again as one HTML string, which gives a complete
        // document with its own html, head and body, detached from the source page.
        Document document = Parser.htmlParser().parseInput(articleElements.toString(), "");
        Element head = document.head();
        document.head().appendElement("title").text(title);
        // The page styling comes from a stylesheet in the app's files directory, linked by an
        // absolute file URL.
        head.append("<link id=css rel=\"stylesheet\" type=\"text/css\" " +
                "href=\"file:///data/user/0/com.mirero.articlereader/files/styles.css\">");
        document.body().attr("id", "booooooody");
        return document;
    }

    /**
     * This is a custom filter for html page.
     * Removes menus, comments, scripts and other junk elements.
     */
    private void cleanHtml(Element articleParent){
        // These are substrings, matched against the lowercased class and id only of elements with
        // at most 500 characters of text; for example class "share-bar" matches "shar".
        String[] junkClassNames  = new String[]
                {
                        "social", "footer", "shar", "posts", "topics", "aside", "newsletter",
                        "related", "ads", "banner", "hidden", "sidebar", "lates", "widget",
                };
        String[] junkTags  = new String[]
                {
                        "footer", "svg", "video", "form",
                };
        // getAllElements lists the root first, so the loop starts at 1 to never remove
        // articleParent itself. The list is a snapshot: after an element is removed, its
        // descendants are still visited, but they are no longer in the document.
        Elements hopefullyArticle = articleParent.getAllElements();
        Element currentElement;
            for (int i=1; i<hopefullyArticle.size(); i++){
                boolean markAsNeedRemoving = false;
                boolean isRemoved = false;
                currentElement = hopefullyArticle.get(i);
                // Body is never removed. Any other element whose class contains "modal" skips all
                // further checks and is removed by the final else branch.
                if (!currentElement.tagName().equals("body") && !currentElement.className().toLowerCase().contains("modal")){
                    String[] removeForSureTags = new String[]{"modal", "script", "meta"};

                    for (String removeForSureTag : removeForSureTags) {
                        if (currentElement.tagName().equals(removeForSureTag)) {
                            currentElement.remove();
                            isRemoved = true;
                            break;
                        }
                    }
                    if (!isRemoved){
                        // A menu or navigation block is removed when its link text is more than
                        // half of its total text; for example 100 characters with 60 in links
                        // gives 40 < 60, so it is removed, while 40 in links gives 60 < 40, false,
                        // so it is kept.
                        if (currentElement.className().toLowerCase().contains("menu") ||
                                currentElement.className().toLowerCase().contains("navigation")){
                            int currentTextLenth = currentElement.text().length();
                            int linksTextsLength = 0;
                            Elements linkElements = currentElement.select("a");
                            for (Element linkElement : linkElements) {
                                linksTextsLength += linkElement.ownText().length();
                            }
                            if (currentTextLenth - linksTextsLength < linksTextsLength){
                                currentElement.remove();
                                // Skips the later checks for this element because it is already
                                // gone.
                                continue;
                            }
                        }
                        String currentTag = currentElement.tagName();
                        for (String junkTag : junkTags) {
                            // Tags such as footer or form count as junk only when they hold under
                            // 500 characters, so a large form-wrapped article body survives.
                            if (currentTag.equals(junkTag) && currentElement.text().length() < 500) {
                                markAsNeedRemoving = true;
                                break;
                            }
                        }
                        String currentClassName = currentElement.className().toLowerCase();
                        // This id test is case-sensitive, unlike the class tests, which use the
                        // lowercased class name.
                        if (currentElement.id().contains("comment")) {
                            markAsNeedRemoving = true;
                        }
                        if (currentClassName.contains("comment")) {
                            boolean containInnerDivs = (currentElement.select("div").size() > 0);
                            boolean containCommentClassElements =
                                    currentElement.getElementsByAttributeValueContaining("class", "comment")
                                            .size() > 0;
                            // classNames() counts space-separated classes, so class "comment"
                            // alone gives 1 and is marked, while "comment reply" gives 2 and
                            // depends on the other condition.
                            boolean containOneClass =  currentElement.classNames().size() <= 1;
                            if ((!containCommentClassElements && containInnerDivs) ||
                                    containOneClass) {
                                markAsNeedRemoving = true;
                            }
                        }
                        if (markAsNeedRemoving) {
                            currentElement.remove();
                        } else if (currentElement.text().length() <= 500) {
                            String currentId = currentElement.id().toLowerCase();
                            for (String junkClassName : junkClassNames) {
                                if (currentClassName.contains(junkClassName) ||
                                        currentId.contains(junkClassName)) {
                                    markAsNeedRemoving = true;
                                    break;
                                }
                            }
                            if (markAsNeedRemoving) {
                                currentElement.remove();
                            }
                        }
                    }
                } else if (!currentElement.tagName().equals("body")) {
                    currentElement.remove();
                }
            }
    }

    /**
     * Looks for elements with itemprop articleBody that share one parent.
     * @param body html body
     * @return article element
     */
    private Element findArticleByItemProp(Element body) {
        // Returns the shared parent only when every articleBody element sits directly under the
        // same element; one match under a different parent makes the whole search return null.
        Elements articleBodyElements = body
                .getElementsByAttributeValue("itemprop", "articleBody");
        if (articleBodyElements.size() > 0) {
            Element parent = articleBodyElements.first().parent();
            for (Element articleBodyElement : articleBodyElements) {
                if (articleBodyElement.parent().equals(parent)) {
                    continue;
                }
                return null;
            }
            return parent;
        }
        return null;
    }

    /**
     * Looks for single element with id "content".
     * @param body html body
     * @return element or null
     */
    private Element findArticleById(Element body) {
        // An id that occurs more than once is treated as ambiguous and gives null.
        Elements articleBodyElements = body
                .getElementsByAttributeValue("id", "content");
        Element articleElement = null;
        if (articleBodyElements.size() > 1) {
            return articleElement;
        } else if (articleBodyElements.size() > 0) {
            articleElement = articleBodyElements.first();
            // The select runs on the matched element and all its descendants, so this sums the
            // text of every link inside the candidate.
            Elements linkElements = articleBodyElements.select("a");
            int length = 0;
            for (Element linkElement : linkElements) {
                length += linkElement.text().length();
            }
            // Needs at least 500 characters of non-link text; for example 700 characters with 300
            // of them in links leaves 400 and gives null.
            if (articleElement.text().length() - length < 500) {
                articleElement = null;
            }
        }
        return articleElement;
    }

    /**
     * Looks for the container with the most text in long text blocks
     * and returns its parent.
     * @param body html body
     * @return article element or null
     */
    private Element findArticleByTextLength(Element body) {
        // Selects elements whose own text contains a full stop, with text from child elements not
        // counted.
        Elements allTextElement = body.getElementsContainingOwnText(".");
        List<MeasuredParent> measuredParents = new LinkedList<>();
        for (Element textBlock : allTextElement){
            // Only blocks with at least 80 own characters count. Headings h1 and anything whose
            // class, or whose parent's class, contains "comment" are skipped.
            if ((textBlock.ownText().length() >= 80) && !textBlock.tagName().equals("h1") &&
                    !textBlock.className().contains("comment") && !textBlock.parent().className().contains("comment")){
                int ownTextLength = textBlock.ownText().length();
                Element parent = textBlock;
                // Climbs to the nearest div, article, noindex or body; a block that is itself a
                // div stops at once.
                while (!parent.tagName().equals("div") && !parent.tagName().equals("article") &&
                        !parent.tagName().equals("noindex") && !parent.tagName().equals("body")){
                    parent = parent.parent();
                }
                if (!parent.tagName().equals("noindex") && !parent.tagName().equals("body") &&
                        !parent.attr("style").equals("display:none;")) {
                    MeasuredParent measuredParent = new MeasuredParent(parent);
                    // indexOf uses MeasuredParent.equals, which compares the wrapped elements, so
                    // text from several blocks in one container adds to one entry.
                    int positionOfMeasuredParent = measuredParents.indexOf(measuredParent);
                    if (positionOfMeasuredParent < 0) {
                        measuredParents.add(measuredParent);
                        measuredParent.setLength(ownTextLength);
                    } else {
                        MeasuredParent measuredParentFromList = measuredParents.get(positionOfMeasuredParent);
                        measuredParentFromList.setLength((measuredParentFromList.getLength() + ownTextLength));
                    }
                }
            }
        }
        Element articleElement;
        int numberOfParents = measuredParents.size();
        if (numberOfParents == 0){
            articleElement = null;
        } else {
            // MeasuredParent sorts by descending length, so index 0 is the container with the most
            // counted text, and the result is its parent, not the container itself.
            Collections.sort(measuredParents);
            MeasuredParent measuredParent = measuredParents.get(0);
            articleElement = measuredParent.getParent().parent();
        }
        return articleElement;
    }

    /**
     * Measures every element that has any own text, with no full-stop or length limit, and picks
     * the container with the most own text. It then tries to widen that choice to ancestors that
     * add much text for little extra markup.
     */
    private Element findArticleByCoefficient(Element body) {
        Elements allTextElement = new Elements();
        Elements allParsedElements = body.getAllElements();
        for (Element element : allParsedElements) {
            if (element.ownText().length() > 0) {
                allTextElement.add(element);
            }
        }
        List<MeasuredParent> measuredParents = new LinkedList<>();
        for (Element textBlock : allTextElement){
            if (!textBlock.tagName().equals("h1")) {
                int ownTextLength = textBlock.ownText().length();
                Element parent = textBlock;
                while (!parent.tagName().equals("div") && !parent.tagName().equals("article") &&
                        !parent.tagName().equals("body") &&
                        !parent.tagName().equals("noindex") && !parent.tagName().equals("body")){
                    parent = parent.parent();
                }
                // Unlike findArticleByTextLength, body is accepted as a container here, so pages
                // without div or article wrappers still give a result.
                if (!parent.tagName().equals("noindex") && !parent.attr("style").equals("display:none;")) {
                    MeasuredParent measuredParent = new MeasuredParent(parent);
                    int positionOfMeasuredParent = measuredParents.indexOf(measuredParent);
                    if (positionOfMeasuredParent < 0) {
                        measuredParents.add(measuredParent);
                        measuredParent.setLength(ownTextLength);
                    } else {
                        MeasuredParent measuredParentFromList = measuredParents.get(positionOfMeasuredParent);
                        measuredParentFromList.setLength((measuredParentFromList.getLength() + ownTextLength));
                    }
                }
            }
        }
        Element articleElement;
        int numberOfParents = measuredParents.size();
        if (numberOfParents == 0){
            articleElement = null;
        } else {
            Collections.sort(measuredParents);
            MeasuredParent measuredParent = measuredParents.get(0);
            // Walks up from the best container, comparing each ancestor with the one below it.
            // Each ancestor whose coefficient exceeds 25 becomes the new answer, and the walk ends
            // at body.
            articleElement = measuredParent.getParent();
            Element currentDiv = articleElement;
            int currentDivLength = calculateOwnText(currentDiv.getElementsContainingOwnText("."));
            Elements parents = currentDiv.parents();
            for (Element parent : parents) {
                // parents() lists the nearest ancestor first. Skipping index 0 while currentDiv
                // stays the container means the first comparison is between the grandparent and
                // the container.
                if (parents.indexOf(parent) == 0) {
                    continue;
                }
                if (!parent.tagName().equals("body")) {
                    int parentLength = calculateOwnText(parent.getElementsContainingOwnText("."));
                    int differenceInOwnText = parentLength - currentDivLength;
                    int differenceInOwnTextElements = Math.max(1, parent.getElementsContainingOwnText(".").size() -
                            currentDiv.getElementsContainingOwnText(".").size());
                    int differenceInElements = parent.getAllElements().size() - currentDiv.getAllElements().size();
                    // The coefficient is the extra own text per extra text element, damped once
                    // the ancestor adds more than 25 elements; for example 2000 extra characters
                    // over 10 extra text elements with 50 extra elements gives 2000 / 10 / max(2,
                    // 1) = 100, which is over 25, so the ancestor is adopted.
                    float coefficient = (differenceInOwnText * 1f / differenceInOwnTextElements /
                            Math.max(0.04f * differenceInElements, 1f));
                    if (coefficient > 25f) {
                        articleElement = parent;
                    }
                    // currentDiv moves up even when the ancestor is rejected, so each step
                    // measures only what that single level adds.
                    currentDiv = parent;
                    currentDivLength = parentLength;
                } else {
                    return articleElement;
                }
            }
        }
        return articleElement;
    }

    /**
     * Sums only own text, so text in nested elements that both appear in the list is counted once
     * per element, not again through the parent.
     */
    private int calculateOwnText(Elements elements) {
        int parentLength = 0;
        for (Element element : elements) {
            parentLength += element.ownText().length();
        }
        return parentLength;
    }

    /**
     * Looks for an html article tag with enough text.
     * @param body html body
     * @return article tag or null
     */
    private Element findArticleByTag(Element body) {
        // Sorts article elements by descending total text length and takes the longest; an outer
        // article always counts its nested article's text as well.
        Elements articleElements = body.select("article");
        if (articleElements.size() > 0) {
            Collections.sort(articleElements, new Comparator<Element>() {
                @Override
                public int compare(Element lhs, Element rhs) {
                    return rhs.text().length() - lhs.text().length();
                }
            });
            Element element = articleElements.first();
            // The longest article must hold more than 600 characters, or the search gives null and
            // the id search is tried.
            boolean lengthIsBigEnough = element.text().length() > 600;
            if (element != null && lengthIsBigEnough) {
                return element;
            }
        }
        return null;
    }

    /**
     * Collect filtered article elements and compose
     * final html page with the help of
     * @see #getDocument(Elements, String).
     * @param articleParent parent element with article parts
     */
    private void composeArticleAndPost(Element articleParent){
        // Does nothing when no container was found or the thread was interrupted, so nothing is
        // saved and mTitle and mParsedDocument stay unset.
        if (!Thread.interrupted() && articleParent != null){
            // Every header inside the container is removed, together with its contents.
            Elements downloadAppBar = articleParent.select("header");
            if (downloadAppBar.size() > 0){
                downloadAppBar.remove();
            }
            Elements noIndexes = articleParent.select("noindex");
            // Removes from last to first, so a nested noindex is removed before the one that
            // contains it.
            for (int i = noIndexes.size(); i>0; i--){
                noIndexes.get(i-1).remove();
            }
            String bookmarksTitleUpdated = mDoc.title();
            Elements elements = articleParent.select("h1");
            if (elements.size() > 0) {
                Element element = elements.get(0);
                String text = element.text();
                String textWithoutNbsp = text.replace('\u00A0', ' ');
                String titleWithoutNbsp = bookmarksTitleUpdated.replace('\u00A0', ' ');
                // If the first h1 also appears inside the page title (non-breaking spaces treated
                // as spaces), the shorter h1 text becomes the title. The h1 is removed so that
                // getDocument's own h1 does not repeat it; for example title "Big News - Site" and
                // h1 "Big News" give "Big News".
                if (titleWithoutNbsp.contains(textWithoutNbsp))
                {
                    bookmarksTitleUpdated = text;
                    element.remove();
                }
            }
            mTitle = bookmarksTitleUpdated;

            Elements contentBlocks = composeArticle(articleParent);
            // Trailing blocks with no text are dropped until the first image or text-bearing
            // block; an empty iframe at the end is dropped as well, since only img is exempt.
            for (int i=contentBlocks.size(); i>0; i--){
                Element lastElement = contentBlocks.get(i-1);
                if (!lastElement.tagName().equals("img") && lastElement.text().length() <= 0){
                    contentBlocks.remove(lastElement);
                } else {
                    break;
                }
            }
            mParsedDocument = getDocument(contentBlocks, mTitle);
            setTextDirection(mDoc, mParsedDocument);
            // For each image, the real address is stashed and a placeholder is shown, then the
            // image is downloaded. An image that changeSrcToPlaceHolder removes or leaves without
            // my-own-ar-src is skipped by loadImage.
            Elements images = mParsedDocument.select("img, amp-img");
            for (Element element : images) {
                changeSrcToPlaceHolder(element);
                clearSizeAttributes(element);
                loadImage(element);
            }
            // Inline styles are stripped from every element except pre. This happens before the
            // iframe loop, so the width style added there is kept.
            Elements allElements = mParsedDocument.getAllElements();
            for (Element element : allElements) {
                clearStyle(element);
            }
            Elements iframes = mParsedDocument.select("iframe");
            for (Element iframe : iframes) {
                // Percentage sizes cannot be scaled to pixels, so they are dropped, and an iframe
                // left with no size gets a full-width style instead.
                if (iframe.attr("height").contains("%")) {
                    iframe.removeAttr("height");
                }
                if (iframe.attr("width").contains("%")) {
                    iframe.removeAttr("width");
                }
                if (iframe.attr("width").equals("") && iframe.attr("height").equals("")) {
                    iframe.attr("style", "width: 100%;");
                }
                String widthAttr = iframe.attr("width");
                String heigthAttr = iframe.attr("height");
                if (!widthAttr.equals("") && !heigthAttr.equals("")) {
                    widthAttr = widthAttr.replace("px", "");
                    heigthAttr = heigthAttr.replace("px", "");
                    widthAttr = widthAttr.replaceAll("px", "");
                    widthAttr = widthAttr.replaceAll(" ", "");
                    heigthAttr = heigthAttr.replaceAll("px", "");
                    heigthAttr = heigthAttr.replaceAll(" ", "");
                    int oldWidth, oldHeight;
                    try {
                        oldWidth = Integer.valueOf(widthAttr);
                        oldHeight = Integer.valueOf(heigthAttr);
                    } catch (NumberFormatException ignored) {
                        continue; // a size that is not a plain number is left as it is
                    }
                    // The target width is the screen's shortest side in density-independent units
                    // minus 16 times the multiplier, and the height keeps the aspect ratio; with
                    // 1080 and 3 that is 360 - 48 = 312, and a 640x360 frame becomes 312x176 (360
                    // x 0.4875 = 175.5, rounded).
                    int resultWidth = Math.round(Utils.getScreenShortestSide() /
                            Utils.getDensityMultiplier() - 16 * Utils.getDensityMultiplier());
                    float coeff = resultWidth * 1f / oldWidth;
                    int resultHeight = Math.round(oldHeight * coeff);
                    iframe.attr("width", String.valueOf(resultWidth));
                    iframe.attr("height", String.valueOf(resultHeight));
                }
            }
            // A second interrupt check just before saving, so a cancel during image downloads
            // prevents the page from being written.
            if (!Thread.interrupted()){
                OfflineArticleHandler.getInstance(MyApplication.getAppContext()).saveHtmlOnThisThread(mUrl, mParsedDocument, false);
            }

        }
    }

    /**
     * Splits a container that mixes loose text and tags into blocks. Separators are br, empty or
     * single-space nodes and the last node, and each hr becomes its own block; for example "Hello
     * ", <b>world</b>, <br> gives one p holding "Hello <b>world</b>".
     */
    private Elements parseContentDiv(Element element) {
        Elements elements = new Elements();
        List<Node> nodes = element.childNodes();
        Element currentElement;
        StringBuilder elementBuilder = new StringBuilder();
        int numberOfTextNodes = 0;
        for (Node node : nodes) {
            String nodeAsString = node.toString();
            if (nodeAsString.equals("<hr>")){
                currentElement = new Element(Tag.valueOf("hr"), "");
                elements.add(currentElement);
                continue;
            } else if (nodeAsString.equals("<br>") || nodeAsString.equals("") ||
                    nodeAsString.equals(" ") || (nodes.indexOf(node) == nodes.size()-1)){
                if (nodes.indexOf(node) == nodes.size() - 1) {
                    elementBuilder.append(nodeAsString);
                }
                if (elementBuilder.length() != 0) {
                    // A buffer made of exactly one node that starts with a tag is parsed back into
                    // that element; anything else is wrapped in a new p.
                    if (elementBuilder.toString().charAt(0) == '<' &&
                            numberOfTextNodes == 1) {
                        currentElement = newElement(elementBuilder.toString());
                    } else {
                        currentElement = new Element(Tag.valueOf("p"), "")
                                .append(elementBuilder.toString());

                    }
                    elementBuilder.setLength(0);
                    numberOfTextNodes = 0;
                    currentElement.addClass("my_own_class");
                    elements.add(currentElement);
                }
            } else {
                // Nodes of two characters or fewer, such as stray punctuation or whitespace, are
                // dropped unless they are the last node.
                if (nodeAsString.length() > 2) {
                    elementBuilder.append(nodeAsString);
                    numberOfTextNodes++;
                }
            }
        }
        return elements;
    }

    /**
     * Parses an HTML fragment and returns its first element. In the parsed document's element
     * list, positions 0 to 3 are the document, html, head and body, so index 4 is the first
     * element in body.
     */
    private Element newElement(String code) {
        Document document = Parser.htmlParser().parseInput(code, "");
        document.addClass("my_own_class");
        Elements elements = document.getAllElements();
        // A node that yields no element, such as a comment, becomes a paragraph like other text.
        Element element = elements.size() > 4 ? elements.get(4) : new Element(Tag.valueOf("p"), "").append(code);
        return element;
    }

    /**
     * Browse through element's children and its' children.
     * Add usefull elements to new container
     * @param optimumArticleElement element with article.
     * @return composed list of elements with article.
     */
    private Elements composeArticle(Element optimumArticleElement){
        // Builds a flat list of content blocks by walking down from the container. Text-level,
        // heading, list and media elements are taken whole, and other elements are searched
        // recursively when they look like content.
        Elements articleElements = new Elements();
        boolean isAddedToList;
        boolean mayBeArticle;
        Elements children;
        // A container with more than 3 characters of loose own text is split with parseContentDiv
        // so that the loose text is kept; otherwise only its child elements are examined.
        if (optimumArticleElement.ownText().length() > 3) {
            children = parseContentDiv(optimumArticleElement);
        } else {
            children = optimumArticleElement.children();
        }
        for (Element child : children) {
            isAddedToList = false;
            if (!child.equals(optimumArticleElement)){

                String s = (child.parent() == null) ? "" : child.parent().className();

                boolean containingImages = child.select("img,amp-img, iframe").size() > 0;
                int imgNumber = child.select("img, amp-img").size();
                int brNumber = child.select("br").size();
                int spanNumber = child.select("span").size();
                // br and span descendants are not counted as separate children, and the count is
                // at least 1, so the division below never divides by zero.
                int childrenNumber = Math.max(child.children().size() - brNumber - spanNumber, 1);
                boolean enoughTextPerChild = true;
                if (childrenNumber > 0) {
                    int textsLength = child.text().length();
                    Elements linkElements = child.select("a");
                    int linksTextLength = 0;
                    for (Element linkElement : linkElements) {
                        linksTextLength += linkElement.ownText().length();
                    }
                    // Each image counts as 100 characters; for example 200 characters of text, 50
                    // of them in links, plus 1 image over 3 children gives (200 - 50 + 100) / 3 =
                    // 83, which is enough.
                    int avarageTextLenght = (textsLength - linksTextLength + imgNumber*100) / childrenNumber;
                    enoughTextPerChild = avarageTextLenght > 30;
                }
                switch (child.tagName()){
                    case "hr":
                        mayBeArticle = true;
                        break;
                    case "iframe":
                    case "img":
                    case "amp-img":
                        mayBeArticle = true;
                        break;
                    case "picture":
                        mayBeArticle = child.select("img").size() > 0;
                        if (mayBeArticle) {
                            // A picture block is replaced by its first img, so the image rewriting
                            // later treats it like any other image.
                            child = child.select("img").first();
                        }
                        break;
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
                        mayBeArticle = child.hasText() || containingImages;
                        break;
                    case "table":
                    case "td":
                    case "tbody":
                    case "tr":
                        // Table parts are taken whole only if they contain no div, so layout
                        // tables that wrap whole page sections are searched into instead.
                        mayBeArticle = (child.select("div").size() == 0) &&
                                (child.hasText() || containingImages);
                        break;
                    case "center":
                    // Containers are never taken whole, so the recursion below decides which of
                    // their parts are kept.
                    case "div":
                    case "article":
                        mayBeArticle = false;
                        break;
                    default:
                        mayBeArticle = false;
                }
                if (mayBeArticle){
                    articleElements.add(child);
                    isAddedToList = true;
                }
                // An element that was not taken is searched into only if it holds media, an h1 or
                // enough text per child; otherwise it and its whole subtree are dropped.
                if (!isAddedToList && (containingImages ||
                        (child.select("h1").size() > 0) || enoughTextPerChild)) {
                    articleElements.addAll(composeArticle(child));
                }
            }
        }
        return articleElements;
    }

    /**
     * Look for image's real source, keep it in an attribute
     * and show a placeholder instead.
     * @param imgBlock element with image
     */
    private void changeSrcToPlaceHolder(Element imgBlock) {
        // Looks for the image address in this order: the first srcset entry of a picture's first
        // source, then src unless it is a data: URI, then the first non-empty attribute whose name
        // contains "src", and finally data-lazy.
        String path = null;
        Element parent = imgBlock.parent();
        if (parent.tag().toString().equals("picture")) {
            Element sourceElement = parent.select("source").first();
            if (sourceElement != null) {
                String srcSet = sourceElement.attr("srcset");
                if (TextUtils.isEmpty(srcSet)) {
                    srcSet = sourceElement.attr("data-srcset");
                }
                if (!TextUtils.isEmpty(srcSet) && srcSet.contains(" ")) {
                    // A srcset such as "a.jpg 1x, b.jpg 2x" gives "a.jpg", the text before the
                    // first space.
                    int whitespacePosition = srcSet.indexOf(" ");
                    path = srcSet.substring(0, whitespacePosition);
                }
            }
        }
        if (path == null){
            Attributes attributes = imgBlock.attributes();
            path = imgBlock.attr("src");
            if (!TextUtils.isEmpty(path) && path.startsWith("data:image")) {
                imgBlock.removeAttr("src");
                path = null;
            }
            if (TextUtils.isEmpty(path)) {
                for (Attribute attr : attributes) {
                    // Every non-empty attribute whose name contains "src" is removed, not only the
                    // one used, so lazy-loading attributes cannot replace the placeholder later.
                    if (attr.getKey().contains("src")) {
                        if (!TextUtils.isEmpty(attr.getValue())) {
                            if (TextUtils.isEmpty(path)) {
                                // a srcset-style list gives its first address
                                path = attr.getValue().trim().split("\\s+")[0];
                            }
                            imgBlock.removeAttr(attr.getKey());
                        }
                    }
                }
            }
            if (TextUtils.isEmpty(path)) {
                path = imgBlock.attr("data-lazy");
            }
        }
        // An image with no address found is removed from the document.
        if (TextUtils.isEmpty(path)) {
            imgBlock.remove();
        } else {
            if (!path.startsWith("file:///android_asset")) {
                try {
                    URI uri = new URI(path);
                    if (!uri.isAbsolute()) {
                        path = new URL(new URL(mUrl), path).toString();
                    }
                } catch (Exception ex) {
                    Log.e(getClass().getSimpleName(), "Error while constructing src for image "+path, ex);
                    // On a bad address the image keeps its markup but gets no my-own-ar-src, so
                    // loadImage leaves it alone.
                    return;
                }
            }
            // The placeholder is shown until loadImage points src at the saved file. The real
            // address is kept in my-own-ar-src, which removeImageElement uses to find the image
            // again.
            imgBlock.attr("src", "file:///android_res/drawable/placeholder_img.png");
            imgBlock.attr("my-own-ar-src", path);
            imgBlock.attr("class", String.valueOf(path.hashCode()));
        }
    }

    private void clearSizeAttributes(Element element) {
        element.removeAttr("width");
        element.removeAttr("height");
    }

    private void clearStyle(Element element) {
        if (!element.tagName().equals("pre")){
            element.removeAttr("style");
        }
    }

    /**
     * Downloads the image, scales it down and saves it offline.
     * Too small images are removed from the document.
     * @param imgBlock element with image
     */
    private void loadImage(Element imgBlock) {
        // Image files are keyed by the hash of the page address and the hash of the image address,
        // which is the same key changeSrcPath uses.
        String path = imgBlock.attr("my-own-ar-src");
        if (!TextUtils.isEmpty(path)) {
            OfflineArticleHandler saveArticleHandler = OfflineArticleHandler.getInstance(MyApplication.getAppContext());
            File imageFile = saveArticleHandler.getFile(String.valueOf(mUrl.hashCode()), String.valueOf(path.hashCode()), false);
            if (!imageFile.exists()) {
                try {
                    // Picasso's get() downloads synchronously, so this call blocks the current
                    // thread once for every image that is not yet saved.
                    Bitmap bitmap = Picasso.with(MyApplication.getAppContext()).load(path).get();
                    int originalWidth = bitmap.getWidth();

                    // Images smaller than 200x150 are treated as decoration and removed; larger
                    // ones are scaled down only when wider than the screen's shortest side.
                    if (bitmap.getWidth() >= 200 && bitmap.getHeight() >= 150) {
                        int resultHeight = Utils.calculateNewHeight(originalWidth, bitmap.getHeight());
                        int resultWidth = Utils.getScreenShortestSide();
                        if (originalWidth > resultWidth) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, resultWidth, resultHeight, false);
                        }
                        // src is pointed at the file path before the bitmap is saved there.
                        changeSrcPath(imgBlock, path);
                        OfflineArticleHandler.getInstance(MyApplication.getAppContext()).
                                saveImage(mUrl, path, bitmap, false);
                    } else {
                        removeImageElement(true, path);
                    }

                } catch (IOException e) {
                    Log.e(getClass().getSimpleName(), "failed to load bitmap", e);
                    // With false, removeImageElement does nothing, so a failed download leaves the
                    // placeholder in place.
                    removeImageElement(false, path);
                }
            } else {
                changeSrcPath(imgBlock, path);
            }
        }
    }


    /**
     * Removes the image element from the parsed document if needed
     * and saves the html.
     * @param removeImageElement whether the image has to be removed.
     * @param path image url
     */
    public void removeImageElement(boolean removeImageElement, String path){
        // Removes the first image element with this address from the composed document and saves
        // the whole HTML again; with false, nothing happens.
        if (removeImageElement) {
            Elements elementsByAttributeValue = mParsedDocument.getElementsByAttributeValue("my-own-ar-src", path);
            elementsByAttributeValue.get(0).remove();
            OfflineArticleHandler.getInstance(MyApplication.getAppContext()).saveHtml(mUrl, mParsedDocument, false);
        }
    }

    /**
     * Builds the same file path that loadImage checks, so a saved image and its src always agree.
     */
    private void changeSrcPath(Element imgBlock, String path) {
        OfflineArticleHandler saveArticleHandler =
                OfflineArticleHandler.getInstance(MyApplication.getAppContext());
        File imageFile = saveArticleHandler.getFile(String.valueOf(mUrl.hashCode()), String.valueOf(path.hashCode()), false);
        String absolutePath = imageFile.getPath();
        imgBlock.attr("src", "file://" + absolutePath);
    }

    /**
     * Copies the dir attribute from the original head to both head and body, so right-to-left
     * pages keep their direction; without a dir attribute nothing is set.
     */
    private void setTextDirection(Document preview, Document parsedDocument) {
        String headDir = preview.head().attr("dir");
        if (!TextUtils.isEmpty(headDir)) {
            parsedDocument.head().attr("dir", headDir);
            parsedDocument.body().attr("dir", headDir);
        }
    }

    /**
     * Pairs a container element with the own text length added up for it. Equality and hashing use
     * only the element, so list lookups find an existing entry, and the natural order puts longer
     * containers first.
     */
    private class MeasuredParent implements Comparable<MeasuredParent> {

        private Element mParent;
        private int mLength;

        MeasuredParent(Element parent){
            mParent = parent;
            mLength = 0;
        }

        public Element getParent() {
            return mParent;
        }

        public int getLength() {
            return mLength;
        }

        /**
         * Returns this so that calls can be chained.
         */
        public MeasuredParent setLength(int length) {
            mLength = length;
            return this;
        }

        @Override
        public int compareTo(MeasuredParent another) {
            // Longer lengths sort first; for lengths 300 and 500, sorting puts 500 at index 0.
            return another.getLength() - mLength;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MeasuredParent that = (MeasuredParent) o;
            // Length is ignored, so two entries for the same container are equal however much text
            // each has counted.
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
