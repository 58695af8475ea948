package com.fenlerel.monetization;

import android.content.Context;
import android.util.Log;

/**
 * The analytics service is not part of the app: events go to the log.
 */
public class Analytics {
    public static void logEvent(Context context, String event) {
        Log.i("Analytics", event);
    }
}
