/*
 * Has no fields, so receivers react to the event type alone.
 */
package com.mirero.articlereader.events;

public class ThemeChangedEvent {
}
