package com.mirero.articlereader.events;

/**
 * This event will be fired when PDF export is requested
 */
public class ExportPdfEvent {
    /**
     * No payload; receiving the event is the whole request.
     */
    public ExportPdfEvent() {
    }
}
