/*
 * Holds a fixed set of named byte-array entries in memory and copies them to and from a
 * RecordStoreCache, which is opened on first use under one store name. The typed helpers store
 * strings in the platform charset and ints as four little-endian bytes. saveAll writes non-empty
 * entries and removes empty ones from the store.
 */
package com.al.game;

import com.al.game.events.RecordStoreCache;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An entries-based record store.
 */
public final class DataStore {
	private final String storeName;
	private final Hashtable entries = new Hashtable();
	private RecordStoreCache store;

	public DataStore(String storeName, String[] keys) {
		this.storeName = storeName;
		for (int ii = 0; ii < keys.length; ++ii) {
			// Every key starts as an empty array, which saveAll treats as absent and removes from
			// the store.
			this.entries.put(keys[ii], new byte[0]);
		}
	}

	private final synchronized RecordStoreCache openStore() {
		if (this.store == null) this.store = new RecordStoreCache(this.storeName);
		return this.store;
	}

	public final void loadAll() {
		for (Enumeration en = this.entries.keys(); en.hasMoreElements();) {
			String key = (String)en.nextElement();
			this.putBytes(key, openStore().read(key));
		}
	}

	/**
	 * Writes every entry to the record store.
	 * 
	 * @return false if an entry could not be written
	 */
	public final boolean saveAll() {
		boolean saved = true;
		for (Enumeration en = this.entries.keys(); en.hasMoreElements();) {
			String key = (String)en.nextElement();
			byte[] value = getBytes(key);
			// A failed replace sets the result to false, but the loop still goes on with the
			// remaining keys.
			if (value != null && value.length > 0) {
				try {
					openStore().replace(key, value);
				} catch (Exception ex) {
					System.err.println(ex);
					saved = false;
				}
			} else {
				openStore().remove(key);
			}
		}
		return saved;
	}

	public final byte[] getBytes(String key) {
		return (byte[])this.entries.get(key);
	}

	public final String getString(String key) {
		byte[] bytes = getBytes(key);
		if (bytes != null && bytes.length > 0) return new String(bytes);
		return "";
	}

	public final int getInt(String key) {
		byte[] b = getBytes(key);
		// Bytes are read little-endian: 04 03 02 01 gives 0x01020304. A non-empty value shorter
		// than four bytes throws ArrayIndexOutOfBoundsException. b[3] needs no mask because its
		// sign bits are shifted out.
		if (b != null && b.length > 0) return 0 | (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | b[3] << 24;
		return 0;
	}

	public final byte[] putBytes(String key, byte[] value) {
		return (byte[])this.entries.put(key, value);
	}

	public final byte[] putString(String key, String value) {
		return putBytes(key, value.getBytes());
	}

	public final byte[] putInt(String key, int value) {
		byte[] b = new byte[4];
		b[0] = (byte)(value & 0xff);
		b[1] = (byte)((value & 0xff00) >> 8);
		b[2] = (byte)((value & 0xff0000) >> 16);
		// The arithmetic shift can leave sign bits above bit 7, but the byte cast keeps only the
		// top byte of value; -1 gives four 0xff bytes.
		b[3] = (byte)((value & (~0xffffff)) >> 24);
		return putBytes(key, b);
	}

	public final byte[] remove(String key) {
		return (byte[])this.entries.remove(key);
	}

	public final Enumeration keys() {
		return this.entries.keys();
	}

}
