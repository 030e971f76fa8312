/*
 * Has no fields, so its type alone carries the whole message.
 */
package com.mirero.articlereader.events;

public class OnNotRecognizedEvent {
}
