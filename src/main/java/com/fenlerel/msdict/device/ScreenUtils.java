package com.fenlerel.msdict.device;

import android.os.Build;

public class ScreenUtils {
    /** The SDK the app targets, set when the app starts. */
    public static int targetSdkVersion;

    /** Whether windows are drawn edge to edge, under the system bars: Android 15 on, for apps that target it. */
    public static boolean isEdgeToEdge() {
        return Build.VERSION.SDK_INT >= 35 && targetSdkVersion >= 35;
    }
}
