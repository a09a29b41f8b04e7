/*
 * Stores raw BLE force samples in the SQLite bledata table and reads them back in ascending time
 * order. Reads go through getSamples, which turns each cursor row into a sample with hydrate. Bulk
 * writes go through doPersistSamples, which cuts the array into slices of at most 249 samples and
 * sends each slice as one multi-row INSERT. The capped variants first delete the excess oldest
 * rows inside the same transaction as the insert, then run VACUUM after that transaction ends if
 * anything was deleted. Invalidating a sample only clears its valid flag, while deleteAllSamples
 * removes every row.
 */
package com.zalraria.ble.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BleDataDAO;
import com.zalraria.worker.data.sqlite.SQLiteOpenHelper;
import com.marianhello.logging.LoggerManager;

import java.util.Arrays;

import org.slf4j.Logger;

public class SQLiteBleDataDAO implements BleDataDAO
{
    /**
     * This is the one handle that every method reads and writes through. The Context constructor
     * opens it writable from the helper, and the other constructor takes it as given.
     */
    private SQLiteDatabase db;

    protected Logger logger;

    public SQLiteBleDataDAO(Context context)
    {
        this.logger = LoggerManager.getLogger(this.getClass());

        logger.info("Creating {}", this.getClass().getSimpleName());

        SQLiteOpenHelper dbHelper = SQLiteOpenHelper.getHelper(context);

        db = dbHelper.getWritableDatabase();
    }

    /**
     * Uses an already opened database.
     */
    public SQLiteBleDataDAO(SQLiteDatabase db)
    {
        this.db = db;
    }

    /**
     * Returns the rowid of the most recent INSERT on this connection. The capped persistSample
     * uses it because the bulk insert path reports only a count.
     */
    public long getLastInsertRowId(SQLiteDatabase sqdb)
    {
        long rval = -1;

        Cursor cur = sqdb.rawQuery("SELECT last_insert_rowid()", null);

        // The query always yields exactly one row, so moveToFirst lands on it.
        cur.moveToFirst();

        rval = cur.getLong(0);

        cur.close();

        return rval;
    }

    /**
     * Query the BleData table, ordered by time
     */
    private BackgroundBleDataSample[] getSamples(String whereClause, String[] whereArgs)
    {
        Cursor cursor = null;
        BackgroundBleDataSample[] samples = null;

        String[] projection = {
                SQLiteBleDataContract.BleDataEntry._ID,
                SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_TIME,
                SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_LEFT,
                SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_RIGHT,
                SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_VALID
        };

        String finalSortOrder;

        // Ascending time hands callers their samples oldest first.
        finalSortOrder = SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_TIME + " ASC";

        try
        {
            cursor = db.query(
                    SQLiteBleDataContract.BleDataEntry.TABLE_NAME,
                    projection,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    finalSortOrder
            );
            // The array is sized from the row count, and getPosition is the 0-based row index, so
            // each sample fills its own slot. An empty result gives an empty array, not null.
            samples = new BackgroundBleDataSample[cursor.getCount()];
            while (cursor.moveToNext())
            {
                samples[cursor.getPosition()] = hydrate(cursor);
            }
        }
        finally {
            // cursor is still null if the query threw. Closing in finally also releases the cursor
            // when hydrate throws.
            if (cursor != null)
                cursor.close();
        }

        return samples;
    }

    /**
     * Get ALL samples (valid and invalid)
     * Good for debugging - to show all data downloaded, plus a handy inventory of how many
     * valid/invalid samples our algorithm is getting
     * @return
     */
    @Override
    public BackgroundBleDataSample[] getAllSamples()
    {
        // A null selection with null args matches every row, valid or not.
        return getSamples(null, null);
    }

    /**
     * Returns the VALID samples.  Those are for uploading to the server.
     *
     * @return the samples marked as valid
     */
    @Override
    public BackgroundBleDataSample[] getValidSamples()
    {
        String whereClause = SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_VALID + " = ?";
        // valid is written only as 1 or 0 (see getContentValues and doPersistSamplesHelper), so
        // binding "1" picks exactly the valid rows.
        String[] whereArgs = { "1" };
        return getSamples(whereClause, whereArgs);
    }

    /**
     * Add a collection of samples to the database
     * @param samples
     * @return
     */
    private Long doPersistSamples(BackgroundBleDataSample[] samples)
    {
        Long rowCount = (long) 0;
        // 999 is SQLite's default cap on bound parameters in one statement.
        final int MAX_PARAM_COUNT = 999; // SQLITE_MAX_VARIABLE_NUMBER
        final int QUERY_PARAMS_PER_SAMPLE = 4;
        final int QUERY_PARAMS_PENDING_MAX = MAX_PARAM_COUNT - QUERY_PARAMS_PER_SAMPLE + 1; // 1-based list
        // At 4 parameters per sample, a slice of 249 samples binds 996 parameters, which stays
        // under 999.
        final int QUERY_SAMPLES_PENDING_MAX = QUERY_PARAMS_PENDING_MAX / QUERY_PARAMS_PER_SAMPLE; // 249

        // the transaction is handled by the caller
        for (int i = 0; i < samples.length; i += QUERY_SAMPLES_PENDING_MAX)
        {
            // For example, 600 samples give the slices [0,249), [249,498) and [498,600), that is
            // 249, 249 and 102 samples. An empty array makes no slice and returns 0.
            BackgroundBleDataSample[] slice = Arrays.copyOfRange(samples, i, Math.min( i + QUERY_SAMPLES_PENDING_MAX, samples.length));
            rowCount += doPersistSamplesHelper(slice);
        }

        return rowCount;
    }

    /**
     * Builds one INSERT with a (?, ?, ?, ?) group per sample, binds each sample's time, left,
     * right and valid, and runs it once. It needs at least one sample, because the first group is
     * always emitted.
     */
    private Long doPersistSamplesHelper(BackgroundBleDataSample[] samples)
    {
        String tableName = SQLiteBleDataContract.BleDataEntry.TABLE_NAME;
        String sqlInsertIntoSpace = "INSERT INTO ";
        String sqlBeginValueGroup = ") VALUES ";
        String sqlComma = ",";
        String sqlValueGroupItem = "(?, ?, ?, ?)";

        // insert into users (first_name, last_name) values (?, ?), (?, ?)
        StringBuilder sql = new StringBuilder(sqlInsertIntoSpace);
        sql.append(tableName);
        sql.append(" (");

        sql.append(SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_TIME);
        sql.append(sqlComma);
        sql.append(SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_LEFT);
        sql.append(sqlComma);
        sql.append(SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_RIGHT);
        sql.append(sqlComma);
        sql.append(SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_VALID);

        sql.append(sqlBeginValueGroup);
        // The first group goes in unconditionally and the loop adds one comma-led group per
        // remaining sample. So 3 samples give VALUES (?, ?, ?, ?),(?, ?, ?, ?),(?, ?, ?, ?).
        sql.append(sqlValueGroupItem);

        for (int i = 1; i < samples.length; i++)
        {
            sql.append(sqlComma);
            sql.append(sqlValueGroupItem);
        }

        SQLiteStatement stmt = db.compileStatement(sql.toString());

        // iterate over all samples and "append" values as query params
        for (int i=0; i<samples.length; i++)
        {
            BackgroundBleDataSample s = samples[i];
            // Parameters are 1-based, four per sample, so sample i binds to 4i+1 through 4i+4. For
            // example, sample 2 uses 9 to 12, in the order time, left, right, valid.
            int paramIdx = i * 4;
            stmt.bindLong(1 + paramIdx, s.getTime());
            // A null force is bound as SQL NULL rather than 0, and hydrate turns it back into
            // null. Right follows the same rule.
            if (s.getLeft() != null)
                stmt.bindLong(2 + paramIdx, s.getLeft());
            else
                stmt.bindNull(2 + paramIdx);
            if (s.getRight() != null)
                stmt.bindLong(3 + paramIdx, s.getRight());
            else
                stmt.bindNull(3 + paramIdx);
            // valid is stored as 1 or 0, which getValidSamples relies on.
            stmt.bindLong(4 + paramIdx, s.isValid() ? 1 : 0);
        }
        stmt.execute();
        stmt.clearBindings();
        stmt.close();

        // The count is the number of samples sent, not a row count read back from SQLite.
        return Long.valueOf(samples.length);
    }

    /**
     * Add a collection of samples to the database
     * @param samples
     * @return
     */
    @Override
    public long persistSamples(BackgroundBleDataSample[] samples)
    {
        // All slices commit together. If any insert throws, endTransaction runs without
        // setTransactionSuccessful, so the whole batch rolls back.
        db.beginTransactionNonExclusive();
        try
        {
            long rval = doPersistSamples(samples);
            db.setTransactionSuccessful();
            return rval;
        }
        finally
        {
            db.endTransaction();
        }
    }

    @Override
    public long persistSamples(BackgroundBleDataSample[] samples, int maxCount)
    {
        db.beginTransactionNonExclusive();
        boolean didRemove;
        long rval;
        try
        {
            // Trimming and inserting share one transaction, so a failed insert also undoes the
            // deletion.
            didRemove = doRemoveRows(samples.length, maxCount);
            rval = doPersistSamples(samples);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        // VACUUM cannot run inside a transaction, so it waits until after endTransaction. It runs
        // only when rows were deleted, to reclaim their space.
        if (didRemove)
        {
            doVacuum();
        }

        return rval;
    }

    /**
     * Deletes as many of the oldest rows as the current count plus nextRowsCount exceeds maxCount,
     * and reports whether it deleted any. For example, 1000 rows plus 10 incoming with maxCount
     * 1000 deletes 1000 + 10 - 1000 = 10 rows, while 990 rows plus 10 incoming deletes none.
     */
    private boolean doRemoveRows(int nextRowsCount, int maxCount) {
        // The count includes invalidated rows, so they count toward the cap too.
        long sampleCount = DatabaseUtils.queryNumEntries(db, SQLiteBleDataContract.BleDataEntry.TABLE_NAME);
        boolean rval = false;
        if (sampleCount + nextRowsCount > maxCount)
        {
            final String lp = "("; // SQL limit parenthesis
            final String rp = ")"; // SQL limit parenthesis
            final String space = " ";
            // The subquery picks the _IDs of the first N rows by ascending time, so the smallest
            // times are removed first. N is bound to the ? after LIMIT.
            final String SQL_DELETE_SAMPLES_OVER_LIMIT = "DELETE FROM " + SQLiteBleDataContract.BleDataEntry.TABLE_NAME + space +
                    "WHERE " + SQLiteBleDataContract.BleDataEntry._ID + space +
                    "IN " + lp + "SELECT " + SQLiteBleDataContract.BleDataEntry._ID + space +
                    "FROM " + SQLiteBleDataContract.BleDataEntry.TABLE_NAME + space +
                    "ORDER BY " + SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_TIME + space +
                    "LIMIT ?" + rp;
            db.execSQL(SQL_DELETE_SAMPLES_OVER_LIMIT, new Object[]{sampleCount + nextRowsCount - maxCount});
            rval = true;
        }
        return rval;
    }

    private void doVacuum()
    {
        final String SQL_VACUUM = "VACUUM";
        db.execSQL(SQL_VACUUM);
    }


    /**
     * Add a single sample
     * @param sample
     * @return
     */
    @Override
    public long persistSample(BackgroundBleDataSample sample)
    {
        ContentValues row = getContentValues(sample);
        // insertOrThrow returns the new row id and throws on failure. The null-column argument
        // only matters for an empty row, and getContentValues always puts four values.
        return db.insertOrThrow(SQLiteBleDataContract.BleDataEntry.TABLE_NAME, SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_NULLABLE, row);
    }

    @Override
    public long persistSample(BackgroundBleDataSample sample, int maxCount)
    {
        BackgroundBleDataSample[] samples = { sample };
        db.beginTransactionNonExclusive();
        boolean didRemove;
        long rval;
        try
        {
            // Room is made for exactly one row before the insert, in the same transaction.
            didRemove = doRemoveRows(1, maxCount);
            rval = doPersistSamples(samples);
            // This replaces the count from doPersistSamples with the new row's id. It is read on
            // the same connection before the transaction ends, so both persistSample overloads
            // return a row id.
            rval = getLastInsertRowId(db);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        if (didRemove)
        {
            doVacuum();
        }

        return rval;
    }

    /**
     * Mark the sample as invalid
     * @param sampleId
     */
    @Override
    public void deleteSampleById(long sampleId)
    {
        ContentValues cv = new ContentValues();
        cv.put(SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_VALID, 0);

        // Which row to update, based on the ID
        String selection = SQLiteBleDataContract.BleDataEntry._ID + " = ?";
        String[] selectionArgs = { String.valueOf(sampleId) };

        // The row stays in the table, so it still appears in getAllSamples and still counts toward
        // the maxCount trim. An id with no matching row updates nothing.
        db.update(SQLiteBleDataContract.BleDataEntry.TABLE_NAME, cv, selection, selectionArgs);
    }

    /**
     * Truly delete all samples from the database
     */
    @Override
    public void deleteAllSamples()
    {
        final String SQL_DELETE_ALL_SAMPLES = "DELETE FROM " + SQLiteBleDataContract.BleDataEntry.TABLE_NAME;
        db.execSQL(SQL_DELETE_ALL_SAMPLES);
        // VACUUM shrinks the database file after every row is removed.
        doVacuum();
    }

    @Override
    public StringBuilder getSamplesAsCsv()
    {
        StringBuilder sb = new StringBuilder();

        // Only valid samples are exported, oldest first, below a single header line.
        BackgroundBleDataSample[] samples = getValidSamples();

        sb.append("Time,Left,Right\n");

        for (BackgroundBleDataSample sample : samples)
        {
            try
            {
                // A sample whose line fails to format is logged and skipped, and the export goes
                // on.
                sb.append(String.format("%d,%d,%d\n", sample.getTime(), sample.getLeft(), sample.getRight()));
            }
            catch (Exception e)
            {
                logger.error("ERROR: {} {} {}",  sample.getTime(), sample.getLeft(), sample.getRight());
            }
        }

        return sb;
    }

    /**
     * Create a new model from the current DB cursor record.
     */
    private BackgroundBleDataSample hydrate(Cursor cursor)
    {
        BackgroundBleDataSample sample = new BackgroundBleDataSample();
        // Columns are looked up by name, so the projection order in getSamples does not matter
        // here.
        sample.setTime(cursor.getLong(cursor.getColumnIndex(SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_TIME)));
        int left = cursor.getColumnIndex(SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_LEFT);
        int right = cursor.getColumnIndex(SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_RIGHT);
        // A stored NULL force reads back as null, not 0.
        sample.setLeft(cursor.isNull(left) ? null : cursor.getInt(left));
        sample.setRight(cursor.isNull(right) ? null : cursor.getInt(right));
        // Any nonzero stored value reads back as valid.
        sample.setValid((cursor.getInt(cursor.getColumnIndex(SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_VALID)) != 0));
        // The stored _ID is the id that deleteSampleById matches against.
        sample.setBleDataSampleId(cursor.getLong(cursor.getColumnIndex(SQLiteBleDataContract.BleDataEntry._ID)));

        return sample;
    }

    /**
     * Builds the row for the single-sample insert. Left and right go in as they are, so a null
     * becomes NULL, and valid becomes 1 or 0 as in the bulk path.
     */
    private ContentValues getContentValues(BackgroundBleDataSample sample)
    {
        ContentValues row = new ContentValues();
        row.put(SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_TIME, sample.getTime());
        row.put(SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_LEFT, sample.getLeft());
        row.put(SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_RIGHT, sample.getRight());
        row.put(SQLiteBleDataContract.BleDataEntry.COLUMN_NAME_VALID, sample.isValid() ? 1 : 0);
        return row;
    }
}
