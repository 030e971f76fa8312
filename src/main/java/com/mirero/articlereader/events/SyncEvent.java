package com.mirero.articlereader.events;

/**
 * The event type should be one of the TYPE_SYNC_* values; the constructor does not check it.
 */
public class SyncEvent {
    public static final int TYPE_SYNC_START = 0;
    public static final int TYPE_SYNC_END = 1;
    public static final int TYPE_SYNC_FAILED = 2;

    private int mEventType;

    public SyncEvent(int eventType) {
        mEventType = eventType;
    }

    public int getEventType() {
        return mEventType;
    }
}
