package com.mirero.articlereader.events;

/**
 * Event for an error that occurred for a URL.
 */
public class ErrorEvent {

    /**
     * Stored exactly as passed; the constructor makes no null or format check.
     */
    String mUrl;

    public ErrorEvent(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

}
