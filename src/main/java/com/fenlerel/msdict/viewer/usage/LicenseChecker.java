package com.fenlerel.msdict.viewer.usage;

import android.content.Context;
import android.text.TextUtils;

import com.fenlerel.msdict.device.DeviceIdentifier;
import com.fenlerel.msdict.viewer.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The trial runs on a usage record kept in the app's files; a licence is a record of the device
 * store that matches this device.
 */
public class LicenseChecker {
    static final String USAGE_FILE = "usage.dat";
    static final long DAY = 86400000L;

    private static LicenseChecker instance;

    private final Context context;

    private LicenseChecker(Context context) {
        this.context = context;
    }

    public static synchronized LicenseChecker getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new LicenseChecker(app);
        return instance;
    }

    private int getLicenseGroup() {
        String license = DictionaryStore.getInstance(context).getLicenseInfo();
        return license == null ? 0 : Integer.parseInt(license);
    }

    /** Days left of the trial; its record starts on the first question. */
    public int getTrialDaysLeft() {
        UsageTracker tracker = new UsageTracker(0, context.getResources().getInteger(R.integer.trial_days));
        try (InputStream is = context.openFileInput(USAGE_FILE)) {
            tracker.read(is);
        } catch (IOException e) {
            // no record yet: the trial starts now
        }
        UsageTracker.UsageRecord record = tracker.getRecord(getLicenseGroup(), 0);
        if (tracker.isDirty()) {
            try (OutputStream os = context.openFileOutput(USAGE_FILE, 0)) {
                tracker.write(os);
            } catch (IOException e) {
                // the trial is counted again from the next start
            }
        }
        long left = record.timestamp - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }

    private DeviceIdentifier selectLicense() {
        DeviceIdentifier device = new DeviceIdentifier(context);
        device.setBase((short) 1, (short) 365);
        device.select((short) getLicenseGroup(), (short) 0, (short) 0);
        device.checkMatch();
        return device;
    }

    /** Whether the key is registered: the device store holds a licence for this device. */
    public boolean isRegistered(String key, String name) {
        if (TextUtils.isEmpty(key))
            return false;
        return selectLicense().isFound();
    }

    public int getLicenseCount() {
        return selectLicense().isFound() ? 1 : 0;
    }
}
