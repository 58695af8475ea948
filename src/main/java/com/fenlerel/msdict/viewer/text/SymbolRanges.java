package com.fenlerel.msdict.viewer.text;

/**
 * Inclusive bounds of the phonetic blocks: IPA Extensions, Spacing Modifier Letters and Phonetic
 * Extensions.
 */
public class SymbolRanges {
    public static final char[] RANGE_STARTS = { 0x0250, 0x02B0, 0x1D00 };
    public static final char[] RANGE_ENDS = { 0x02AF, 0x02FF, 0x1D7F };
}
