/*
 * Carries an int event type, compared against TYPE_READ_ALOUD or TYPE_FIND; the constructor
 * accepts any int unchecked.
 */
package com.mirero.articlereader.events;

public class OnPreferencesEvent {

    public static final int TYPE_READ_ALOUD = 0;
    public static final int TYPE_FIND = 1;

    private int mEventType;

    public OnPreferencesEvent(int eventType) {
        this.mEventType = eventType;
    }

    public int getEventType() {
        return mEventType;
    }
}
