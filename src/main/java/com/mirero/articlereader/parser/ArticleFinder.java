/*
 * Extracts the main article from a web page's HTML and rebuilds it as a standalone reading
 * document. findArticle either reuses a page this class built before, recognised by a marker id
 * and version on body, or tries the itemprop, article-tag and id locators in turn. It then prunes
 * boilerplate with cleanHtml and falls back to text-density and single-h1 heuristics.
 * composeArticleAndPost flattens the chosen element into kept blocks through composeArticle and
 * parseContentDiv, then wraps them with a title heading and site name in a fresh document. It
 * strips styles, event handlers, unusable images and percentage iframe sizes, and all work is done
 * in place on the jsoup trees passed between these static methods.
 */
package com.mirero.articlereader.parser;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mirero.articlereader.data.History;
import com.mirero.articlereader.data.HtmlVersionsConvertor;
import com.mirero.articlereader.model.Article;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.util.ImageSrcTransformer;
import com.mirero.articlereader.util.OfflineArticleHandler;
import com.mirero.articlereader.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * Holds only static methods and final tag and attribute name constants, so it keeps no state
 * between calls.
 */
public class ArticleFinder {

    private static final String TAG_AMP_IMG = "amp-img";
    private static final String TAG_BODY = "body";
    private static final String ATTR_STYLE = "style";
    private static final String TAG_COMMENT = "comment";
    private static final String TAG_CODE = "code";
    private static final String ATTR_CLASS = "class";
    private static final String TAG_NOINDEX = "noindex";
    private static final String TAG_HR = "hr";
    private static final String TAG_IMG = "img";
    private static final String TAG_A = "a";
    private static final String ATTR_ID = "id";
    private static final String TAG_SMALL = "small";
    private static final String TAG_FIGCAPTION = "figcaption";
    /**
     * Class added to each paragraph or reparsed tag that parseContentDiv builds from loose
     * content; its hr elements do not get it.
     */
    private static final String MY_OWN_CLASS = "my_own_class";
    private static final String TAG_SPAN = "span";
    private static final String TAG_CENTER = "center";
    public static final String TAG = "ArticleFinder";
    /**
     * Stored beside the marker id; findArticle sends a marked page whose version differs to
     * HtmlVersionsConvertor and saves the converted page again.
     */
    public static final String CURRENT_VERSION = "2";
    private static final String TAG_CITE = "cite";
    private static final String TAG_MARK = "mark";
    private static final String TAG_DEL = "del";
    private static final String TAG_INS = "ins";
    /**
     * Body id that createDocument writes and findArticle checks to tell a page built here from a
     * raw web page.
     */
    public static final String BOOODY = "booooooody";
    public static final String ATTR_VERSION = "version";
    private static final String TAG_I = "i";
    private static final String TAG_B = "b";
    private static final String TAG_SUB = "sub";
    private static final String TAG_SUP = "sup";
    private static final String TAG_STRONG = "strong";
    private static final String TAG_Q = "q";
    private static final String TAG_BLOCKQUOTE = "blockquote";
    private static final String TAG_EM = "em";
    private static final String TAG_UL = "ul";
    private static final String TAG_OL = "ol";
    private static final String TAG_LI = "li";
    private static final String TAG_TR = "tr";
    private static final String TAG_TBODY = "tbody";
    private static final String TAG_TD = "td";
    private static final String TAG_DIV = "div";
    private static final String TAG_H1 = "h1";
    private static final String TAG_H2 = "h2";
    private static final String TAG_H3 = "h3";
    private static final String TAG_H4 = "h4";
    private static final String TAG_H5 = "h5";
    private static final String TAG_H6 = "h6";
    private static final String TAG_TABLE = "table";
    private static final String ATTR_DIR = "dir";
    private static final String TAG_IFRAME = "iframe";
    private static final String ATTR_PX = "px";
    private static final String ATTR_HEIGHT = "height";
    private static final String ATTR_WIDTH = "width";
    private static final String TAG_PICTURE = "picture";
    private static final String TAG_PRE = "pre";
    private static final String TAG_ARTICLE = "article";
    private static final String TAG_P = "p";

    /**
     * Returns null when the parsed document is null or no strategy yields an element, otherwise an
     * Article over the reused or rebuilt document. The order matters: the exact itemprop, article
     * and id checks run on the untouched page, and only then is boilerplate pruned, so the
     * coefficient and h1 heuristics see cleaned markup.
     */
    public static Article findArticle(String html, String url, Context context) {
        Document document = Jsoup.parse(html, "UTF-8");

        // A body carrying the marker id came from createDocument, so the page is not extracted a
        // second time.
        if (document != null && document.body().attr(ATTR_ID).equals(BOOODY)) {
            if (!document.body().attr(ATTR_VERSION).equals(CURRENT_VERSION)) {
                HtmlVersionsConvertor.convertToCurrentVersion(document);
                OfflineArticleHandler offlineArticleHandler = OfflineArticleHandler.getInstance(context);
                offlineArticleHandler.saveHtml(url, document, false);
            }

            return new Article(url, document);
        }

        if (document != null) {
            // Fills in the history title from the page title only when a history entry exists for
            // this url and its title is empty.
            HistoryItem item = History.getInstance(context).getItemByUrl(url);
            if (item != null && TextUtils.isEmpty(item.getTitle())) {
                History.getInstance(context).updateItemTitle(url, document.title());
            }

            Element articleElement = findArticleByItemProp(document);

            if (articleElement == null) {
                articleElement = findArticleByTag(document);
            }

            if (articleElement == null) {
                articleElement = findArticleById(document);
            }

            // Prunes only inside the found element, or the whole document when none was found,
            // before the fallback searches run.
            if (articleElement != null) {
                cleanHtml(articleElement);
            } else {
                cleanHtml(document);
            }
            Element body = document.body();

            if (articleElement == null && body != null) {
                articleElement = findArticleByCoefficient(body);
            }

            if (articleElement == null && body != null) {
                articleElement = findArticleByH1(body);
            }

            // A null element here makes composeArticleAndPost return null, which findArticle
            // passes on.
            return composeArticleAndPost(articleElement,
                    url,
                    document,
                    Utils.getScreenShortestSide(context),
                    Utils.getDensityMultiplier(context));
        } else {
            return null;
        }
    }

    /**
     * Puts a title h1 first and, when the url parses, a small element with the host second, then
     * reparses the combined HTML of the elements into a new document. The passed list is changed
     * by these inserts. The body id and version set at the end are the marker findArticle looks
     * for.
     */
    @NonNull
    private static Document createDocument(Elements elements, String url, String title) {
        elements.add(0, new Element(Tag.valueOf(TAG_H1), "").text(title));
        try {
            String siteName = new URL(url).getHost();
            // Index 1 places the site name right after the h1; a malformed url just leaves it out.
            elements.add(1, new Element(Tag.valueOf(TAG_SMALL), "").addClass("sitename").text(siteName));
        } catch (MalformedURLException e) {
        }
        Document document = Parser.htmlParser().parseInput(elements.toString(), "");

        Element head = document.head();

        document.title(title);
        // Points the page at a stylesheet file kept in the app's own storage.
        head.append("<link id=css rel=\"stylesheet\" type=\"text/css\" href=\"file:///data/user/0/com.mirero.articlereader/files/styles.css\">");

        document.body().attr(ATTR_ID, BOOODY);
        document.body().attr(ATTR_VERSION, CURRENT_VERSION);
        return document;
    }

    /*
     * Removes obviously unnecessary tags, elements and modals.
     */
    private static void cleanHtml(Element document) {
        // Class or id substrings that mark an element for removal, checked only on elements whose
        // text is at most 500 characters.
        String[] bannedClasses = {"social", "footer", "shar", "posts", "topics", "aside",
                "newsletter", "ads", "banner", "hidden", "sidebar", "lates", "widget"};

        // Tag names removed when their text is shorter than 500 characters.
        String[] proposedToBeShort = {"footer", "svg", "video", "form", "button"};

        // getAllElements lists the element itself first, so starting at index 1 keeps the root.
        // The list is fixed up front, so descendants of an element already removed are still
        // visited.
        Elements allElements = document.getAllElements();
        for (int i = 1; i < allElements.size(); i++) {
            boolean needRemove = false;
            Element e = allElements.get(i);
            if (e.tagName().equals(TAG_BODY)) {
                continue;
            }
            // A class containing modal, in any letter case, removes the element outright.
            if (e.className().toLowerCase().contains("modal")) {
                e.remove();
                continue;
            }

            String[] unnecessaryTagNames = {"modal", "script", "meta"};
            boolean isItUnnecessary = false;
            for (String tag : unnecessaryTagNames) {
                if (e.tagName().equals(tag)) {
                    isItUnnecessary = true;
                    e.remove();
                    break;
                }
            }
            if (isItUnnecessary) {
                continue;
            }

            // The element goes when its whole text is shorter than the summed own text of every
            // link in allElements, which is the full element list and not only this element's
            // links.
            if (e.className().toLowerCase().contains("menu") || e.className().toLowerCase().contains("navigation")) {
                int linkContentLength = 0;
                Elements links = allElements.select(TAG_A);
                for (Element link : links) {
                    linkContentLength += link.ownText().length();
                }
                if (e.text().length() < linkContentLength) {
                    e.remove();
                    continue;
                }
            }

            String tagName = e.tagName();

            for (String shortable : proposedToBeShort) {
                if (tagName.equals(shortable) && e.text().length() < 500) {
                    needRemove = true;
                    break;
                }
            }

            String className = e.className().toLowerCase();
            // The id is checked without lowercasing, unlike the class below, and a match always
            // marks the element for removal.
            if (e.id().contains(TAG_COMMENT)) {
                needRemove = true;
            }
            if (className.contains(TAG_COMMENT)) {
                boolean hasDivsInside = e.select(TAG_DIV).size() > 0;
                boolean containsCommentClassInsides = e.getElementsByAttributeValueContaining(ATTR_CLASS, TAG_COMMENT).size() > 0;
                boolean hasJustOneClass = e.classNames().size() <= 1;
                // Because && binds before ||, an element with at most one class is removed
                // whatever it holds.
                if (!containsCommentClassInsides && hasDivsInside || hasJustOneClass) {
                    needRemove = true;
                }
            }

            if (needRemove) {
                e.remove();
                continue;
            }

            // Elements with more than 500 characters of text skip the banned-substring check, so a
            // large content block whose class contains one of them stays.
            if (e.text().length() > 500) {
                continue;
            }

            String insideId = e.id().toLowerCase();
            // Matching is by substring, so shar also covers share and sharing, and lates covers
            // latest.
            for (String ban : bannedClasses) {
                if (className.contains(ban) || insideId.contains(ban)) {
                    needRemove = true;
                    break;
                }
            }
            if (needRemove) {
                e.remove();
            }
        }
    }

    /**
     * Returns the shared parent of all itemprop=articleBody elements, so split body parts are
     * taken together. It returns null when there are none or when they sit under different
     * parents.
     */
    private static Element findArticleByItemProp(Element document) {
        Element articleElement;
        Elements itemProps = document.getElementsByAttributeValue("itemprop", "articleBody");
        if (itemProps.size() > 0) {
            articleElement = itemProps.first().parent();
            for (Element itemProp : itemProps) {
                if (!itemProp.parent().equals(articleElement)) {
                    return null;
                }
            }

            return articleElement;
        }
        return null;
    }

    /**
     * Accepts a single element with id content whose text, minus its link text, is at least 500
     * characters; none, or two or more, give null. Example: 1200 characters with 800 in links
     * leaves 400, so it is rejected.
     */
    private static Element findArticleById(Element document) {
        Elements contentElements = document.getElementsByAttributeValue(ATTR_ID, "content");
        if (contentElements.size() > 1) {
            return null;
        } else if (contentElements.size() > 0) {
            Element contentElement = contentElements.get(0);
            Elements links = contentElements.select(TAG_A);
            int linksLength = 0;
            for (Element link : links) {
                linksLength += link.text().length();
            }
            int length = contentElement.text().length();
            if (length - linksLength < 500) {
                return null;
            }
            return contentElement;
        }

        return null;
    }

    /**
     * Credits each element's own text length to its nearest div, article, body or noindex
     * ancestor-or-self and picks the container with the most text. It then climbs that container's
     * ancestors to see whether a larger block adds much sentence text for little extra markup. The
     * final choice must hold over 300 characters and must not be mostly links, otherwise the
     * result is null.
     */
    private static Element findArticleByCoefficient(Element body) {
        Elements allTextElements = new Elements();
        Elements allElements = body.getAllElements();
        for (Element element : allElements) {
            if (element.ownText().length() > 0) {
                allTextElements.add(element);
            }
        }

        List<MeasuredParent> topCandidates = new LinkedList<>();
        for (Element e : allTextElements) {
            // Headings are skipped so a title adds no weight to its container.
            if (e.tagName().equals(TAG_H1)) {
                continue;
            }
            int len = e.ownText().length();
            Element parent = e;
            // Stops at the element itself when it already has one of these tags, and at the latest
            // at body.
            while (!parent.tagName().equals(TAG_DIV)
                    && !parent.tagName().equals(TAG_ARTICLE)
                    && !parent.tagName().equals(TAG_BODY)
                    && !parent.tagName().equals(TAG_NOINDEX)
                    && !parent.tagName().equals(TAG_BODY)) {
                parent = parent.parent();
            }
            // Text under noindex, or in a container whose style is exactly display:none;, counts
            // for nothing.
            if (parent.tagName().equals(TAG_NOINDEX)
                    || parent.attr(ATTR_STYLE).equals("display:none;")) {
                continue;
            }
            MeasuredParent measured = new MeasuredParent(parent);
            // MeasuredParent compares by its element, so this finds the running total already kept
            // for the same container.
            int measuredParentIndex = topCandidates.indexOf(measured);
            if (measuredParentIndex < 0) {
                topCandidates.add(measured);
                measured.setLength(len);
            } else {
                measured = topCandidates.get(measuredParentIndex);
                measured.setLength(measured.getLength() + len);
            }
        }
        if (topCandidates.size() == 0) {
            return null;
        }
        // Sorted by descending total, so index 0 is the container with the most own text.
        Collections.sort(topCandidates);
        Element prevParent = topCandidates.get(0).getParent();

        Element articleElement = prevParent;
        int prevDotsCount = calculateOwnText(prevParent.getElementsContainingOwnText("."));

        Elements parents = prevParent.parents();
        for (Element parent : parents) {
            // Index 0 is the direct parent and is skipped, so the first comparison is between the
            // top container and its grandparent.
            if (parents.indexOf(parent) == 0) {
                continue;
            }
            if (parent.tagName().equals(TAG_BODY)) {
                break;
            }
            int currentDotCount = calculateOwnText(parent.getElementsContainingOwnText("."));

            // This is the average own-text length added per newly included element containing a
            // period, with the divisor held at 1 or more.
            float dotCoefficient = (currentDotCount - prevDotsCount) *
                    1.f / Math.max(1, (parent.getElementsContainingOwnText(".").size() - prevParent.getElementsContainingOwnText(".").size()));

            // The penalty grows by 0.04 for each added element of any kind and never drops below
            // 1.
            float divsCoefficient = Math.max(((parent.getAllElements().size() - prevParent.getAllElements().size()) * 0.04f), 1);

            // Example: 2000 more characters over 40 more period-bearing elements gives 50. With 30
            // more elements the penalty is max(1.2, 1) = 1.2, the ratio is about 41.7, and this
            // ancestor is taken. With 100 more elements the penalty is 4 and 12.5 fails. Each
            // later ancestor is compared with the one just before it and may replace the choice.
            if ((dotCoefficient / divsCoefficient) > 25) {
                articleElement = parent;
            }
            prevDotsCount = currentDotCount;
            prevParent = parent;
        }

        // Starts at 1 so the division below is never by zero.
        int linkContentLength = 1;
        Elements links = articleElement.select(TAG_A);
        for (Element link : links) {
            linkContentLength += link.text().length();
        }

        // Integer division: 1000 characters with 600 in links gives 1000 / 601 = 1, below 2, so
        // the block counts as mostly links.
        boolean bigLinkContentProbably = articleElement.text().length() / linkContentLength < 2;

        if (articleElement.text().length() > 300 && !bigLinkContentProbably) {
            return articleElement;
        }

        return null;
    }

    /**
     * Sums only own text, without descendants, so text in nested matches is not counted twice.
     */
    private static int calculateOwnText(Elements dots) {
        int length = 0;
        for (Element e : dots) {
            length += e.ownText().length();
        }

        return length;
    }

    /**
     * Returns the parent of the page's only h1 when that parent holds more than 300 characters of
     * text; zero or several h1 elements give null.
     */
    private static Element findArticleByH1(Element document) {
        Element articleElement = null;
        Elements h1 = document.select(TAG_H1);
        if (h1.size() == 1) {
            Element headerElement = h1.first();
            boolean hasAnyContentInsideParent = headerElement.parent().text().length() > 300;
            boolean hasSingleH1 = headerElement != null;

            if (hasSingleH1 && hasAnyContentInsideParent) {
                articleElement = headerElement.parent();
            }
        }

        return articleElement;
    }

    /**
     * Takes the article element with the longest text and accepts it only when that text exceeds
     * 600 characters.
     */
    private static Element findArticleByTag(Element document) {
        Element articleElement = null;
        Elements articleTags = document.select(TAG_ARTICLE);

        if (articleTags.size() > 0) {
            // The longest article tag comes first.
            Collections.sort(articleTags, (e1, e2) -> e2.text().length() - e1.text().length());

            Element articleTag = articleTags.first();
            boolean hasSingleArticle = articleTag != null;
            boolean hasAnyContentInside = articleTag.text().length() > 600;

            if (hasSingleArticle && hasAnyContentInside) {
                articleElement = articleTag;
            }
        }
        return articleElement;
    }

    /*
    * Main method pipeline, that sequentially calls methods for removing unnecessary elements, transforming
    * plain text into paragraphs, cleaning style attributes and building the resulting article document.
    */
    private static Article composeArticleAndPost(Element element,
                                                 String url,
                                                 Document document,
                                                 int screenShortestSide,
                                                 float density) {
        // No candidate means no Article.
        if (element == null) {
            return null;
        }

        Elements headers = element.select("header");
        if (headers.size() > 0) {
            headers.remove();
        }

        Elements noindexes = element.select(TAG_NOINDEX);

        // Walks back from the last match, so a nested noindex is removed before the one that
        // contains it.
        for (int i = noindexes.size(); i > 0; i--) {
            noindexes.get(i - 1).remove();
        }

        Elements hs = element.select(TAG_H1);

        String title = document.title();

        if (hs.size() > 0) {
            Element h1 = hs.get(0);
            String txt = h1.text();
            // Char 160 is the non-breaking space; both strings have it replaced by a plain space
            // before the comparison.
            String txtNoSpcl = txt.replace((char) 160, ' ');
            String docTitle;
            if (title != null) {
                docTitle = title.replace((char) 160, ' ');
            } else {
                docTitle = "";
            }
            // When the page title contains the first h1's text, that h1 is dropped and its text
            // becomes the title, because createDocument adds its own h1 from the title. Otherwise
            // the page title stays and the h1 remains in the content.
            if (docTitle.contains(txtNoSpcl)) {
                h1.remove();
                title = txt;
            }
        }

        Elements allElements = composeArticle(element);

        // Drops trailing elements that have no text and are not img, stopping at the first one
        // that has text or is an img.
        for (int i = allElements.size(); i > 0; i--) {
            Element last = allElements.get(i - 1);
            if (!last.tagName().equals(TAG_IMG) && last.text().length() <= 0) {
                allElements.remove(last);
            } else {
                break;
            }
        }
        Document resultDoc = createDocument(allElements, url, title);

        // Reads dir from the original page, which is why the source document is passed in.
        setTextDirection(document, resultDoc);

        processImages(resultDoc, url);

        // Runs after processImages, so images already removed are not visited.
        Elements allRemainingElements = resultDoc.getAllElements();
        for (Element oldElement : allRemainingElements) {
            clearStyle(oldElement);
            clearEventHandlers(oldElement);
        }

        Elements iframes = resultDoc.select(TAG_IFRAME);
        for (Element iframe : iframes) {
            try {
                // Percentage sizes are dropped; when both sizes are gone the iframe is set to full
                // width.
                if (iframe.attr(ATTR_HEIGHT).contains("%")) {
                    iframe.removeAttr(ATTR_HEIGHT);
                }
                if (iframe.attr(ATTR_WIDTH).contains("%")) {
                    iframe.removeAttr(ATTR_WIDTH);
                }
                if (iframe.attr(ATTR_WIDTH).equals("") && iframe.attr(ATTR_HEIGHT).equals("")) {
                    iframe.attr(ATTR_STYLE, "width: 100%;");
                }
                String width = iframe.attr(ATTR_WIDTH);
                String height = iframe.attr(ATTR_HEIGHT);

                // A single known side cannot keep the aspect ratio, so the iframe is left as it
                // is.
                if (width.equals("") || height.equals("")) {
                    continue;
                }

                width = width.replace(ATTR_PX, "");
                height = height.replace(ATTR_PX, "");
                width = width.replaceAll(ATTR_PX, "").replaceAll(" ", "");
                height = height.replaceAll(ATTR_PX, "").replaceAll(" ", "");

                // Values such as 50em fail to parse and fall to the catch below.
                int widthNumber = Integer.valueOf(width);
                int heightNumber = Integer.valueOf(height);

                // Example: a shortest side of 1080 at density 3 gives 1080 / 3 - 16 * 3 = 312.
                int widthIdeal = Math.round(((float) (screenShortestSide) / density - 32f / 2 * density));

                float coefficient = widthIdeal * 1.f / widthNumber;
                // Height follows the aspect ratio: 640 by 360 scaled by 312 / 640 becomes 312 by
                // 176, after 175.5 is rounded.
                int heightIdeal = Math.round(heightNumber * coefficient);

                iframe.attr(ATTR_WIDTH, String.valueOf(widthIdeal));
                iframe.attr(ATTR_HEIGHT, String.valueOf(heightIdeal));
            } catch (NumberFormatException e) {
                /*NOP: sizes that are not plain numbers are left as they are*/
            }
        }

        return new Article(url, resultDoc);
    }

    /*
    * Clears size attributes of all images and removes those whose source can't be transformed
    */
    private static void processImages(Document article, String url) {
        // Picture elements are handled like img and amp-img.
        Elements images = article.select(TAG_IMG + ", " + TAG_AMP_IMG + ", " + TAG_PICTURE);

        for (Element img : images) {
            clearSizeAttributes(img);

            if (!ImageSrcTransformer.findUrlAndTransform(img, url)) {
                img.remove();
            }
        }
    }

    /*
    * Sometimes content div contains lots of br tags or span tags that does not make sense.
    * This method composes paragraphs from plain text inside that div
    * Eg
    *   <div class="content">
    *       Hello world
    *       <br>
    *       How are you?
    *   </div>
    *
    * Will convert into
    *   <p>
    *       Hello world
    *   </p>
    *   <p>
    *       How are you?
    *   </p>
    */
    private static Elements parseContentDiv(Element content) {
        Elements result = new Elements();
        List<Node> childNodes = content.childNodes();
        StringBuilder text = new StringBuilder();
        // Counts the nodes gathered since the last flush; a count of exactly 1 lets a lone tag be
        // kept as its own element.
        int tmpCount = 0;
        for (Node node : childNodes) {
            String nodeText = node.toString();
            // The hr is added at once, without flushing the text gathered so far.
            if (nodeText.equals("<" + TAG_HR + ">")) {
                result.add(new Element(Tag.valueOf(TAG_HR), ""));
            } else if (nodeText.equals("<br>")
                    || nodeText.equals("")
                    || nodeText.equals(" ")
                    || childNodes.indexOf(node) == childNodes.size() - 1) {

                // The last node ends the run and is part of it, whatever it is.
                if (childNodes.indexOf(node) == childNodes.size() - 1) {
                    text.append(nodeText);
                }

                // Consecutive breaks produce no empty paragraphs.
                if (text.length() == 0) {
                    continue;
                }

                // Only a run of one counted node that starts with < is reparsed as that tag, and
                // any mix is wrapped in p. The last node is appended without being counted, so a
                // run made of it alone becomes a paragraph.
                boolean beginsWithTag = text.toString().charAt(0) == '<' && tmpCount == 1;

                Element el;
                if (beginsWithTag) {
                    el = newElement(text.toString());
                } else {
                    el = new Element(Tag.valueOf(TAG_P), "").append(text.toString());
                    /*
                    * Text nodes and tags are combined into a single string until a <br>, an empty or
                    * blank node or the last node is met; the collected text is then wrapped into a
                    * paragraph unless it is a single tag.
                    * */
                }

                text = new StringBuilder();

                tmpCount = 0;
                el.addClass(MY_OWN_CLASS);
                result.add(el);
            } else {

                // Nodes whose markup is two characters or shorter, such as short whitespace or
                // stray punctuation, are dropped.
                if (nodeText.length() > 2) {
                    text.append(nodeText);
                    tmpCount++;
                }
            }
        }
        return result;
    }


    /**
     * Turns one gathered tag string back into an element, so it is kept as it is and not wrapped
     * in a paragraph.
     */
    private static Element newElement(String html) {
        Document tmpDocument = Parser.htmlParser().parseInput(html, "");
        tmpDocument.addClass(MY_OWN_CLASS);
        Elements all = tmpDocument.getAllElements();
        // 0: document, 1: html, 2: head, 3: body, 4: first parsed element. A tag that belongs in the
        // head goes there, and 4 is then the body with whatever it holds. A CDATA part or comment
        // parses to no element, and is kept as a paragraph, as plain text is.
        return all.size() > 4 ? all.get(4) : new Element(Tag.valueOf(TAG_P), "").append(html);
    }

    /*
    * Method that filters content from non-relative tags.
    */
    private static Elements composeArticle(Element element) {
        // Walks the children and collects the blocks to keep, recursing into those that hold
        // images, an h1 or dense text. The returned list is flat and follows source order.
        Elements result = new Elements();

        Elements children;
        if (element.ownText().length() > 3) {
            /*
            * Content written as plain text (often separated by <br> tags) would be lost by
            * children(), which skips text nodes, so it is split into paragraphs instead.
            * */
            children = parseContentDiv(element);
        } else {
            children = element.children();
        }
        for (Element child : children) {
            if (child.equals(element)) {
                continue;
            }
            // select also matches the child itself, so an img child counts as containing one;
            // iframes count here and picture elements do not.
            boolean containsIMG = child.select(TAG_IMG + "," + TAG_AMP_IMG + ", " + TAG_IFRAME).size() > 0;

            // Counts picture but not iframe, unlike containsIMG.
            int imgCount = child.select(TAG_IMG + ", " + TAG_AMP_IMG + ", " + TAG_PICTURE).size();

            // br and span descendants are subtracted, since they do not split text into blocks,
            // and the floor of 1 keeps the divisor positive.
            int childrenCount = Math.max(child.children().size() - child.select("br").size() - child.select(TAG_SPAN).size(), 1);

            boolean looksLikeTextBlock = true;
            if (childrenCount > 0) {
                int linksCount = calculateOwnText(child.select(TAG_A));
                // Each image is worth 100 characters. Example: 400 characters with 50 in links and
                // one image give 450, and over 5 counted children that is 90, above 30, so the
                // child reads as a text block.
                int coef = child.text().length() - linksCount + imgCount * 100;
                looksLikeTextBlock = coef / childrenCount > 30;
            }

            // Cases fall through: a tag that fails its group's keep test drops to the next group's
            // test, ending at the recursion check after the switch.
            switch (child.tagName()) {
                case TAG_H1:
                case TAG_H2:
                case TAG_H3:
                case TAG_H4:
                case TAG_H5:
                case TAG_H6:
                case TAG_CITE:
                case TAG_I:
                case TAG_B:
                case TAG_MARK:
                case TAG_SMALL:
                case TAG_DEL:
                case TAG_INS:
                case TAG_SUB:
                case TAG_SUP:
                case TAG_STRONG:
                case TAG_Q:
                case TAG_BLOCKQUOTE:
                case TAG_EM:
                case TAG_UL:
                case TAG_OL:
                case TAG_LI:
                    // Inline, heading and list tags with no text are removed when they hold no
                    // image, and are searched when they do.
                    if (!containsIMG && !child.hasText()) {
                        child.remove();
                        continue;
                    } else if (!child.hasText() && containsIMG) {
                        result.addAll(composeArticle(child));
                        continue;
                    }
                case TAG_P:
                case TAG_FIGCAPTION:
                case TAG_A:
                    // A block with a single child element and an image or iframe inside keeps only
                    // that child, dropping the block's own text.
                    if (child.children().size() == 1 && containsIMG) {
                        result.add(child.child(0));
                        continue;
                    }
                    if (child.hasText() || containsIMG) {
                        result.add(child);
                        continue;
                    }
                case TAG_TABLE:
                    // Reached both by table itself and by earlier cases falling through, so only a
                    // real table loses its sizes.
                    if (child.tagName().equals(TAG_TABLE)) {
                        clearSizeAttributes(child);
                    }
                case TAG_TD:
                case TAG_TBODY:
                case TAG_TR:
                    // Table parts are kept whole unless they contain divs, which leaves them to
                    // the recursion check.
                    if (child.select(TAG_DIV).size() == 0 && (child.hasText() || containsIMG)) {
                        result.add(child);
                        continue;
                    }
                case TAG_ARTICLE:
                case TAG_CENTER:
                case TAG_DIV:
                case TAG_SPAN:
                    // Containers without images are kept whole; with images they go to the
                    // recursion check, so the images are taken out one by one.
                    if (!containsIMG) {
                        result.add(child);
                        continue;
                    }
                    break;
                case TAG_CODE:
                case TAG_PRE:
                case TAG_HR:
                case TAG_IFRAME:
                case TAG_AMP_IMG:
                case TAG_IMG:
                case TAG_PICTURE:
                    // Code, preformatted text, rules, embeds and images are always kept whole.
                    result.add(child);
                    continue;
                default:
                    break;
            }
            // Anything else, including unlisted tags, is searched only when it holds an image or
            // iframe, an h1, or looks like a text block, and is dropped otherwise.
            if (containsIMG || child.select(TAG_H1).size() > 0 || looksLikeTextBlock) {
                result.addAll(composeArticle(child));
            }
        }

        return result;
    }

    private static void clearSizeAttributes(Element child) {
        child.removeAttr(ATTR_WIDTH);
        child.removeAttr(ATTR_HEIGHT);
    }

    private static void clearStyle(Element oldElement) {
        // Styles are kept only on pre elements.
        if (oldElement.tagName().equals(TAG_PRE)) {
            return;
        }
        oldElement.removeAttr(ATTR_STYLE);
    }

    private static void clearEventHandlers(Element element) {
        // Keys are gathered first and removed after the loop, so the attributes are not changed
        // while they are iterated. Every attribute starting with on, in any letter case, is
        // removed.
        List<String> handlers = new LinkedList<>();
        for (Attribute attribute : element.attributes()) {
            if (attribute.getKey().toLowerCase().startsWith("on")) {
                handlers.add(attribute.getKey());
            }
        }
        for (String key : handlers) {
            element.removeAttr(key);
        }
    }

    private static void setTextDirection(Document parsedDoc, Document resultDoc) {
        // A page declares its direction on the html element.
        String dir = parsedDoc.head().parent().attr(ATTR_DIR);
        // Only a non-empty dir is copied, to both head and body of the result.
        if (!TextUtils.isEmpty(dir)) {
            resultDoc.head().attr(ATTR_DIR, dir);
            resultDoc.body().attr(ATTR_DIR, dir);
        }
    }

    /**
     * Pairs a container with the own-text length credited to it in findArticleByCoefficient.
     * Equality and hash use only the element, and ordering uses only the length.
     */
    private static class MeasuredParent implements Comparable<MeasuredParent> {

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

        /**
         * Orders {@code MeasuredParent}s from the maximum of the length to the minimum.
         */
        @Override
        public int compareTo(@NonNull MeasuredParent another) {
            return another.getLength() - mLength;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            return mParent.equals(((MeasuredParent) obj).getParent());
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
