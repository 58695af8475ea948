/*
 * Robolectric tests for device storage. The first test checks that a DeviceIdentifier's id and
 * selected record persist: one instance writes them and a second instance with the same base reads
 * them back. The second test marks external storage as mounted and checks how StorageVolumes lists
 * and labels volume paths.
 */
package com.fenlerel.msdict.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdAndRecordsSurviveANewInstance() {
        DeviceIdentifier first = new DeviceIdentifier(context);
        // Both instances call setBase with the same arguments (1, 30), and the second instance
        // relies on that to see the first one's data.
        first.setBase((short) 1, (short) 30);
        first.select((short) 5, (short) 2, (short) 3);
        String id = first.describe();
        assertFalse(id.isEmpty());

        DeviceIdentifier second = new DeviceIdentifier(context);
        second.setBase((short) 1, (short) 30);
        assertEquals(id, second.describe());
        // The record selected by the first instance is found by the second at index 0, which shows
        // that select stored it.
        assertEquals(0, second.indexOf((short) 5, (short) 2, (short) 3));
        second.select((short) 5, (short) 2, (short) 3);
        assertNotNull(second.getEntryValue());
        second.checkMatch();
        // the record's digest is empty: nothing is registered for this device
        assertFalse(second.isFound());
    }

    @Test
    public void primaryStorageIsLabelledAndOtherPathsNamed() {
        // Mounting external storage is what lets getVolumePaths return exactly one primary path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ArrayList<String> paths = StorageVolumes.getVolumePaths(context, true);
        assertEquals(1, paths.size());
        assertEquals("Internal storage", StorageVolumes.getVolumeLabel(paths.get(0)));
        // The test expects a secondary path to be named from its last segment, with the underscore
        // turned into a space and the first letter capitalised: "/mnt/sd_card" becomes "Sd card".
        assertEquals("Sd card", StorageVolumes.getVolumeLabel("/mnt/sd_card"));
    }
}
