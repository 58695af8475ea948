package com.fenlerel.msdict.symbols;

/**
 * A window of bytes read from offset on; position is the index of the next unread byte.
 */
public class ByteInput {
    byte[] bytes;
    int offset;
    int end;
    int position;

    public void set(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.end = offset + length;
        this.position = offset;
    }

    public int getOffset() {
        return offset;
    }

    public int getPosition() {
        return position;
    }
}
