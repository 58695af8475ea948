package com.fenlerel.msdict.viewer.text;

public class SymbolFinder {

    static boolean inRanges(char c, char[] starts, char[] ends) {
        for (int i = 0; i < starts.length; i++)
            if (c >= starts[i] && c <= ends[i])
                return true;
        return false;
    }

    /**
     * Index of the first of count characters from start that lies in a range, or -1.
     */
    public static int find(String text, int start, int count, char[] starts, char[] ends) {
        for (int i = start; i < start + count; i++)
            if (inRanges(text.charAt(i), starts, ends))
                return i;
        return -1;
    }

    /**
     * Length of the run of symbol characters from start.
     */
    public static int symbolLength(String text, int start) {
        int i = start;
        while (i < text.length() && inRanges(text.charAt(i), SymbolRanges.RANGE_STARTS, SymbolRanges.RANGE_ENDS))
            i++;
        return i - start;
    }
}
