/*
 * Parcelable record of a visited page: its URL, derived host, title, favicon, visit and bookmark
 * times, and a reading position stored as an element index plus an offset. It also holds an
 * optional folder name, highlight strings, a read flag and a version number. Equality and hash
 * code rest on the URL alone. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, and CREATOR passes each parcel to that constructor.
 */
package com.mirero.articlereader.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mirero.articlereader.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class HistoryItem implements Parcelable {

    public static final int ACTUAL_VERSION = 1;
    private String mUrl;
    private String mTitle;
    private String mFaviconUrl;
    private long mDate;
    private long mBookmarkedDate;
    private int mElementIndex;
    private float mElementOffset;
    private String mHost;
    private String mFolderName;
    /**
     * Starts as an empty list so addHighlight works on default-constructed items; the parcel
     * constructor and clearHighlights replace this list.
     */
    private List<String> mHighlights = new ArrayList<>();
    private int mVersion;
    private boolean mIsRead;

    public HistoryItem() {
    }

    /**
     * Must mirror writeToParcel field for field; reordering either side makes each read pick up a
     * value written for a different field.
     */
    protected HistoryItem(Parcel in) {
        mUrl = in.readString();
        mFaviconUrl = in.readString();
        mHost = in.readString();
        mTitle = in.readString();
        mDate = in.readLong();
        mBookmarkedDate = in.readLong();
        mFolderName = in.readString();
        mElementIndex = in.readInt();
        mElementOffset = in.readFloat();
        mHighlights = in.createStringArrayList();
        // The read flag travels as an int: 1 becomes true and any other value false.
        mIsRead = in.readInt() == 1;
        mVersion = in.readInt();
    }

    public HistoryItem(String url, String faviconUrl, String title, long date,
                       long bookmarkedDate, int elementIndex, float elementOffset,
                       ArrayList<String> highlights, boolean isRead, int version) {
        mUrl = url;
        mFaviconUrl = faviconUrl;
        mIsRead = isRead;
        // The host is derived from the URL rather than passed in as a parameter.
        mHost = Utils.getOriginalHost(url);
        mTitle = title;
        mDate = date;
        mBookmarkedDate = bookmarkedDate;
        mElementIndex = elementIndex;
        mElementOffset = elementOffset;
        // A null list becomes a new empty list so getHighlights stays non-null; a non-null list is
        // kept by reference, so the caller's later changes to it show through.
        mHighlights = highlights != null ? highlights : new ArrayList<String>();
        mVersion = version;
    }

    public HistoryItem(String url, String faviconUrl, String title, long date,
                       long bookmarkedDate, int elementIndex, float elementOffset, String
                               folderName, ArrayList<String> highlights, boolean isRead, int version) {
        // Delegates all shared fields, then adds the folder name, which the other constructor
        // leaves null.
        this(url, faviconUrl, title, date, bookmarkedDate, elementIndex, elementOffset,
                highlights, isRead, version);
        mFolderName = folderName;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public void setRead(boolean read) {
        mIsRead = read;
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
        mDate = date;
    }

    public long getBookmarkedDate() {
        return mBookmarkedDate;
    }

    public void setBookmarkedDate(long bookmarkedDate) {
        mBookmarkedDate = bookmarkedDate;
    }

    public int getElementIndex() {
        return mElementIndex;
    }

    public void setElementIndex(int elementIndex) {
        mElementIndex = elementIndex;
    }

    public float getElementOffset() {
        return mElementOffset;
    }

    public void setElementOffset(float elementOffset) {
        mElementOffset = elementOffset;
    }

    @Override
    public boolean equals(Object o) {
        // Requires an exact class match, so subclass instances never compare equal; two items with
        // equal URLs are equal whatever their other fields hold.
        if (o == null || o.getClass() != HistoryItem.class) return false;

        return ((HistoryItem) o).getUrl().equals(getUrl());
    }

    @Override
    public int hashCode() {
        // Hashes the URL only, which keeps it consistent with equals.
        return getUrl().hashCode();
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getFaviconUrl() {
        return mFaviconUrl;
    }

    public void setFaviconUrl(String faviconUrl) {
        mFaviconUrl = faviconUrl;
    }

    public String getHost() {
        return mHost;
    }

    public String getFolderName() {
        return mFolderName;
    }

    public void setFolderName(String folderName) {
        mFolderName = folderName;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    @NonNull
    public List<String> getHighlights() {
        // Returns the live list, so callers' changes alter this item's highlights directly.
        return mHighlights;
    }

    public List<String> addHighlight(String highlight) {
        // Null and empty strings are skipped, while duplicates are appended again.
        if (!TextUtils.isEmpty(highlight)) {
            mHighlights.add(highlight);
        }
        return mHighlights;
    }

    public void clearHighlights(){
        // Swaps in a new list instead of clearing the old one, so lists obtained earlier keep
        // their entries.
        mHighlights = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        // No special content such as file descriptors is written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeString(mFaviconUrl);
        dest.writeString(mHost);
        dest.writeString(mTitle);
        dest.writeLong(mDate);
        dest.writeLong(mBookmarkedDate);
        dest.writeString(mFolderName);
        dest.writeInt(mElementIndex);
        dest.writeFloat(mElementOffset);
        dest.writeStringList(mHighlights);
        // The boolean is stored as 1 or 0 to match the int read in the parcel constructor.
        dest.writeInt(mIsRead?1:0);
        dest.writeInt(mVersion);
    }

    /**
     * Static factory that Parcelable requires; newArray returns an array whose slots are all null.
     */
    public static final Parcelable.Creator<HistoryItem> CREATOR = new Parcelable.Creator<HistoryItem>() {
        @Override
        public HistoryItem createFromParcel(Parcel in) {
            return new HistoryItem(in);
        }

        @Override
        public HistoryItem[] newArray(int size) {
            return new HistoryItem[size];
        }
    };
}
