/*
 * Checks the SQLite DAOs for raw and processed force samples against a fresh database for each
 * test. The tests cover bulk and single inserts with a cap that drops the oldest stored rows, soft
 * deletion, reads sorted by time, CSV and JSON export of valid rows only, and that a failing write
 * leaves no transaction open.
 */
package com.zalraria.ble.data.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteDatabase;

import com.zalraria.TestDatabase;
import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.worker.data.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleDataDAOTest {

    @Before
    public void newDatabase() throws Exception {
        // Resets the test database so rows written by one test never show up in another's counts.
        TestDatabase.reset();
    }

    @Test
    public void rawSamplesTrimOldestSoftDeleteAndCsv() {
        SQLiteBleDataDAO dao = new SQLiteBleDataDAO(RuntimeEnvironment.getApplication());
        // 600 samples go in several multi-row INSERTs.
        BackgroundBleDataSample[] many = new BackgroundBleDataSample[600];
        for (int i = 0; i < many.length; i++) {
            // Sample i has left i, right -i and time 1000 + i, as the read-back of the oldest row
            // below confirms.
            many[i] = new BackgroundBleDataSample(i, -i, 1000 + i);
        }
        assertEquals(600, dao.persistSamples(many));
        // At the maximum, one more sample pushes out the oldest one.
        long id = dao.persistSample(new BackgroundBleDataSample(3, 4, 5000), 600);
        BackgroundBleDataSample[] all = dao.getAllSamples();
        assertEquals(600, all.length);
        assertEquals(1001, all[0].getTime());
        assertEquals(1, (int) all[0].getLeft());
        assertEquals(-1, (int) all[0].getRight());
        assertEquals(id, (long) all[599].getBleDataSampleId());

        dao.deleteAllSamples();
        assertEquals(0, dao.getAllSamples().length);
        dao.persistSamples(new BackgroundBleDataSample[] {new BackgroundBleDataSample(30, 40, 3000),
                new BackgroundBleDataSample(10, 20, 2000), new BackgroundBleDataSample(null, 7, 1000)}, 3);
        dao.deleteSampleById(dao.getAllSamples()[1].getBleDataSampleId());
        // The soft-deleted sample stays, flagged invalid; a missing force reads back as missing.
        all = dao.getAllSamples();
        assertEquals(3, all.length);
        assertFalse(all[1].isValid());
        assertNull(all[0].getLeft());
        assertEquals(2, dao.getValidSamples().length);
        // The CSV lists valid rows only, oldest first, and writes a missing force as the word
        // null.
        assertEquals("Time,Left,Right\n1000,null,7\n3000,30,40\n", dao.getSamplesAsCsv().toString());
    }

    @Test
    public void failedWritesEndTheirTransaction() {
        SQLiteDatabase db = SQLiteOpenHelper.getHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Built on this database handle so inTransaction can be checked on it after each failure.
        SQLiteBleDataDAO raw = new SQLiteBleDataDAO(db);
        SQLiteBleProcessedDataDAO processed = new SQLiteBleProcessedDataDAO(RuntimeEnvironment.getApplication());
        // A batch with a missing sample fails inside the transaction.
        assertThrows(RuntimeException.class, () -> raw.persistSamples(new BackgroundBleDataSample[] {null}));
        assertFalse(db.inTransaction());
        assertThrows(RuntimeException.class, () -> raw.persistSamples(new BackgroundBleDataSample[] {null}, 5));
        assertFalse(db.inTransaction());
        assertThrows(RuntimeException.class, () -> raw.persistSample(null, 5));
        assertFalse(db.inTransaction());
        assertThrows(RuntimeException.class, () -> processed.persistSamples(new BackgroundBleProcessedDataSample[] {null}));
        assertFalse(db.inTransaction());
        assertThrows(RuntimeException.class, () -> processed.persistSamples(new BackgroundBleProcessedDataSample[] {null}, 5));
        assertFalse(db.inTransaction());
        assertThrows(RuntimeException.class, () -> processed.persistSample(null, 5));
        assertFalse(db.inTransaction());
    }

    @Test
    public void processedSamplesTrimOldestSoftDeleteCsvAndJson() throws Exception {
        SQLiteBleProcessedDataDAO dao = new SQLiteBleProcessedDataDAO(RuntimeEnvironment.getApplication());
        BackgroundBleProcessedDataSample[] many = new BackgroundBleProcessedDataSample[300];
        for (int i = 0; i < many.length; i++) {
            // The constructor takes maxLeft, minLeft, maxHoldLeft, maxRight, minRight,
            // maxHoldRight, time in that order, as the CSV and JSON checks below map the values
            // 1–6 onto those fields.
            many[i] = new BackgroundBleProcessedDataSample(i, 0, 0, 0, 0, 0, 1000 + i);
        }
        assertEquals(300, dao.persistSamples(many));
        // 300 stored + 2 new over a maximum of 300: the two oldest stored go before the insert.
        dao.persistSamples(new BackgroundBleProcessedDataSample[] {
                new BackgroundBleProcessedDataSample(1, 2, 3, 4, 5, 6, 900),
                new BackgroundBleProcessedDataSample(7, 8, 9, 10, 11, 12, 5000)}, 300);
        // The time-900 row survives though it is older than every stored row: trimming removed the
        // stored rows at 1000 and 1001 before the insert, so 1002 is now second.
        BackgroundBleProcessedDataSample[] all = dao.getAllSamples();
        assertEquals(300, all.length);
        assertEquals(900, all[0].getTime());
        assertEquals(1002, all[1].getTime());
        assertEquals(5000, all[299].getTime());
        assertEquals(12, all[299].getMaxHoldRight());

        dao.deleteAllSamples();
        // persistSample returns the new row's id, matched below against the oldest row read back.
        long id = dao.persistSample(new BackgroundBleProcessedDataSample(1, 2, 3, 4, 5, 6, 1000), 10);
        dao.persistSample(new BackgroundBleProcessedDataSample(7, 8, 9, 10, 11, 12, 2000), 10);
        // This row is soft-deleted at once; it stays in getAllSamples, flagged invalid, but is
        // left out of the valid reads and both exports.
        dao.deleteSampleById(dao.persistSample(new BackgroundBleProcessedDataSample(0, 0, 0, 0, 0, 0, 3000), 10));
        all = dao.getAllSamples();
        assertEquals(3, all.length);
        assertEquals(id, (long) all[0].getBleDataSampleId());
        assertFalse(all[2].isValid());
        assertEquals(2, dao.getValidSamples().length);
        // Columns follow the max, min and hold groups, left before right in each, which differs
        // from the constructor's order.
        assertEquals("Time,MaxLeft,MaxRight,MinLeft,MinRight,MaxHoldLeft,MaxHoldRight\n"
                + "1000,1,4,2,5,3,6\n2000,7,10,8,11,9,12\n", dao.getSamplesAsCsv().toString());
        // The JSON export is an array of objects keyed by field name, oldest first, holding only
        // the two valid rows.
        JSONArray json = new JSONArray(dao.getSamplesAsJSON().toString());
        assertEquals(2, json.length());
        JSONObject first = json.getJSONObject(0);
        assertEquals(1000, first.getLong("time"));
        assertEquals(1, first.getInt("maxLeft"));
        assertEquals(2, first.getInt("minLeft"));
        assertEquals(3, first.getInt("maxHoldLeft"));
        assertEquals(4, first.getInt("maxRight"));
        assertEquals(5, first.getInt("minRight"));
        assertEquals(6, first.getInt("maxHoldRight"));
        assertEquals(2000, json.getJSONObject(1).getLong("time"));
    }
}
