/*
 * Holds an old and a new URL string, both set once in the constructor and only read afterwards.
 */
package com.mirero.articlereader.events;

public class ChangeUrlEvent {
    private String mOldUrl;
    private String mNewUrl;

    public ChangeUrlEvent(String oldUrl, String newUrl) {
        mOldUrl = oldUrl;
        mNewUrl = newUrl;
    }

    public String getOldUrl() {
        return mOldUrl;
    }

    public String getNewUrl() {
        return mNewUrl;
    }
}
