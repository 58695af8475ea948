/*
 * Wraps ProgressBar with show and hide, where hide uses GONE so the bar also gives up its layout
 * space.
 */
package com.fenlerel.msdict.viewer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A progress bar shown while a task runs.
 */
public class ProgressIndicator extends ProgressBar {
    public ProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
