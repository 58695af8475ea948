/*
 * Checks LicenseChecker's trial and registration answers on a fresh application context, and how
 * it reads a usage file written by UsageTracker. The second test writes that file before calling
 * getInstance, so the trial count comes from those records.
 */
package com.fenlerel.msdict.viewer.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.fenlerel.billing.BillingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newInstallIsInTrialAndUnregistered() {
        LicenseChecker checker = LicenseChecker.getInstance(context);
        // Asking twice returns 7 both times, so a query does not use up a trial day.
        assertEquals(7, checker.getTrialDaysLeft());
        assertEquals(7, checker.getTrialDaysLeft());
        // Neither an unknown code nor null arguments count as registered, and no licence is held.
        assertFalse(checker.isRegistered("7777-ABCD-1234", "user"));
        assertFalse(checker.isRegistered(null, null));
        assertEquals(0, checker.getLicenseCount());
        assertFalse(BillingHelper.hasValidLicense(context));
    }

    @Test
    public void trialThatIsOverGivesNoDays() throws Exception {
        // The record for 9, 0 is stamped one DAY before now; a checker that reads this file must
        // report no trial days left.
        UsageTracker tracker = new UsageTracker(0, 7);
        tracker.getRecord(9, 0).timestamp = System.currentTimeMillis() - LicenseChecker.DAY;
        // Mode 0 is Context.MODE_PRIVATE, which replaces any existing usage file instead of
        // appending to it.
        try (OutputStream os = context.openFileOutput(LicenseChecker.USAGE_FILE, 0)) {
            tracker.write(os);
        }
        assertEquals(0, LicenseChecker.getInstance(context).getTrialDaysLeft());
    }
}
