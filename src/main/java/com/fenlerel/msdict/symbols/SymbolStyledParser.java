/*
 * Extends MarkupHandler so that, in text whose inherited layout type is not 1, 2 or 3, every run
 * SymbolFinder locates within SymbolRanges is wrapped in its own SPAN element carrying a symbol
 * layout of type 1. Three such layouts are shared through the StylePool under fixed keys, one
 * plain and two with verticalAlign 2 or 1, and each run gets the one matching the vertical
 * alignment already in effect. Text between and after runs is appended as ordinary text.
 */
package com.fenlerel.msdict.symbols;

import com.fenlerel.msdict.viewer.text.SymbolFinder;
import com.fenlerel.msdict.viewer.text.SymbolRanges;
import com.fenlerel.text.HtmlNode;
import com.fenlerel.text.LayoutState;
import com.fenlerel.text.StylePool;

public class SymbolStyledParser extends MarkupHandler {
	/**
	 * Scratch layout reused by every appendText call to read the inherited type and alignment.
	 */
	private LayoutState tempStyle = new LayoutState();
	private LayoutState symbolStyle;
	private LayoutState supSymbolStyle;
	private LayoutState subSymbolStyle;

	public SymbolStyledParser(StylePool stylePool, ByteConverter converter) {
		super(stylePool, converter);

		// Each style is created and registered only when the pool lacks its key, then read back so
		// the field holds the pool's entry for that key; later parsers sharing the pool reuse it.
		symbolStyle = stylePool.get("_prvSymbolStyle_432958");
		if (symbolStyle == null) {
			symbolStyle = new LayoutState();
			symbolStyle.type = 1;
			symbolStyle.flags |= LayoutState.TYPE;
			stylePool.put("_prvSymbolStyle_432958", symbolStyle);
			symbolStyle = stylePool.get("_prvSymbolStyle_432958");
		}
		supSymbolStyle = stylePool.get("_prvSupSymbolStyle_239488");
		if (supSymbolStyle == null) {
			supSymbolStyle = new LayoutState();
			supSymbolStyle.type = 1;
			supSymbolStyle.verticalAlign = 2;
			supSymbolStyle.flags |= LayoutState.TYPE;
			supSymbolStyle.flags |= LayoutState.VERTICAL_ALIGN;
			stylePool.put("_prvSupSymbolStyle_239488", supSymbolStyle);
			supSymbolStyle = stylePool.get("_prvSupSymbolStyle_239488");
		}
		subSymbolStyle = stylePool.get("_prvSubSymbolStyle_937453");
		if (subSymbolStyle == null) {
			subSymbolStyle = new LayoutState();
			subSymbolStyle.type = 1;
			subSymbolStyle.verticalAlign = 1;
			subSymbolStyle.flags |= LayoutState.TYPE;
			subSymbolStyle.flags |= LayoutState.VERTICAL_ALIGN;
			stylePool.put("_prvSubSymbolStyle_937453", subSymbolStyle);
			subSymbolStyle = stylePool.get("_prvSubSymbolStyle_937453");
		}
	}

	@Override
	public void appendText(String text) {
		// tempStyle is reused, so it is cleared before render fills in only the TYPE and
		// VERTICAL_ALIGN values inherited by current.
		tempStyle.flags = 0;
		tempStyle.type = 0;
		tempStyle.verticalAlign = 0;
		current.render(tempStyle, LayoutState.TYPE | LayoutState.VERTICAL_ALIGN);

		//Layout types 1, 2 and 3 take the text unchanged
		if (tempStyle.type == 2 ||
				tempStyle.type == 1 ||
				tempStyle.type == 3) {
			super.appendText(text);
			return;
		}

		// Example: for "aXb" where only X lies in a symbol range, find returns 1, "a" is appended,
		// X is wrapped in a SPAN and curIndex becomes 2; the next find returns -1, which ends the
		// loop, and "b" is appended after it.
		int curIndex = 0;
		int start;
		do {
			start = SymbolFinder.find
					(text, curIndex, text.length() - curIndex,
							SymbolRanges.RANGE_STARTS,
							SymbolRanges.RANGE_ENDS);

			if (start > curIndex)
				//Append the text that precedes the symbol
				super.appendText(text.substring(curIndex, start));

			if (start != -1) {
				// Calls on super.appendText inside the span skip this override, so symbol text is
				// not scanned again.
				startTag(HtmlNode.SPAN);

				//Apply the symbol style
				if (tempStyle.verticalAlign == 0)
					current.setLayout(symbolStyle);
				else if (tempStyle.verticalAlign == 2)
					current.setLayout(supSymbolStyle);
				else if (tempStyle.verticalAlign == 1)
					current.setLayout(subSymbolStyle);

				curIndex = SymbolFinder.symbolLength
						(text, start) +
						start;

				//Append the symbol's text
				super.appendText(text.substring(start, curIndex));

				endTag(HtmlNode.SPAN);
			}
		} while(curIndex < text.length() && start >= 0);

		// Nothing is left when the last symbol reached the end of the text.
		if (curIndex >= text.length())
			return;

		//Append the text after the last symbol
		text = text.substring(curIndex);

		super.appendText(text);
	}
}
