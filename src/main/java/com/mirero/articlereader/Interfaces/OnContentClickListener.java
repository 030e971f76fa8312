/*
 * A callback with one method and no arguments, for a click on content.
 */
package com.mirero.articlereader.Interfaces;

public interface OnContentClickListener {
    void onContentClick();
}
