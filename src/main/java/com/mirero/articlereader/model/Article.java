/*
 * Pairs a URL with a parsed jsoup Document. The URL is fixed at construction, while the document
 * can later be replaced through the setter.
 */
package com.mirero.articlereader.model;

import org.jsoup.nodes.Document;

/**
 * Model class representing an article from the web.
 */
public class Article {

    private final String mUrl;

    private Document mDocument;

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

    public void setDocument(Document doc) {
       mDocument = doc;
    }
}
