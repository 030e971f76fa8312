/*
 * Has no fields, so the event type itself is the whole signal.
 */
package com.mirero.articlereader.events;

public class OpenClippedUrlEvent {
    public OpenClippedUrlEvent() {
    }
}
