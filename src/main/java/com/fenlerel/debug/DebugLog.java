package com.fenlerel.debug;

import android.util.Log;

public class DebugLog {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Logs a failed condition with its stack trace and returns, so the caller goes on.
     */
    public static void check(boolean condition) {
        if (!condition)
            Log.e("DebugLog", "check failed", new Throwable());
    }
}
