/*
 * Builds a busy state for a view while work runs, but only for users whose copy is purchased or
 * licensed (checked by isAdFree) or who are logged in according to DictionaryStore; for anyone
 * else both factories return null and change nothing, so callers must null-check the result. When
 * allowed, each factory changes the widgets at once and returns a ProgressCallback whose onStart
 * and onEnd post further widget changes through runOnUiThread, so the callback may be invoked from
 * a worker thread.
 */
package com.fenlerel.msdict;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.fenlerel.billing.BillingHelper;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.usage.DictionaryStore;
import com.fenlerel.msdict.viewer.widgets.ProgressIndicator;

public class ProgressHelper {
    public interface ProgressCallback {
        void onStart();
        void onEnd();
    }

    /**
     * Hides the content view and shows the progress bar straight away. The returned callback then
     * makes the view visible again and hides the bar on both onStart and onEnd, differing only in
     * the alpha it applies.
     */
    public static ProgressCallback showProgress(final Activity activity,
                                                final View view, final ProgressBar progressBar) {
        DictionaryStore store = DictionaryStore.getInstance(activity);
        boolean loggedIn = store.isLoggedIn();

        // Gate: continue if the app is ad-free or the user is logged in; otherwise no widget is
        // touched.
        if (!isAdFree(activity) && !loggedIn)
            return null;

        if (view != null)
            view.setVisibility(View.INVISIBLE);

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        return new ProgressCallback() {
            @Override
            public void onStart() {
                animateProgress(0.3f);
            }

            @Override
            public void onEnd() {
                animateProgress(1.0f);
            }

            // Shared by both callback methods: onStart passes 0.3 so the view reappears dimmed,
            // onEnd passes 1.0 so it is fully opaque. Does nothing when activity is null.
            private void animateProgress(final float alpha) {
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                                view.setAlpha(alpha);
                            }
                            if (progressBar != null)
                                progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
            }
        };
    }

    /**
     * Disables the view and shows the indicator immediately; the returned callback's onStart
     * reapplies that state and onEnd re-enables the view and hides the indicator, both posted to
     * the UI thread.
     */
    public static ProgressCallback showTaskProgress(final Activity activity,
                                                    final View view, final ProgressIndicator task) {
        DictionaryStore store =
                DictionaryStore.getInstance(activity);
        boolean loggedIn = store.isLoggedIn();

        if (!isAdFree(activity) && !loggedIn)
            return null;

        if (view != null)
            view.setEnabled(false);

        if (task != null)
            task.show();

        return new ProgressCallback() {
            @Override
            public void onStart() {
                // Repeats the initial busy state, so the callback can be reused for another run
                // after onEnd.
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null)
                                view.setEnabled(false);
                            if (task != null)
                                task.show();
                        }
                    });
            }

            @Override
            public void onEnd() {
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null)
                                view.setEnabled(true);
                            if (task != null)
                                task.hide();
                        }
                    });
            }
        };
    }

    /**
     * True when either billing reports a purchase or the app reports a licence; either one is
     * enough.
     */
    private static boolean isAdFree(Context context) {
        return BillingHelper.isPurchased(context) ||
                MSDictApp.isLicensed(context);
    }
}
