/*
 * Settings screen that shows the preferences XML through a framework PreferenceFragment placed in
 * the content view.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The settings screen, in the theme chosen there.
 */
public class SettingsActivity extends ThemeUtils {

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding another would stack a duplicate.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
