/*
 * Contract for showing highlights and showing or hiding system UI and settings.
 */
package com.mirero.articlereader.ui;

public interface UiVisibilityHandler {

    void showHighlights();

    void showSystemUi();
    void hideSystemUI();

    void showSettings(boolean showViewSettings);
    void hideSettings();
}
