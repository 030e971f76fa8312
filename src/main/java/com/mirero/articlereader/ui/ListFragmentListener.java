package com.mirero.articlereader.ui;

/**
 * Receives the URL of the list item the user tapped.
 */
public interface ListFragmentListener {
    void onListItemClicked(String url);
}
