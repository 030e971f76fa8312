package com.mirero.articlereader.events;

/**
 * This event will be fired when CSS was changed
 */
public class CSSChangedEvent {

    /**
     * No payload; the event type alone tells listeners that CSS changed.
     */
    public CSSChangedEvent() {
    }
}
