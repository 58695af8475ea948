/*
 * Picks the activity theme from the "theme" preference and offers small helpers that read theme
 * state, colours and flags from the default shared preferences and resources. Subclasses get the
 * theme applied in onCreate. getThemeId maps the explicit colour names to styles and otherwise
 * defers to isNightModeActive, which reads the same preference and combines it with the system
 * night-mode bits.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import androidx.fragment.app.FragmentActivity;

/**
 * The base of the app's activities: applies the theme chosen in the settings.
 */
public class ThemeUtils extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate, so that views inflated during and after
        // creation pick up the chosen style.
        setTheme(getThemeId(this));
        super.onCreate(savedInstanceState);
    }

    static int getThemeId(Context context) {
        switch (getColorThemeName(context)) {
            case "blue-dark":
                return R.style.Theme_BlueDark;
            case "blue-light":
                return R.style.Theme_BlueLight;
            case "orange":
                return R.style.Theme_Orange;
            case "red":
                return R.style.Theme_Red;
            default:
                // Reached for "auto", "dark" and any unknown name: "dark" always gives Theme_Dark,
                // "auto" gives Theme_Dark only while the system is in night mode, and an
                // unrecognised value falls through to Theme_Auto.
                return isNightModeActive(context) ? R.style.Theme_Dark : R.style.Theme_Auto;
        }
    }

    /** The theme value stored under "theme": auto, dark, blue-dark, blue-light, orange or red. */
    public static String getColorThemeName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "auto");
    }

    public static boolean isNightModeActive(Context context) {
        String theme = getColorThemeName(context);
        // Masking keeps only the night bits of uiMode, so UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED both count as day.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return theme.equals("dark") || (theme.equals("auto") && uiMode == Configuration.UI_MODE_NIGHT_YES);
    }

    public static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference attribute is followed to its final value; an
        // attribute the theme lacks yields 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    public static int getDisabledTextColor(Context context) {
        return context.getResources().getColor(R.color.color_text_disabled);
    }

    public static boolean isNotificationPending(Context context) {
        // Defaults to false when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_pending", false);
    }
}
