/*
 * Tests that PersistentCache saves queued key/value writes to a MIDP record store and reads them
 * back from a fresh instance. The first test writes, closes, queues more and closes again, then
 * checks the latest values, the record count and an unwritten key. The second test holds the
 * pendingPuts lock so the writer blocks partway through, and queues a second write meanwhile.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.al.game.MidpSetup;

public class PersistentCacheTest {

    @Test
    public void aSavedValueReplacesTheOldOneAndIsReadBackAfterReopening() throws Exception {
        MidpSetup.init();
        PersistentCache store = new PersistentCache("TESTRMS");
        store.queueWrite("TotalScore", "10".getBytes());
        store.startWriter();
        store.close();
        // startWriter is not called again, yet the checks after the second close need both of
        // these writes saved.
        store.queueWrite("TotalScore", "20".getBytes());
        store.queueWrite("UserName", "Ann".getBytes());
        store.close();

        assertEquals("20", new String(new PersistentCache("TESTRMS").get("TotalScore")));
        assertEquals("Ann", new String(new PersistentCache("TESTRMS").get("UserName")));
        RecordStore records = RecordStore.openRecordStore("TESTRMS", false);
        // Three writes went to two keys, so two records means the second TotalScore write replaced
        // its record instead of adding one.
        assertEquals("no stale record piles up", 2, records.getNumRecords());
        records.closeRecordStore();
        // A key that was never written reads back as an empty array, not null.
        assertEquals("nothing saved", 0, new PersistentCache("TESTRMS").get("UserId").length);
    }

    @Test
    public void aValueQueuedWhileTheWriterTakesTheQueuesIsSavedToo() throws Exception {
        MidpSetup.init();
        PersistentCache store = new PersistentCache("QUEUERMS");
        store.queueWrite("TotalScore", "10".getBytes());
        synchronized (store.pendingPuts) { // the writer is held on its way through the two queues
            store.startWriter();
            // The writer counts as BLOCKED only once it waits for the lock held here, so the next
            // write is queued while it is stuck.
            while (store.writer.getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
            store.queueWrite("UserName", "Ann".getBytes());
        }
        store.close();

        assertEquals("10", new String(new PersistentCache("QUEUERMS").get("TotalScore")));
        assertEquals("Ann", new String(new PersistentCache("QUEUERMS").get("UserName")));
    }
}
