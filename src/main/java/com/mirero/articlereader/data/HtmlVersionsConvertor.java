/*
 * For each img element that has a my-own-ar-src attribute with a non-empty value, copies that
 * value into src, changing the parsed jsoup Document in place; empty values leave src as it was.
 */
package com.mirero.articlereader.data;

import android.text.TextUtils;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlVersionsConvertor {

    public static void convertToCurrentVersion(Document doc) {
        Elements images = doc.select("img");

        for (Element element : images) {
            if (element.hasAttr("my-own-ar-src")) {
                String src = element.attr("my-own-ar-src");

                if (!TextUtils.isEmpty(src)) {
                    element.attr("src", src);
                }

            }
        }
    }
}
