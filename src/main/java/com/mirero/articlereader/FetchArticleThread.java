/*
 * Downloads one web page on a background thread, picks out its article and saves a simplified copy
 * for offline reading. run() fetches the page and follows one meta-refresh. It then tries
 * container finders in a fixed order: itemprop articleBody, the longest <article>, and a single id
 * "content"; only when all three fail is the whole document cleaned and scored by text density.
 * composeArticleAndPost() flattens the container with composeArticle() and wraps the pieces in a
 * new document with title, host and stylesheet. It then swaps image sources for a placeholder,
 * stores each image and saves the HTML. The fields mUrl, mDoc, mParsedDocument and mTitle carry
 * state between these stages, and load failures post a sticky ErrorEvent on the default EventBus.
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
 * Each instance handles the one address given to its constructor. Interruption is checked between
 * stages, so a cancelled load stops without saving or posting a result.
 */
public class FetchArticleThread extends Thread {
    /**
     * Starts as the requested address and is replaced by a meta-refresh target when one is
     * followed. It then serves as the base for relative image addresses, as the host shown under
     * the title, and, through hashCode(), as the storage key for the saved HTML and images.
     */
    private String mUrl = null;
    /**
     * The raw fetched page. The cleanup and composing steps change it in place, and
     * composeArticleAndPost() reads its title.
     */
    private Document mDoc;
    /**
     * The output document built by getDocument(). Images are rewritten in it, and
     * removeImageElement() may delete elements from it before it is saved.
     */
    private Document mParsedDocument;
    /**
     * Set by composeArticleAndPost() to either the page title or the text of a matching first
     * <h1>.
     */
    private String mTitle;

    public FetchArticleThread(String url) {
        mUrl = url;
    }

    @Override
    public void run() {

        // Both fetches wait up to 20 * 1000 = 20 000 ms and follow HTTP redirects. jsoup's get()
        // downloads and parses in one call, so any network or parse failure lands in the catch
        // blocks below.
        try {
            new URL(mUrl); // a malformed address fails as an IOException, which posts an error
            // Check for redirect.
            mDoc = Jsoup.connect(mUrl).timeout(20 * 1000).userAgent("Mozilla/5.0 (compatible; Snacktory; +https://flynxapp.com)").followRedirects(true).get();
            // The history entry for the requested address gets the fetched page's title before any
            // meta-refresh is considered.
            History.getInstance().updateItemTitle(mUrl, mDoc.title());
            // Only the first refresh meta is used, and only one level is followed: a refresh meta
            // in the second page is ignored.
            Elements redirectMetas = mDoc.getElementsByAttributeValue("http-equiv", "refresh");
            if (redirectMetas.size() > 0) {
                // A null result from Utils.findUrl means no usable target, and the first page is
                // kept.
                String url = Utils.findUrl(redirectMetas.first().attr("content"));
                if (url != null) {
                    // Constructing the URL throws MalformedURLException, an IOException, for an
                    // unusable target, so it posts an error instead of fetching.
                    new URL(url);
                    mDoc = Jsoup.connect(url).timeout(20 * 1000).followRedirects(true).userAgent("Mozilla/5.0 (compatible; Snacktory; +https://flynxapp.com)").get();
                    // The bookmark moves from the old address to the new one before the title is
                    // written under the new address, so the later steps and the saved files all
                    // use the redirect target.
                    History.getInstance().removeFromBookmarks(mUrl, true);
                    History.getInstance().addToBookmarks(url);
                    History.getInstance().updateItemTitle(url, mDoc.title());
                    mUrl = url; // accept the redirect
                }
            }
            // Thread.interrupted() also clears the flag, so an interrupt consumed here is not seen
            // by later checks. Only interrupts arriving afterwards stop composeArticleAndPost().
            if (!Thread.interrupted()) {

                // Trying to find the article.

                Element articleContainer;
                // The first finder that returns non-null wins. The order runs from the most
                // explicit markup to the vaguest.
                articleContainer = findArticleByItemProp(mDoc);
                if (articleContainer == null) {
                    articleContainer = findArticleByTag(mDoc);
                }
                if (articleContainer == null) {
                    articleContainer = findArticleById(mDoc);
                }

                // Cleaning in either case.
                if (articleContainer != null) {
                    // With a container found, only that subtree is cleaned and the rest of mDoc is
                    // left as it is.
                    cleanHtml(articleContainer);
                } else {
                    // If we haven't found anything, clean the whole document.
                    cleanHtml(mDoc);
                }

                // mDoc.body() is read after cleanHtml(mDoc), so the density scoring below works on
                // the pruned tree.
                Element body = mDoc.body();

                // When there is no body, the container stays null and composeArticleAndPost()
                // saves nothing.
                if (articleContainer == null && body != null) {
                    articleContainer = findArticleByCoefficient(body);
                }

                composeArticleAndPost(articleContainer);
            }
        } catch (SocketTimeoutException e) {
            // The server did not answer in time: the load failed.
            if (!Thread.interrupted()) {
                // SocketTimeoutException extends InterruptedIOException, so this handler must stay
                // ahead of the next one; otherwise timeouts would be treated as interrupts and no
                // error would be posted. Because the event is sticky, a subscriber that registers
                // later still receives it.
                EventBus.getDefault().postSticky(new ErrorEvent(mUrl));
            }
        } catch (InterruptedIOException e) {
            // The thread has been interrupted.
            Thread.currentThread().interrupt();
        } catch (IOException ioe) {
            // This check also clears the interrupt flag. The event carries the current mUrl, which
            // may already be the redirect target.
            if (!Thread.interrupted()) {
                EventBus.getDefault().postSticky(new ErrorEvent(mUrl));
                Log.i(this.getClass().getSimpleName(), "Couldn't load string.", ioe);
            }
        }
    }

    /**
     * The Elements list passed in is modified: an <h1> holding the title goes in at index 0 and a
     * <small class="sitename"> holding the host of mUrl goes in at index 1. The whole list is then
     * serialised and parsed again, so the result holds new nodes that are not connected to mDoc.
     * If mUrl cannot be parsed, the host line is left out and the page is still built.
     */
    @NonNull
    private Document getDocument(Elements elements, String title) {

        Element h1Element = newElement("<h1></h1>");
        h1Element.text(title);
        elements.add(0, h1Element);

        try {
            String siteName = new URL(mUrl).getHost();
            Element siteNameElement = newElement("<small class=\"sitename\"></small>");
            siteNameElement.text(siteName);
            elements.add(1, siteNameElement);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // An empty base URI means jsoup resolves no relative links in the new document. Image
        // addresses are made absolute separately in changeSrcToPlaceHolder().
        Document doc = Parser.htmlParser().parseInput(elements.toString(), "");
        Element head = doc.head();
        doc.head().appendElement("title").text(title);

        // The stylesheet is loaded from a fixed file path, so the page depends on styles.css
        // existing at that location in the app's files directory.
        head.append("<link id=css rel=\"stylesheet\" type=\"text/css\" href=\"file:///data/user/0/com.mirero.articlereader/files/styles.css\">");
        doc.body().attr("id", "booooooody");
        return doc;
    }

    /**
     * Removes noise from the container's descendants. getAllElements() lists the container itself
     * at index 0, which is why the loop starts at 1 and the container is never removed. The list
     * is collected up front, so descendants of a removed element are still visited; removing them
     * then only changes the detached subtree. Checks run in this order: "modal" class;
     * modal/script/meta tags; link-heavy menus; short junk tags; comment blocks; and, for text of
     * at most 500 chars, class or id substrings.
     */
    private void cleanHtml(Element container) {
        // These are substrings tested with contains() against the lowercased class and id. For
        // example, "shar" also matches a class such as "share-buttons".
        final String[] junkElementClassNames = new String[]{
                "social",
                "footer",
                "shar",
                "posts",
                "topics",
                "aside",
                "newsletter",
                "related",
                "ads",
                "banner",
                "hidden",
                "sidebar",
                "lates",
                "widget"
        };
        // A tag in this list is removed only when its text is shorter than 500 chars, so a long
        // <form> or <footer> is kept.
        final String[] junkTags  = new String[]{
                "footer",
                "svg",
                "video",
                "form"
        };

        Elements elements = container.getAllElements();
        for (int i = 1; i < elements.size(); i++) {
            boolean junk = false;
            boolean removed = false;
            Element element = elements.get(i);


            // In the whole-document case the list includes <body>, and it must survive so that
            // run() can score it afterwards.
            if (element.tagName().equals("body"))
                continue;

            if (element.className().toLowerCase().contains("modal")) {
                element.remove();
                continue;
            }

            for (String tag : new String[]{
                    "modal",
                    "script",
                    "meta"
            }) {
                if (element.tagName().equals(tag)) {
                    element.remove();
                    removed = true;
                    break;
                }
            }

            if (removed)
                continue;

            // Menu text counts the links too, while link lengths use only their own text. For
            // example, 100 chars of text with 70 in links gives 100 - 70 = 30 < 70, so the menu is
            // removed; with 30 in links, 70 < 30 fails and it stays.
            if (element.className().toLowerCase().contains("menu") || element.className().toLowerCase().contains("navigation")) {
                int textLength = element.text().length();
                int linksLength = 0;
                Elements links = element.select("a");
                for (Element link : links) {
                    linksLength += link.ownText().length();
                }
                // If any menu contains more links text than other text, remove it
                if (textLength - linksLength < linksLength) {
                    element.remove();
                    continue;
                }
            }

            String currentTag = element.tagName();
            for (String junkTag : junkTags) {
                if (currentTag.equals(junkTag) && element.text().length() < 500) {
                    junk = true;
                    break;
                }
            }

            // The class test is lowercased but the id test just below is case-sensitive, so an id
            // containing "Comment" does not match there.
            String className = element.className().toLowerCase();

            if (element.id().contains("comment")) {
                junk = true;
            }

            // A comment-classed block is junk when it has only one class. It is also junk when it
            // contains divs but no element whose class contains "comment".
            if (className.contains("comment")) {
                boolean containInnerDivs = element.select("div").size() > 0;
                boolean containCommentClassElements = (element.getElementsByAttributeValueContaining("class", "comment").size()  > 0);
                boolean singleClass = element.classNames().size() <= 1;
                if (((! containCommentClassElements) && containInnerDivs) || singleClass) {
                    junk = true;
                }
            }

            if (junk) {
                element.remove();
            } else  if (element.text().length() <= 500){
                String currentId = element.id().toLowerCase();
                for (String junkClassName : junkElementClassNames) {
                    if (className.contains(junkClassName) || currentId.contains(junkClassName)) {
                        junk = true;
                        break;
                    }
                }
                if (junk) {
                    element.remove();
                }
            }
        }
    }

    /**
     * Returns the shared parent of every itemprop="articleBody" element, not the elements
     * themselves. For example, two marked paragraphs under one <div> return that <div>. The result
     * is null when there is no such element or when two of them have different parents.
     */
    private Element findArticleByItemProp(final Element body) {
        Element parent;
        Elements elements = body.getElementsByAttributeValue("itemprop", "articleBody");
        if (elements.size() > 0) {
            parent = elements.first().parent();
            for (Element i : elements) {
                if (!i.parent().equals(parent)) { // Sanity check if there are multiple elements with such tag.
                    return null;
                }
            }
        } else
            return null;

        return parent;
    }

    /**
     * Finds the single element with id "content" whose text, without link texts, is long enough.
     *
     * @param body is the whole document we are working with
     * @return the matching element, or null
     */
    private Element findArticleById(final Element body) {

        // Exactly one id="content" element is accepted. For example, 800 chars of text with 350 in
        // links leaves 800 - 350 = 450 < 500, so null is returned; two or more matches also give
        // null.
        Element articleContainer;
        Elements articleDiv = body.getElementsByAttributeValue("id", "content");

        if (articleDiv.size() > 1) {
            articleContainer = null;
        } else if (articleDiv.size() > 0) {
            articleContainer = articleDiv.first();

            Elements links = articleDiv.select("a");
            int linksTextLength = 0;
            for (Element link : links) {
                linksTextLength += link.text().length();
            }

            int containerTextLengthWithoutLinks = articleContainer.text().length() - linksTextLength;
            if (containerTextLengthWithoutLinks < 500) {
                articleContainer = null;
            }
        }
        else {
            articleContainer = null;
        }

        return articleContainer;
    }

    // never used
    private Element findArticleByTextLength(final Element body) {
        // Looks at elements whose own text contains a '.' and is at least 80 chars long, skipping
        // <h1> and comment blocks. Each such element's text is added to the nearest enclosing
        // container element, and the parent of the container with the largest total is returned.
        Elements texts = body.getElementsContainingOwnText(".");
        List<MeasuredParent> measuredParents = new LinkedList<>();
        for (Element e : texts) {
            if (e.ownText().length() < 80 || e.tagName().equals("h1") ||
                    e.className().contains("comment") || e.parent().className().contains("comment")) continue;

            int textLength = e.ownText().length();
            Element currentParent = e;

            while (!currentParent.tagName().equals("div") && !currentParent.tagName().equals("artcicle") &&
                    !currentParent.tagName().equals("noindex")  && !currentParent.tagName().equals("body"))
                currentParent = currentParent.parent();

            if (currentParent.tagName().equals("noindex")  || currentParent.tagName().equals("body")) continue;

            if (currentParent.attr("style").equals("display:none;")) continue;

            MeasuredParent measuredParent = new MeasuredParent(currentParent);
            int parentLengthIndex = measuredParents.indexOf(measuredParent);
            if (parentLengthIndex < 0) {
                measuredParents.add(measuredParent);
                measuredParent.setLength(textLength);
            } else {
                measuredParent = measuredParents.get(parentLengthIndex);
                measuredParent.setLength(measuredParent.getLength() + textLength);
            }
        }

        Element articleContainer;
        if (measuredParents.size() == 0) {
            articleContainer = null;
        } else {
            Collections.sort(measuredParents);
            MeasuredParent longestTextParent = measuredParents.get(0);
            articleContainer = longestTextParent.getParent().parent();

        }
        return articleContainer;
    }


    /**
     * Every element with own text, apart from <h1>, climbs to the nearest
     * div/article/body/noindex, itself included. Its own-text length is added to that container's
     * MeasuredParent. Containers that are noindex, or whose style is exactly "display:none;", are
     * skipped. The largest total wins, and the ancestor walk below may widen the result.
     */
    private Element findArticleByCoefficient(final Element body) {
        Elements elementsWithText = new Elements();
        Elements elements = body.getAllElements();
        for (Element element : elements) {
            if (element.ownText().length() > 0) {
                elementsWithText.add(element);
            }
        }

        List<MeasuredParent> measuredParents = new LinkedList<>();
        for (Element e : elementsWithText) {
            if (e.tagName().equals("h1")) continue;

            int textLength = e.ownText().length();
            Element currentParent = e;

            boolean condition;
            do {
                condition =
                        !currentParent.tagName().equals("div") &&
                        !currentParent.tagName().equals("article") &&
                        !currentParent.tagName().equals("body") &&
                        !currentParent.tagName().equals("noindex")  &&
                        !currentParent.tagName().equals("body");
                if (condition)
                    currentParent = currentParent.parent();
            } while (condition);

            // Only noindex is skipped here; text whose climb ends at <body> still counts toward
            // body.
            if (currentParent.tagName().equals("noindex")) continue;

            if (currentParent.attr("style").equals("display:none;")) continue;

            MeasuredParent measuredParent = new MeasuredParent(currentParent);
            // MeasuredParent equality compares only the element, so indexOf() finds the running
            // total for a container already seen.
            int parentLengthIndex = measuredParents.indexOf(measuredParent);
            if (parentLengthIndex < 0) {
                measuredParents.add(measuredParent);
                measuredParent.setLength(textLength);
            } else {
                measuredParent = measuredParents.get(parentLengthIndex);
                measuredParent.setLength(measuredParent.getLength() + textLength);
            }
        }

        Element articleContainer;
        if (measuredParents.size() == 0) {
            articleContainer = null;
        } else {
            // compareTo sorts descending, so index 0 holds the container with the most own text.
            Collections.sort(measuredParents);
            articleContainer = measuredParents.get(0).getParent();


            Element child = articleContainer;
            // First, compute text length in this child.
            int childOwnTextsLength = calculateOwnText(child.getElementsContainingOwnText("."));


            // parents() lists ancestors from nearest to farthest. Index 0, the immediate parent,
            // is skipped. The walk stops and returns at <body>, and child moves up one level after
            // each test, so each step compares an ancestor with the level below it.
            Elements parents = child.parents();
            for (Element parent : parents) {
                if (parents.indexOf(parent) == 0) continue;
                if (parent.tagName().equals("body")) return articleContainer;

                int parentOwnTextsLength = calculateOwnText(parent.getElementsContainingOwnText("."));
                int textLength = parentOwnTextsLength - childOwnTextsLength;

                // The divisors are clamped: the count of extra own-text elements containing a '.'
                // is at least 1, and the tag penalty 0.04 * extra tags is at least 1. This means
                // up to 25 extra tags cost nothing.
                int ownTextsWithDotsNum = Math.max(1, parent.getElementsContainingOwnText(".").size() - child.getElementsContainingOwnText(".").size());
                int numOfAllTagsSubtracted = parent.getAllElements().size() - child.getAllElements().size();
                // Example: 600 extra chars, 4 extra dotted elements and 50 extra tags gives 600 /
                // 4 / max(2.0, 1) = 75 > 25, so that ancestor becomes the result. The walk keeps
                // going after a promotion, so a still higher ancestor can replace it.
                float coefficient = (float) textLength / ownTextsWithDotsNum / Math.max(0.04F * (numOfAllTagsSubtracted), 1);

                if (coefficient > 25) {
                    articleContainer = parent;
                }
                child = parent;
                childOwnTextsLength = parentOwnTextsLength;
            }

        }
        return articleContainer;
    }

    /**
     * Simple method to count up the length of element list
     * @param elements list for to get length out of
     * @return int value representing all length that have added up
     */
    private int calculateOwnText(Elements elements) {
        // Only own text is counted, so a list that holds an element and its descendants counts
        // each stretch of text once.
        int length = 0;
        for (Element el : elements) {
            length += el.ownText().length();
        }
        return length;
    }

    /**
     * Picks the <article> with the longest full text and accepts it only above 600 chars. For
     * example, articles of 550 and 700 chars sort as 700 first, and that one is returned. With no
     * <article>, null is returned.
     */
    private Element findArticleByTag(final Element body) {
        Element articleContainer;
        Elements articleElements = body.select("article");
        boolean uniqueArticle;
        boolean bigEnough;
        if (articleElements.size() > 0) {
            Collections.sort(articleElements, new Comparator<Element>() {
                @Override
                public int compare(Element lhs, Element rhs) {
                    return rhs.text().length() - lhs.text().length();
                }
            });
            articleContainer = articleElements.first();
            uniqueArticle = articleContainer != null;
            bigEnough = articleContainer.text().length() > 600;
        } else {
            uniqueArticle = false;
            bigEnough = false;
            articleContainer = null;
        }

        if (uniqueArticle && bigEnough)
            return articleContainer;
        else
            return null;
    }

    /**
     * The container belongs to mDoc, so removing <header>, <noindex> and a title-matching <h1>
     * changes mDoc itself. The flattened pieces then go through getDocument(), image rewriting,
     * style and iframe fixes, and are saved synchronously. A null container or an interrupt means
     * nothing is saved.
     */
    private void composeArticleAndPost(Element articleParent) {
        if (Thread.interrupted()) return;
        if (articleParent != null) {

            Elements header = articleParent.select("header");
            if (header.size() > 0) {
                header.remove();
            }

            Elements notNeeded = articleParent.select("noindex");

            for (int i = notNeeded.size(); i > 0; i--) {
                notNeeded.get(i - 1).remove();
            }

            // Remove <h1> if is equal to the title
            String pageTitle = mDoc.title();
            Elements h1Elements = articleParent.select("h1");
            if (h1Elements.size() > 0) {
                Element firstH1 = h1Elements.get(0);
                String firstH1Text = firstH1.text();

                // Non-breaking spaces are turned into plain spaces on both sides only for the
                // comparison; the stored title keeps the original <h1> text.
                String tempH1Text = firstH1Text.replace('\u00a0', ' ');
                String tempPageTitle = pageTitle.replace('\u00a0', ' ');

                // Example: page title "Story | Site" and <h1> "Story" gives the title "Story" and
                // removes the <h1>. An empty first <h1> also passes, because contains("") is true,
                // and leaves the title empty.
                if (tempPageTitle.contains(tempH1Text)) {
                    pageTitle = firstH1Text;
                    firstH1.remove();
                }
            }

            mTitle = pageTitle;

            Elements articleElements = composeArticle(articleParent);
            // Trailing pieces with no text are removed from the end backwards. The loop stops at
            // the first <img> or piece with text, so empty pieces earlier in the list remain.
            for (int i = articleElements.size(); i > 0; i--) {
                Element e = articleElements.get(i - 1);
                if (e.tagName().equals("img") || e.text().length() > 0) {
                    break;
                } else {
                    articleElements.remove(e);
                }
            }

            mParsedDocument = getDocument(articleElements, mTitle);

            // For each image, the placeholder step runs first so that the real address is recorded
            // before the size attributes go. loadImage() then downloads on this thread. An image
            // with no usable address is removed and has no recorded address, so loadImage() skips
            // it.
            Elements images = mParsedDocument.select("img, amp-img");
            for (Element imgH : images) {
                changeSrcToPlaceHolder(imgH);
                clearSizeAttributes(imgH);
                loadImage(imgH);
            }
            // Now that all paddings, margins and such have become useless, let's clean styles for leaf articles. Saves some chars.
            Elements allElements = mParsedDocument.getAllElements();
            // <pre> keeps its style attribute, because clearStyle() skips it.
            for (Element e : allElements) {
                clearStyle(e);
            }

            // Percentage sizes of iframes are dropped; pixel sizes are rescaled to fit the screen width.
            Elements iframes = mParsedDocument.select("iframe");
            for (Element e : iframes) {
                if (e.attr("height").contains("%"))
                    e.removeAttr("height");

                if (e.attr("width").contains("%"))
                    e.removeAttr("width");

                // An iframe with no pixel size left, including one whose sizes were only
                // percentages, gets full width.
                if (e.attr("width").equals("") && e.attr("height").equals("")) {
                    e.attr("style", "width: 100%;");
                    continue;
                }

                String widthAttr = e.attr("width");
                String heigthAttr = e.attr("height");

                if (widthAttr.equals("") || heigthAttr.equals("")) continue;

                widthAttr = widthAttr.replace("px", "");
                heigthAttr = heigthAttr.replace("px", "");
                int oldWidth, oldHeight;
                try {
                    oldWidth = Integer.valueOf(widthAttr);
                    oldHeight = Integer.valueOf(heigthAttr);
                } catch (NumberFormatException ex) {
                    continue; // a size that is not a plain number is left as it is
                }
                // The new width is the shortest screen side divided by the density multiplier,
                // minus 16 times that multiplier. For example, with 1080 and 3 this gives 360 - 48
                // = 312, and a 600x300 frame becomes 312x(300 * 312 / 600) = 312x156, keeping its
                // aspect ratio.
                int newWidth = Math.round(Utils.getScreenShortestSide() /
                        Utils.getDensityMultiplier() -
                        Utils.getDensityMultiplier() * 16);
                int newHeight = Math.round(oldHeight * (1.0F * newWidth / oldWidth));
                e.attr("width", String.valueOf(newWidth));
                e.attr("height", String.valueOf(newHeight));
            }

            // This check clears the interrupt flag as well; once it passes, the save runs to
            // completion.
            if (Thread.interrupted()) return;
            OfflineArticleHandler.getInstance(MyApplication.getAppContext()).saveHtmlOnThisThread(mUrl, mParsedDocument, false);
        }
    }

    /**
     * Splits a container that has its own text into block pieces by walking its child nodes. Nodes
     * longer than 2 chars collect in a buffer, and 1–2 char nodes are dropped. A <br>, an empty or
     * single-space node, or the last node flushes the buffer. Each <hr> becomes its own element at
     * once, without flushing.
     */
    private Elements parseContentDiv(Element div){
        Elements divElements = new Elements();
        List<Node> nodes = div.childNodes();
        StringBuilder sb = new StringBuilder();
        int nodeCounter = 0;
        for (Node node : nodes) {
            String nodeString = node.toString();
            if (nodeString.equals("<hr>")){
                Element newElement = new  Element(Tag.valueOf("hr"), "");
                divElements.add(newElement);
                continue;
            }
            // The last node is appended before the flush so that trailing text is kept, but it is
            // not counted in nodeCounter.
            if (nodeString.equals("<br>") || nodeString.equals("") || nodeString.equals(" ")|| nodes.indexOf(node) == nodes.size() -1) {
                if (nodes.indexOf(node) == nodes.size() - 1){
                    sb.append(nodeString);
                }
                if (sb.length() == 0)
                    continue;
                Element newElement;
                // Only a buffer built from exactly one node that starts with '<' is parsed back
                // into its own element. Any other buffer is wrapped in a new <p>. For example,
                // "Intro", <br>, "<b>End</b>" as the last node gives two <p> pieces, because the
                // last node leaves the count at 0.
                if (sb.toString().charAt(0) == '<' && nodeCounter == 1) {
                    newElement = newElement(sb.toString());
                }
                else {
                    newElement = new Element(Tag.valueOf("p"), "").append(sb.toString());
                }
                sb.setLength(0);
                nodeCounter = 0;
                newElement.addClass("my_own_class");
                divElements.add(newElement);
            } else {
                if (nodeString.length() > 2) {
                    sb.append(nodeString);
                    nodeCounter++;
                }
            }
        }

        return divElements;
    }
    private Element newElement(String html){
        // The markup is parsed as a full document, and addClass marks that document's root, not
        // the element returned. getAllElements() lists the root, html, head and body first, so for
        // content the parser places in the body, index 4 is the first parsed element.
        Element newElement = Parser.htmlParser().parseInput(html, "");
        newElement.addClass("my_own_class");
        Elements all = newElement.getAllElements();
        // A node that yields no element, such as a comment, becomes a paragraph like other text.
        Element child = all.size() > 4 ? all.get(4) : new Element(Tag.valueOf("p"), "").append(html);
        return child;
    }


    /**
     * Recursively flattens a container into a list of block pieces. A container with more than 3
     * chars of own text is split by parseContentDiv(); otherwise its child elements are used.
     * Text-like tags with text or media are kept whole, table parts are kept whole only when they
     * contain no <div>, and other pieces are recursed into only when they have images, an <h1> or
     * enough text per child.
     */
    private Elements composeArticle(final Element articleParent) {
        Elements articleElements = new Elements();

        Elements elements;
        if (articleParent.ownText().length() > 3){
            elements = parseContentDiv(articleParent);
        } else {
            elements = articleParent.children();
        }

        for (Element element : elements) {
            if (element.equals(articleParent)) continue;

            String className;
            if (element.parent() == null) className = "";
            else className = element.parent().className();

            boolean hasImages = element.select("img,amp-img, iframe").size() > 0;
            boolean hasNotTooMuchChildren = true;
            int imgNum = element.select("img, amp-img").size();
            int brNum = element.select("br").size();
            int childrenNum = element.children().size() - brNum;
            if (childrenNum > 0) {
                int aTextLength = calculateOwnText(element.select("a"));
                int elementTextLength = element.text().length();
                // The check uses integer division of text without link text, plus 100 per image,
                // by the number of children that are not <br>. For example, (400 - 100 + 100) / 10
                // = 40 > 30 passes. When the count is zero or below, the test is skipped and the
                // element counts as passing.
                hasNotTooMuchChildren = (elementTextLength - aTextLength + (imgNum * 100)) / childrenNum > 30;
            }

            switch (element.tagName()){
                case "h1":
                case "h2":
                case "h3":
                case "h4":
                case "h5":
                case "h6":
                case "p":
                case "ul":
                case "ol":
                case "strong":
                case "blockquote":
                case "q":
                case "cite":
                case "em":
                case "i":
                case "b":
                case "mark":
                case "small":
                case "del":
                case "ins":
                case "sub":
                case "sup":
                case "pre":
                case "code":
                case "figcaption":
                case "a": // check if contains text.
                    if (element.hasText() || hasImages)
                        articleElements.add(element);
                    else
                        if (hasImages || element.select("h1").size() > 0 || hasNotTooMuchChildren)
                            articleElements.addAll(composeArticle(element));
                    break;

                case "table":
                case "tbody":
                case "td":
                case "tr":
                    // A table part containing a <div> is never kept whole; it is broken down
                    // through the recursion instead.
                    if (element.select("div").size() == 0 && (element.hasText() || hasImages))
                        articleElements.add(element);
                    else
                        if (hasImages || element.select("h1").size() > 0 || hasNotTooMuchChildren)
                            articleElements.addAll(composeArticle(element));
                    break;

                // Divs can be nested, so recursively parse and glue them together.
                case "div":
                case "article":
                case "center":
                    if (hasImages || element.select("h1").size() > 0 || hasNotTooMuchChildren)
                        articleElements.addAll(composeArticle(element));
                    break;

                // A <picture> is reduced to its first <img>; its <source> choice is read later
                // from the <img>'s parent in changeSrcToPlaceHolder().
                case "picture":
                    if (element.select("img").size() > 0)
                        articleElements.add(element.select("img").first());
                    break;
                case "iframe":
                case "amp-img":
                case "img":
                    articleElements.add(element);
                    break;
                case "hr":
                    articleElements.add(element);
                    break;
                // Unknown wrappers such as <section> or <span> are never kept whole; only the
                // pieces found inside them are added.
                default: {
                    if (hasImages || element.select("h1").size() > 0 || hasNotTooMuchChildren)
                        articleElements.addAll(composeArticle(element));
                }
            }
        }

        return articleElements;
    }

    /**
     * Finds the real image address in this order: the first <source> srcset or data-srcset of a
     * <picture> parent, then src unless it is an inline data:image, then the first non-empty
     * attribute whose name contains "src", then data-lazy. With no address the image is removed.
     * Otherwise src points at the bundled placeholder, the real address goes into my-own-ar-src,
     * and the class becomes the address's hashCode(), replacing any existing classes.
     */
    private void changeSrcToPlaceHolder(Element img) {
        String src = null;

        Element parent = img.parent();
        if (parent.tag().toString().equals("picture")) {
            Element source = parent.select("source").first();
            if (source != null) {
                String srcset = source.attr("srcset");
                if (TextUtils.isEmpty(srcset))
                    srcset = source.attr("data-srcset");

                if (!TextUtils.isEmpty(srcset) &&
                        srcset.contains(" ")) {
                    // Only a srcset containing a space is used, and it yields its first token. For
                    // example, "a.jpg 1x, b.jpg 2x" gives "a.jpg".
                    int spacePosition = srcset.indexOf(" ");
                    src = srcset.substring(0, spacePosition);
                }
            }
        }

        if (src == null) {
            Attributes attributes = img.attributes();

            src = img.attr("src");
            if (!TextUtils.isEmpty(src) && src.startsWith("data:image")) {
                img.removeAttr("src");
                src = null;
            }

            if (TextUtils.isEmpty(src)) {
                for (Attribute attr : attributes) {
                    if (attr.getKey().contains("src")) {
                        String attrValue = attr.getValue();
                        if (!TextUtils.isEmpty(attrValue)) {
                            // a srcset-style list gives its first address
                            if (TextUtils.isEmpty(src))
                                src = attrValue.trim().split("\\s+")[0];

                            // Every non-empty src-like attribute is removed, not just the one
                            // used, so only the placeholder and my-own-ar-src remain to point at
                            // an image.
                            img.removeAttr(attr.getKey());
                        }
                    }
                }
            }

            if (TextUtils.isEmpty(src))
                src = img.attr("data-lazy");
        }

        if (TextUtils.isEmpty(src)) {
            img.remove();
        } else {
            // Construct src for image
            if (!src.startsWith("file:///android_asset")) {
                // Determine relative or absolute source
                try {
                    // Relative addresses are resolved against mUrl. If parsing fails, the error is
                    // logged and the image is left unchanged, with no placeholder and no recorded
                    // address.
                    URI uri = new URI(src);
                    // Is relative
                    if (!uri.isAbsolute())
                        src = (new URL(new URL(mUrl), src)).toString();
                } catch (Exception e) {
                    Log.e(this.getClass().getSimpleName(), "Error while constructing src for image " + src, e);
                    return;
                }
            }

            img.attr("src", "file:///android_res/drawable/placeholder_img.png");
            img.attr("my-own-ar-src", src);
            img.attr("class", String.valueOf(src.hashCode()));
        }
    }


    private void clearSizeAttributes(Element img) {
        img.removeAttr("width");
        img.removeAttr("height");
    }

    private void clearStyle(Element e) {
        // <pre> is skipped, so its style survives the pass in composeArticleAndPost().
        if (!e.tagName().equals("pre"))
            e.removeAttr("style");
    }

    /**
     * The stored file is keyed by the hashCodes of mUrl and the image address. When the file
     * already exists, src simply points to it. Otherwise Picasso's blocking get() downloads the
     * image on this thread. Bitmaps under 200 px wide or 150 px high are removed from the
     * document. Wider-than-screen bitmaps are scaled to the screen's shortest side before saving.
     */
    private void loadImage(Element imgBlock) {
        String imgUrl = imgBlock.attr("my-own-ar-src");
        if (!TextUtils.isEmpty(imgUrl)) {
            File imageFile = OfflineArticleHandler
                    .getInstance(MyApplication.getAppContext())
                    .getFile(String.valueOf(mUrl.hashCode()), String.valueOf(imgUrl.hashCode()), false);
            if (!imageFile.exists()) {
                try {// Here we are getting an image from url using Picasso
                    Bitmap bitmap = Picasso.with(MyApplication.getAppContext())
                            .load(imgUrl).get();
                    int bWidth = bitmap.getWidth();
                    if (bWidth < 200 || bitmap.getHeight() < 150) {
                        removeImageElement(true, imgUrl);
                    } else {
                        int newHeight = Utils.calculateNewHeight(bWidth, bitmap.getHeight());
                        int screenWidth = Utils.getScreenShortestSide();
                        if (bWidth > screenWidth)
                            bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, newHeight, false);

                        changeSrcPath(imgBlock, imgUrl);
                        OfflineArticleHandler.getInstance(MyApplication.getAppContext()).saveImage(mUrl, imgUrl, bitmap, false);
                    }
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(), "failed to load bitmap", e);
                    // With false, removeImageElement() changes nothing, so a failed download
                    // leaves the placeholder src and the recorded address in place.
                    removeImageElement(false, imgUrl);
                }
            } else {
                changeSrcPath(imgBlock, imgUrl);
            }
        }
    }

    /**
     * Removes only the first element whose my-own-ar-src equals the address, then saves the HTML
     * at once. At least one such element must exist, or get(0) throws IndexOutOfBoundsException.
     * When removeNecessary is false, the method does nothing.
     */
    public void removeImageElement(boolean removeNecessary, String fileName) {
        if (removeNecessary) {
            mParsedDocument.getElementsByAttributeValue("my-own-ar-src", fileName).get(0).remove();
            OfflineArticleHandler.getInstance(MyApplication.getAppContext()).saveHtml(mUrl, mParsedDocument, false);
        }
    }

    /**
     * Uses the same hashCode key pair as loadImage(), so the two must change together or src would
     * point to a different file from the one saved.
     */
    private void changeSrcPath(Element imgBlock, String imgUrl) {
        String pathToImage = OfflineArticleHandler
                .getInstance(MyApplication.getAppContext())
                .getFile(String.valueOf(mUrl.hashCode()), String.valueOf(imgUrl.hashCode()), false)
                .getPath();
        imgBlock.attr("src", "file://" + pathToImage);
    }

    /**
     * Pairs a candidate container with the own-text length summed for it. equals() and hashCode()
     * use only the element, so one entry exists per container. compareTo() sorts in descending
     * order of length; for example, totals of 120 and 900 sort as 900 first.
     */
    private class MeasuredParent implements Comparable<MeasuredParent>{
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

    /**
     * Compares the full text strings in lexicographic order, so texts are not ordered by length.
     */
    private final Comparator<Element> mElementLengthComparator = new Comparator<Element>() {
        @Override
        public int compare(Element lhs, Element rhs) {
            return lhs.text().compareTo(rhs.text());
        }
    };
}
