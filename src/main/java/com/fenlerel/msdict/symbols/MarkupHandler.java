/*
 * Turns markup parser events into an HtmlNode tree: startTag and endTag open and close element
 * nodes, attribute styles or annotates the open element, and data decodes raw bytes through the
 * ByteConverter into TEXT child nodes. The current field is the insertion point shared by every
 * callback; the first startTag creates root, and every later event requires it, otherwise a
 * RuntimeException is thrown. Bytes that do not yet decode to characters are held in a small
 * buffer across data calls until endTag discards them. After text has been added, the next
 * block-level start or end tag appends a PAGE_BREAK node first, through the pendingSpace flag.
 */
package com.fenlerel.msdict.symbols;

import com.fenlerel.text.HtmlNode;
import com.fenlerel.text.LayoutState;
import com.fenlerel.text.MarkupListener;
import com.fenlerel.text.MarkupParser;
import com.fenlerel.text.StylePool;

public class MarkupHandler implements MarkupListener {
    /**
     * Per-kind tag information handed to the parser by getTagInfo, indexed by tag kind.
     */
    protected static final MarkupParser.TagInfo styleTable[] =
            {
                    new MarkupParser.TagInfo (0, 1),
                    new MarkupParser.TagInfo (0, 0),
                    new MarkupParser.TagInfo (2, 0),
                    new MarkupParser.TagInfo (3, 0),
                    new MarkupParser.TagInfo (7, 0),
                    new MarkupParser.TagInfo (4, 0),
                    new MarkupParser.TagInfo (5, 0),
                    new MarkupParser.TagInfo (6, 0),
                    new MarkupParser.TagInfo (8, 0),
                    new MarkupParser.TagInfo (9, 0),
                    new MarkupParser.TagInfo (10, 0),
                    new MarkupParser.TagInfo (1, 1),
                    new MarkupParser.TagInfo (2, 1),
                    new MarkupParser.TagInfo (12, 0),
                    new MarkupParser.TagInfo (13, 0),
                    new MarkupParser.TagInfo (3, 1),
                    new MarkupParser.TagInfo (4, 1),
                    new MarkupParser.TagInfo (6, 1),
                    new MarkupParser.TagInfo (5, 1),
                    new MarkupParser.TagInfo (0, 2),
            };

    /**
     * First node created by startTag; the whole tree hangs below it.
     */
    protected HtmlNode root;
    /**
     * Node that receives new children and text; it is a TEXT node while text is being appended and
     * is moved back up to its element before tags are handled.
     */
    protected HtmlNode current;
    /**
     * Cleared whenever a block node is opened or closed.
     */
    protected HtmlNode lastNode;

    protected int bufferCount;
    /**
     * Holds trailing bytes that the converter could not yet turn into characters; with four slots,
     * a longer undecodable tail raises "bad encoding".
     */
    protected byte buffer [] = new byte [4];

    protected StylePool stylePool;
    protected ByteConverter converter;
    /**
     * Set by any non-empty text and consumed by flushPendingSpace or by closing a line break.
     */
    protected boolean pendingSpace;

    public MarkupHandler (StylePool stylePool,
                                  ByteConverter converter) {
        this.stylePool = stylePool;
        this.converter = converter;
        pendingSpace = false;
    }

    public HtmlNode
    getRoot () {
        return root;
    }

    @Override
    public void startTag (int kind) {
        // Kinds at or above STYLE_SHEET collapse to STYLE_SHEET, so endTag must clamp the same way
        // for matching to succeed.
        kind = clampTagIndex (kind);

        if (root == null) {
            root = HtmlNode.create (kind);
            current = root;
        } else {
            // Tags never nest inside a text node, so step up to the element that owns the text.
            if (current.getKind () == HtmlNode.TEXT)
                current = current.getParent ();
            // Runs before addChild so the break lands in the preceding content, not inside the new
            // element.
            flushPendingSpace (kind);
            current = current.addChild
                    (kind);
            if (current.isBlock ())
                lastNode = null;
        }

        // Kinds with a tag name take that name's layout from the pool as a default; a later class
        // attribute can replace it.
        String style = HtmlNode.tagNameFor (kind);
        if (style != null)
            current.setLayout (stylePool.get(style));
    }

    @Override
    public void
    attribute (int kind, byte [] bytes,
                    int offset, int length) {
        if (current == null
                || current.getKind () == HtmlNode.TEXT)
            throw new RuntimeException ("Unexpected");
        // Kind 0 is a class value: the lookup key is built as tag name, a dot, then the decoded
        // value, e.g. "span.hw"; if the pool has no such entry the key without the tag name,
        // ".hw", is tried, and if neither exists the layout is left as it was.
        if (kind == 0) {
            // CSS style
            TextBuffer cs = TextBuffer.allocate (length + 10);
            String name = current.getTagName ();
            if (name != null) {
                name.getChars (0, name.length (),
                        cs.array (), 0);
                cs.setEnd (name.length ());
            }
            // start marks the position of the dot, so the fallback key begins with the dot.
            int start = cs.getEnd ();
            cs.array () [cs.getEnd ()] = '.';
            cs.setEnd (cs.getEnd () + 1);

            ByteInput cdata = new ByteInput ();
            cdata.set (bytes, offset, length);
            converter.convert (cdata,
                    cs);

            LayoutState lay = stylePool.get
                    (cs.toString ());
            if (lay == null) {
                lay = stylePool.get
                        (new String (cs.array (), start, cs.getEnd () - start));
            }
            if (lay != null) {
                current.setLayout (lay);
            }
        } else {
            // Other attribute kinds store the decoded value; a zero-length value is stored as an
            // empty string rather than skipped.
            if (length > 0) {
                ByteInput cdata = new ByteInput ();
                cdata.set (bytes, offset, length);
                TextBuffer cs = TextBuffer.allocate (length);
                converter.convert (cdata, cs);
                current.setAttribute (kind, cs.toString ());
            } else {
                current.setAttribute (kind, "");
            }
        }
    }

    /**
     * Empty text is ignored, so it neither creates a TEXT node nor sets pendingSpace; consecutive
     * calls extend the same TEXT node.
     */
    public void appendText (String text) {
        if (current == null)
            throw new RuntimeException ("misplaced data");
        if (text.length () == 0)
            return;
        if (current.getKind () != HtmlNode.TEXT)
            current = current.addChild
                    (HtmlNode.TEXT);

        pendingSpace = true;
        current.appendText (text);
    }

    /**
     * Decodes bytes in a loop until the chunk is consumed. Trailing bytes that yield no characters
     * are kept in buffer, and later calls feed them back one new byte at a time. Example: a chunk
     * whose last 2 bytes decode to nothing has its leading text appended, then those 2 bytes are
     * buffered and the call returns; the next call adds 1 byte, giving 3 buffered bytes, and once
     * they decode the text is appended and any unconsumed bytes shift to the front.
     */
    @Override
    public void data (byte [] bytes,
                             int offset,
                             int length) {
        if (current == null)
            throw new RuntimeException ("misplaced data");
        if (length == 0)
            return;

        ByteInput cdata = new ByteInput ();
        do {
            if (bufferCount > 0) {
                // Treat buffer as input
                buffer [bufferCount ++] = bytes [offset];
                ++ offset;
                -- length;

                cdata.set (buffer, 0, bufferCount);
                TextBuffer cs = TextBuffer.allocate (bufferCount);
                converter.convert (cdata, cs);
                if (cs.getEnd () > cs.getStart ()) {
                    appendText (cs.toString ());
                    // to is the number of buffered bytes the converter consumed; only the rest is
                    // kept.
                    int to = cdata.getPosition () - cdata.getOffset ();
                    for (int i = to; i < bufferCount; ++ i)
                        buffer [i - to] = buffer [i];
                    bufferCount -= to;
                }
            } else {
                cdata.set (bytes, offset, length);
                TextBuffer cs = TextBuffer.allocate (length);
                converter.convert (cdata, cs);
                if (cs.getEnd () <= cs.getStart ()) {
                    // Everything left in the chunk must fit in the buffer, so at most 4 undecoded
                    // bytes can carry over.
                    if (buffer.length < length)
                        throw new RuntimeException ("bad encoding");
                    for (int i = 0; i < length; ++ i)
                        buffer [i] = bytes [offset + i];
                    bufferCount = length;
                    return;
                }
                appendText (cs.toString ());
                // Advances by exactly the bytes the converter consumed, so a partial tail is
                // retried in the next iteration.
                length -= cdata.getPosition () - cdata.getOffset ();
                offset = cdata.getPosition ();
            }
        } while(length > 0);
    }

    @Override
    public void endTag (int kind) {
        if (current == null)
            throw new RuntimeException ("Unexpected");
        // Buffered bytes and converter state are dropped here, so a partial sequence never carries
        // across an element boundary.
        bufferCount = 0;
        converter.reset ();
        if (current != null
                && current.getKind () == HtmlNode.TEXT)
            current = current.getParent ();
        kind = clampTagIndex (kind);
        // The clamped kind must match the open element, otherwise the tree would be misnested and
        // an exception is thrown.
        if (current == null
                || kind != current.getKind ())
            throw new RuntimeException ("Misplaced tag");
        // Text ending in a line break needs no extra break when a block closes.
        if (current.getKind () == HtmlNode.LINE_BREAK)
            pendingSpace = false;
        if (current.isBlock ())
            lastNode = null;
        // Runs before moving to the parent, so a break is appended within the element being
        // closed.
        flushPendingSpace (kind);
        current = current.getParent ();
    }

    @Override
    public MarkupParser.TagInfo getTagInfo (int kind) {
        // Kinds outside the table yield null rather than an exception.
        return kind < 0
                || kind >= styleTable.length ?
                null : styleTable [kind];
    }

    /**
     * When text precedes a block tag, appends a page break node
     * to the deepest last child of the current node.
     */

    void flushPendingSpace (int kind) {
        if (!pendingSpace
                || !isBlockTag (kind)
                ) {
            return;
        }
        // Descends through last children, stopping at a TEXT node or at a node without children,
        // and appends the break there.
        HtmlNode consumer = current;
        while (consumer.getLastChild () != null
                && consumer.getKind () != HtmlNode.TEXT)
            consumer = consumer.getLastChild ();
        consumer.addChild (HtmlNode.PAGE_BREAK);
        pendingSpace = false;
    }

    int clampTagIndex (int kind) {
        // Example: any kind greater than STYLE_SHEET returns STYLE_SHEET; smaller kinds pass
        // unchanged.
        return kind < HtmlNode.STYLE_SHEET ? kind : HtmlNode.STYLE_SHEET;
    }

    /**
     * The kinds listed here decide only whether a page break is flushed; HtmlNode.isBlock
     * separately controls when lastNode is cleared.
     */
    boolean isBlockTag (int kind) {

        switch (kind) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                return true;
        }
        return false;
    }
}
