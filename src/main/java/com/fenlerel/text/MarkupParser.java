/*
 * Holds TagInfo, an immutable pairing of a style value with a tag kind.
 */
package com.fenlerel.text;

public class MarkupParser {
    public static class TagInfo {
        public final int style;
        public final int kind;

        public TagInfo(int style, int kind) {
            this.style = style;
            this.kind = kind;
        }
    }
}
