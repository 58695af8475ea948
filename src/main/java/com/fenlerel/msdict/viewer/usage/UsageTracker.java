/*
 * Keeps usage records keyed by a group id and item id pair, each with an active flag and a
 * timestamp, plus an optional device id, and saves and loads them in a binary stream format. read
 * replaces the list from a stream, and write emits version 2 of that format and clears the dirty
 * flag. Lookups through getRecord add a new inactive record when a pair is missing. Both getRecord
 * and setDeviceId set dirty, so isDirty tells callers that a write is pending.
 */
package com.fenlerel.msdict.viewer.usage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

@SuppressWarnings("unchecked")
class UsageTracker {

	/**
	 * Number of days added to the creation time when getRecord builds a new record.
	 */
	int retentionDays = 7;
	String deviceId = null;
	/**
	 * Set by getRecord when it adds a record and by setDeviceId, and cleared only by write.
	 */
	boolean dirty = false;

	int mode;
	Vector records = new Vector();

	UsageTracker(int mode, int days) {
		this.mode = mode;
		this.retentionDays = days;
	}

	/**
	 * If the stream ends early or fails, the IOException is swallowed, and the records read so far
	 * stay in the list. The device id keeps its earlier value unless the stream reaches the
	 * device-id field and holds one.
	 */
	public void read(InputStream is) {
		records.removeAllElements();

		DataInputStream dis = new DataInputStream(is);
		try {
			int version = dis.readInt();
			int count = dis.readInt();
			// Each record is read in the order write emits it: group id, item id, active flag,
			// timestamp.
			while (count-- > 0) {
				int gid = dis.readInt();
				int iid = dis.readInt();
				UsageRecord rec = new UsageRecord(gid, iid);
				rec.active = dis.readBoolean();
				rec.timestamp = dis.readLong();
				records.addElement(rec);
			}
			// Version 1 data ends after the records, so the device-id flag is read only for later
			// versions.
			if (version > 1) {
				boolean dev = dis.readBoolean();
				if (dev) {
					deviceId = dis.readUTF();
				}
			}
		}
		catch (IOException e) {}
	}

	void write(OutputStream os) throws IOException {
		DataOutputStream dos = new DataOutputStream(os);
		// Always writes version 2, so read will look for the device-id flag that follows the
		// records.
		dos.writeInt(2);
		dos.writeInt(records.size());
		for (int i = 0; i < records.size(); ++i) {
			UsageRecord rec = (UsageRecord)records.elementAt(i);
			dos.writeInt(rec.groupId);
			dos.writeInt(rec.itemId);
			dos.writeBoolean(rec.active);
			dos.writeLong(rec.timestamp);
		}

		// A false flag alone marks a missing id, and read then leaves deviceId unchanged.
		if (deviceId != null) {
			dos.writeBoolean(true);
			dos.writeUTF(deviceId);
		} else {
			dos.writeBoolean(false);
		}
		
		dirty = false;
	}

	/**
	 * The id can be set only once: a second call throws, even when it passes the same value.
	 */
	void setDeviceId(String id) {
		if (this.deviceId != null) {
			throw new RuntimeException("_deviceId MUST be null");
		}
		deviceId = id;
		dirty = true;
	}

	/**
	 * Group 0 is always enabled and never creates a record. For any other pair not yet stored,
	 * getRecord adds an inactive record, so the answer is false and the tracker becomes dirty.
	 */
	public boolean isEnabled(int groupId, int itemId) {
		if (groupId == 0) {
			return true;
		}
		UsageRecord rec = getRecord(groupId, itemId);
		return rec.active;
	}

	/**
	 * Linear search by both ids, so it returns the first match. When nothing matches, it appends a
	 * new record.
	 */
	UsageRecord getRecord(int groupId, int itemId) {
		for (int i = 0; i < records.size(); ++i) {
			UsageRecord rec = (UsageRecord)records.elementAt(i);
			if (rec.groupId == groupId &&
					rec.itemId == itemId) {
				return rec;
			}
		}

		UsageRecord rec = new UsageRecord(groupId, itemId);
		rec.timestamp = (new Date()).getTime();
		// The long literal makes the product a long. With 7 days this adds 604800000 ms. With 25
		// days the product is 2160000000, which would overflow int arithmetic.
		rec.timestamp += retentionDays * 86400000L;
		records.addElement(rec);

		dirty = true;
		return rec;
	}

	String getDeviceId() {
		return deviceId;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Plain holder for one record. A new record starts inactive with timestamp 0 until a caller or
	 * read sets them.
	 */
	static class UsageRecord {
		int groupId, itemId;
		long timestamp = 0;
		boolean active = false;
		public UsageRecord(int gid, int iid) {
			groupId = gid;
			itemId = iid;
		}
	}

	/**
	 * Fixed table of rows of four short values, with 92 rows.
	 */
	private final static short ruleTable[][] = new short[][] {
		new short[] {31, 3, 32, 0},
		new short[] {31, 4, 32, 0},
		new short[] {9, 1, 11, 0},
		new short[] {9, 1, 247, 0},
		new short[] {9, 1, 35, 0},
		new short[] {9, 2, 11, 0},
		new short[] {9, 3, 11, 0},
		new short[] {9, 4, 11, 0},
		new short[] {9, 5, 247, 0},
		new short[] {9, 6, 247, 0},
		new short[] {25, 1, 12, 0},
		new short[] {25, 2, 12, 0},
		new short[] {25, 3, 12, 0},
		new short[] {16, 1, 247, 0},
		new short[] {16, 2, 247, 0},
		new short[] {9, 7, 11, 0},
		new short[] {24, 1, 35, 0},
		new short[] {24, 1, 34, 0},
		new short[] {16, 3, 34, 0},
		new short[] {39, 2, 40, 0},
		new short[] {39, 3, 40, 0},
		new short[] {16, 3, 52, 0},
		new short[] {16, 4, 52, 0},
		new short[] {16, 5, 52, 0},
		new short[] {16, 6, 52, 0},
		new short[] {24, 2, 52, 0},
		new short[] {16, 3, 244, 0},
		new short[] {24, 1, 244, 0},
		new short[] {56, 0, 244, 0},
		new short[] {9, 1, 244, 1},
		new short[] {24, 1, 244, 1},
		new short[] {56, 1, 244, 1},
		new short[] {9, 1, 244, 2},
		new short[] {9, 5, 244, 2},
		new short[] {9, 6, 244, 2},
		new short[] {16, 1, 244, 2},
		new short[] {16, 2, 244, 2},
		new short[] {56, 1, 244, 2},
		new short[] {16, 3, 244, 3},
		new short[] {16, 4, 244, 3},
		new short[] {16, 5, 244, 3},
		new short[] {16, 6, 244, 3},
		new short[] {24, 2, 244, 3},
		new short[] {56, 0, 244, 3},
		new short[] {16, 3, 244, 4},
		new short[] {56, 0, 244, 4},
		new short[] {16, 6, 244, 5},
		new short[] {56, 0, 244, 5},
		new short[] {16, 5, 244, 6},
		new short[] {56, 0, 244, 6},
		new short[] {24, 2, 244, 7},
		new short[] {56, 0, 244, 7},
		new short[] {16, 4, 243, 0},
		new short[] {56, 0, 243, 0},
		new short[] {39, 2, 243, 1},
		new short[] {39, 3, 243, 1},
		new short[] {56, 0, 243, 1},
		new short[] {39, 2, 243, 2},
		new short[] {56, 0, 243, 2},
		new short[] {24, 1, 243, 3},
		new short[] {56, 1, 243, 3},
		new short[] {39, 3, 243, 4},
		new short[] {56, 1, 243, 4},
		new short[] {9, 1, 243, 5},
		new short[] {56, 1, 243, 5},
		new short[] {16, 1, 243, 6},
		new short[] {56, 1, 243, 6},
		new short[] {9, 5, 243, 7},
		new short[] {56, 1, 243, 7},
		new short[] {24, 4, 242, 0},
		new short[] {56, 1, 242, 0},
		new short[] {9, 6, 242, 1},
		new short[] {56, 1, 242, 1},
		new short[] {24, 6, 242, 2},
		new short[] {56, 1, 242, 2},
		new short[] {16, 2, 242, 3},
		new short[] {56, 1, 242, 3},
		new short[] {24, 3, 242, 4},
		new short[] {56, 1, 242, 4},
		new short[] {39, 4, 242, 5},
		new short[] {56, 1, 242, 5},
		new short[] {39, 1, 242, 6},
		new short[] {56, 1, 242, 6},
		new short[] {16, 7, 242, 7},
		new short[] {56, 2, 242, 7},
		new short[] {62, 1, 236, 0},
		new short[] {39, 5, 236, 0},
		new short[] {66, 0, 231, 3},
		new short[] {66, 2, 231, 3},
		new short[] {66, 1, 231, 4},
		new short[] {66, 2, 231, 4},
	};

}
