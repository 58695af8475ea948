package com.fenlerel.msdict.symbols;

/**
 * Decodes UTF-8. An incomplete sequence at the end of the input is left unread.
 */
public class ByteConverter {

    /**
     * Appends every complete character of in at out's end and moves in past it.
     */
    public void convert(ByteInput in, TextBuffer out) {
        char[] chars = out.array();
        int end = out.getEnd();
        while (in.position < in.end) {
            int b = in.bytes[in.position] & 0xFF;
            int count = b < 0x80 ? 0 : b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : 0;
            if (in.position + count >= in.end)
                break;
            int code = count == 0 ? b : b & (0x3F >> count);
            for (int i = 1; i <= count; i++)
                code = (code << 6) | (in.bytes[in.position + i] & 0x3F);
            int needed = Character.charCount(code);
            if (end + needed > chars.length)
                break;
            end += Character.toChars(code, chars, end);
            in.position += count + 1;
        }
        out.setEnd(end);
    }

    /**
     * The decoder keeps no state between calls: the caller holds the bytes of an incomplete
     * sequence, so there is nothing to drop here.
     */
    public void reset() {
    }
}
