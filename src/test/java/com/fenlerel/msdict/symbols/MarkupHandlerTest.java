/*
 * Feeds markup events straight to a parser and checks the node tree it builds. Text arrives in two
 * byte slices that split one multi-byte character. An IPA character gets wrapped in its own span,
 * whose layout type the test checks. A second test checks that closing a tag other than the
 * innermost open one throws.
 */
package com.fenlerel.msdict.symbols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fenlerel.text.HtmlNode;
import com.fenlerel.text.StylePool;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class MarkupHandlerTest {
    @Test
    public void buildsTreeWithSplitCharacterAndSymbolSpan() {
        SymbolStyledParser parser = new SymbolStyledParser(new StylePool(), new ByteConverter());
        // The two leading dots are skipped by starting at offset 2. E-acute takes two UTF-8 bytes,
        // so the slice from 2 of length 4 ends after its first byte.
        byte[] text = "..caf\u00e9 \u0283a".getBytes(StandardCharsets.UTF_8);
        parser.startTag(0);
        parser.startTag(2);
        // the first call ends inside the two bytes of the acute e
        parser.data(text, 2, 4);
        // The rest begins with the second byte of e-acute, followed by the space, the two bytes of
        // U+0283 and "a". U+0283 lies in the 0x0250–0x02AF range of SymbolRanges.
        parser.data(text, 6, text.length - 6);
        parser.endTag(2);
        parser.endTag(0);

        HtmlNode root = parser.getRoot();
        assertEquals("<body><p>caf\u00e9 <span>\u0283</span>a</p></body>", root.toString());
        HtmlNode span = root.getFirstChild().getFirstChild().getNextSibling();
        // Layout type 1 marks the span created for the symbol run.
        assertEquals(1, span.getLayout().type);
    }

    @Test
    public void misplacedEndTagThrows() {
        MarkupHandler handler = new MarkupHandler(new StylePool(), new ByteConverter());
        handler.startTag(0);
        handler.startTag(2);
        // Tag 2 is innermost, so ending tag 3 throws.
        assertThrows(RuntimeException.class, () -> handler.endTag(3));
    }
}
