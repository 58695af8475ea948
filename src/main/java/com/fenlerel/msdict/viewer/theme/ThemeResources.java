/*
 * Resolves text colours and drawer icons from app resources. The normal text colour follows
 * ThemeUtils.isNightModeActive, so "dark", or "auto" at night, gives the night colour.
 */
package com.fenlerel.msdict.viewer.theme;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.ThemeUtils;

public class ThemeResources {
    public static int getTextColor(Activity activity) {
        return activity.getResources().getColor(ThemeUtils.isNightModeActive(activity) ? R.color.color_text_night : R.color.color_text);
    }

    public static int getSelectedTextColor(Activity activity) {
        return activity.getResources().getColor(R.color.color_text_selected);
    }

    /** The icon of a drawer entry, by the entry's id. */
    public static Drawable getDrawerIcon(Activity activity, int itemId) {
        int icon;
        // Ids sharing an icon are grouped: 101 and 102 both get the dictionary icon, 301 and 402
        // the word icon. Any id not listed, such as 103, gets the info icon.
        switch (itemId) {
            case 104:
                icon = R.drawable.ic_drawer_upgrade;
                break;
            case 100:
                icon = R.drawable.ic_drawer_home;
                break;
            case 101:
            case 102:
                icon = R.drawable.ic_drawer_dictionary;
                break;
            case 201:
            case 202:
                icon = R.drawable.ic_drawer_history;
                break;
            case 301:
            case 402:
                icon = R.drawable.ic_drawer_word;
                break;
            default:
                icon = R.drawable.ic_drawer_info;
                break;
        }
        return activity.getResources().getDrawable(icon);
    }
}
