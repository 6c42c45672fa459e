/*
 * Keeps a map from string keys to byte arrays in a MIDP record store, with an in-memory index from
 * key to record id and size that is rebuilt from the store at construction. Each record holds a
 * mode byte, the key, the payload length and the payload. currentBytes sums the encoded sizes so
 * that eviction can compare it with maxBytes. Reads, writes and removals open the store on each
 * call unless a caller passes an open store, which replace and the background writer do to pair a
 * remove with a put. queueWrite collects remove/put pairs, startWriter flushes them on its own
 * thread, and close waits for that flush.
 */
package com.game.VGirl3;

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

public final class PersistentCache
{
    /**
     * Written as the first byte of every record, and loadIndex only indexes records whose first
     * byte matches the current mode. MODE_EVICT turns on least-recently-used ordering and
     * eviction.
     */
    private static final byte MODE_PLAIN = 0,
        MODE_EVICT = 1;

    /**
     * maxBytes is the budget that eviction frees space against. currentBytes is the sum of the
     * encoded record sizes (header plus payload) of indexed records, not of payload bytes alone.
     */
    private int maxBytes, 
        currentBytes;

    /**
     * get also reassigns this from the first byte of the record it reads.
     */
    private byte mode;

    /**
     * Keys ordered oldest-used first: evict removes from the front and get moves a key to the
     * back. In MODE_PLAIN, put and remove leave it alone, but loading and get still add keys.
     */
    private Vector keyOrder;

    String storeName;

    /**
     * Maps each key to its RecordRef; a key absent here is treated as a miss even if its record
     * exists.
     */
    private Hashtable index;

    /**
     * ready stays false if the initial index load throws, after which every putSlice returns false
     * without writing.
     */
    private boolean ready = false,
            closed = false;
            
    /**
     * Both queues are guarded by the pendingPuts monitor and grow in pairs, so entry i of each
     * refers to the same key.
     */
    Vector pendingPuts = new Vector(),
            pendingRemoves = new Vector();
    /**
     * Non-null while a flush thread runs; the thread clears it when it finishes.
     */
    protected Thread writer;    
            
    public PersistentCache(String storeName)
    {
        // 1024 * 30 gives a budget of 30720 bytes, with no eviction.
        this(storeName, 1024 * 30, MODE_PLAIN);
    }

    private PersistentCache(String storeName, 
    		int maxBytes, 
		byte mode)
    {
        this.storeName = storeName;
        keyOrder = new Vector();
        index = new Hashtable();
        this.maxBytes = maxBytes;
        currentBytes = 0;
        this.mode = mode;
        // Any failure while reading the store leaves the cache unable to write, instead of
        // throwing from the constructor.
        try
        {
            loadIndex();
            ready = true;
        }
        catch (Exception e)
        {
            ready = false;
        }
    }

    private synchronized void loadIndex() 
        throws RecordStoreException, IOException
    {
        RecordStore rs = RecordStore.openRecordStore(
                                     storeName, true);

        // No filter or comparator is given, so keyOrder starts in whatever order the enumeration
        // yields.
        RecordEnumeration re = 
            rs.enumerateRecords(null, null, false);
        if (re != null)
        {
           int count = re.numRecords();
           for (int i = 0; i < count; ++i)
           {
                int recordId = re.nextRecordId();
                byte[] data = rs.getRecord(recordId);
                ByteArrayInputStream bais = 
                    new ByteArrayInputStream(data);
                DataInputStream dis = 
                    new DataInputStream(bais);
                // Records written under another mode are skipped, so they are neither indexed nor
                // counted in currentBytes. An empty record reads -1 and is skipped too.
                if (dis.read() == mode)
                {
                    String key = dis.readUTF();
                    byte[] value = new byte[dis.readInt()];
                    dis.close();
                    bais.close();

                    RecordRef recordRef = 
                        new RecordRef(recordId, data.length);

                    keyOrder.addElement(key);
                    index.put(key, recordRef);

                    // Counts the full record length so that a later subtraction of the RecordRef
                    // size balances exactly.
                    currentBytes = currentBytes + data.length;
                }
            }
           re.destroy();
        }
        rs.closeRecordStore();
    }

    /**
     * Marks key as most recently used. removeElement does nothing if the key is absent, so this
     * also appends keys not yet in the order.
     */
    private synchronized void moveToEnd(String key)
    {
        keyOrder.removeElement(key);
        keyOrder.addElement(key);
    }



    public synchronized byte[] get(String key)
    {
        // Returned as it is on a miss or on any read failure, so callers get an empty array rather
        // than null.
        byte[] value = new byte[0];

        RecordRef recordRef = (RecordRef)index.get(key);
        if (recordRef != null)
        {
            RecordStore rs = null;
            try
            {
                rs = 
                    RecordStore.openRecordStore(
		    			storeName, true);

                byte[] recordData = 
                    rs.getRecord(recordRef.getRecordId());
                ByteArrayInputStream bais = 
                    new ByteArrayInputStream(recordData);
                DataInputStream dis = 
                    new DataInputStream(bais);

                mode = (byte)dis.read();
                // Skips over the stored key, since the index already ties this record to key.
                dis.readUTF();
                value = new byte[dis.readInt()];
                dis.readFully(value);
                dis.close();
                bais.close();

                // Reached only after a full successful read, so a failed read does not refresh
                // recency.
                moveToEnd(key);
            }
            catch (Exception e)
            {
            }
            // Closed outside the try so the store is released even when reading fails.
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }

        return value;
    }

    /**
     * Convenience forms: the whole array becomes the payload, and a null store makes putSlice open
     * and close its own.
     */
    public boolean put(String key, byte[] value) 
    	throws RecordStoreNotOpenException,
                RecordStoreFullException,
                RecordStoreException, IOException
    {
    	return putWithStore(key, value, null);
    }
    public boolean putWithStore(
    		String key, 
    		byte[] value,
    		RecordStore rs) 
	    	throws 
	    		RecordStoreNotOpenException,
	                RecordStoreException, 
	                RecordStoreFullException, IOException
    {
    	return putSlice(key, value, 0, value.length, rs);
    }
    public synchronized boolean putSlice(
    		String key, 
    		byte[] value,
    		int offset,
    		int length,
    		RecordStore rs) 
	    	throws 
	    		RecordStoreNotOpenException, 
	                RecordStoreException, 
	                RecordStoreFullException, IOException
    {
        boolean happy = false;
        
        // The limit compares the payload length alone, but the record adds a header. For key "ab"
        // the header is 1 mode byte, 4 UTF bytes and 4 length bytes, so a 100-byte payload makes a
        // 109-byte record.
        if (ready && length <= maxBytes)
        {
            RecordRef recordRef = null;

            ByteArrayOutputStream baos = 
                new ByteArrayOutputStream();
            DataOutputStream dos = 
                new DataOutputStream(baos);

            // Record layout: mode byte, UTF key, payload length, payload
            dos.write(mode);
            dos.writeUTF(key);
            dos.writeInt(length);
            dos.write(value, offset, length);
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();

            // Eviction runs before the store is opened. In MODE_PLAIN it frees nothing and the add
            // goes ahead past the budget.
            if (maxBytes - currentBytes < data.length)
            {
                evict(data.length);
            }

            RecordStore store;
            // A store passed in belongs to the caller and is left open. One opened here is closed
            // in the finally block even if addRecord throws.
            if(rs==null)
            {
                store = RecordStore.openRecordStore(storeName, true);
            }else{
            	store = rs;
            }
	            
            int recordId;
            try
            {
                recordId = store.addRecord(data, 0, data.length);
            }
            finally
            {
                if(rs==null)
                {
                    store.closeRecordStore();
                }
            }
            // Reached only when addRecord succeeds, because a failure propagates out before the
            // index or the byte count changes.
            happy = true;

            recordRef = new RecordRef(recordId, data.length);
            if (mode == MODE_EVICT)
            {
                keyOrder.addElement(key);
            }
            index.put(key, recordRef);

            currentBytes = currentBytes + data.length;
        }

        return happy;
    }

    /**
     * Deletes least-recently-used records until dataLength bytes fit or keyOrder is empty.
     * Example: with maxBytes 100, currentBytes 90 and dataLength 30, 20 bytes must be freed, so
     * oldest keys are removed until at least that many encoded bytes are gone.
     */
    private void evict(int dataLength)
    {

        if (mode == MODE_EVICT)
        {
            while (maxBytes - currentBytes < dataLength && 
                   !keyOrder.isEmpty())
            {
                String oldestKey =
                    (String)keyOrder.firstElement();
                try
                {
                    RecordRef recordRef =
                        (RecordRef)index.get(oldestKey);

                    RecordStore rs =
                        RecordStore.openRecordStore(
			    		storeName, true);
                    rs.deleteRecord(recordRef.getRecordId());
                    rs.closeRecordStore();

                    // Subtracts the encoded size stored at load or put time, which matches what
                    // was added.
                    currentBytes -= recordRef.getSize();

                    index.remove(oldestKey);
                    keyOrder.removeElement(oldestKey);                    
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Removes each indexed key through remove, which opens the store once per key.
     */
    public void removeAll(){
        for(Enumeration e=index.keys();e.hasMoreElements();){
            String k=(String)e.nextElement();
            remove(k);
        }
    }
    
    private void queuePut(String key, byte[] value)
    {
        pendingPuts.addElement(new PendingWrite(key,value));
    }
    private void queueRemove(String key)
    {
        pendingRemoves.addElement(new PendingWrite(key,null));
    }
    /**
     * Queues a remove and then a put under the same lock, so the two queues stay the same length
     * and aligned. Nothing is written until startWriter runs.
     */
    public void queueWrite(String key, byte[] value)
    {
        synchronized (pendingPuts) {
            queueRemove(key);
            queuePut(key,value);
        }
    }
    public void startWriter()
    {
        // Starts at most one flush thread at a time, and only if work is queued.
        if(	writer==null &&
        	pendingPuts.size()+pendingRemoves.size()>0){
            writer = new Thread() {
                public void run(){
                    RecordStore rs = null;
                    try {
                	rs = RecordStore.openRecordStore(
		                                     storeName, true);
                	
                    	PendingWrite[] removes, puts;
                    	// Copies and clears both queues under the lock, so writes queued during
                    	// the flush wait for the next startWriter call.
                    	synchronized (pendingPuts) {
                    	    removes=new PendingWrite[pendingRemoves.size()];
                    	    pendingRemoves.copyInto(removes);
                    	    pendingRemoves.removeAllElements();
                    	
                    	    puts=new PendingWrite[pendingPuts.size()];
                    	    pendingPuts.copyInto(puts);
                    	    pendingPuts.removeAllElements();
                    	}
                    	
                    	// Relies on the paired queues: each key is removed and then put again,
                    	// both on the one shared open store.
                    	for(int i=0;i<removes.length;i++){
                            removeWithStore(removes[i].getKey(),rs);
                            putWithStore(puts[i].getKey(),puts[i].getData(),rs);
                    	}
                        
                    }catch(Exception e){
                        
                    }
                    if(rs!=null){
                        try {
                            rs.closeRecordStore();
                        }catch(Exception e){
                        }
                    }
                    // Cleared last so that startWriter can launch a new flush and joinWriter finds
                    // no thread.
                    writer=null;
                }
            };
            writer.start();
        }        
    }
    /**
     * Waits for a running flush, flushes anything queued since then, and waits again, so every
     * queued write is attempted before closed is set.
     */
    public void close()
    {
        joinWriter();
        startWriter();
        joinWriter();
        closed = true;
    }
    private void joinWriter()
    {
        // Reads the field once, because the flush thread sets it to null when it finishes.
        Thread t = writer;
        if(t!=null){
            try {
                t.join();
            }catch(InterruptedException e){
            }
        }
    }
    
    public void remove(String key){
        removeWithStore(key, null);
    }
    /**
     * Uses the caller's store if one is given, and otherwise opens and closes its own. Unknown
     * keys are ignored, and a delete that throws leaves the index and the byte count unchanged.
     */
    public synchronized void removeWithStore(String key, RecordStore rs)
    {
        try
        {
            RecordRef recordRef = (RecordRef)index.get(key);
            if (recordRef != null)
            {
            	RecordStore store;
            	if(rs==null){
                    store = RecordStore.openRecordStore(storeName, true);
            	}else{
            		store = rs;
            	}
                store.deleteRecord(recordRef.getRecordId());
                if(rs==null){
                    store.closeRecordStore();
                }

                currentBytes = currentBytes - recordRef.getSize();

                index.remove(key);
                if (mode == MODE_EVICT)
                {
                    keyOrder.removeElement(key);
                }
            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Shares one open store between the remove and the put, and holding the cache lock keeps other
     * synchronized calls from running between them.
     */
    public synchronized void replace(String key, byte[] value) 
        throws RecordStoreNotOpenException, RecordStoreException,
                RecordStoreFullException, IOException
    {
    	RecordStore rs = RecordStore.openRecordStore(
		storeName, true);
    	removeWithStore(key,rs);
    	putWithStore(key, value, rs);
	rs.closeRecordStore();
    }
    
    public synchronized void replaceSlice(String key, byte[] value, int offset, int length) 
    	throws RecordStoreNotOpenException, RecordStoreException,
                RecordStoreFullException, IOException
    {
    	RecordStore rs = RecordStore.openRecordStore(
		storeName, true);
    	removeWithStore(key,rs);
    	putSlice(key, value, offset, length, rs);
	rs.closeRecordStore();
    }


    /**
     * Location and encoded size (header plus payload) of one stored record, used for reads,
     * deletes and byte accounting.
     */
    private static final class RecordRef
    {
        private final int recordId,
            size;

        private RecordRef(int recordId, int size)
        {
            this.recordId = recordId;
            this.size = size;
        }

        private int getRecordId() { return recordId; }
        private int getSize() { return size; }
        public String toString()
        {
            StringBuffer s =
                new StringBuffer();

            s.append("[" + recordId + "," + size + "]");

            return s.toString();
        }
    }
    /**
     * One queue entry; entries in the remove queue carry null data.
     */
    class PendingWrite{
        private String key=null;
        private byte[] data=null;
        public PendingWrite(String _key,byte[] _data){
            key=_key;
            data=_data;
        }
        public String getKey(){return key;}
        public byte[] getData(){return data;}
    }
}
