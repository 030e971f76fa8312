package com.mirero.articlereader.events;

/**
 * This event will be fired when History list content was changed
 */

public class HistoryChangedEvent {
}
