/*
 * Has no fields, so its type alone serves as the notification.
 */
package com.mirero.articlereader.events;

public class ViewStyleChangedEvent {
}
