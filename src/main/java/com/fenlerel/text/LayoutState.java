package com.fenlerel.text;

public class LayoutState {
    public static final int TYPE = 0x80;
    public static final int VERTICAL_ALIGN = 0x20;
    public static final int HTML_SIZE = 0x10;

    public int flags;
    public int type;
    public int verticalAlign;
    public int htmlSize;

    public LayoutState() {
    }

    /**
     * Copies each property that s.flags marks as set.
     */
    public void apply(LayoutState s) {
        copy(s, s.flags);
    }

    /**
     * Copies each property whose bit is in mask, set in from.flags and not yet set here.
     */
    public void inherit(LayoutState from, int mask) {
        copy(from, mask & from.flags & ~flags);
    }

    private void copy(LayoutState s, int bits) {
        if ((bits & TYPE) != 0)
            type = s.type;
        if ((bits & VERTICAL_ALIGN) != 0)
            verticalAlign = s.verticalAlign;
        if ((bits & HTML_SIZE) != 0)
            htmlSize = s.htmlSize;
        flags |= bits & (TYPE | VERTICAL_ALIGN | HTML_SIZE);
    }
}
