/*
 * Stores and reads motion sensor samples in a SQLite table named motion, using one SQLiteDatabase
 * handle kept for the object's life. Reads go through getMotions, which sorts rows by time and
 * turns each cursor row into a BackgroundMotion via hydrate. Batch writes go through
 * doPersistMotions, which reuses one compiled insert for every sample. The maxRows overloads first
 * trim the oldest rows in the same transaction, then run VACUUM after it ends if rows were
 * removed. deleteMotionById only clears the valid flag, so getValidMotions and the CSV export skip
 * those rows while getAllMotions still returns them.
 */
package com.zalraria.motion.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.motion.data.MotionDAO;
import com.zalraria.worker.data.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

public class SQLiteMotionDAO implements MotionDAO {
    private SQLiteDatabase db;

    public SQLiteMotionDAO(Context context) {
        SQLiteOpenHelper dbHelper = SQLiteOpenHelper.getHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    public SQLiteMotionDAO(SQLiteDatabase sqLiteDatabase) {
        db = sqLiteDatabase;
    }

    /**
     * Reads SQLite's last_insert_rowid(), which is per connection, so it gives the id of the
     * latest insert on that db; persistMotion with maxRows calls it right after its one-row
     * insert, inside the same transaction.
     */
    public long getLastInsertRowId(SQLiteDatabase db) {
        Cursor cur = db.rawQuery("SELECT last_insert_rowid()", null);
        cur.moveToFirst();
        long lastId = cur.getLong(0);
        cur.close();
        return lastId;
    }

    /**
     * Passes where and params to db.query unchanged, so null for both returns every row; results
     * are always sorted by time ascending, and the finally block closes the cursor even if hydrate
     * throws.
     */
    private Collection<BackgroundMotion> getMotions(String where, String[] params) {
        Collection<BackgroundMotion> motions = new ArrayList<>();
        Cursor cursor = null;

        String[] columns = {"_id", "provider", "time", "x", "y", "z", "valid"};

        try {
            cursor = db.query("motion", columns, where, params, null, null, "time ASC");
            while (cursor.moveToNext()) {
                motions.add(hydrate(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return motions;
    }

    public Collection<BackgroundMotion> getAllMotions() {
        return getMotions(null, null);
    }


    /**
     * Rows soft-deleted by deleteMotionById have valid = 0 and are left out here.
     */
    public Collection<BackgroundMotion> getValidMotions() {
        String whereClause = "valid = ?";
        String[] whereArgs = {"1"};
        return getMotions(whereClause, whereArgs);
    }

    /**
     * Inserts every sample with one compiled statement, rebinding its six placeholders per sample.
     * It opens no transaction of its own, so callers wrap it. It returns the size of the
     * collection, not a count reported by the database.
     */
    private Long doPersistMotions(Collection<BackgroundMotion> motions) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append("motion");
        sb.append(" (").append("provider").append(",");
        sb.append("time").append(",");
        sb.append("x").append(",");
        sb.append("y").append(",");
        sb.append("z").append(",");
        sb.append("valid").append("").append(") VALUES (");
        sb.append("?, ?, ?, ?, ?, ?").append(")");

        SQLiteStatement statement = db.compileStatement(sb.toString());

        for (BackgroundMotion motion : motions) {
            // Clearing the bindings before each row keeps values from the previous sample from
            // carrying over.
            statement.clearBindings();
            statement.bindString(1, motion.getProvider());
            statement.bindLong(2, motion.getTime());
            statement.bindDouble(3, motion.getX());
            statement.bindDouble(4, motion.getY());
            statement.bindDouble(5, motion.getZ());
            statement.bindLong(6, motion.isValid() ? 1 : 0);
            statement.execute();
        }
        statement.close();

        return (long)motions.size();
    }

    /**
     * Inserts all samples as one unit: if any insert throws, setTransactionSuccessful is skipped
     * and endTransaction rolls back the whole batch.
     */
    public long persistMotions(Collection<BackgroundMotion> motions) {
        db.beginTransactionNonExclusive();
        try {
            long count = doPersistMotions(motions);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Keeps the table at no more than maxRows after the insert by deleting the oldest rows first,
     * all in one transaction.
     */
    public long persistMotions(Collection<BackgroundMotion> motions, int maxRows) {
        db.beginTransactionNonExclusive();
        Boolean flagVacuum;
        long count;
        try {
            flagVacuum = doRemoveRows(motions.size(), maxRows);
            count = doPersistMotions(motions);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // VACUUM runs only after endTransaction because SQLite cannot vacuum inside a transaction.
        if (flagVacuum) {
            doVacuum();
        }
        return count;
    }

    /**
     * Deletes just enough of the oldest rows, by time, that stored plus new rows equal maxRows.
     * For example, 95 stored, 10 new and maxRows 100 gives totalRows 105, so the 5 earliest are
     * deleted. Returns whether a delete ran, which tells the caller to vacuum.
     */
    private boolean doRemoveRows(int newRows, int maxRows) {
        long numRows = DatabaseUtils.queryNumEntries(db, "motion");
        long totalRows = numRows + newRows;
        // Rows flagged invalid still count toward the limit, since only the raw row count is used.
        if (totalRows > maxRows) {
            final StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("DELETE FROM ").append("motion");
            stringBuilder.append(" WHERE ").append("_id");
            stringBuilder.append(" IN (");
            stringBuilder.append("SELECT ").append("_id");
            stringBuilder.append(" FROM ").append("motion");
            stringBuilder.append(" ORDER BY ").append("time");
            stringBuilder.append(" LIMIT ?)");

            db.execSQL(stringBuilder.toString(), new Object[]{ totalRows - maxRows });

            return true;
        }
        return false;
    }

    private void doVacuum() {
        db.execSQL("VACUUM");
    }

    /**
     * Single insert with no limit and no explicit transaction; returns the new row id, and
     * insertOrThrow raises SQLException on failure instead of returning -1.
     */
    public long persistMotion(BackgroundMotion motion) {
        ContentValues values = getContentValues(motion);
        return db.insertOrThrow("motion", "NULLHACK", values);
    }

    /**
     * Trims the same way as the batch overload, but for one row, and returns the new row's id
     * instead of a count.
     */
    public long persistMotion(BackgroundMotion motion, int maxRows) {
        db.beginTransactionNonExclusive();
        Boolean flagVacuum;
        long lastId;
        try {
            flagVacuum = doRemoveRows(1, maxRows);
            doPersistMotions(new ArrayList<>(Arrays.asList(motion)));
            lastId = getLastInsertRowId(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (flagVacuum) {
            doVacuum();
        }
        return lastId;
    }

    /**
     * Soft delete: the row stays in the table with valid set to 0, so it still counts toward
     * maxRows and is still returned by getAllMotions.
     */
    public void deleteMotionById(long id) {
        ContentValues values = new ContentValues();
        values.put("valid", 0);

        String[] whereArgs = {String.valueOf(id)};
        db.update(
            "motion",
            values,
            "_id = ?",
            whereArgs
        );
    }

    /**
     * Removes every row, invalid ones included, then vacuums to shrink the database file.
     */
    public void deleteAllMotions() {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("DELETE FROM ").append("motion");
        db.execSQL(sqlBuilder.toString());
        doVacuum();
    }

    /**
     * Builds a CSV of valid samples, one line each. Accelerometer values go in columns 4 to 6 and
     * gyroscope values in 7 to 9, with the other three left empty. The first column is time minus
     * the earliest valid time; for example, times 1000 and 1250 give 0 and 250.
     */
    public StringBuilder getMotionsAsCsv() {
        StringBuilder stringBuilder = new StringBuilder();

        Collection<BackgroundMotion> motions = getValidMotions();
        // With no valid samples minTime stays at Long.MAX_VALUE, but no line uses it then.
        Long minTime = Long.MAX_VALUE;
        for (BackgroundMotion motion : motions) {
            minTime = Math.min(minTime, motion.getTime());
        }

        stringBuilder.append("Time since start in ms,Time,Source,");
        // 9.8 m/s² ≈ 1G
        stringBuilder.append("ACCELEROMETER X (m/s²),ACCELEROMETER Y (m/s²),ACCELEROMETER Z (m/s²),");
        // Radians per second
        stringBuilder.append("GYROSCOPE X (rad/s),GYROSCOPE Y (rad/s),GYROSCOPE Z (rad/s)");
        stringBuilder.append('\n');

        // Samples from any other provider are skipped.
        for (BackgroundMotion motion: motions) {
            String provider = motion.getProvider();
            if (provider.equals("GYROSCOPE")) {
                // Locale.US keeps the decimal separator a dot, so commas only ever separate
                // fields.
                stringBuilder.append(String.format(Locale.US, "%d,%d,G,,,,%f,%f,%f\n", motion.getTime() - minTime, motion.getTime(), motion.getX(), motion.getY(), motion.getZ()));
            } else if (provider.equals("ACCELEROMETER")) {
                stringBuilder.append(String.format(Locale.US, "%d,%d,A,%f,%f,%f,,,\n", motion.getTime() - minTime, motion.getTime(), motion.getX(), motion.getY(), motion.getZ()));
            }
        }

        return stringBuilder;
    }

    /**
     * Finds each column by name, so the cursor must hold all seven columns that getMotions
     * requests.
     */
    private BackgroundMotion hydrate(Cursor cursor) {
        BackgroundMotion motion = new BackgroundMotion();
        motion.setProvider(cursor.getString(cursor.getColumnIndex("provider")));
        motion.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        motion.setX(cursor.getDouble(cursor.getColumnIndex("x")));
        motion.setY(cursor.getDouble(cursor.getColumnIndex("y")));
        motion.setZ(cursor.getDouble(cursor.getColumnIndex("z")));
        // valid is stored as 0 or 1; any nonzero value reads as true.
        motion.setValid(cursor.getInt(cursor.getColumnIndex("valid")) != 0);
        motion.setMotionId(cursor.getLong(cursor.getColumnIndex("_id")));
        return motion;
    }

    private ContentValues getContentValues(BackgroundMotion motion) {
        ContentValues values = new ContentValues();
        values.put("provider", motion.getProvider());
        values.put("time", motion.getTime());
        values.put("x", motion.getX());
        values.put("y", motion.getY());
        values.put("z", motion.getZ());
        values.put("valid", motion.isValid() ? 1 : 0);
        return values;
    }
}
