/*
 * Carries one final int sort option, fixed at construction and read directly.
 */
package com.mirero.articlereader.events;

public class FoldersSortEvent {
    public final int sortOption;

    public FoldersSortEvent(int sortOption) {
        this.sortOption = sortOption;
    }
}
