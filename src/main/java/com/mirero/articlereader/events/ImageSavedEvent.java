/*
 * Pairs an image URL, marked non-null, with its article's URL, which has no such annotation and is
 * stored as given.
 */
package com.mirero.articlereader.events;

import android.support.annotation.NonNull;

public class ImageSavedEvent {
    String mUrl;
    String mArticleUrl;

    public ImageSavedEvent(@NonNull String url, String articleUrl) {
        mUrl = url;
        mArticleUrl = articleUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getArticleUrl() {
        return mArticleUrl;
    }
}
