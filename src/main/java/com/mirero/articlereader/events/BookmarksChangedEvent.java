package com.mirero.articlereader.events;

/**
 * This event will be fired when bookmarks were changed
 */

public class BookmarksChangedEvent {
}
