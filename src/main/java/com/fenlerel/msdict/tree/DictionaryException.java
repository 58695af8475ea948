/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.fenlerel.msdict.tree;

public class DictionaryException extends Exception {
    public DictionaryException(String message) {
        super(message);
    }
}
