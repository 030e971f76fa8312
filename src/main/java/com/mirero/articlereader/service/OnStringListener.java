/*
 * Callback for fetching a URL's HTML: either the parsed jsoup Document arrives, or an error code.
 */
package com.mirero.articlereader.service;

import org.jsoup.nodes.Document;

public interface OnStringListener {
    public static final int ERR_NOT_RECOGNIZED = 0;
    public static final int ERR_IO = 1;

    void onStringFetched(Document document, String url);

    void onStringFailed(String url, int error);
}
