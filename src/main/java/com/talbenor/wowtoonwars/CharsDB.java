/*
 * Stores viewed characters in one SQLite table, keyed by zone, realm and name. Each row holds
 * URL-encoded data, ranks, a favorite flag, and viewed and updated times in epoch milliseconds.
 * The table is made by createDB rather than onCreate, so createDB has to run before the other
 * calls. insert either refreshes the matching row or takes a new id from getOldestId, which evicts
 * the least recently updated non-favorite once ids would pass MAX_RECENT_TOONS. Reads return
 * DBToon objects, which resolve a display realm through the shared App.
 */
package com.talbenor.wowtoonwars;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

public class CharsDB extends SQLiteOpenHelper {
	
	/**
	 * Application object, used by DBToon to resolve realm names and by toggleFav to show its
	 * Toast.
	 */
	private App app;
    
	public CharsDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		app = (App) context.getApplicationContext();
	}
	
	/**
	 * Highest id handed out before getOldestId starts reusing the ids of evicted rows.
	 */
	public static final int MAX_RECENT_TOONS = 100;
	/**
	 * Cap checked by toggleFav before a row may be marked favorite.
	 */
	public static final int MAX_FAVORITES = 50;
	
	private static final String DATABASE_NAME = "wowtoonwars.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "VISITED_TOONS";
    private static final String ID = "ID";
    private static final String ZONE = "ZONE";
    private static final String REALM = "REALM";
    private static final String NAME = "NAME";
    private static final String DATA = "DATA";
    private static final String RANKS = "RANKS";
    private static final String FAV = "FAVORITE";
    private static final String VIEWED = "VIEWED";
    private static final String UPDATED = "UPDATED";
	
	public CharsDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		app = (App) context.getApplicationContext();
	}
	
	/**
	 * Left empty because the schema is created by createDB, not when the helper first opens the
	 * file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	/**
	 * CREATE TABLE fails once the table exists, and that exception is swallowed, so repeated calls
	 * leave existing rows intact.
	 */
	public void createDB() {
    	SQLiteDatabase db = getWritableDatabase();
    	String sql = "CREATE TABLE " + TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY, " + ZONE + " TEXT NOT NULL, " + REALM + " TEXT NOT NULL, " + NAME + " TEXT NOT NULL, " + DATA + " TEXT NOT NULL, " + RANKS + " TEXT NOT NULL, " + FAV + " INTEGER NOT NULL, " + VIEWED + " LONG NOT NULL, " + UPDATED + " LONG NOT NULL );";
    	try { db.execSQL(sql); } 
    	catch (Exception e) {}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	/**
	 * Upserts a character and returns its row id, or 0 when the SQL fails. Lookup is by zone,
	 * urealm and name. On a hit, data, ranks, fav and updated are rewritten and viewed is set to
	 * now. On a miss, a fresh id comes from getOldestId, which may delete another row first. The
	 * new row starts as non-favorite, with viewed and updated both set to now.
	 */
	public int insert(App.Toon args) {
    	SQLiteDatabase db = getWritableDatabase();
    	int numId;
    	
    	String sql = "SELECT " + ID + " FROM " + TABLE_NAME + " WHERE " + ZONE + "=? AND " + REALM + "=? AND " + NAME + "=?";
    	Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(args.zone), String.valueOf(args.urealm), String.valueOf(args.name) });
    	if (cursor.getCount() > 0) {
    		cursor.moveToFirst();
    		numId = cursor.getInt(0);
    		cursor.close();
    		// fav, the current time, args.updated and the id are numbers spliced into the SQL
    		// text; only data and ranks go through bind arguments.
    		sql = "UPDATE " + TABLE_NAME + " SET " + DATA + "=?, " + RANKS + "=?, " + FAV + "=" + args.fav + ", " + VIEWED + "=" + new Date().getTime() + ", " + UPDATED + "=" + args.updated + " WHERE " + ID + "=" + numId;
    		// data is URL-encoded here and decoded again in both getToon methods and
    		// getLatestToon.
    		Object[] values = new Object[]{ URLEncoder.encode(args.data), String.valueOf(args.ranks) };
    		try { db.execSQL(sql, values); } 
    		catch (Exception e) { return 0; }
    	}
    	else {
    		cursor.close();
    		numId = getOldestId();
        	// Values follow the table's column order: id, zone, realm, name, data, ranks,
        	// favorite, viewed, updated.
        	sql = "INSERT INTO " + TABLE_NAME + " VALUES (" + numId + ", ?, ?, ?, ?, ?, 0" + ", " + new Date().getTime() + ", " + new Date().getTime() + ")";
        	Object[] values = new Object[]{ String.valueOf(args.zone), String.valueOf(args.urealm), String.valueOf(args.name), URLEncoder.encode(args.data), String.valueOf(args.ranks) };
        	try { db.execSQL(sql, values); } 
        	catch(Exception e) { return 0; }
    	}
    	
    	return numId;
    }
	
	/**
	 * Lists rows newest-viewed first, only favorites when favs is true, and without data or ranks.
	 * The array is sized to the row count, so a row whose DBToon construction throws leaves a null
	 * slot.
	 */
	public DBToon[] all(boolean favs) {
    	String[] colm = new String[]{ ID, ZONE, REALM, NAME, VIEWED, FAV };
    	// An empty selection string means no WHERE clause, so every row is returned.
    	String restrict = ( (favs) ? FAV + "=1" : "" );
    	String order = VIEWED + " DESC";
    	SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, colm, restrict, null, null, null, order);
        DBToon[] dtoons = new DBToon[cursor.getCount()];
        
        cursor.moveToFirst();
        
        int i = 0;
        while (!cursor.isAfterLast()) {
        	try { dtoons[i] = new DBToon(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getInt(5)); }
        	catch (Exception e) {}
	        cursor.moveToNext();
	        i++;
        }
        cursor.close();
        
        return dtoons;
    }
	
	/**
	 * Expects a row with this id to exist, since the result of moveToFirst is not checked before
	 * reading.
	 */
	public DBToon getToon(int id) {
    	String[] colm = new String[]{ ID, ZONE, REALM, NAME, DATA, RANKS, VIEWED, UPDATED, FAV };
    	String restrict = ID + "=" + id;
    	SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, colm, restrict, null, null, null, null);
        cursor.moveToFirst();
        
        DBToon dbtoon = new DBToon(cursor.getInt(0),  cursor.getString(1),  cursor.getString(2),  cursor.getString(3), URLDecoder.decode(cursor.getString(4)), cursor.getString(5), cursor.getLong(6), cursor.getLong(7), cursor.getInt(8));
        cursor.close();
        return dbtoon;
    }
	
	/**
	 * Uses the same lookup keys as insert; returns null when no row matches.
	 */
	public DBToon getToon(String zone, String realm, String name) {
    	String[] colm = new String[]{ ID, ZONE, REALM, NAME, DATA, RANKS, VIEWED, UPDATED, FAV };
    	String restrict = ZONE + "=? AND " + REALM + "=? AND " + NAME + "=?";
    	SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, colm, restrict, new String[]{ String.valueOf(zone), String.valueOf(realm), String.valueOf(name) }, null, null, null);
        DBToon dbtoon = null;
        if (cursor.getCount() > 0) {
	        cursor.moveToFirst();
	        dbtoon = new DBToon(cursor.getInt(0),  cursor.getString(1),  cursor.getString(2),  cursor.getString(3), URLDecoder.decode(cursor.getString(4)), cursor.getString(5), cursor.getLong(6), cursor.getLong(7), cursor.getInt(8));
        }
        cursor.close();
        return dbtoon;
    }
	
	/**
	 * Returns the most recently viewed row, or null on an empty table.
	 */
	public DBToon getLatestToon() {
    	SQLiteDatabase db = getReadableDatabase();
    	String sql = "SELECT " + ID + ", " + ZONE + ", " + REALM + ", " + NAME + ", " + DATA + ", " + RANKS + ", " + VIEWED + ", " + UPDATED + ", " + FAV + " FROM " + TABLE_NAME + " ORDER BY " + VIEWED + " DESC LIMIT 1";
    	Cursor cursor = db.rawQuery(sql, null);
    	DBToon dbtoon = null;
        if (cursor.getCount() > 0) {
	        cursor.moveToFirst();
	        dbtoon = new DBToon(cursor.getInt(0),  cursor.getString(1),  cursor.getString(2),  cursor.getString(3), URLDecoder.decode(cursor.getString(4)), cursor.getString(5), cursor.getLong(6), cursor.getLong(7), cursor.getInt(8));
        }
        cursor.close();
        return dbtoon;
    }
	
	/**
	 * Flips the favorite flag and returns the drawable matching the resulting state. Turning a
	 * favorite on first counts current favorites; at 50 or more the flag stays 0, a Toast is shown
	 * and fav_off is returned. Turning it off always succeeds.
	 */
	public int toggleFav(int id) {
		int state = 0;
    	String[] colm = new String[]{ FAV, NAME };
    	String restrict = ID + "=" + id;
    	SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, colm, restrict, null, null, null, null);
        cursor.moveToFirst();
        
        if (cursor.getInt(0) == 0) {
        	// The first cursor is closed before the variable is reused for the count query.
        	String sql = "SELECT COUNT(" + ID + ") FROM " + TABLE_NAME + " WHERE " + FAV + "=1";
        	cursor.close();
        	cursor = db.rawQuery(sql, null);
        	cursor.moveToFirst();
        	if (cursor.getInt(0) < MAX_FAVORITES) {
	        	db.execSQL("UPDATE " + TABLE_NAME + " SET " + FAV + "=1 WHERE " + ID + "=" + id);
	        	state = R.drawable.fav_on;
        	}
        	else {
        		Toast.makeText(app.act, "You have reached the maximum number of favorites allowed.", Toast.LENGTH_SHORT).show();
        		state = R.drawable.fav_off;
        	}
        }
        else {
        	db.execSQL("UPDATE " + TABLE_NAME + " SET " + FAV + "=0 WHERE " + ID + "=" + id);
        	state = R.drawable.fav_off;
        }
        cursor.close();
        
        return state;
    }
	
	public int getOldestId() {
    	/* Returns the next free ID; once the recent list is full, the least
    	 * recently updated non-favorite entry is deleted and its ID reused.
    	 */
    	int id;
    	// Any failure in the lookup or the eviction falls back to a fixed id instead of throwing.
    	try {
    		String sql;
	    	SQLiteDatabase db = getReadableDatabase();
    		sql = "SELECT MAX(" + ID + ") FROM " + TABLE_NAME;
	    	Cursor cursor = db.rawQuery(sql, null);
	    	cursor.moveToFirst();
	    	// Example: with ids up to 57, the next id is 58. Once ids 1 to 100 are taken, MAX
	    	// stays at 100, so every later new character yields 101 and triggers an eviction
	    	// below.
	    	id = cursor.getInt(0) + 1;
	    	cursor.close();
	    	
	    	if (id > MAX_RECENT_TOONS) {
	    		db = getReadableDatabase();
	    		// Favorites are never picked; the row with the oldest UPDATED goes first. It is
	    		// deleted here so that insert can reuse its id.
	    		sql = "SELECT " + ID + " FROM " + TABLE_NAME + " WHERE " + FAV + "=0 ORDER BY " + UPDATED + " ASC LIMIT 1";
		    	cursor = db.rawQuery(sql, null);
		    	cursor.moveToFirst();
		    	id = cursor.getInt(0);
		    	cursor.close();
		    	db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + ID + "=" + id);
	    	}
    	}
    	catch (Exception e) { id = 23; }
		
    	return id;
    }
	
	/**
	 * Holder for one row. realm is resolved through app.getRealm from zone and urealm, while
	 * urealm keeps the stored value used as the lookup key.
	 */
	public class DBToon {
        public int id;
        public String name;
        public String realm;
        public String urealm;
        public String zone;
        public String data;
        public String ranks;
        public long updated = 0;
        public long viewed = 0;
        public int fav;

        /**
         * List form used by all: data and ranks are empty and updated is 0.
         */
        public DBToon (int id, String zone, String urealm, String name, long viewed, int fav) {
        	this.id = id;
        	this.name = name;
            this.urealm = urealm;
            realm = app.getRealm(zone, urealm);
            this.zone = zone;
            data = "";
            ranks = "";
            updated = 0;
            this.viewed = viewed;
            this.fav = fav;
        }
        
        /**
         * Full form used by both getToon methods and getLatestToon, with data already URL-decoded.
         */
        public DBToon (int id, String zone, String urealm, String name, String data, String ranks, long viewed, long updated, int fav) {
            this.id = id;
        	this.name = name;
            this.urealm = urealm;
            realm = app.getRealm(zone, urealm);
            this.zone = zone;
            this.data = data;
            this.ranks = ranks;
            this.updated = updated;
            this.viewed = viewed;
            this.fav = fav;
        }
        
        public void setData(String val) { data = val; }
        public void setRanks(String val) { ranks = val; }
    }
	
}
