/*
 * Maps names to LayoutState objects; put replaces any state stored under the same name, and get
 * returns null for an unknown name.
 */
package com.fenlerel.text;

import java.util.HashMap;

/**
 * Named layout states.
 */
public class StylePool {
    private final HashMap<String, LayoutState> styles = new HashMap<String, LayoutState>();

    public LayoutState get(String name) {
        return styles.get(name);
    }

    public void put(String name, LayoutState state) {
        styles.put(name, state);
    }
}
