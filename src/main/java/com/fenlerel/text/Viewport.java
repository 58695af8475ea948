/*
 * Exposes a view area's padding, inset, screen position, scroll offsets and current LayoutState.
 */
package com.fenlerel.text;

public interface Viewport {
    int getPadding();

    int getInset();

    int getScreenX();

    int getScreenY();

    int getScrollX();

    int getScrollY();

    LayoutState getLayoutState();
}
