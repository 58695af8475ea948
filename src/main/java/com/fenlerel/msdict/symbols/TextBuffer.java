/*
 * Fixed-size char array with start and end marks. ByteConverter writes decoded characters into
 * array() and then moves the end with setEnd.
 */
package com.fenlerel.msdict.symbols;

/**
 * Characters of a fixed capacity, filled from start to end.
 */
public class TextBuffer {
    private final char[] chars;
    private int start;
    private int end;

    private TextBuffer(int capacity) {
        chars = new char[capacity];
    }

    public static TextBuffer allocate(int capacity) {
        return new TextBuffer(capacity);
    }

    public char[] array() {
        return chars;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * The end is not checked against capacity, so the writer must keep it within array().length,
     * as ByteConverter does.
     */
    public void setEnd(int end) {
        this.end = end;
    }

    @Override
    public String toString() {
        return new String(chars, start, end - start);
    }
}
