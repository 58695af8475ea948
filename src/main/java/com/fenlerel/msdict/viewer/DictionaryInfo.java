/*
 * Immutable dictionary description: a title and a wholesale flag, both fixed at construction.
 */
package com.fenlerel.msdict.viewer;

public class DictionaryInfo {
    private final String title;
    private final boolean wholesale;

    public DictionaryInfo(String title, boolean wholesale) {
        this.title = title;
        this.wholesale = wholesale;
    }

    public String getTitle() {
        return title;
    }

    public boolean isWholesale() {
        return wholesale;
    }
}
