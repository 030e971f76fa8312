/*
 * Receives search text used to filter a list, as HistoryFragment does.
 */
package com.mirero.articlereader.ui.history;

public interface QueryListener {
    void applyQuery(String query);
}
