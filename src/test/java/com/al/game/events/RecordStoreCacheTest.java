/*
 * Checks that RecordStoreCache keeps one record per key. Writing a key twice leaves a single
 * record in the store, and a fresh cache on the same store reads back the second value.
 */
package com.al.game.events;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.al.game.MidpSetup;

public class RecordStoreCacheTest {

    /**
     * Opens the store, creating it if absent, counts its records and closes it again.
     */
    private static int records(String name) throws Exception {
        RecordStore rms = RecordStore.openRecordStore(name, true);
        int n = rms.getNumRecords();
        rms.closeRecordStore();
        return n;
    }

    @Test
    public void writingAKeyAgainReplacesItsRecord() throws Exception {
        MidpSetup.init();
        RecordStoreCache cache = new RecordStoreCache("cachetest");
        cache.write("score", "10".getBytes());
        cache.write("score", "20".getBytes());
        assertEquals(1, records("cachetest"));
        assertEquals("20", new String(new RecordStoreCache("cachetest").read("score")));
    }
}
