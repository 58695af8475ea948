/*
 * Reads app-wide flags from the default shared preferences: whether the launch offer window is
 * still open, and whether notifications are on (true until set otherwise).
 */
package com.fenlerel.msdict.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.R;

public class Notificator {
    /** The launch offer runs for the configured hours from the first start. */
    public static boolean isOfferActive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        long firstStart = prefs.getLong("first_start", 0);
        // A stored zero means no start was recorded, so the first call saves now and the window
        // opens then.
        if (firstStart == 0) {
            firstStart = now;
            prefs.edit().putLong("first_start", now).apply();
        }
        // The long literal keeps the product in long arithmetic; for example, 48 offer hours gives
        // 172,800,000 ms.
        return now - firstStart < context.getResources().getInteger(R.integer.offer_hours) * 3600000L;
    }

    public static boolean isEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications", true);
    }
}
