/*
 * Keeps records keyed by a triple of shorts and decides whether the selected key, or one of the
 * packed cursor keys, has a stored digest that matches. setBase sets the flag mask and the day
 * window and calls refresh. select then finds or creates the record for a key, restarts an expired
 * one and clears the cursor list. checkMatch sets the found flag that isFound reads.
 */
package com.fenlerel.msdict.device;

import com.fenlerel.LongHolder;

import java.util.Vector;

public abstract class PersistentStore
{
	static class StoreRecord
	{
		/**
		 * The three shorts form the lookup key compared by indexOf; offset holds a day number, set
		 * to the creation day by addEntry.
		 */
		short		kind, flags, version;	// triples
		HashUtil.Result digest = new HashUtil.Result();
		int		offset;
	}
	
	/**
	 * Created lazily by addEntry, so it stays null until the first select; indexOf treats null as
	 * no records.
	 */
	Vector<StoreRecord> entries;
	short		baseKey;
	short		extent;
	int			dayStamp;
	int			windowStart;
	
	short		keyX, keyY, keyZ;
	boolean		found;
	
	int			keyCount;
	short		cursorKeys[];
	
	public void setBase( short name, short extent )
	{
		synchronized (this) {
			baseKey = name;
			this.extent = extent;
			dayStamp = currentDay();
			refresh();
		}
	}
	
	public void select( short forkX, short forkY, short forkZ )
	{
		synchronized (this) {
			keyX = forkX;
			keyY = forkY;
			keyZ = forkZ;
			
			found = false;

			int entryIndex;
			boolean newEntry = false;
			if ((entryIndex = indexOf( forkX, forkY, forkZ )) == -1) {
				entryIndex = addEntry( forkX, forkY, forkZ );
				newEntry = true;	
			}
			
			// check if entry outdated
			StoreRecord rec = entries.elementAt( entryIndex );
			describe();
			// A record is current while dayStamp lies between offset and offset + extent; for
			// example, offset 100 and extent 30 keep it for days 100 to 130, and day 131 resets
			// it.
			if (dayStamp < rec.offset || rec.offset + extent < dayStamp) {
				rec.offset = 1;
				onEntryChanged();
			}
			if (newEntry)
				onEntryChanged();
			
			windowStart = rec.offset;
			// Each select starts an empty list of 17 slots; checkMatch reads only the first
			// keyCount of them.
			cursorKeys = new short[17];
			keyCount = 0;
		}
	}
	
	abstract void refresh();
	
	abstract boolean matches( int userData );
	
	int indexOf( short x, short y, short z )
	{
		if (entries == null)
			return -1;
		for (int i = 0, sz = entries.size(); i < sz; i++) {
			if (entries.elementAt( i ) == null) {
				continue;
			}
			StoreRecord tmp = entries.elementAt( i );
			if (tmp.kind == x && tmp.flags == y && tmp.version == z)
				return i;
		}
		return -1;
	}
	
	abstract void onEntryChanged();
	
	/**
	 * Appends without a duplicate check and returns the new index, so callers look the key up
	 * first.
	 */
	int addEntry( short x, short y, short z )
	{
		StoreRecord rec = new StoreRecord();
		rec.kind = x;
		rec.flags = y;
		rec.version = z;
		rec.offset = currentDay();
		if (entries == null)
			entries = new Vector<StoreRecord>( 3, 3 );
		entries.addElement( rec );
		return entries.size() - 1;
	}
	
	public abstract String describe();

	public synchronized void checkMatch()
	{
		LongHolder curKeyX = new LongHolder();
		LongHolder curKeyY = new LongHolder();
		LongHolder curKeyZ = new LongHolder();
		LongHolder curFlags = new LongHolder();
		LongHolder curUserData = new LongHolder();
		int ind;
		// first try current key
		if ((ind = indexOf( keyX, keyY, keyZ)) != -1 && HashUtil.unpack((entries.elementAt( ind )).digest, 
				curKeyX, curKeyY, curKeyZ, curFlags, curUserData)) {
			// A match needs equal x and y, a stored z at least the selected one, a flag bit shared
			// with baseKey, and the subclass's matches test on the user data.
			if (keyX == curKeyX.value && keyY == curKeyY.value && 
					(keyZ <= curKeyZ.value) &&
					((baseKey & curFlags.value) != 0L) && 
					matches( (int) curUserData.value ))
			{
				found = true;
				return;
			}
		}
		
		for (int i = 0; i < keyCount; i++) {
			// each cursor key packs x in the low byte, z in bits 8-11 and y in the top bits
			final int k = cursorKeys[i];
			// For example, k = 0x3205 gives x 5, z 2 and y 3; because k is a sign-extended short,
			// y ranges from -8 to 7.
			final int baseX = (k & 0xff);
			final int baseY = (k >> 12);
			final int baseZ = (k >> 8) & 0xf;
			if (
				((ind = indexOf( (short) baseX, (short) baseY, (short) baseZ )) != -1) && HashUtil.unpack( (entries.elementAt( ind )).digest, 
					curKeyX, curKeyY, curKeyZ, curFlags, curUserData)) {
				if (((short) baseX == curKeyX.value && 
					(short) baseY == curKeyY.value && 
					(short) baseZ <= curKeyZ.value) &&
					((baseKey & curFlags.value) != 0L) && 
					matches( (int) curUserData.value ))
				{
					found = true;
					return;
				}
			}
		}
	}
	
	public boolean isFound()
	{
		synchronized (this) {
			return found;
		}
	}
	
	public HashUtil.Result getEntryValue()
	{
		synchronized (this) {
			int ind = indexOf( keyX, keyY, keyZ );
			if (ind < 0)
				return null;
			return entries.elementAt( ind ).digest;
		}
	}
	
	int currentDay()
	{
		// Whole days since the epoch in UTC, by integer division of the millisecond clock.
		return (int) (System.currentTimeMillis() / (1000 * 3600 * 24L));
	}
}
