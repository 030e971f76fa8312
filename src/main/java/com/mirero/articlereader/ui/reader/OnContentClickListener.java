/*
 * Callback for a click on the reader's content.
 */
package com.mirero.articlereader.ui.reader;

public interface OnContentClickListener {
    void onContentClick();
}
