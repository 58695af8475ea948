/*
 * Receives parse events: tag starts and ends by kind, attributes and text as byte slices; it also
 * supplies the TagInfo for a kind.
 */
package com.fenlerel.text;

public interface MarkupListener {
    void startTag(int kind);

    void attribute(int kind, byte[] bytes, int offset, int length);

    void data(byte[] bytes, int offset, int length);

    void endTag(int kind);

    MarkupParser.TagInfo getTagInfo(int kind);
}
