/*
 * Shows an OK-only alert on an activity and remembers that activity, so isShown can report whether
 * it has had the prompt.
 */
package com.fenlerel.prompt;

import android.app.Activity;
import android.app.AlertDialog;

import com.fenlerel.msdict.viewer.R;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A short note shown once per activity after a buy screen closes.
 */
public class FollowUpPrompt {
    /**
     * Weak keys let an activity be garbage-collected while it is still in the set.
     */
    private static final Set<Activity> shown = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    public static boolean isShown(Activity activity) {
        return shown.contains(activity);
    }

    public static void show(Activity activity) {
        // A null or finishing activity gets no dialog and is not recorded. show itself does not
        // check isShown.
        if (activity == null || activity.isFinishing())
            return;
        shown.add(activity);
        new AlertDialog.Builder(activity)
                .setMessage(R.string.follow_up_message)
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }
}
