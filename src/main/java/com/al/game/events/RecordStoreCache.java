package com.al.game.events;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Caches byte arrays under string keys, one RMS record per key, in the named store. Usage is
 * tracked against maxBytes, which defaults to 30720 with POLICY_NONE.
 */
public final class RecordStoreCache {

	/**
	 * Treats the cached entries as independent tuples without an access-order
	 * index.
	 */
	private static final byte POLICY_NONE = 0;

	/**
	 * Maintains keys in an index (on memory). When an overflow occurs,
	 * least recently used entries are evicted from disk.
	 */
	private static final byte POLICY_EVICT = 1;

	/** The maximum amount of bytes to be used in this record store. */
	private int maxBytes;

	/** The amount of bytes used. */
	private int usedBytes;

	/** The policy to use. */
	private int policy;

	/** Keys in access order, least recently used first. */
	private Vector keyOrder;

	/** The RMS store name. */
	private String storeName;

	/** Maintains a listing of RecordEntry instances. */
	private Hashtable entries;

	private boolean ready = false;

	public RecordStoreCache(final String recordStore) {
		this(recordStore, 30720, POLICY_NONE);
	}

	/**
	 * If loading the index fails, ready stays false and writes return false. Reads then find no
	 * entries and return empty arrays.
	 */
	private RecordStoreCache(final String recordStore, final int maxBytes, final byte policy) {
		storeName = recordStore;
		keyOrder = new Vector();
		entries = new Hashtable();
		this.maxBytes = maxBytes;
		this.usedBytes = 0;
		this.policy = policy;
		try {
			loadIndex();
			ready = true;
		} catch (Exception e) {
			ready = false;
		}
	}

	private synchronized void loadIndex() throws RecordStoreException,
			IOException {
		RecordStore rms = RecordStore.openRecordStore(storeName, true);
		{
			// Load the secondary key listing...
			RecordEnumeration records = rms.enumerateRecords(null, null, false);
			if (records != null) {
				int recs = records.numRecords();
					for (int i = 0; i < recs; i++) {
						int rid = records.nextRecordId();
						byte[] payload = rms.getRecord(rid);
						ByteArrayInputStream bais = new ByteArrayInputStream(
								payload);
						DataInputStream dis = new DataInputStream(bais);
						// Records whose first byte differs from the current policy are skipped:
						// they stay in the store but are not indexed or counted in usedBytes.
						if (dis.read() != policy) {
							// Invalid storage type : skip.
						} else {
							// Read the key, data length.
							String key = dis.readUTF();
							byte[] data = new byte[dis.readInt()];
							dis.close();
							bais.close();
							// Add at this position.
							RecordEntry entry = new RecordEntry(rid,
									payload.length);
							keyOrder.addElement(key);
							entries.put(key, entry);
							this.usedBytes += payload.length;
						}
					}
			}
		}
		rms.closeRecordStore();
	}

	/**
	 * Record has been accessed: this adds the specified key to the end of the
	 * list. If already in the list, the item is moved toward the hot end (ie.
	 * Removed then added again.)
	 */
	private synchronized void touchKey(final String key) {
		keyOrder.removeElement(key);
		keyOrder.addElement(key);
	}

	/**
	 * @return The binary data of the RMS, or an empty array if the key is not
	 *         cached or the record could not be read.
	 */
	public synchronized byte[] read(final String key) {
		byte[] data = new byte[0];
		RecordEntry en = (RecordEntry) entries.get(key);
		if (en != null) {

			try {
				RecordStore rms = RecordStore
						.openRecordStore(storeName, true);

				// Get the record using our record ID.
				byte[] payload = rms.getRecord(en.getRecordId());
				// Format of payload:
				// policy [1 byte]
				// key [UTF string]
				// size [4 bytes]
				// content [size bytes]

				ByteArrayInputStream bais = new ByteArrayInputStream(payload);
				DataInputStream dis = new DataInputStream(bais);
				policy = dis.read();

				dis.readUTF();
				data = new byte[dis.readInt()];
				dis.readFully(data);
				dis.close();
				bais.close();
				// Touched only after a successful read. A failed read returns an empty array,
				// which cannot be told apart from stored empty data.
				touchKey(key);

				rms.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return data;
	}

	/**
	 * Writes the specified data into the cache by adding it.
	 * 
	 * @return True, the cache was written (or overwritten). False if the data
	 *         could not be written.
	 */
	public boolean write(final String key, final byte[] data)
			throws RecordStoreNotOpenException,
			RecordStoreException, RecordStoreFullException, IOException {
		return writeRange(key, data, 0, data.length);
	}

	public boolean writeRange(final String key, final byte[] data,
			final int offset, final int len)
			throws RecordStoreNotOpenException,
			RecordStoreException, RecordStoreFullException, IOException {
		if (!ready) {
			return false;
		}
		ByteArrayOutputStream baos = null;
		// Data larger than the whole budget is refused before anything is written.
		if (len > maxBytes) {
			return false;
		} else {
			// Write the data into a byte array, record and object with specified
			// name/lock
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// 0: Format
			dos.write(this.policy);
			// 1: Key
			dos.writeUTF(key);
			// n: Size
			dos.writeInt(len);
			// n/a: element content
			dos.write(data, offset, len);

			// Record size is 1 policy byte + 2 + UTF key bytes + 4 + len. Key "ab" with 10 bytes
			// of data gives 1 + 4 + 4 + 10 = 19.
			byte[] payload = baos.toByteArray();
			dos.close();
			baos.close();

			// Under POLICY_NONE makeRoom does nothing and the record is added regardless.
			if (maxBytes - usedBytes < payload.length) {
				// If we are going to require more size than we can possibly
				// allocate, attempt to make room first.
				makeRoom(payload.length);
			}

			// Open the record
			RecordStore rms = RecordStore.openRecordStore(storeName, true);
			// The new record is added before the old one is removed, so an addRecord failure
			// propagates and leaves the previous value in place.
			int recId = rms.addRecord(payload, 0, payload.length);
			rms.closeRecordStore();
			// The record the key had before goes.
			remove(key);

			// Add a new entry; this should be unique.
			RecordEntry entry = new RecordEntry(recId, payload.length);

			// The old position was dropped by remove above, so the key now sits at the most
			// recently used end.
			if (this.policy == POLICY_EVICT) {
				keyOrder.addElement(key);
			}
			entries.put(key, entry);
			usedBytes += payload.length;
		}
		return true;
	}

	private void makeRoom(final int size) {
		if (this.policy == POLICY_EVICT) {
			// Eviction strategy:
			// First, check if there is enough room; if there is, nothing to do.
			// If there is not enough room, delete the LRU entries from the RMS.
			// NOTE: it is possible that one single deletion is not sufficent.
			while (this.maxBytes - usedBytes < size) {
				if (keyOrder.isEmpty()) {
					break;
				}
				// Fetch the first entry from the RMS and delete it.
				String candidateKey = (String) keyOrder.firstElement();

				try {
					RecordEntry entry = (RecordEntry) entries.get(candidateKey);
					RecordStore rms = RecordStore.openRecordStore(
							storeName, true);

					rms.deleteRecord(entry.getRecordId());
					rms.closeRecordStore();
					this.usedBytes -= entry.getSize();
					entries.remove(candidateKey);
					keyOrder.removeElement(candidateKey);
				} catch (Exception ex) {
					// Skip
				}
			}
		}
	}

	public void clear() {
		
		Enumeration e = entries.keys();
		while (e.hasMoreElements()) {
			remove((String) e.nextElement());
		}
	}

	/**
	 * An unknown key is a no-op. RMS failures are swallowed; a failure before entries.remove keeps
	 * the entry indexed.
	 */
	public void remove(final String key) {
		try {
			RecordEntry entry = (RecordEntry) entries.get(key);
			if (entry != null) {
				RecordStore rms = RecordStore.openRecordStore(
						storeName, true);
				rms.deleteRecord(entry.getRecordId());
				rms.closeRecordStore();
	
				this.usedBytes -= entry.getSize();
				entries.remove(key);
	
				if (this.policy == POLICY_EVICT) {
					keyOrder.removeElement(key);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * <p>
	 * Replace the current record with the listed new data. This will retain the
	 * same record name.
	 */
	public synchronized void replace(final String key, final byte[] data)
			throws RecordStoreNotOpenException, RecordStoreException,
			RecordStoreFullException, IOException {
		// writeRange already drops the previous record. Removing first here means the old value is
		// gone even if the write then fails.
		remove(key);
		write(key, data);
	}

	public synchronized void replaceRange(final String key, final byte[] data, final int offset,
			final int len) throws RecordStoreNotOpenException,
			RecordStoreException, RecordStoreFullException, IOException {
		remove(key);
		writeRange(key, data, offset, len);
	}

	/**
	 * size is the full record length in bytes, header included, and is what usedBytes is adjusted
	 * by.
	 */
	private static final class RecordEntry {

		private final int recordId;

		private final int size;

		private RecordEntry(int recordId, int size) {
			this.recordId = recordId;
			this.size = size;
		}

		private int getRecordId() {
			return recordId;
		}

		private int getSize() {
			return size;
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("[" + recordId + "," + size + "]");
			return sb.toString();
		}
	}

}
