/*
 * Drawer entry of type TYPE_ITEM that reports the id passed to its constructor.
 */
package com.fenlerel.msdict.viewer;

public class DrawerMenuItem extends DrawerItem {
    private final int id;

    public DrawerMenuItem(String title, int icon, int id) {
        super(title);
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Type getType() {
        return Type.TYPE_ITEM;
    }
}
