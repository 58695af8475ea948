/*
 * Each getter loads one fixed drawable resource through the given context; none depends on theme,
 * preferences or any other state.
 */
package com.fenlerel.msdict.viewer.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fenlerel.msdict.viewer.R;

/**
 * The drawables of the buy screens.
 */
public class DrawableUtils {
    public static Drawable getFeatureIcon(Context context) {
        return context.getResources().getDrawable(R.drawable.feature_tick);
    }

    public static Drawable getDiscountButtonBackground(Context context) {
        return context.getResources().getDrawable(R.drawable.discount_button_background);
    }

    public static Drawable getBuyButtonBackground(Context context) {
        return context.getResources().getDrawable(R.drawable.buy_button_background);
    }
}
