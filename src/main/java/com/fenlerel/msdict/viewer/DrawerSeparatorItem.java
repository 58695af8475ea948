/*
 * Drawer header entry: type TYPE_HEADER, with id 0 for every instance.
 */
package com.fenlerel.msdict.viewer;

public class DrawerSeparatorItem extends DrawerItem {
    public DrawerSeparatorItem(String title, int icon) {
        super(title);
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public Type getType() {
        return Type.TYPE_HEADER;
    }
}
