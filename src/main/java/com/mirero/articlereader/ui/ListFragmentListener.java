package com.mirero.articlereader.ui;

/**
 * Receives the name of the folder the user tapped.
 */
public interface ListFragmentListener {
    void onListItemClicked(String folderName);
}
