/*
 * Holds one node of a parsed HTML tree: a kind code, optional character data, an optional
 * LayoutState and a lazily made array of attribute slots, linked to its parent, both siblings and
 * its first and last child. Trees are built with addChild or appendChild and walked in document
 * order with getNextNode and getPreviousNode, and detach unlinks a node and tears down its whole
 * subtree. Style lookups climb the parent chain: findAttribute and hasHref search ancestors, and
 * render applies a node's own layout and then lets propagateFlags pull inherited flags from
 * ancestors. Text nodes carry no layout, so their parent's layout stands in for them.
 */
package com.fenlerel.text;

import com.fenlerel.debug.DebugLog;

public class HtmlNode {
  
  /**
   * Kind codes double as indexes into the table in tagNameFor, so SPAN, ANCHOR, LINE_BREAK and
   * IMAGE map to span, a, br and img, while TEXT and PAGE_BREAK map to null.
   */
  public static final int SPAN = 3;
  public static final int TEXT = 1;
  public static final int LINE_BREAK = 10;
  public static final int PAGE_BREAK = 11;
  public static final int IMAGE = 13;

  public static final int ANCHOR = 7;

  /**
   * STYLE_SHEET lies past the end of the tag table, so it has no tag name and toString prints it
   * without tags.
   */
  public static final int STYLE_SHEET = 26;

  /**
   * Slot index into the attributes array, read by hasHref.
   */
  public static final int HREF_ATTRIBUTE = 1;
  
  protected int kind;
  /**
   * Character data, null until set or appended; getLength counts it only for TEXT nodes.
   */
  protected char[] text;
  /**
   * Style for non-text nodes; getLayout and setLayout check that a TEXT node never holds one.
   */
  protected LayoutState layout;
  /**
   * Values indexed by slot constants such as HREF_ATTRIBUTE, given seven slots by setAttribute on
   * the first non-null write.
   */
  String[] attributes;

  /**
   * appendChild and detach keep parent, both sibling chains and the parent's first and last child
   * in step.
   */
  protected HtmlNode parent;
  protected HtmlNode previousSibling;
  protected HtmlNode nextSibling;
  protected HtmlNode firstChild;
  protected HtmlNode lastChild;

  protected HtmlNode(int kind)
  {
    this.kind = kind;
  }
  
  public static HtmlNode create(int kind)
  {
    return new HtmlNode(kind);
  }
  
  /**
   * Uses the kind as an index into a table built on each call; TEXT, PAGE_BREAK and any kind of 26
   * or more give null, so tagNameFor(26) returns null.
   */
  public static String tagNameFor(int kind)
  {
    String[] tagNames = new String[]
      {
        "body",
        null,
        "p",
        "span",
        "table",
        "tr",
        "td",
        "a",
        "ul",
        "li",
        "br",
        null,
        "div",
        "img",
        "h1",
        "h2",
        "h3",
        "h4",
        "h5",
        "h6",
        "strong",
        "em",
        "b",
        "italic",
        "sup",
        "sub"
      };
    
    if (kind < tagNames.length)
    {
      return tagNames[kind];
    }
    
    return null;
  }
 
  public int getKind() { return kind; }

  public HtmlNode getParent() { return parent; }
  public HtmlNode getPreviousSibling() { return previousSibling; }
  public HtmlNode getNextSibling() { return nextSibling; }
  public HtmlNode getFirstChild() { return firstChild; }
  public HtmlNode getLastChild() { return lastChild; }
  
  /**
   * Steps in pre-order: the first child if any, otherwise the next sibling of this node or of its
   * nearest ancestor that has one. Past the last node of the whole tree it returns null, and the
   * walk is not limited to this node's subtree.
   */
  public HtmlNode getNextNode()
  {
    if (getFirstChild() != null)
    {
      return getFirstChild();
    }
    
    HtmlNode next = this;
    while (next != null)
    {
      if (next.getNextSibling() != null)
      {
        return next.getNextSibling();
      }
      
      next = next.getParent();
    }
    
    return next;
  }
  
  /**
   * Reverse of getNextNode: the deepest last descendant of the previous sibling, or the parent
   * when there is no previous sibling, so the root gives null.
   */
  public HtmlNode getPreviousNode()
  {
    if (getPreviousSibling() != null)
    {
      HtmlNode previous = getPreviousSibling();      
      while (previous.getLastChild() != null)
      {
        previous = previous.getLastChild();
      }
      
      return previous;
    }
    
    return getParent();
  }
  
  /**
   * Counts the positions this node takes in the text flow: one per character for TEXT, one for a
   * line break, page break or image, and zero for every other kind.
   */
  public int getLength()
  {
    if (getKind() == TEXT)
    {
      return text != null ? text.length : 0;
    }
    else if (getKind() == LINE_BREAK || getKind() == PAGE_BREAK)
    {
      return 1;
    }
    else if (getKind() == IMAGE)
    {
      return 1;
    }

    return 0;
  }
  
  public char[] getChars()
  {
    return text;
  }

  /**
   * Clips the range to the stored characters: with five characters, offset 3 and count 10 gives
   * the characters at 3 and 4, offset 5 gives an empty string through a zero count, and an offset
   * above 5 returns empty at once.
   */
  public String getTextRange(int offset, int count)
  {
    DebugLog.check(kind == TEXT);

    if (offset > text.length)
    {
      return "";
    }
    
    if (count > text.length - offset)
    {
      count = text.length - offset;
    }
    
    return new String(text, offset, count);    
  }
  
  public String getTagName()
  {
    return HtmlNode.tagNameFor(getKind());
  }
  
  /**
   * Replaces the characters with a new array holding the first length characters of s; length must
   * not exceed s.length(), or String.getChars throws.
   */
  public void setTextChars(String s, int length)
  {
    DebugLog.check(kind == TEXT);
    text = new char[length];
    s.getChars(0, length, text, 0);
  }

  public void setText(String s)
  {
    DebugLog.check(kind == TEXT);
    setTextChars(s, s.length());
  }

  public void appendText(String s)
  {
    appendTextChars(s, s.length());
  }
  
  /**
   * Grows by copying into a new array: with text "ab" and s "cd", length 2 gives the four
   * characters "abcd". With no text yet it acts like setTextChars.
   */
  public void appendTextChars(String s, int length)
  {
    if (text == null)
    {
      setTextChars(s, length);
    }
    else
    {
      char[] updated = new char[text.length + length];

      System.arraycopy(text, 0, updated, 0, text.length);

      s.getChars(0, length, updated, text.length);
      text = updated;
    }
  }
  
  /**
   * Writing null to a node without attributes allocates nothing; otherwise the first write
   * allocates seven slots, so index must lie in 0 to 6.
   */
  public void setAttribute(int index, String value)
  {
    if (value == null && attributes == null)
    {
      return;
    }
    
    if (attributes == null)
    {
      attributes = new String[7];      
    }
    
    attributes[index] = value;
  }
  
  public LayoutState getLayout()
  {
    DebugLog.check(kind != TEXT || layout == null);
    return layout;
  }
  

  public void setLayout(LayoutState layout)
  {
    DebugLog.check(kind != TEXT);
    this.layout = layout;
  }
  
  /**
   * Clears this node's data, splices it out of its parent's child list and sibling chain, then
   * detaches every descendant. The loop descends along first children to a node whose first child
   * is a leaf, detaches that leaf, which also repoints that node's firstChild, and repeats,
   * climbing back up as nodes empty until this node has no children. The links are cleared last
   * because the splice and the loop read them.
   */
  public void detach()
  {
    text = null;
    layout = null;
    

    if (getPreviousSibling() != null)
    {
      getPreviousSibling().nextSibling = getNextSibling();
    }
    else if (getParent() != null)
    {
      getParent().firstChild = getNextSibling();
    }
    
    if (getNextSibling() != null)
    {
      getNextSibling().previousSibling = getPreviousSibling();
    }
    else if (getParent() != null)
    {
      getParent().lastChild = getPreviousSibling();
    }
    
    HtmlNode n = this;
    for (;;)
    {      
      if (n.getFirstChild() != null)
      {
        while (n.getFirstChild().getFirstChild() != null)
        {
          n = n.getFirstChild();
        }
        
        n.getFirstChild().detach();
        
        continue;
      }
      
      if (n == this)
      {
        break;
      }
      
      n = n.getParent();
    }
    
    firstChild = null;
    lastChild = null;
    previousSibling = null;
    nextSibling = null;
    parent = null;
  }

  /**
   * Checks this node and every ancestor for an anchor with an href, so text inside a link answers
   * true.
   */
  public boolean hasHref()
  {
    HtmlNode node = this;
    while (node != null)
    {
      if (node.getKind() == ANCHOR
       && node.getAttribute(HREF_ATTRIBUTE) != null)
      {
        return true;
      }
      
      node = node.getParent();
    }
    
    return false;
  }
  
  public String getAttribute(int index)
  {
    if (attributes != null)
    {
      return attributes[index];
    }
    return null;
  }
  
  /**
   * Returns the value from the nearest non-TEXT node, starting with this one, whose slot is set,
   * so a value set on an ancestor applies to its whole subtree.
   */
  public String findAttribute(int index)
  {
    HtmlNode node = this;
    while (node != null)
    {
      if (node.getKind() != TEXT)
      {
        String value = node.getAttribute(index);
        if (value != null)
        {
          return value;
        }
      }
      
      node = node.getParent();
    }
    
    return null;
  }

  /**
   * Climbs from this node toward the root, calling inherit with each layout it finds, until the
   * recipient holds every requested flag or the root is passed.
   */
  protected void propagateFlags(LayoutState recipient, int flags)
  {
    // 0x39ad5: flags that are inherited from ancestors
    if ((flags & 0x39ad5) == 0)
    {
      return;
    }
    
    // Sum of relative size steps: a pass that finds HTML_SIZE pending with htmlSize 6 subtracts
    // one, 7 adds one, and either clears the bit so the walk goes on to ancestors.
    int sizeDelta = 0;

    HtmlNode node = this;    
    while (true)
    {
      // a relative size change is still pending
      if (((recipient.flags & flags & LayoutState.HTML_SIZE) != 0))
      {
        if (recipient.htmlSize == 6)
        {
          sizeDelta -= 1;
          recipient.flags &= ~ LayoutState.HTML_SIZE;
        }
        else if (recipient.htmlSize == 7)
        {
          sizeDelta += 1;
          recipient.flags &= ~ LayoutState.HTML_SIZE;
        }
      }
    
      // Once the recipient holds every requested flag, no further ancestor is consulted.
      if ((recipient.flags & flags) == flags)
      {
        return;
      }

      if (node.getLayout() != null)
      {
        recipient.inherit(node.getLayout(), flags);
      }

      node = node.getParent();
      if (node != null)
      {
        continue;
      }

      break;
    }
    
    // Applies the summed steps clamped to 0..5: a base of 4 with two +1 steps gives 5, and a base
    // of 1 with two -1 steps gives 0.
    if (sizeDelta != 0)
    {
      if (recipient.htmlSize + sizeDelta < 0)
      {
        recipient.htmlSize = 0;
      }
      else
      {
        if (recipient.htmlSize + sizeDelta > 5)
        {
          recipient.htmlSize = 5;
        }
        else
        {
          recipient.htmlSize += sizeDelta;
        }
      }
      
      DebugLog.check((recipient.flags & LayoutState.HTML_SIZE) != 0);
    }
  }

  /**
   * Applies this node's layout, or for a text node its parent's, to the target, then asks the
   * parent chain for the inherited subset of inheritedFlags. A text node without a parent leaves
   * the target unchanged.
   */
  public void render(LayoutState layout, int inheritedFlags)
  {
    HtmlNode node;
    if (getKind() == TEXT)
    {
      // Text node style will be rendered into parent node style.
      node = getParent();
      DebugLog.check(this.layout == null);
    }
    else
    {
      node = this;
    }

    if (node == null)
    {
      return;
    }

    if (node.getLayout() != null)
    {
      layout.apply(node.getLayout());
    }

    if (node.getParent() != null)
    {
      inheritedFlags &= 0x39ad5;
      node.getParent().propagateFlags(layout, inheritedFlags);
    }
  }
  
  /**
   * Every kind except text, span, anchor and style sheet counts as a block, including kinds with
   * no tag name.
   */
  public boolean isBlock()
  {
    int kind = getKind();
    return !(kind == TEXT || kind == SPAN || kind == ANCHOR || kind == STYLE_SHEET);
  }

  /**
   * Appends the supplied node as the last child of this node.
   * @param child node to append.
   * @return the appended node.
   */
  public HtmlNode appendChild(HtmlNode child)
  {
    // Only the child's previousSibling and parent are written here, so the child should arrive
    // unlinked, as it does from create or after detach.
    child.previousSibling = lastChild;
    child.parent = this;

    if (firstChild == null)
    {
      lastChild =  child;
      firstChild = child;
      return child;
    }

    lastChild.nextSibling = child;
    lastChild = child;
    return child;
  }

  public HtmlNode addChild(int kind)
  {
    return appendChild(create(kind));
  }

  /**
   * Returns a string representation of this node.
   */
  @Override
  public String toString()
  {
    // Children print before this node's own text, and tags appear only for kinds with a tag name:
    // a p node holding one text child "hi" prints <p>hi</p>.
    StringBuffer repr = new StringBuffer();
    
    String tagName = getTagName();    
    if (tagName != null)
    {
      repr.append('<');
      repr.append(getTagName());
      repr.append('>');
    }
    
    HtmlNode child = getFirstChild();
    while (child != null)
    {
      repr.append(child.toString());
      child = child.getNextSibling();
    }      
    
    if (text != null && text.length > 0)
    {
      repr.append(text);
    }
    
    if (tagName != null)
    {
      repr.append("</");
      repr.append(getTagName());
      repr.append('>');
    }
    
    return repr.toString();
  }
}
