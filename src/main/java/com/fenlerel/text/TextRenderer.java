/*
 * Measures and draws text for layout code. It gives character and run widths, advances between two
 * long-coded characters, and ascent, descent and spacing for lines. It also draws pixels,
 * rectangles, text and images, sets a clip rectangle, and takes setters for scale, font size,
 * letter spacing and word spacing.
 */
package com.fenlerel.text;

public interface TextRenderer {
    int charWidth(char c);

    boolean handlesCombiningMarks();

    int textWidth(char[] text, int start, int count);

    long horizontalAdvance(long c1, long c2);

    long verticalAdvance(long c1, long c2);

    int getAscent();

    int getDescent();

    int getSpacing();

    boolean isBreakable();

    boolean isReady();

    void setScale(float scale);

    void drawPixel(int x, int y);

    void drawText(char[] text, int start, int count, int x, int y);

    void drawRect(int x1, int y1, int x2, int y2);

    void fillRect(int x1, int y1, int x2, int y2);

    void clipRect(int x1, int y1, int x2, int y2);

    void drawImage(int x, int y, TextStyle style, float padding);

    void beginLayout();

    void endLayout();

    void setFontSize(long fontSize);

    void setLetterSpacing(long letterSpacing);

    void setWordSpacing(long wordSpacing);
}
