package com.mirero.articlereader.Interfaces;

/**
 * Listener for applying a search query
 */
public interface QueryListener {
    /**
     * Receives the query exactly as given, with no null or empty check here.
     */
    public void applyQuery(String query);
}
