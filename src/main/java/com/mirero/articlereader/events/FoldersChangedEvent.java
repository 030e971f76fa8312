/*
 * Carries an optional folder name; the no-argument constructor leaves it null, so the getter can
 * return null.
 */
package com.mirero.articlereader.events;

public class FoldersChangedEvent {
    private String mChangedFolderName;

    public FoldersChangedEvent() {
    }

    public FoldersChangedEvent(String changedFolderName) {
        mChangedFolderName = changedFolderName;
    }

    public String getChangedFolderName() {
        return mChangedFolderName;
    }
}
