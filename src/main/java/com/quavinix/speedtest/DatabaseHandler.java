/*
 * Keeps test results in one SQLite table, one row per Result, with an autoincrement id that the
 * store assigns. addResult writes every field but the id. Every read goes through query, which
 * maps each row back into a Result by column position, so COLUMNS, the table and the Result
 * constructor must keep the same order. getResultSet only chooses an ORDER BY clause, getResult
 * filters by id, and getLastInsert gives a caller the id of the row it has just saved.
 */
package com.quavinix.speedtest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavinix.speedtestlibrary.Result;

import java.util.ArrayList;

/**
 * SQLite store of every saved Result. Each call opens the database and closes it again.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "results.db";
	/**
	 * Raising this runs onUpgrade, which drops every saved result.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_RESULTS = "results";

	/**
	 * Column order is the order of the 18-argument Result constructor, so a row is read by index.
	 */
	private static final String[] COLUMNS = { "id", "upload", "download", "dataUp", "dataDown",
			"traceHops", "pingTime", "networkType", "networkName", "dateTime", "longitude",
			"latitude", "timeUp", "timeDown", "serverIP", "clientIP", "clientExt", "server" };

	/**
	 * Dates are stored as "MM-dd-yyyy HH:mm:ss", so the year is moved first to sort them.
	 */
	private static final String ORDER_DATE = "substr(dateTime, 7, 4) || substr(dateTime, 1, 5) || substr(dateTime, 11) DESC, id DESC";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The id column is AUTOINCREMENT, so the first row gets 1 and a deleted id is never handed
		// out again; besides id, traceHops is the only INTEGER column.
		db.execSQL("CREATE TABLE " + TABLE_RESULTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "upload REAL, download REAL, dataUp REAL, dataDown REAL, traceHops INTEGER, "
				+ "pingTime REAL, networkType TEXT, networkName TEXT, dateTime TEXT, "
				+ "longitude REAL, latitude REAL, timeUp REAL, timeDown REAL, serverIP TEXT, "
				+ "clientIP TEXT, clientExt TEXT, server TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all rows rather than migrating them.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESULTS);
		onCreate(db);
	}

	public void addResult(Result result) {
		// The id is left out so SQLite assigns the next one, and whatever id the Result carries is
		// ignored; a caller that wants the stored id reads getLastInsert afterwards.
		ContentValues values = new ContentValues();
		values.put("upload", result.getUpload());
		values.put("download", result.getDownload());
		values.put("dataUp", result.getDataUp());
		values.put("dataDown", result.getDataDown());
		values.put("traceHops", result.getTraceHops());
		values.put("pingTime", result.getPingTime());
		values.put("networkType", result.getNetworkType());
		values.put("networkName", result.getNetworkName());
		values.put("dateTime", result.getDateTime());
		values.put("longitude", result.getLongitude());
		values.put("latitude", result.getLatitude());
		values.put("timeUp", result.getTimeUp());
		values.put("timeDown", result.getTimeDown());
		values.put("serverIP", result.getServerIP());
		values.put("clientIP", result.getClientIP());
		values.put("clientExt", result.getClientExt());
		values.put("server", result.getServer());
		// Opened only after the values are built, and closed right after the insert.
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_RESULTS, null, values);
		db.close();
	}

	/**
	 * The id of the newest row, or -1 when there is none.
	 */
	public int getLastInsert() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT MAX(id) FROM " + TABLE_RESULTS, null);
		int id = -1;
		// MAX over an empty table yields one row holding NULL, so the null check, not moveToFirst
		// alone, is what produces -1.
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			id = cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return id;
	}

	/**
	 * Every result in the default order, which is the Date order.
	 */
	public ArrayList<Result> getAllResults() {
		return getResultSet("Date");
	}

	/**
	 * "Name" sorts by network name, "Upload" and "Download" fastest first; "Date" and any other
	 * key give the newest first.
	 */
	public ArrayList<Result> getResultSet(String key) {
		// Any key not matched below, including null, keeps this newest-first date order.
		String order = ORDER_DATE;
		if ("Name".equals(key)) {
			// Case is ignored, so "alpha" and "Beta" sort a before B; equal names fall back to id
			// ascending, oldest first, while the speed orders break ties newest first.
			order = "networkName COLLATE NOCASE, id";
		} else if ("Upload".equals(key)) {
			order = "upload DESC, id DESC";
		} else if ("Download".equals(key)) {
			order = "download DESC, id DESC";
		}
		// A null selection returns every row.
		return query(null, null, order);
	}

	/**
	 * The result with this id, or null when there is none.
	 */
	public Result getResult(int id) {
		// The id is passed as a bound argument, and at most one row can match because id is the
		// primary key.
		ArrayList<Result> results = query("id = ?", new String[] { Integer.toString(id) }, null);
		return results.isEmpty() ? null : results.get(0);
	}

	public void deleteResult(int id) {
		SQLiteDatabase db = getWritableDatabase();
		// Deleting an id that has no row changes nothing and raises no error.
		db.delete(TABLE_RESULTS, "id = ?", new String[] { Integer.toString(id) });
		db.close();
	}

	private ArrayList<Result> query(String selection, String[] args, String order) {
		ArrayList<Result> results = new ArrayList<Result>();
		SQLiteDatabase db = getReadableDatabase();
		// Columns are requested in COLUMNS order so that the indexes below line up with it.
		Cursor c = db.query(TABLE_RESULTS, COLUMNS, selection, args, null, null, order);
		while (c.moveToNext()) {
			// Index n reads COLUMNS[n], so adding a column means changing COLUMNS, onCreate,
			// addResult and this constructor call together.
			results.add(new Result(c.getInt(0), c.getDouble(1), c.getDouble(2), c.getDouble(3),
					c.getDouble(4), c.getInt(5), c.getDouble(6), c.getString(7), c.getString(8),
					c.getString(9), c.getDouble(10), c.getDouble(11), c.getDouble(12),
					c.getDouble(13), c.getString(14), c.getString(15), c.getString(16),
					c.getString(17)));
		}
		c.close();
		db.close();
		return results;
	}
}
