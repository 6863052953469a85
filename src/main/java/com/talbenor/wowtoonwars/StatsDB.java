/*
 * Caches downloaded ranking pages in one SQLite table, with one row per statistic and page. The
 * row key packs both values as stat id * 10000 + page, so each stat owns the keys from id*10000 up
 * to (id+1)*10000 and a page must stay below 10000. Each row holds the URL-encoded response text,
 * the time it was last written (VIEWED) and the caller's update time (UPDATED). The table is
 * created by createDB, not by onCreate, so createDB has to run before any insert or lookup can
 * succeed.
 */
package com.talbenor.wowtoonwars;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class StatsDB extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "wowtoonwars.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "VISITED_STATS";
	private static final String ID = "ID";
	private static final String DATA = "DATA";
	private static final String VIEWED = "VIEWED";
	private static final String UPDATED = "UPDATED";
	private static final int STAT_DB_OFFSET = 10000;

	public StatsDB(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public StatsDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * Creates the table and swallows any error, so calling it again once the table exists has no
	 * visible effect.
	 */
	public void createDB() {
		SQLiteDatabase db = this.getWritableDatabase();
		String newTableQueryString = "CREATE TABLE " + TABLE_NAME
				+ " (" + ID + " INTEGER PRIMARY KEY, " + DATA
				+ " TEXT NOT NULL, " + VIEWED + " LONG NOT NULL, " + UPDATED
				+ " LONG NOT NULL );";
		try {
			db.execSQL(newTableQueryString);
		} catch (Exception e) {

		}
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Deletes every cached page of every statistic.
	 */
	public void reset() {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "DELETE FROM " + TABLE_NAME;
		db.execSQL(sql);
	}

	/**
	 * Stores one page and returns its packed key, or 0 if the write failed. With clean set, every
	 * page of this stat is deleted first. Example: id 3 and page 2 delete keys 30000 to 39999 and
	 * then write key 30002.
	 */
	public int insert(int id, int page, String str, long updated, boolean clean) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql;

		if(clean) {
			sql = "DELETE FROM " + TABLE_NAME + " WHERE " + ID + " >= " + (id * STAT_DB_OFFSET) + " AND " + ID + " < " + ((id + 1) * STAT_DB_OFFSET) ;
			db.execSQL(sql);
		}
		
		id = id * STAT_DB_OFFSET + page;

		sql = "SELECT " + ID + " FROM " + TABLE_NAME + " WHERE " + ID + "="
				+ id;
		Cursor c = db.rawQuery(sql, null);
		// An existing row is updated in place, which also resets VIEWED to now; otherwise a new
		// row is inserted.
		if (c.getCount() > 0) {
			c.moveToFirst();
			try {
				Log.i("WTW_LOG","DB:" + str);
				sql = "UPDATE "
						+ TABLE_NAME
						+ " SET "
						+ DATA
						+ "='"
						+ URLEncoder.encode(str, "utf-8")
						+ "', "
						+ VIEWED
						+ "="
						+ (new Date()).getTime()
						+ ", "
						+ UPDATED + "=" + updated + " WHERE " + ID + "=" + id;
			} catch (Exception e) {

			}
			try {
				db.execSQL(sql);
			} catch (Exception e) {
				id = 0;
			}
		} else {
			// A new row stores the current time as VIEWED and the caller's time as UPDATED.
			sql = "INSERT INTO " + TABLE_NAME + " VALUES (" + id + ", '"
					+ URLEncoder.encode(str) + "', " + (new Date()).getTime()
					+ ", " + updated + ")";
			try {
				db.execSQL(sql);
			} catch (Exception e) {
				id = 0;
			}
		}
		c.close();

		return id;
	}

	/**
	 * Looks up one page by its packed key and returns null when that page is not cached. Dividing
	 * by 10000 recovers the stat id, for example 30002 / 10000 = 3.
	 */
	public DBStat getStat(int id, int page) {
		DBStat dbstat = null;
		id = id * STAT_DB_OFFSET + page;
		String[] cols = { ID, DATA, VIEWED, UPDATED };
		String whereCols = ID + "=" + id;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, cols, whereCols, null, null, null, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			dbstat = new DBStat(id / STAT_DB_OFFSET, page, c.getString(1), c.getLong(2),
					c.getLong(3));
		}
		c.close();

		return dbstat;
	}

	/**
	 * Returns the most recently written page, ordered by VIEWED, or null when the table is empty.
	 * The key is split back into its parts, so 30002 gives stat 3 and page 2.
	 */
	public DBStat getLatestStat() {
		DBStat dbstat = null;

		SQLiteDatabase db = this.getReadableDatabase();

		String sql = "SELECT " + ID + ", " + DATA + ", " + VIEWED + ", "
				+ UPDATED + " FROM " + TABLE_NAME + " ORDER BY " + VIEWED
				+ " DESC LIMIT 1";
		Cursor c = db.rawQuery(sql, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			int id = c.getInt(0) / STAT_DB_OFFSET;
			int page = c.getInt(0) - id * STAT_DB_OFFSET;
			dbstat = new DBStat(id, page, c.getString(1), c.getLong(2),
					c.getLong(3));
		}
		c.close();

		return dbstat;
	}

	/**
	 * Holds one cached page. data stays URL-encoded, as it was stored.
	 */
	public class DBStat {
		public int id;
		public String data;
		public long viewed = 0;
		public long updated = 0;
		public int page = 1;
		String sUpdated = "";

		public DBStat(int id, int page, String data, long viewed, long updated) {
			this.id = id;
			this.page = page;
			this.data = data;
			this.viewed = viewed;
			this.updated = updated;

			// Preformats the update time as a long date and a short time in the default locale;
			// Stats shows this text.
			sUpdated = DateFormat.getDateTimeInstance(DateFormat.LONG,
					DateFormat.SHORT, Locale.getDefault()).format(new Date(updated));
		}
	}
}
