/*
 * Finds an image address inside an element's HTML and makes it the element's absolute src,
 * removing srcset and marking the element with the processed_manually class. It returns whether
 * any address was applied.
 */
package com.mirero.articlereader.util;

import java.io.IOException;

import org.jsoup.nodes.Element;

public class ImageSrcTransformer {
    public static final String TAG = "ImageSrcTransformer";
    public static final String PROCESSED_MANUALLY_CLASS = "processed_manually";

    public static boolean findUrlAndTransform(Element elem, String baseUrl) {
        // Splitting on double quotes puts each attribute value in its own part: <img src="a.jpg"
        // data-x="b.png"> gives <img src=, a.jpg, data-x=, b.png and >. The loop runs backwards
        // and each match rewrites src, so if both values count as images, the earliest one in the
        // HTML, a.jpg here, wins.
        String[] parts = elem.toString().split("\"");
        boolean isProcessed = false;
        // Go over each part of the element looking for an url.
        for (int i = parts.length - 1; i >= 0; i--) {
            String url = parts[i];
            if (Utils.containImageExtension(url, true) != null) {
                int index = url.indexOf(" ");
                if (index >= 0) {
                    url = url.substring(0, index);
                }
                url = getUrl(baseUrl, url);
            } else if (isItImageWithoutExtension(parts, i, url)) {
                // A srcset-style list of such addresses gives its first one, as above.
                url = getUrl(baseUrl, url.split(" ")[0]);
            } else {
                url = null;
            }
            // getUrl returns the value unchanged when resolving fails, so only addresses that come
            // out starting with http are applied.
            if (url != null && url.startsWith("http")) {
                elem.attr("src", url);
                elem.removeAttr("srcset");
                elem.addClass(PROCESSED_MANUALLY_CLASS);
                isProcessed = true;
            }
        }
        return isProcessed;
    }

    private static boolean isItImageWithoutExtension(String[] parts, int i, String url) {
        if (url != null && i > 0) {
            String prev = parts[i - 1];
            return prev != null && prev.contains("src") &&
                    (url.startsWith("http") || url.startsWith("//"));
        }
        return false;
    }

    private static String getUrl(String baseUrl, String url) {
        try {
            url = Utils.getAbsoluteUrl(url, baseUrl);
        } catch (IOException e) {
        }

        return url;
    }
}
