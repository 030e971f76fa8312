/*
 * Holds one article entry shared by the history and bookmark lists: its URL and host, title, the
 * two timestamps whose -1L value marks absence from each list, and the saved scroll index and
 * offset. Identity is the URL alone.
 */
package com.mirero.articlereader;

import java.net.MalformedURLException;
import java.net.URL;

public class HistoryItem {

    /**
     * HistoryItem Class is justifying article representation. It can be in history and bookmark lists
     */

    private String mUrl;
    private String mHost;
    private String mTitle;

    private long mDate;
    private long mBookmarkedDate;

    private int mElementIndex;
    private float mElementOffset;

    public HistoryItem(String url, String title, long date, long bookmarkDate,
                       int elementIndex, float elementOffset){
        mUrl = url;
        try{
            // The host is worked out once here. A string java.net.URL cannot parse, such as
            // "example.com/page" with no scheme, keeps the whole string as its host.
            mHost = new URL(url).getHost();
        }catch (MalformedURLException e) {
            mHost = mUrl;
        }
        mTitle = title;
        mDate = date;
        mBookmarkedDate = bookmarkDate;
        mElementIndex = elementIndex;
        mElementOffset = elementOffset;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        this.mDate = date;
    }

    public long getBookmarkedDate() {
        return mBookmarkedDate;
    }

    public void setBookmarkedDate(long bookmarkedDate) {
        this.mBookmarkedDate = bookmarkedDate;
    }

    public int getElementIndex() {
        return mElementIndex;
    }

    public void setElementIndex(int elementIndex) {
        this.mElementIndex = elementIndex;
    }

    public float getElementOffset() {
        return mElementOffset;
    }

    public void setElementOffset(float elementOffset) {
        this.mElementOffset = elementOffset;
    }

    /**
     * Equality and hash use only the URL, so two items with different dates or titles but one URL
     * are equal. History's contains and remove and the adapter's indexOf depend on this, and the
     * exact class check keeps subclasses from matching.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == HistoryItem.class && ((HistoryItem) obj).getUrl().equals(getUrl());
    }

    @Override
    public int hashCode() {
        return getUrl().hashCode();
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getHost() {
        return mHost;
    }
}
