/*
 * Bundles a title, body text and a list of image strings; the fields are package-private and have
 * no getters.
 */
package com.mirero.articlereader.events;

import java.util.List;

public class StringLoadedEvent {
    String mText = null;
    String mTitle = null;
    List<String> mImages;

    public StringLoadedEvent(String title, String text, List<String> images) {
        this.mTitle = title;
        this.mText = text;
        this.mImages = images;
    }
}
