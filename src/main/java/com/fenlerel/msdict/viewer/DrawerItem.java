/*
 * Base of the drawer list entries: each keeps a fixed title, and subclasses supply the id and the
 * entry type.
 */
package com.fenlerel.msdict.viewer;

public abstract class DrawerItem {
    public enum Type {
        TYPE_HEADER, TYPE_ITEM
    }

    private final String title;

    protected DrawerItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public abstract int getId();

    public abstract Type getType();
}
