package com.fenlerel.msdict.util;

import android.content.Context;

import com.fenlerel.msdict.viewer.R;

import java.util.Locale;

/**
 * Texts of the launch offer.
 */
public class DiscountUtils {
    /** The configured discount, for example "50". */
    public static String getDiscountPercent(Context context) {
        return Integer.toString(context.getResources().getInteger(R.integer.offer_percent));
    }

    /** For example "Special offer: 50% off!", in capitals when upperCase is set. */
    public static String getDiscountTitle(Context context, boolean upperCase) {
        String title = context.getString(R.string.discount_title, getDiscountPercent(context));
        return upperCase ? title.toUpperCase(Locale.getDefault()) : title;
    }
}
