/*
 * Holds an article's URL together with its parsed jsoup Document; both references are fixed at
 * construction.
 */
package com.mirero.articlereader;

import org.jsoup.nodes.Document;

public class Article {

    private final String mUrl;
    private final Document mDocument;

    public Article(String url, Document document) {
        mDocument = document;
        mUrl = url;
    }

    public Document getDocument() {
        return mDocument;
    }

    public String getUrl() {
        return mUrl;
    }
}
