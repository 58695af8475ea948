/*
 * Checks QueryParser on ampersand-separated queries. The leading words set type, mode and kind,
 * txt is percent-decoded as UTF-8, and idx is parsed as a number. A broken escape makes parseQuery
 * return false.
 */
package com.fenlerel.msdict.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueryParserTest {
    @Test
    public void parsesTextIndexAndBrokenEscape() {
        QueryParser q = new QueryParser();
        // %C3%A9 is the two-byte UTF-8 sequence that the assertion below expects to decode to
        // e-acute.
        assertTrue(q.parseQuery("article&locate&lang=en&txt=caf%C3%A9"));
        assertEquals(0, q.mode);
        assertEquals("en", q.lang);
        assertEquals(1, q.kind);
        assertEquals("caf\u00e9", q.text);

        assertTrue(q.parseQuery("audio&variants&idx=42"));
        assertEquals(3, q.type);
        assertEquals(2, q.mode);
        assertEquals(2, q.kind);
        assertEquals(42, q.index);

        // %Z9 is not a hex escape, so the whole query is rejected.
        assertFalse(q.parseQuery("article&open&txt=caf%C3%Z9"));
    }
}
