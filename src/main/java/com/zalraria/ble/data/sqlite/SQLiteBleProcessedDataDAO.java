/*
 * Stores and reads processed BLE samples in the bleprocesseddata SQLite table, turning rows into
 * BackgroundBleProcessedDataSample objects through hydrate and exporting the valid ones as CSV or
 * a JSON array. Batch writes run inside a non-exclusive transaction and go through
 * doPersistSamples, which splits the array into multi-row INSERT statements. The capped variants
 * first call doRemoveRows to delete the oldest rows by time, then VACUUM after the transaction
 * ends if anything was deleted. Deleting by id only clears the valid flag.
 */
package com.zalraria.ble.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.zalraria.ble.data.BleProcessedDataDAO;
import com.zalraria.react.data.BleProcessedDataMapper;
import com.zalraria.worker.data.sqlite.SQLiteOpenHelper;
import com.marianhello.logging.LoggerManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * A DB Backed Samples Data Access (DAO) object backed by a SQL DB.
 */
public class SQLiteBleProcessedDataDAO implements BleProcessedDataDAO
{

    /**
     * Handle used by every method; it comes either from the shared helper or from the caller, and
     * no method here closes it.
     */
    private SQLiteDatabase db;

    protected Logger logger;

    public SQLiteBleProcessedDataDAO (Context context) {
        logger = LoggerManager.getLogger(getClass());
        logger.info("Creating {}", getClass().getSimpleName());

        SQLiteOpenHelper helper = SQLiteOpenHelper.getHelper(context);
        db = helper.getWritableDatabase();
    }

    public SQLiteBleProcessedDataDAO (SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * last_insert_rowid() is per connection, so the value only means something right after an
     * insert on this same db, as persistSample with maxRows reads it inside its transaction.
     */
    public long getLastInsertRowId (SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT last_insert_rowid()", null);
        cursor.moveToFirst();
        long rowId = cursor.getLong(0);
        cursor.close();
        return rowId;
    }

    /**
     * A null selection returns all rows. The array is sized from getCount and filled by cursor
     * position, so index 0 is the oldest sample by time; no matching rows give an empty array.
     */
    private BackgroundBleProcessedDataSample[] getSamples (String selection,
            String[] selectionArgs) {
        BackgroundBleProcessedDataSample[] samples = null;

        String[] columns = {"_id",
                "time",
                "left_max",
                "right_max",
                "left_min",
                "right_min",
                "left_max_hold",
                "right_max_hold",
                "valid"};

        Cursor result = null;
        try {
            result = db.query("bleprocesseddata", columns, selection,
                    selectionArgs, null, null,
                    "time ASC");
            samples = new BackgroundBleProcessedDataSample[result.getCount()];
            while (result.moveToNext()) {
                samples[result.getPosition()] = hydrate(result);
            }
        } finally {
            {

                // The cursor is closed even when hydrate throws.
                if (result != null) {
                    result.close();
                }
            }
        }

        return samples;

    }

    @Override
    public BackgroundBleProcessedDataSample[] getAllSamples () {
        return getSamples(null, null);
    }

    @Override
    public BackgroundBleProcessedDataSample[] getValidSamples () {
        // deleteSampleById sets valid to 0, which hides a row from this query.
        String selection = "valid = ?";
        String[] selectionArgs = {"1"};
        return getSamples(selection, selectionArgs);
    }

    /**
     * Rows go in batches of MAX_ROWS = 999 / 8 = 124; e.g. 300 samples are inserted as 124, 124
     * and 52 rows and 300 is returned. An empty array skips the loop and returns 0.
     */
    private Long doPersistSamples (BackgroundBleProcessedDataSample[] samples) {
        Long numInserted = 0L;
        // rows per INSERT, keeps the bound variables (8 per row) within SQLite's limit of 999
        final int MAX_ROWS = 999 / 8;
        for (int i = 0; i < samples.length; i += MAX_ROWS) {
            numInserted += doPersistSamplesHelper(
                    Arrays.copyOfRange(samples, i, Math.min(i + MAX_ROWS, samples.length)));
        }
        return numInserted;
    }

    /**
     * Binds the eight values of sample i from position 1 + i*8; e.g. the third sample (i = 2)
     * fills parameters 17 to 24. The count returned is the batch length, not a count read back
     * from SQLite.
     */
    private Long doPersistSamplesHelper (BackgroundBleProcessedDataSample[] samples) {

        // A single multi-row INSERT for the whole batch
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append("bleprocesseddata");
        sql.append(" (");
        sql.append("time");
        sql.append(",");
        sql.append("left_max");
        sql.append(",");
        sql.append("right_max");
        sql.append(",");
        sql.append("left_min");
        sql.append(",");
        sql.append("right_min");
        sql.append(",");
        sql.append("left_max_hold");
        sql.append(",");
        sql.append("right_max_hold");
        sql.append(",");
        sql.append("valid");
        sql.append(") VALUES ");
        sql.append("(?, ?, ?, ?, ?, ?, ?, ?)");
        // The first group is appended above, so starting at 1 yields exactly samples.length
        // groups.
        for (int i = 1; i < samples.length; i++) {
            sql.append(",(?, ?, ?, ?, ?, ?, ?, ?)");
        }
        SQLiteStatement statement = db.compileStatement(sql.toString());

        for (int i = 0; i < samples.length; i++) {
            int index = 1 + i * 8;
            statement.bindLong(index++, samples[i].getTime());
            statement.bindLong(index++, samples[i].getMaxLeft());
            statement.bindLong(index++, samples[i].getMaxRight());
            statement.bindLong(index++, samples[i].getMinLeft());
            statement.bindLong(index++, samples[i].getMinRight());
            statement.bindLong(index++, samples[i].getMaxHoldLeft());
            statement.bindLong(index++, samples[i].getMaxHoldRight());
            // Same 1/0 encoding of valid as getContentValues and hydrate.
            statement.bindLong(index++, samples[i].isValid() ? 1L : 0L);
        }

        statement.execute();
        statement.clearBindings();
        statement.close();

        return Long.valueOf(samples.length);
    }

    @Override
    public long persistSamples (BackgroundBleProcessedDataSample[] samples) {
        // All batches share one transaction, and endTransaction commits only if
        // setTransactionSuccessful was reached, so a failing batch also rolls back earlier ones.
        db.beginTransactionNonExclusive();
        try {
            long numInserted = doPersistSamples(samples);
            db.setTransactionSuccessful();
            return numInserted;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public long persistSamples (BackgroundBleProcessedDataSample[] samples, int maxRows) {
        // Trimming and inserting share one transaction, so old rows go only if the new ones are
        // stored too.
        db.beginTransactionNonExclusive();
        Boolean needDelete;
        long inserted;
        try {
            needDelete = doRemoveRows(samples.length, maxRows);
            inserted = doPersistSamples(samples);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // If we deleted any rows, we need to vacuum the database
        if (needDelete) {
            // Runs after endTransaction because SQLite rejects VACUUM inside an open transaction.
            doVacuum();
        }

        return inserted;
    }

    /**
     * Deletes the numInDb + numIncoming - maxRows earliest rows by time when the total would
     * exceed maxRows; e.g. 100 stored, 30 incoming, maxRows 120 deletes 10. The return value tells
     * the caller whether to vacuum.
     */
    private boolean doRemoveRows (int numIncoming, int maxRows) {
        long numInDb = DatabaseUtils.queryNumEntries(db, "bleprocesseddata");
        if ((numInDb + numIncoming) > maxRows) {
            String query = new StringBuilder("DELETE FROM ")
                    .append("bleprocesseddata").append(" WHERE ")
                    .append("_id").append(" IN (SELECT ")
                    .append("_id").append(" FROM ")
                    .append("bleprocesseddata").append(" ORDER BY ")
                    .append("time").append(" LIMIT ?)").toString();
            db.execSQL(query, new Object[] {(numInDb + numIncoming - maxRows)});

            return true;
        }

        return false;
    }

    private void doVacuum () {
        db.execSQL("VACUUM");
    }

    /**
     * Inserts one row outside any explicit transaction and returns its row id; insertOrThrow
     * raises SQLException on failure instead of returning -1.
     */
    @Override
    public long persistSample (BackgroundBleProcessedDataSample sample) {
        ContentValues values = getContentValues(sample);
        return db.insertOrThrow("bleprocesseddata",
                "NULLHACK", values);
    }

    /**
     * Same trim, insert and vacuum sequence as the batch variant, but returns the new row id, read
     * before the transaction ends, instead of a count.
     */
    @Override
    public long persistSample (BackgroundBleProcessedDataSample sample, int maxRows) {
        db.beginTransactionNonExclusive();
        Boolean needDelete;
        long inserted;
        try {
            needDelete = doRemoveRows(1, maxRows);
            doPersistSamples(new BackgroundBleProcessedDataSample[] {sample});
            inserted = getLastInsertRowId(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // If we deleted any rows, we need to vacuum the database
        if (needDelete) {
            doVacuum();
        }

        return inserted;
    }

    /**
     * Sets valid to 0 for that _id rather than removing the row, so getAllSamples still returns it
     * and doRemoveRows still counts it. An unknown id updates nothing.
     */
    @Override
    public void deleteSampleById (long sampleId) {
        ContentValues values = new ContentValues();
        values.put("valid", 0);
        String clause = new StringBuilder("_id").append(" = ?")
                .toString();
        String[] whereArgs = {String.valueOf(sampleId)};
        db.update("bleprocesseddata", values, clause, whereArgs);
    }

    /**
     * Removes every row, valid or not; no transaction is open here, so the VACUUM can run.
     */
    @Override
    public void deleteAllSamples () {
        String query = new StringBuilder("DELETE FROM ")
                .append("bleprocesseddata").toString();
        db.execSQL(query);

        // Vacuum
        doVacuum();
    }

    /**
     * The valid column is left out because only valid samples are exported. A row whose formatting
     * throws is logged by its time and skipped.
     */
    @Override
    public StringBuilder getSamplesAsCsv () {
        StringBuilder sb = new StringBuilder();
        BackgroundBleProcessedDataSample[] samples = getValidSamples();

        sb.append(
                "Time,MaxLeft,MaxRight,MinLeft,MinRight,MaxHoldLeft,MaxHoldRight\n");
        for (BackgroundBleProcessedDataSample sample : samples) {
            try {


                sb.append(String.format("%d,%d,%d,%d,%d,%d,%d\n", sample.getTime(),
                        sample.getMaxLeft(), sample.getMaxRight(),
                        sample.getMinLeft(), sample.getMinRight(),
                        sample.getMaxHoldLeft(), sample.getMaxHoldRight()));
            } catch (Exception e) {
                logger.error("ERROR: {}", sample.getTime());
            }
        }

        return sb;
    }

    /**
     * j advances only after a successful put, so samples the mapper returns as null leave no gaps
     * in the array.
     */
    @Override
    public StringBuilder getSamplesAsJSON () {
        StringBuilder sb = new StringBuilder();
        BackgroundBleProcessedDataSample[] samples = getValidSamples();

        int j = 0;
        JSONArray array = new JSONArray();
        for (BackgroundBleProcessedDataSample sample : samples) {
            JSONObject obj = BleProcessedDataMapper.toJSONObject(sample);
            if (obj != null) {
                try {
                    array.put(j, obj);
                    j++;
                } catch (JSONException e) {
                    logger.error("ERROR: {}", e.getMessage());
                }
            }
        }

        sb.append(array.toString());
        return sb;
    }

    /**
     * Looks up each column by name, so the order of the columns array in getSamples does not
     * matter; any nonzero valid becomes true.
     */
    private BackgroundBleProcessedDataSample hydrate (Cursor result) {
        BackgroundBleProcessedDataSample sample = new BackgroundBleProcessedDataSample();
        sample.setTime(result.getLong(
                result.getColumnIndex("time")));
        sample.setMaxLeft(result.getInt(
                result.getColumnIndex("left_max")));
        sample.setMaxRight(result.getInt(
                result.getColumnIndex("right_max")));
        sample.setMinLeft(result.getInt(
                result.getColumnIndex("left_min")));
        sample.setMinRight(result.getInt(
                result.getColumnIndex("right_min")));
        sample.setMaxHoldLeft(result.getInt(
                result.getColumnIndex("left_max_hold")));
        sample.setMaxHoldRight(result.getInt(
                result.getColumnIndex("right_max_hold")));
        sample.setValid(result.getInt(
                result.getColumnIndex("valid")) != 0);
        sample.setBleDataSampleId(result.getLong(result.getColumnIndex("_id")));
        return sample;

    }

    private ContentValues getContentValues (BackgroundBleProcessedDataSample sample) {
        ContentValues values = new ContentValues();
        values.put("time", sample.getTime());
        values.put("left_max", sample.getMaxLeft());
        values.put("right_max", sample.getMaxRight());
        values.put("left_min", sample.getMinLeft());
        values.put("right_min", sample.getMinRight());
        values.put("left_max_hold", sample.getMaxHoldLeft());
        values.put("right_max_hold", sample.getMaxHoldRight());
        values.put("valid", (sample.isValid() ? 1 : 0));
        return values;
    }

}
