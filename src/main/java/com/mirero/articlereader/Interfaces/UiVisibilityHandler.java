/*
 * Callbacks that show or hide the system UI, the settings and the highlights.
 */
package com.mirero.articlereader.Interfaces;

public interface UiVisibilityHandler {
    void showSystemUi();
    void hideSystemUI();
    void showSettings(boolean isLiked);
    void hideSettings();
    void showHighlights();
}
