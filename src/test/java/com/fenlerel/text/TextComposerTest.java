/*
 * Checks how TextComposer draws a letter followed by a combining acute accent through a renderer
 * that does not draw combining marks itself, and how it measures width and line height. Recorder
 * logs each drawText and drawPixel call as a string so the order and coordinates can be compared
 * exactly. Origin places the viewport at zero with no padding, inset or scroll.
 */
package com.fenlerel.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TextComposerTest {
    /** A renderer with 6-pixel characters that leaves combining marks to the composer. */
    static class Recorder implements TextRenderer {
        final List<String> calls = new ArrayList<String>();

        /**
         * Every character is 6 pixels wide, with ascent 10 and descent 2; the expected coordinates
         * below follow from these numbers.
         */
        public int charWidth(char c) { return 6; }
        public boolean handlesCombiningMarks() { return false; }
        public int textWidth(char[] text, int start, int count) { return 6 * count; }
        public long horizontalAdvance(long c1, long c2) { return 0; }
        public long verticalAdvance(long c1, long c2) { return 0; }
        public int getAscent() { return 10; }
        public int getDescent() { return 2; }
        public int getSpacing() { return 0; }
        public boolean isBreakable() { return true; }
        public boolean isReady() { return true; }
        public void setScale(float scale) { }
        public void drawPixel(int x, int y) { calls.add("pixel " + x + "," + y); }
        public void drawText(char[] text, int start, int count, int x, int y) {
            calls.add("text '" + new String(text, start, count) + "' " + x + "," + y);
        }
        public void drawRect(int x1, int y1, int x2, int y2) { }
        public void fillRect(int x1, int y1, int x2, int y2) { }
        public void clipRect(int x1, int y1, int x2, int y2) { }
        public void drawImage(int x, int y, TextStyle style, float padding) { }
        public void beginLayout() { }
        public void endLayout() { }
        public void setFontSize(long fontSize) { }
        public void setLetterSpacing(long letterSpacing) { }
        public void setWordSpacing(long wordSpacing) { }
    }

    static class Origin implements Viewport {
        public int getPadding() { return 0; }
        public int getInset() { return 0; }
        public int getScreenX() { return 0; }
        public int getScreenY() { return 0; }
        public int getScrollX() { return 0; }
        public int getScrollY() { return 0; }
        public LayoutState getLayoutState() { return null; }
    }

    @Test
    public void drawsAcuteMaskAboveTheLetter() {
        Recorder recorder = new Recorder();
        TextComposer composer = new TextComposer(recorder, new Origin(), null);
        composer.drawText("e\u0301".toCharArray(), 0, 2, 10, 20);

        // The 'e' is drawn at 10,20, and the accent becomes two pixels at 14,12 and 13,13. Drawing
        // then resumes with an empty run at 16,20, one 6-pixel advance later, and the mark adds no
        // width, so the two characters measure 6.
        assertEquals("[text 'e' 10,20, pixel 14,12, pixel 13,13, text '' 16,20]", recorder.calls.toString());
        assertEquals(6, composer.textWidth("e\u0301".toCharArray(), 0, 2));
    }

    @Test
    public void heightSpansAscentAndDescent() {
        // 12 is ascent 10 plus descent 2, with spacing 0.
        assertEquals(12, new TextComposer(new Recorder(), new Origin(), null).getHeight());
    }
}
