/*
 * A toggle button whose label also serves as its tooltip and content description, with extra
 * measuring and drawing for a two-part look. The first time it is measured wider than its
 * android:minWidth, the label is split onto two lines at a whitespace near the middle; the split
 * text is applied without replacing the tooltip. After each layout, the button stores a separator
 * line at 54% of its height, a top and a bottom half, and four border strips. When a foreground
 * drawable and text are both present, onDraw paints the separator and borders and highlights the
 * half chosen by firstActionSelected, which DPAD up and down switch while the button is focused.
 * The tooltip text is kept across instance state saves in a Bundle next to the superclass state.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlerel.msdict.viewer.R;

import java.lang.reflect.Array;
import java.util.Locale;

/**
 * This subclass of ToggleButton is a button with tooltip support.
 *
 */
public class ToggleButtonWithTooltip extends ToggleButton {
    /**
     * The resource id of the tooltip.
     */
    protected int tooltipId = -1;
    /**
     * Whether the button has a tooltip.
     */
    protected boolean hasTooltip = false;
    /**
     * Whether the function to separate the text into two lines has been applied.
     *
     */
    private boolean splitDone = false;
    /**
     * Whether the initialization of this button has been done already.
     */
    boolean initialized = false;
    /**
     * Set while the split text is applied, so that setText keeps the current
     * tooltip.
     */
    private boolean suppressTooltip = false;
    /**
     * The drawable for the button's foreground.
     */
    protected Drawable foreground;
    /**
     * The density for the screen the button is on.
     */
    private float density;
    /**
     * The text tooltip for this button.
     */
    protected CharSequence tooltipText;
    /**
     * The color of the text displayed on the button.
     */
    private ColorStateList textColors;
    /**
     * The transparency level of the text displayed on the button.
     */
    private int textAlpha = 0xff;
    /**
     * The minWidth of the button, read from the android:minWidth XML attribute.
     */
    private int minWidth;
    /**
     * The context for this button.
     */
    protected Context context;
    
    /**
     * Top and bottom halves of the button, split at separatorY; recomputed in onLayout and used to
     * place the highlight.
     */
    private Rect topBounds;
    private Rect bottomBounds;
    /**
     * Four strips along the top, bottom, right and left edges, set in onLayout and each painted
     * with the foreground drawable.
     */
    private Rect[] borderRects;
    
    private Paint separatorPaint;
    
    /**
     * Right end of the separator line, which is the width minus selectionPadding; for example, a
     * width of 200 and padding of 8 gives 192.
     */
    private int selectionRight;
    private int selectionPadding;
    private int separatorY;
    
    /**
     * Chooses which half onDraw highlights: true means the top half.
     */
    private boolean firstActionSelected = true;
    // no initializer: the superclass constructor's setText sets it before field initializers run
    private boolean hasText;
    
    /**
     * Reused on every draw so that onDraw allocates nothing.
     */
    private Rect drawingRect = new Rect();
    private Rect tmpRect = new Rect();

    public ToggleButtonWithTooltip(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * While the superclass constructor runs, field initializers have not run yet, so textAlpha is
     * still 0. The initialized check keeps that fully transparent alpha from being applied if
     * setTextColor is called during construction.
     */
    private void applyTextColor() {
        if (this.textColors != null && initialized) {
            super.setTextColor(this.textColors.withAlpha(this.textAlpha));
        }
    }

    private void initAttributes(Context context, AttributeSet attr) {
        this.context = context;
        DisplayMetrics metrics = new DisplayMetrics();
        // The display metrics are read only to store the screen density.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);

        TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.MSTwoRowsToolbar);
        // Defaults to -1 when the attribute is absent. hasTooltip is set to true in every case,
        // which enables the split in onMeasure.
        this.tooltipId = ta.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_tooltipId, -1);
        this.hasTooltip = true;
        Drawable foreground = ta.getDrawable(R.styleable.MSTwoRowsToolbar_mstrt_foreground);
        ta.recycle();

        if (foreground != null) {
            setForeground(foreground);
        }
        TypedArray taAndroid = context.obtainStyledAttributes(attr, new int[] { android.R.attr.minWidth });
        // 0 when android:minWidth is absent, and because getMinWidth returns this value, a 0 turns
        // off the line split in onMeasure.
        minWidth = taAndroid.getDimensionPixelSize(0, 0);
        taAndroid.recycle();

        TypedArray compat = context.obtainStyledAttributes(attr, R.styleable.AppCompatTextView);
        
        boolean allCaps = compat.getBoolean(R.styleable.AppCompatTextView_textAllCaps, false);
        
        compat.recycle();
        
        // Upper-casing is done by the transformation below, so the stored text and the tooltip
        // keep their original case.
        if (allCaps) {
        	setTransformationMethod(new AllCapsTransformation(getContext()));
        }
        
        this.density = metrics.density;
        this.initialized = true;
        
        
        topBounds = new Rect();
        bottomBounds = new Rect();
        separatorPaint = new Paint();
        separatorPaint.setDither(true);
        separatorPaint.setStrokeWidth(1F);
        // The separator line is drawn 1 pixel wide in the item separator colour.
        separatorPaint.setColor(getResources().getColor(R.color.mstrt_item_separator_color));
        borderRects = new Rect[4];
        for (int i = 0; i < borderRects.length; i++) {
        	borderRects[i] = new Rect();
        }
        
        selectionPadding = getResources().getDimensionPixelSize(R.dimen.mstrt_item_selection_padding_left_right);
    }

    @Override
    protected void drawableStateChanged() {
        // Keeps the foreground's pressed and focused state in step with the view. invalidate then
        // redraws it, because the view does not refresh this drawable on its own.
        if (this.foreground != null) {
            this.foreground.setState(this.getDrawableState());
        }
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public int getMinWidth() {
        return minWidth;
    }

    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		getDrawingRect(drawingRect);
		
		if (foreground != null) {
			final Drawable drawable;
			final Rect rect;
			
			// The split look (separator, borders and a half-height highlight) is drawn only when
			// there is text; otherwise the foreground covers the whole drawing rect.
			if (hasText) {
				// draw separator line
				canvas.drawLine(
				        (float) drawingRect.left + selectionPadding,
				        (float) drawingRect.top + separatorY,
				        (float) drawingRect.left + selectionRight,
				        (float) drawingRect.top + separatorY,
				        separatorPaint);
				
				// draw borders
				tmpRect.set(borderRects[0]);
				tmpRect.inset(drawingRect.left, drawingRect.top);
				foreground.setBounds(tmpRect);
			    foreground.draw(canvas);
			    tmpRect.set(borderRects[1]);
			    tmpRect.inset(drawingRect.left, drawingRect.top);
			    foreground.setBounds(tmpRect);
			    foreground.draw(canvas);
			    tmpRect.set(borderRects[2]);
			    tmpRect.inset(drawingRect.left, drawingRect.top);
			    foreground.setBounds(tmpRect);
			    foreground.draw(canvas);
			    tmpRect.set(borderRects[3]);
			    tmpRect.inset(drawingRect.left, drawingRect.top);
			    foreground.setBounds(tmpRect);
			    foreground.draw(canvas);
			    
			    // draw actual foreground according to pressed section
			    tmpRect.set(firstActionSelected ? topBounds : bottomBounds);
			    tmpRect.inset(drawingRect.left, drawingRect.top);
			    drawable = foreground;
			    rect = tmpRect;
			} else {
				drawable = foreground;
				rect = drawingRect;
			}
				
			// Draws the highlight area chosen above. In the text case, the borders have already
			// been drawn with the same drawable under different bounds.
			drawable.setBounds(rect);
			foreground.draw(canvas);
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Up and down are consumed only when they actually move the highlight, e.g. DOWN with the
    	// top selected moves it to the bottom and returns true. A second DOWN falls through to the
    	// superclass, so focus can move on.
    	if (isFocused()) {
    		if (hasText) {
    			switch (keyCode) {
    			case KeyEvent.KEYCODE_DPAD_UP:
    				if (!firstActionSelected) {
	    				firstActionSelected = true;
	    				invalidate();
	    				return true;
    				}
    				break;

    			case KeyEvent.KEYCODE_DPAD_DOWN:
    				if (firstActionSelected) {
	    				firstActionSelected = false;
	    				invalidate();
	    				return true;
    				}
    				break;
    			}
    		}
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
    		int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	
    	float height = bottom - top;
    	float width = right - left;
    	selectionRight = (int) (width - selectionPadding);
		// The separator sits at 54% of the height; for example, a height of 100 gives 54, so the
		// top half is 0–54 and the bottom half is 54–100.
		separatorY = (int) (height * 0.54f);
		topBounds.set(0, 0, (int) width, separatorY);
		bottomBounds.set(0, separatorY, (int) width, (int) height);
	    
	    // top line
	    borderRects[0].set(0, 0, getWidth(), 1);
	    // bottom line
	    borderRects[1].set(0, (int) height - 1, (int) width, (int) height);
	    // right line
	    borderRects[2].set((int) width - getPaddingRight() + 1, 0, (int) width, (int) height);
	    // left line
	    borderRects[3].set(0, 0, getPaddingLeft() - 1, (int) height);
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The split is tried only when a min width is set and the measured width exceeds it, and
        // only once per text, because setText resets splitDone.
        if (getMinWidth() > 0 && getMeasuredWidth() > getMinWidth()) {
            if (!this.splitDone && this.hasTooltip) {
                splitDone = true;
                CharSequence text = getText();
                if (text == null) {
                    return;
                }
                int length = text.length();
                if (length == 0) {
                    return;
                }
                // search outwards from the middle for a whitespace to break the text at
                int pos0 = length / 2;
                // For an even length, such as 10, this starts the right probe at 5 and the left
                // probe at 4; for an odd length, such as 9, both start at 4.
                int pos1 = (length - 1) / 2;
                WatcherFreeSpannable sb = new WatcherFreeSpannable();
                // Each pass tests the right probe, then the left, then widens both by one. For
                // "Add bookmark" (12 chars), the probes go 6/5, 7/4, 8/3, and the space at 3 gives
                // "Add" and "bookmark" on two lines. The loop stops once the left probe reaches 0
                // or the right probe reaches length - 3.
                while (pos1 > 0 && pos0 < length - 3) {
                    CharSequence rest;
                    if (Character.isWhitespace(text.charAt(pos0))) {
                        sb.append(text.subSequence(0, pos0));
                        sb.append(System.getProperty("line.separator"));
                        rest = text.subSequence(pos0 + 1, length);
                    } else {
                        if (!Character.isWhitespace(text.charAt(pos1))) {
                            pos0++;
                            pos1--;
                            continue;
                        }
                        sb.append(text.subSequence(0, pos1));
                        sb.append(System.getProperty("line.separator"));
                        rest = text.subSequence(pos1 + 1, length);
                    }
                    sb.append(rest);
                    // TextWatcher spans stay hidden while the pieces are appended and are exposed
                    // again before the text is handed to the TextView.
                    sb.setWatchersHidden(false);
                    // super.setText still reaches the overridden setText(CharSequence,
                    // BufferType), and this flag makes it keep the unsplit tooltip and leave
                    // splitDone set.
                    this.suppressTooltip = true;
                    super.setText(sb);
                    break;
                }
                // Measures again so the measured size reflects the two-line text. If no whitespace
                // was found, the text is unchanged, and splitDone stays true until new text
                // arrives.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            return;
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            try {
                Bundle bundle = (Bundle) state;
                Parcelable instanceState = bundle.getParcelable("instanceState");
                super.onRestoreInstanceState(instanceState);
                // The key must match the one written in onSaveInstanceState. Any exception during
                // restore is caught, leaving tooltipText as it was.
                this.tooltipText = bundle.getCharSequence("toottipText");
            } catch (Exception e) {
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        try {
            Bundle bundle = new Bundle();
            Parcelable instanceState = super.onSaveInstanceState();
            bundle.putParcelable("instanceState", instanceState);
            bundle.putCharSequence("toottipText", this.tooltipText);
            return bundle;
        } catch (Exception e) {
            // Returns null instead of a Bundle when building the state throws.
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Drawable background) {
        // setBackground exists only from API 16, so older versions go through the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            super.setBackgroundDrawable(background);
        } else {
            super.setBackground(background);
        }
    }
    
    public void setFirstActionPerformed(boolean performed) {
    	// Does not invalidate, so the highlight changes on the next draw.
    	this.firstActionSelected = performed;
    }

    @Override
    public void setForeground(Drawable fg) {
        this.foreground = fg;
        this.postInvalidate();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // hasText is worked out from the incoming text before the superclass stores it, and onDraw
        // and onKeyDown depend on it.
        hasText = text != null && text.length() != 0;
        if (!this.suppressTooltip) {
            // The tooltip follows the full, unsplit label, and clearing splitDone lets onMeasure
            // split the new text.
            setTooltipText(text);
            this.splitDone = false;
        }
        super.setText(text, type);
        // Clearing the on and off labels after each setText stops the toggle state from replacing
        // the text; the overridden setters ignore calls from outside.
        super.setTextOff(null);
        super.setTextOn(null);
        this.suppressTooltip = false;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // The resulting colour list is stored so that applyTextColor can reapply it with
        // textAlpha.
        this.textColors = getTextColors();
        applyTextColor();
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(colors);
        this.textColors = getTextColors();
        applyTextColor();
    }

    @Override
    public void setTextOff(CharSequence textOff) {
        // we don't want to remove this button's text display if the button is
        // marked as off, so this method will be treated as a no-op
    }

    @Override
    public void setTextOn(CharSequence textOn) {
        // see comment for setTextOff(CharSequence)
    }

    @Override
    public void setTooltipText(CharSequence tooltipText) {
        this.tooltipText = tooltipText;
        // The same text becomes the content description, so accessibility services read the
        // unsplit label.
        super.setContentDescription(tooltipText);
    }

    @Override
    public String toString() {
        return this.hashCode() + ": " + getText() + " (" + this.tooltipText + ")";
    }

    /**
     * A SpannableStringBuilder that can hide its TextWatcher spans.
     *
     */
    public class WatcherFreeSpannable extends SpannableStringBuilder {
        /**
         * Whether watchers are hidden.
         */
        private boolean watchersHidden = true;

        /**
         * Set whether watchers are hidden.
         *
         * @param hidden
         *            Whether watchers are hidden
         */
        public void setWatchersHidden(boolean hidden) {
            this.watchersHidden = hidden;
        }

        @Override
        public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {
            // While watchers are hidden, any TextWatcher query gets an empty array, so no watcher
            // is found during the appends; all other span kinds pass through.
            if (this.watchersHidden && TextWatcher.class.isAssignableFrom(kind)) {
                return (T[]) Array.newInstance(kind, 0);
            } else {
                return super.getSpans(queryStart, queryEnd, kind);
            }
        }
    }
    
    public static class AllCapsTransformation implements TransformationMethod {

    	private final Locale locale;

    	public AllCapsTransformation(Context context) {
    		locale = context.getResources().getConfiguration().locale;
    	}

    	@Override
    	public CharSequence getTransformation(CharSequence source, View view) {
    		// Character styles are recorded per character index and reattached one character at a
    		// time to the upper-cased string; for example, a span over characters 0–4 comes back
    		// as five one-character spans at the same indexes.
    		if (source instanceof Spannable) {
    			Spannable spannable = (Spannable)source;
    			CharacterStyle[][] spans = new CharacterStyle[spannable.length()][];

    			for (int i = 0; i < spannable.length(); i++) {
    				spans[i] = spannable.getSpans(i, i + 1, CharacterStyle.class);
    			}

    			SpannableStringBuilder result = new SpannableStringBuilder(source.toString().toUpperCase(locale));

    			for (int i = 0; i < spans.length; i++) {
    				for (CharacterStyle style : spans[i]) {
    					if (style != null) {
    						result.setSpan(style, i, i+1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}
    				}
    			}

    			return result;
    		} else if (source != null) {
    			return source.toString().toUpperCase(locale);
    		}

    		return null;
    	}

    	@Override
    	public void onFocusChanged(View view, CharSequence sourceText,
    			boolean focused, int direction, Rect previouslyFocusedRect) {
    	}
    }
}
