package com.mirero.articlereader.events;

/**
 * Event used to notify about a retry.
 */
public class RetryEvent {
    /**
     * Keeps no state, so every instance is interchangeable.
     */
    public RetryEvent () {

    }
}
