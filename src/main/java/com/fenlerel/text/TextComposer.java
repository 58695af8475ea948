/*
 * Measures and draws document text through a TextRenderer, shifting document coordinates to the
 * screen by the viewport's screen position minus its scroll position. When the renderer does not
 * handle combining marks, text is split at characters in the Combining Diacritical Marks block:
 * base runs are measured and drawn by the renderer, marks take no width, and supported marks are
 * drawn as small pixel masks over, under or through the preceding character. The active flag
 * brackets each layout pass between beginLayout and endLayout. Font size, spacing and scale go to
 * the renderer, and font lookup goes to an optional FontResolver.
 */
package com.fenlerel.text;

import com.fenlerel.debug.DebugLog;

public class TextComposer {
  
  /**
   * True between a beginLayout that returned true and the matching endLayout.
   */
  boolean active;
  /**
   * Last scale given to setScale, which also passes it to the renderer; starts at 1.
   */
  float scale;
  Viewport viewport;
  TextRenderer painter;
  /**
   * May be null, in which case resolveFont returns null.
   */
  FontResolver resolver;

  /**
   * Only stored and returned here; nothing in this class reads it while drawing.
   */
  private boolean rightToLeft;
  
  public TextComposer(TextRenderer textRenderer, Viewport viewport, FontResolver resolver) 
  {
    this.scale = 1.0f;
    this.painter = textRenderer;
    this.viewport = viewport;
    this.active = false;
    this.resolver = resolver;
  }
  
  /**
   * Computes a*b/10 rounded to nearest for non-negative products: 13 and 7 give (91 + 5) / 10 = 9,
   * and 15 and 7 give (105 + 5) / 10 = 11.
   */
  public static int roundedProduct(int a, int b)
  {
    return (a*b + 5) / 10;
  }
  
  /**
   * One short per row, with column i drawn when bit 0x80 >> i is set, so at most eight columns can
   * show.
   */
  static final class GlyphMask {
    public final int columns;
    public final int rows;
    public final short[] bits;
    
    GlyphMask(int columns, int rows, short[] bits)
    {
      this.columns = columns;
      this.rows = rows;
      this.bits = bits;
    }
  }
  
  /**
   * Each mask is returned by the place method of the same name, which also sets where it is drawn.
   */
  public static final GlyphMask graveMask =
    new GlyphMask(2, 2, new short[] {
      0x0080,
      0x0040
    });

  public static final GlyphMask acuteMask =
    new GlyphMask(2, 2, new short[] {
      0x0040,
      0x0080
    });

  public static final GlyphMask tildeMask =
    new GlyphMask(6, 2, new short[] {
      0x0064,
      0x0098
    });

  public static final GlyphMask macronMask =
    new GlyphMask(6, 1, new short[] {
      0x00FC
    });

  public static final GlyphMask breveMask =
    new GlyphMask(6, 3, new short[] {
      0x0048,
      0x0048,
      0x0030
    });

  public static final GlyphMask dotAboveMask =
    new GlyphMask(1, 1, new short[] {
      0x0080
    });

  public static final GlyphMask diaeresisMask =
    new GlyphMask(4, 1, new short[] {
      0x0090
    });

  public static final GlyphMask ringMask =
    new GlyphMask(6, 3, new short[] {
      0x0030,
      0x0048,
      0x0030
    });

  public static final GlyphMask caronMask =
    new GlyphMask(5, 3, new short[] {
      0x0088,
      0x0050,
      0x0020
    });

  public static final GlyphMask dotBelowMask =
    new GlyphMask(1, 1, new short[] {
      0x0080
    });

  public static final GlyphMask cedillaMask =
    new GlyphMask(6, 4, new short[] {
      0x0020,
      0x0070,
      0x0008,
      0x0070
    });

  public static final GlyphMask ogonekMask =
    new GlyphMask(6, 4, new short[] {
      0x0020,
      0x0040,
      0x0048,
      0x0030
    });

  public static final GlyphMask strokeMask =
    new GlyphMask(6, 1, new short[] {
      0x00FC
    });

  /**
   * 
   * @param text characters to search.
   * @param offset offset within {@code text} at which to start searching.
   * @return offset within {@code text} of the first combining diacritical mark
   *    at or after {@code offset}, or the length of {@code text} if none was found.
   */
  static int indexOfMark(char[] text, int offset)
  {
    // The scan does not stop at any caller's count and runs to the end of the array, so callers
    // compare the result with their own end.
    final int length = text.length;
    while (offset < length)
    {
      char c = text[offset];

      // Only the Combining Diacritical Marks block is searched.
      if (c >= 0x0300 && c <= 0x036F)
      {
        return offset;
      }
      
      ++ offset;
    }
    
    return length;
  }
  
  public int charWidth(char c)
  {
    return painter.charWidth(c);
  }
  
  /**
   * Sums the widths of the runs between marks and leaves the marks out: for e, U+0301, x with
   * start 0 and count 3, the mark is found at 1, so the result is width("e") + width("x"). A mark
   * beyond start + count ends the loop at once.
   */
  public int textWidth(char[] text, int start, int count)
  {
    if (painter.handlesCombiningMarks())
    {
      return painter.textWidth(text, start, count);
    }
    
    int width = 0;
    int runStart = start;
    int mark = indexOfMark(text, start);
    while (mark < start + count)
    {
      width += painter.textWidth(text, runStart, mark - runStart);
      runStart = mark + 1;
      mark = indexOfMark(text, runStart);
    }
    
    return width + painter.textWidth(text, runStart, (start + count) - runStart);
  }

  public long horizontalAdvance(long c1, long c2)
  {
    return painter.horizontalAdvance(c1, c2);
  }

  public long verticalAdvance(long c1, long c2)
  {
    return painter.verticalAdvance(c1, c2);
  }
  
  /**
   * Line height as the renderer's ascent plus descent.
   */
  public int getHeight()
  {
    return painter.getAscent() + painter.getDescent();
  }
  
  public int getWidth()
  {
    return painter.getAscent();
  }

  public int getSpacing()
  {
    return painter.getSpacing();
  }

  public boolean isBreakable()
  {
    return painter.isBreakable();
  }

  public TextStyle resolveFont(String familyName)
  {
    if (resolver != null)
    {
      return resolver.resolve(familyName);
    }
    return null;
  }
  

  
  boolean isReady()
  {
    return painter.isReady();
  }
  
  float getScale()
  {
    return scale;
  }
  
  boolean hasPadding()
  {
    return viewport.getPadding() != 0;
  }
  
  int getLeftInset()
  {
    return viewport.getInset();
  }

  /**
   * The right side adds the viewport padding to the same inset used on the left.
   */
  int getRightInset()
  {
    return viewport.getInset() + viewport.getPadding();
  }

  void setScale(float scale)
  {
    this.scale = scale;
    painter.setScale(scale);
  }


  /**
   * Each place method writes its mask's top-left offset from the point the mark is centred on and
   * returns the mask. Marks above the letter start ascent pixels up, dot below, cedilla and ogonek
   * sit at or under the point, and stroke sits at half the ascent.
   */
  GlyphMask placeGrave(int ascent, Placement where)
  {
    where.offsetX = -1;
    where.offsetY = -ascent;
    return graveMask;
  }
  
  GlyphMask placeAcute(int ascent, Placement where)
  {
    where.offsetX = 0;
    where.offsetY = -ascent;
    return acuteMask;
  }
  
  GlyphMask placeTilde(int ascent, Placement where)
  {
    where.offsetX = -3;
    where.offsetY = -ascent;
    return tildeMask;
  }

  GlyphMask placeMacron(int ascent, Placement where)
  {
    where.offsetX = -3;
    where.offsetY = -ascent;
    return macronMask;
  }

  GlyphMask placeBreve(int ascent, Placement where)
  {
    where.offsetX = -3;
    where.offsetY = -ascent;
    return breveMask;
  }
  
  GlyphMask placeDotAbove(int ascent, Placement where)
  {
    where.offsetX = 0;
    where.offsetY = -ascent;
    return dotAboveMask;
  }
  
  GlyphMask placeDiaeresis(int ascent, Placement where)
  {
    where.offsetX = -2;
    where.offsetY = -ascent;
    return diaeresisMask;
  }
  
  GlyphMask placeRing(int ascent, Placement where)
  {
    where.offsetX = -3;
    where.offsetY = -ascent;
    return ringMask;
  }
  
  GlyphMask placeCaron(int ascent, Placement where)
  {
    where.offsetX = -2;
    where.offsetY = -ascent;
    return caronMask;
  }

  GlyphMask placeDotBelow(int ascent, Placement where)
  {
    where.offsetX = 0;
    where.offsetY = 2;
    return dotBelowMask;
  }

  GlyphMask placeCedilla(int ascent, Placement where)
  {
    where.offsetX = -3;
    where.offsetY = 0;
    return cedillaMask;
  }

  GlyphMask placeOgonek(int ascent, Placement where)
  {
    where.offsetX = -3;
    where.offsetY = 0;
    return ogonekMask;
  }

  GlyphMask placeStroke(int ascent, Placement where)
  {
    where.offsetX = -3;
    where.offsetY = -ascent/2;
    return strokeMask;
  }

  /**
   * Draws one pixel per set bit, stepping one column right and one row down at a time from (x, y),
   * without scaling.
   */
  void drawMask(
    int x, int y,
    GlyphMask mask)
  {
    for (int row = 0; row != mask.rows; ++ row)
    {
      int dx = x;
      int m = 0x80;
      for (int col = 0; col != mask.columns; ++ col)
      {
        if ((mask.bits[row] & m) != 0)
        {
          painter.drawPixel(dx, y);
        }
        
        ++ dx;
        m >>= 1;
      }
      ++ y;
    }
  }
  
  /**
   * Every placement receives ascent minus descent as its height: with ascent 10 and descent 3, an
   * acute mask starts 7 pixels above y and a stroke 3 pixels above it. A character with no mask
   * fails the debug check, and nothing is drawn.
   */
  void addDiacritic(int x, int y, char c)
  {
    int ascent = painter.getAscent();
    int descent = painter.getDescent();

    Placement placement = new Placement();
    GlyphMask glyphMask;
    
    switch (c)
    {
    case 0x0300: glyphMask = placeGrave(ascent - descent, placement); break;
    case 0x0301: glyphMask = placeAcute(ascent - descent, placement); break;
    case 0x0303: glyphMask = placeTilde(ascent - descent, placement); break;        
    case 0x0304: glyphMask = placeMacron(ascent - descent, placement); break;
    case 0x0306: glyphMask = placeBreve(ascent - descent, placement); break;
    case 0x0307: glyphMask = placeDotAbove(ascent - descent, placement); break;
    case 0x0308: glyphMask = placeDiaeresis(ascent - descent, placement); break;
    case 0x030A: glyphMask = placeRing(ascent - descent, placement); break;
    case 0x030C: glyphMask = placeCaron(ascent - descent, placement); break;

    case 0x0323: glyphMask = placeDotBelow(ascent - descent, placement); break;
    case 0x0327: glyphMask = placeCedilla(ascent - descent, placement); break;
    case 0x0328: glyphMask = placeOgonek(ascent - descent, placement); break;
    
    case 0x0335: glyphMask = placeStroke(ascent - descent, placement); break;
    
    default:
      DebugLog.check(false);
      return;
    }

    drawMask(x + placement.offsetX, y + placement.offsetY, glyphMask); 
  }

  /**
   * Without renderer mark support, each run before a mark is drawn, xOffset grows by the run's
   * width so later runs follow it, and the mark is centred on the character just before it; the
   * mark character itself is never drawn or measured.
   */
  public void drawText(char[] buffer, int textOffset, int textLength, int x, int y)
  {
    if (buffer == null)
    {
      return;
    }

    // Document-to-screen shift; in the mark loop xOffset also builds up the widths of the runs
    // already drawn.
    int xOffset = viewport.getScreenX() - viewport.getScrollX();
    int yOffset = viewport.getScreenY() - viewport.getScrollY();

    if (!painter.handlesCombiningMarks())
    {
      int from = textOffset;
      int mark = indexOfMark(buffer, textOffset);
      while (mark < textOffset + textLength)
      {
        painter.drawText(buffer, from, mark - from, x + xOffset , y + yOffset);
        xOffset += painter.textWidth(buffer, from, mark - from);

        // The width of the character before the mark plus one, halved, centres the mark: a 5-pixel
        // character gives 6, so the mark point lies 3 pixels left of the run's end. A mark with no
        // base run before it, such as a second mark in a row, falls back to a third of the ascent.
        int baseWidth = 0;
        if (mark != from)
        {
          baseWidth = painter.charWidth(buffer[mark - 1]);
        }
        else
        {
          DebugLog.check(false);
          baseWidth = painter.getAscent() / 3;
        }
        
        baseWidth = baseWidth + 1;
        
        addDiacritic(
          x + xOffset - baseWidth/2,
          y + yOffset,
          buffer[mark]);
        
        from = mark + 1;
        mark = indexOfMark(buffer, from);
      }
      
      painter.drawText(buffer, from, textOffset + textLength - from, x + xOffset, y + yOffset);
    }
    else
    {
      painter.drawText(buffer, textOffset, textLength, x + xOffset, y + yOffset);
    }
  }
  
  public void drawRect(int x1, int y1, int x2, int y2)
  {
    int xOffset = viewport.getScreenX() - viewport.getScrollX();
    int yOffset = viewport.getScreenY() - viewport.getScrollY();

    painter.drawRect(x1 + xOffset, y1 + yOffset, x2 + xOffset, y2 + yOffset);
  }
  
  public void fillRect(int x1, int y1, int x2, int y2)
  {
    int xOffset = viewport.getScreenX() - viewport.getScrollX();
    int yOffset = viewport.getScreenY() - viewport.getScrollY();

    painter.fillRect(x1 + xOffset, y1 + yOffset, x2 + xOffset, y2 + yOffset);
  }

  /**
   * Coordinates go to the renderer unchanged, unlike drawRect and fillRect, which add the viewport
   * shift.
   */
  public void clipRect(int x1, int y1, int x2, int y2)
  {
    painter.clipRect(x1, y1, x2, y2);
  }

  /**
   * A null style draws nothing.
   */
  public void drawImage(int x, int y, TextStyle style, float padding)
  {
    if (style != null)
    {
      int xOffset = viewport.getScreenX() - viewport.getScrollX();
      int yOffset = viewport.getScreenY() - viewport.getScrollY();

      painter.drawImage(x + xOffset, y + yOffset, style, padding);
    }
  }
  
  /**
   * Returns false while a pass is already active, without calling the renderer, so only the call
   * that got true starts the renderer's pass.
   */
  public boolean beginLayout()
  {
    if (active)
    {
      return false;
    }

    painter.beginLayout();
    
    active = true;
    
    return true;
  }
  
  /**
   * Ends the renderer's pass and clears the flag, after which beginLayout can succeed again.
   */
  public void endLayout()
  {
    DebugLog.check(active);

    painter.endLayout();
    
    active = false;
  }
  
  /**
   * The layout state comes from the viewport, not from this object.
   */
  public LayoutState getPaint()
  {
    return viewport.getLayoutState();
  }
  
  public void setFontSize(long fontSize)
  {
    painter.setFontSize(fontSize);
  }
  
  public void setLetterSpacing(long letterSpacing)
  {
    painter.setLetterSpacing(letterSpacing);
  }
  
  public void setWordSpacing(long wordSpacing)
  {
    painter.setWordSpacing(wordSpacing);
  }
  
  public void setResolver(FontResolver resolver)
  {
    this.resolver = resolver;
  }
  
  public boolean isRightToLeft()
  {
    return rightToLeft;
  }
  
  public void setRightToLeft(boolean rightToLeft)
  {
    this.rightToLeft = rightToLeft;
  }
}
