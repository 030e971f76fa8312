package com.mirero.articlereader.Events;

/**
 *  Event fired to init Read Aloud process
 */
public class InitReadAloudEvent {
}
