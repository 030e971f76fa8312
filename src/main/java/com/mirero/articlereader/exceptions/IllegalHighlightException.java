/*
 * Checked exception whose only state is the message handed to its superclass constructor.
 */
package com.mirero.articlereader.exceptions;

public class IllegalHighlightException extends Exception {

    public IllegalHighlightException(String errorMessage) {
        super(errorMessage);
    }
}
