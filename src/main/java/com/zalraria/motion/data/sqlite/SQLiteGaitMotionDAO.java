/*
 * Stores gait samples in SQLite, using one writable database handle for every call. Reads go
 * through getMotions, which returns rows sorted by time and turns each into an object with
 * hydrate. Batch writes use one compiled INSERT inside a transaction. The maxRows variants first
 * delete the oldest rows so that the table plus the new batch fits the cap, then commit, and only
 * after that run VACUUM.
 */
package com.zalraria.motion.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.GaitMotionDAO;
import com.zalraria.motion.data.sqlite.SQLiteGaitMotionContract.GaitMotionEntry;
import com.zalraria.worker.data.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class SQLiteGaitMotionDAO implements GaitMotionDAO {

	private SQLiteDatabase db;
	
	/**
	 * Opens the writable database through the shared helper for the given context.
	 */
	public SQLiteGaitMotionDAO(Context context) {
		super();
		db = SQLiteOpenHelper.getHelper(context).getWritableDatabase();
	}

	public SQLiteGaitMotionDAO(SQLiteDatabase db) {
		super();
		this.db = db;
	}

	/**
	 * last_insert_rowid() is tied to the connection, so this must run on the same handle right
	 * after the insert it reports on.
	 */
	public long getLastInsertRowId(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT last_insert_rowid()", null);
		cursor.moveToFirst();
		long rowid = cursor.getLong(0);
		cursor.close();
		return rowid;
	}

	/**
	 * Passing null for where and args selects every row; the cursor is closed in finally even when
	 * hydrate throws.
	 */
	private Collection<BackgroundGaitMotion> getMotions(String where, String[] where_args) {
		Collection<BackgroundGaitMotion> motions = new ArrayList<BackgroundGaitMotion>();
		String[] projection = {
			GaitMotionEntry._ID,
			GaitMotionEntry.COLUMN_NAME_GAIT,
			GaitMotionEntry.COLUMN_NAME_TIME
	    };
	    String sortOrder = GaitMotionEntry.COLUMN_NAME_TIME + " ASC";
	    Cursor uCursor = null;
	    try {
		    uCursor = db.query(
		    	GaitMotionEntry.TABLE_NAME,
		        projection,
		    	where,
		    	where_args,
		        null,
		        null,
		        sortOrder);
		    while (uCursor.moveToNext()) {
		    	motions.add(hydrate(uCursor));
		    }
	    } finally {
	    	if (uCursor != null) {
	    		uCursor.close();
	    	}
	    }
		return motions;
	}

	@Override
	public Collection<BackgroundGaitMotion> getAllMotions() {
		return getMotions(null, null);
	}

	/**
	 * The gait table has no validity column, so every row counts as valid.
	 */
	@Override
	public Collection<BackgroundGaitMotion> getValidMotions() {
		return getAllMotions();
	}

	/**
	 * Has no transaction of its own; callers wrap it so the whole batch commits or rolls back
	 * together. Returns the batch size, not row ids.
	 */
	private Long doPersistMotions(Collection<BackgroundGaitMotion> gaitMotions) {
		StringBuilder sb = new StringBuilder()
			.append("INSERT INTO ")
			.append(GaitMotionEntry.TABLE_NAME)
			.append(" (")
			.append(GaitMotionEntry.COLUMN_NAME_GAIT).append(",")
			.append(GaitMotionEntry.COLUMN_NAME_TIME)
			.append("")
			.append(") VALUES (")
			.append("?, ?")
			.append(")");
		SQLiteStatement insertStmt = db.compileStatement(sb.toString());
		for(BackgroundGaitMotion gaitMotion : gaitMotions) {
			// Clears the previous row's values before binding gait as parameter 1 and time as
			// parameter 2, matching the column list.
			insertStmt.clearBindings();
			insertStmt.bindLong(1, gaitMotion.getGait());	// gait
			insertStmt.bindLong(2, gaitMotion.getTime());	// time
			insertStmt.execute();
		}
		insertStmt.close();
		return (long) gaitMotions.size();
	}

	@Override
	public long persistMotions(Collection<BackgroundGaitMotion> gaitMotions) {
		// Without setTransactionSuccessful, endTransaction rolls the inserts back, for example
		// when execute throws midway through the batch.
		db.beginTransactionNonExclusive();
		try {
			long result = doPersistMotions(gaitMotions);
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public long persistMotions(Collection<BackgroundGaitMotion> gaitMotions, int maxRows) {
		db.beginTransactionNonExclusive();
		Boolean vacuum;
		long result;
		try {
			// Pruning happens before inserting and counts the incoming rows: with 98 rows stored,
			// 5 new and a cap of 100, the 3 oldest are deleted.
			vacuum = doRemoveRows(gaitMotions.size(), maxRows);
			result = doPersistMotions(gaitMotions);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// VACUUM cannot run inside a transaction, so it waits until endTransaction has closed it.
		if (vacuum) {
			doVacuum();
		}
		return result;
	}

	private boolean doRemoveRows(int numberOfRows, int maxRows) {
		long numRows = DatabaseUtils.queryNumEntries(db, GaitMotionEntry.TABLE_NAME) + numberOfRows;
		if (numRows > maxRows) {
			String sql = "DELETE" + " FROM " + GaitMotionEntry.TABLE_NAME + 
					" WHERE " + GaitMotionEntry._ID + " IN" +
					" (" +
					"SELECT " + GaitMotionEntry._ID + 
					" FROM " + GaitMotionEntry.TABLE_NAME + 
					" ORDER BY " + GaitMotionEntry.COLUMN_NAME_TIME +
					" LIMIT ?" +
					")";
			db.execSQL(sql, new Object[]{numRows - maxRows});
			// True tells the caller that rows were deleted and VACUUM should follow.
			return true;
		}
		return false;
	}

	private void doVacuum() {
		db.execSQL("VACUUM");
	}
	
	@Override
	public long persistMotion(BackgroundGaitMotion gaitMotion) {
		// Inserts without a transaction or a cap; insertOrThrow returns the new row id and throws
		// SQLException on failure.
		ContentValues values = getContentValues(gaitMotion);
		return db.insertOrThrow(GaitMotionEntry.TABLE_NAME, GaitMotionEntry.COLUMN_NAME_NULLABLE, values);
	}

	@Override
	public long persistMotion(BackgroundGaitMotion gaitMotion, int maxRows) {
		db.beginTransactionNonExclusive();
		Boolean vacuum;
		long result;
		try {
			vacuum = doRemoveRows(1, maxRows);
			this.doPersistMotions(new ArrayList<BackgroundGaitMotion>(Arrays.asList(gaitMotion)));
			// doPersistMotions returns a count, so the id of the single new row is fetched with
			// last_insert_rowid before the transaction ends.
			result = getLastInsertRowId(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (vacuum) {
			doVacuum();
		}
		return result;
	}

	@Override
	public void deleteMotionById(long motionId) {
		String whereClause = GaitMotionEntry._ID + " = ?";
		String[] whereArgs = {String.valueOf(motionId)};
		db.delete(GaitMotionEntry.TABLE_NAME, whereClause, whereArgs);
	}

	@Override
	public void deleteAllMotions() {
    	String sql = "DELETE" + " FROM " + GaitMotionEntry.TABLE_NAME;
		db.execSQL(sql);
		// Running VACUUM after deleting every row shrinks the database file.
		doVacuum();
	}

	private BackgroundGaitMotion hydrate(Cursor uCursor) {
		BackgroundGaitMotion gaitMotion = new BackgroundGaitMotion();
		// Columns are looked up by name, so their order in the projection does not matter.
		gaitMotion.setGait(uCursor.getInt(uCursor.getColumnIndex(GaitMotionEntry.COLUMN_NAME_GAIT)));
		gaitMotion.setTime(uCursor.getLong(uCursor.getColumnIndex(GaitMotionEntry.COLUMN_NAME_TIME)));
		gaitMotion.setMotionId(uCursor.getLong(uCursor.getColumnIndex(GaitMotionEntry._ID)));
		return gaitMotion;
	}

	/**
	 * No _ID is put, so SQLite assigns the row id.
	 */
	private ContentValues getContentValues(BackgroundGaitMotion gaitMotion) {
		ContentValues values = new ContentValues();
		values.put(GaitMotionEntry.COLUMN_NAME_GAIT, gaitMotion.getGait());
		values.put(GaitMotionEntry.COLUMN_NAME_TIME, gaitMotion.getTime());
		return values;
	}

}
