/*
 * A snapshot of the read-aloud playback state, set entirely by one constructor call and read back
 * through getters. With no setters, each status change needs a new instance.
 */
package com.mirero.articlereader.events;

import java.util.ArrayList;
import java.util.Locale;

public class UpdateAloudReadingStatusEvent {
    private boolean mIsProcessing;
    private boolean mIsPlaying;
    private boolean mHaveNext;
    private boolean mHavePrev;
    private int mTextPiecesCount;
    /**
     * Stored as given, with no range check against mTextPiecesCount.
     */
    private int mCurrentTextPieceNumber;
    private boolean mIsFinishedPlayback;
    private ArrayList<Locale> mAvailableLocales;

    public UpdateAloudReadingStatusEvent(boolean isProcessing, boolean isPlaying, boolean haveNext, boolean havePrev, int textPiecesCount, int currentTextPieceNumber, boolean isFinishedPlayback, ArrayList<Locale> availableLocales) {
        mIsProcessing = isProcessing;
        mIsPlaying = isPlaying;
        mHaveNext = haveNext;
        mHavePrev = havePrev;
        mTextPiecesCount = textPiecesCount;
        mCurrentTextPieceNumber = currentTextPieceNumber;
        mIsFinishedPlayback = isFinishedPlayback;
        mAvailableLocales = availableLocales;
    }

    public boolean isProcessing() {
        return mIsProcessing;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public boolean isHaveNext() {
        return mHaveNext;
    }

    public boolean isHavePrev() {
        return mHavePrev;
    }

    public int getTextPiecesCount() {
        return mTextPiecesCount;
    }

    public int getCurrentTextPieceNumber() {
        return mCurrentTextPieceNumber;
    }

    public boolean isFinishedPlayback() {
        return mIsFinishedPlayback;
    }

    /**
     * Returns the same list passed to the constructor, not a copy, so any change to it is seen by
     * every holder.
     */
    public ArrayList<Locale> getAvailableLocales() {
        return mAvailableLocales;
    }

    @Override
    public String toString() {
        // Reports only the processing and playing flags; the other state is left out.
        return "mIsProcessing: " + mIsProcessing + "mIsPlaying: " + mIsPlaying;
    }
}
