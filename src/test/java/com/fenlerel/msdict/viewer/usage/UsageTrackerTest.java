/*
 * Round-trips a UsageTracker through its byte-stream form. write must clear the dirty flag, and
 * read must restore the device id, every record and its active flag without marking the reader
 * dirty.
 */
package com.fenlerel.msdict.viewer.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class UsageTrackerTest {
    @Test
    public void writeThenReadKeepsRecordsAndDeviceId() throws Exception {
        UsageTracker tracker = new UsageTracker(0, 7);
        tracker.getRecord(9, 1).active = true;
        // getRecord creates a missing record, so this adds a second, inactive one; the count of 2
        // after reading shows that both were stored.
        tracker.getRecord(9, 2);
        tracker.setDeviceId("1234");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tracker.write(out);
        assertFalse(tracker.isDirty());

        UsageTracker read = new UsageTracker(0, 7);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("1234", read.getDeviceId());
        assertTrue(read.isEnabled(9, 1));
        assertFalse(read.isEnabled(9, 2));
        assertEquals(2, read.records.size());
        assertFalse(read.isDirty());
    }
}
