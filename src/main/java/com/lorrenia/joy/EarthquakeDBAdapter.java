/*
 * Wraps one SQLite database holding two tables of earthquakes with the same columns, one for USGS
 * data and one for CEIC data. Methods that take a source code pick the table from it: the USGS
 * constant selects the USGS table and any other value selects the CEIC table. Callers construct
 * the adapter, call open before any other method and call close when done; the nested helper
 * creates both tables on first use and drops and recreates them when the version number rises.
 * Rows are keyed by the earthquake's text id, and dates are stored as epoch milliseconds so expiry
 * can compare them numerically.
 */
package com.lorrenia.joy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * 
 * This class is to handle the operation with sqlite database
 * 
 */
public class EarthquakeDBAdapter {

	private static final String LOG_TAG = "EarthquakeDBAdapter";

	/**
	 * Column names shared by the create statements and every query; _id is the text primary key,
	 * so one id can appear at most once per table.
	 */
	public static final String KEY_EARTHQUAKE_ID = "_id";
	public static final String KEY_EARTHQUAKE_FROM = "earthquake_from";
	public static final String KEY_EARTHQUAKE_PLACE = "earthquake_place";
	public static final String KEY_EARTHQUAKE_LINK = "earthquake_link";
	/**
	 * Holds Date.getTime values in milliseconds, which removeEarthquakeExpired compares against a
	 * cutoff.
	 */
	public static final String KEY_EARTHQUAKE_DATE = "earthquake_data";
	public static final String KEY_EARTHQUAKE_MAGNITUDE = "earthquake_magnitude";
	public static final String KEY_EARTHQUAKE_LATITUDE = "earthquake_latitude";
	public static final String KEY_EARTHQUAKE_LONGITUDE = "earthquake_longitude";
	public static final String KEY_EARTHQUAKE_ELEV = "earthquake_elev";

	private static final String DATABASE_CEIC_TABLE = "ceic_earthquakes_table";
	private static final String DATABASE_USGS_TABLE = "usgs_earthquakes_table";
	/**
	 * Raising this number makes the helper's onUpgrade drop both tables and recreate them empty.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "earthquake.db";

	private final Context context;

	private EarthquakeDBOpenHelper dbHelper;
	/**
	 * Set by open; close, isOpen and every query read it, so open must be called first.
	 */
	private SQLiteDatabase db;

	public EarthquakeDBAdapter(Context _context) {
		this.context = _context;
		dbHelper = new EarthquakeDBOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void open() throws SQLiteException {
		try {
			// When getting a writable handle throws, the helper's readable handle is kept instead.
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase();
		}
	}

	public void close() {
		db.close();
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	/**
	 * Copies every field, including the id, into a new row; SQLiteDatabase.insert returns the new
	 * row id, or -1 when the insert fails, as it does when a row with the same _id already exists.
	 */
	public long insertEarthquake(EarthquakeInfo _earthquake, int _sourceFrom) {

		Log.v("Insert", "Start insert item with magnitude"
				+ String.valueOf(_earthquake.getMagnitude()));

		String databaseTable;
		if (_sourceFrom == GlobalHeader.USGSEARTHQUAKE) {
			
			//USGS earthquake from
			databaseTable = DATABASE_USGS_TABLE;
		} else {
			databaseTable = DATABASE_CEIC_TABLE;
		}

		ContentValues earthquakeValues = new ContentValues();
		earthquakeValues.put(KEY_EARTHQUAKE_FROM, _earthquake.getSourceFrom());
		earthquakeValues.put(KEY_EARTHQUAKE_ID, _earthquake.getId());
		earthquakeValues.put(KEY_EARTHQUAKE_PLACE, _earthquake.getPlace());
		earthquakeValues.put(KEY_EARTHQUAKE_LINK, _earthquake.getLink());
		earthquakeValues.put(KEY_EARTHQUAKE_DATE, _earthquake.getDate().getTime());
		earthquakeValues.put(KEY_EARTHQUAKE_MAGNITUDE, _earthquake.getMagnitude());
		earthquakeValues.put(KEY_EARTHQUAKE_LATITUDE, _earthquake
				.getLocation().getLatitude());
		earthquakeValues.put(KEY_EARTHQUAKE_LONGITUDE, _earthquake
				.getLocation().getLongitude());
		earthquakeValues.put(KEY_EARTHQUAKE_ELEV, _earthquake.getElev());

		return db.insert(databaseTable, null, earthquakeValues);

	}

	/**
	 * delete the earthquake with String _earthquakeId from the database
	 * 
	 * @param _earthquakeId
	 *            the ID of earthquake
	 * @param _sourceFrom
	 *            the source of earthquake
	 * @return true if successfully deleted, or false
	 */
	public boolean removeEarthquake(String _earthquakeId, int _sourceFrom) {

		String databaseTable;
		if (_sourceFrom == GlobalHeader.USGSEARTHQUAKE) {
			databaseTable = DATABASE_USGS_TABLE;
		} else {
			databaseTable = DATABASE_CEIC_TABLE;
		}

		String sql = "delete from " + databaseTable + " where "
				+ KEY_EARTHQUAKE_ID + " = ?";
		boolean result;
		try {
			// execSQL reports no row count, so true only means the statement ran, even when no row
			// had that id.
			db.execSQL(sql, new Object[] { _earthquakeId });
			result = true;
		} catch (Exception e) {
			Log.v(LOG_TAG, "Failed to execSQL: " + sql);
			result = false;
		}
		return result;

	}
	
	
	/**
	 * Applies the same 30-day expiry to the CEIC table first and then to the USGS table.
	 */
	public void removeEarthquakeExpiredInDataBase() {
		removeEarthquakeExpired(DATABASE_CEIC_TABLE);
		removeEarthquakeExpired(DATABASE_USGS_TABLE);
	}

	/**
	 * remove all the earthquake from the dbTable that have expired
	 * 
	 * @param dbTable
	 *            database table
	 */
	public void removeEarthquakeExpired(String dbTable) {
		Log.d(LOG_TAG, "--------------------Start to remove earthquake from" + dbTable);
		
		String sql;

		ArrayList<String> expiredIDS = new ArrayList<String>();

		long currentTime = System.currentTimeMillis();
		// Thirty days in milliseconds: 1000 * 60 * 60 * 24 * 30 = 2,592,000,000, above the int
		// maximum of 2,147,483,647, so the 1000L keeps the product in long arithmetic.
		long invalidTime = 1000L * 60 * 60 * 24 * 30;
		// A row is expired when its date is before now minus that span; at a current time of
		// 3,000,000,000 the cutoff is 408,000,000.
		long expiredTime = currentTime - invalidTime;
		
		Log.d(LOG_TAG, "CurrentTime:" + currentTime + ",expiredTime:" + expiredTime + ",invalidTime:" + invalidTime);

		sql = "select "
				+ KEY_EARTHQUAKE_ID
				+ ", "
				+ KEY_EARTHQUAKE_PLACE
				+ " from "
				+ dbTable
				+ " where "
				+ KEY_EARTHQUAKE_DATE
				+ " < "
				+ expiredTime + ";";

		// All expired ids are read and the cursor closed before any delete runs, so no rows are
		// removed from the table while the cursor still reads it.
		Cursor cursor = db.rawQuery(sql, null);
      
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String earthquakeID = cursor.getString(0);
			String earthquakePlace = cursor.getString(1);
			Log.d(LOG_TAG, "id: "+ earthquakeID +",place:" + earthquakePlace);
			
			expiredIDS.add(earthquakeID);
			cursor.moveToNext();
		}
		cursor.close();

		// Each id gets its own delete, with the id bound as a parameter.
		for (String expiredID : expiredIDS) {

			sql = "delete from " + dbTable + " where " + KEY_EARTHQUAKE_ID
					+ " = ?;";

			db.execSQL(sql, new Object[] { expiredID });
		}
		Log.d(LOG_TAG, "--------------------End to remove earthquake from " + dbTable);

	}

	/**
	 * Update the earthquake information with the given _id, the content values
	 * of _earthquake will replace the older ones
	 * 
	 * @param _earthquakeId
	 *            the ID of the earthquake data
	 * @param _earthquake
	 *            the new earthquake info
	 * @return true if sucessful, false if not
	 */
	public boolean updateEarthquake(String _earthquakeId,
			EarthquakeInfo _earthquake, int _sourceFrom) {

		Log.v("Update", "Start update item with magnitude"
				+ String.valueOf(_earthquake.getMagnitude()));
		String databaseTable;
		if (_sourceFrom == GlobalHeader.USGSEARTHQUAKE) {
			databaseTable = DATABASE_USGS_TABLE;
		} else {
			databaseTable = DATABASE_CEIC_TABLE;
		}

		// The same columns as an insert except _id, which only selects the row; true means at
		// least one row matched that id.
		ContentValues earthquakeValues = new ContentValues();
		earthquakeValues.put(KEY_EARTHQUAKE_FROM, _earthquake.getSourceFrom());
		earthquakeValues.put(KEY_EARTHQUAKE_PLACE, _earthquake.getPlace());
		earthquakeValues.put(KEY_EARTHQUAKE_LINK, _earthquake.getLink());
		earthquakeValues.put(KEY_EARTHQUAKE_DATE, _earthquake.getDate().getTime());
		earthquakeValues.put(KEY_EARTHQUAKE_MAGNITUDE, _earthquake.getMagnitude());
		earthquakeValues.put(KEY_EARTHQUAKE_LATITUDE, _earthquake
				.getLocation().getLatitude());
		earthquakeValues.put(KEY_EARTHQUAKE_LONGITUDE, _earthquake
				.getLocation().getLongitude());
		earthquakeValues.put(KEY_EARTHQUAKE_ELEV, _earthquake.getElev());

		return db.update(databaseTable, earthquakeValues, KEY_EARTHQUAKE_ID + " = ?",
				new String[] { String.valueOf(_earthquakeId) }) > 0;

	}

	/**
	 * update or insert the earthquake according to the earthquake ID
	 * 
	 * @param _earthquake
	 *            earthquake object
	 */
	public void updateOrInsertEarthquake(EarthquakeInfo _earthquake, int _sourceFrom) {
		String earthquakeId = _earthquake.getId();

		try {
			// Update first and insert only when no row matched, so a known id is rewritten in
			// place and a new id adds a row; any exception from either step is printed and
			// swallowed.
			Boolean updateResult = updateEarthquake(earthquakeId, _earthquake, _sourceFrom);
			if (updateResult == false) {
				insertEarthquake(_earthquake, _sourceFrom);
				Log.v("UpdateOrInsert",
						"Insert" + String.valueOf(_earthquake.getMagnitude()));
			} else {
				Log.v("UpdateOrInsert",
						"Update" + String.valueOf(_earthquake.getMagnitude()));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/* get the Cursor of all the earthquake in database */
	public Cursor getAllEarthquakesCursor(int _sourceFrom) {
		String databaseTable;
		if (_sourceFrom == GlobalHeader.USGSEARTHQUAKE) {
			databaseTable = DATABASE_USGS_TABLE;
		} else {
			databaseTable = DATABASE_CEIC_TABLE;
		}
		// No selection or order is given, so every row of the table comes back in whatever order
		// SQLite returns; the caller owns the cursor and must close it.
		return db.query(databaseTable, new String[] { KEY_EARTHQUAKE_ID,
				KEY_EARTHQUAKE_FROM, KEY_EARTHQUAKE_PLACE, KEY_EARTHQUAKE_LINK,
				KEY_EARTHQUAKE_DATE, KEY_EARTHQUAKE_MAGNITUDE,
				KEY_EARTHQUAKE_LATITUDE, KEY_EARTHQUAKE_LONGITUDE,
				KEY_EARTHQUAKE_ELEV }, null, null, null, null, null);
	}

	/* get the Cursor of earthquakes that have magnitude of at least _magnitude */
	public Cursor getEarthquakesCursorAccordMagnitude(int _sourceFrom,
			double _magnitude) throws SQLException {
		String databaseTable;
		if (_sourceFrom == GlobalHeader.USGSEARTHQUAKE) {
			databaseTable = DATABASE_USGS_TABLE;
		} else {
			databaseTable = DATABASE_CEIC_TABLE;
		}       
		// The magnitude is written into the where clause as text; for 4.5 it reads
		// earthquake_magnitude>=4.5, so rows of magnitude exactly 4.5 are included.
		Cursor result = db.query(databaseTable, new String[] {
				KEY_EARTHQUAKE_ID, KEY_EARTHQUAKE_FROM, KEY_EARTHQUAKE_PLACE,
				KEY_EARTHQUAKE_LINK, KEY_EARTHQUAKE_DATE,
				KEY_EARTHQUAKE_MAGNITUDE, KEY_EARTHQUAKE_LATITUDE,
				KEY_EARTHQUAKE_LONGITUDE, KEY_EARTHQUAKE_ELEV },
				KEY_EARTHQUAKE_MAGNITUDE + ">=" + _magnitude, null, null, null,
				null);

		// An empty result is closed here and reported as an SQLException, so a returned cursor
		// always has at least one row and already sits on the first one.
		if ((result.getCount() == 0) || (!result.moveToFirst())) {
			result.close();
			throw new SQLException("No earthquakes found accord the magnitude: " + _magnitude);
		}

		return result;

	}

	private static class EarthquakeDBOpenHelper extends SQLiteOpenHelper {

		/* create ceic table */
		private static final String DATABASE_CREATE_CEIC_TABLE = "create table "
				+ DATABASE_CEIC_TABLE
				+ " ("
				+ KEY_EARTHQUAKE_ID
				+ " text primary key not null, "
				+ KEY_EARTHQUAKE_FROM
				+ " integer, "
				+ KEY_EARTHQUAKE_PLACE
				+ " text, "
				+ KEY_EARTHQUAKE_LINK
				+ " text, "
				+ KEY_EARTHQUAKE_DATE
				+ " long, "
				+ KEY_EARTHQUAKE_MAGNITUDE
				+ " double, "
				+ KEY_EARTHQUAKE_LATITUDE
				+ " double, "
				+ KEY_EARTHQUAKE_LONGITUDE
				+ " double, "
				+ KEY_EARTHQUAKE_ELEV + " double);";

		/* create usgs table */
		private static final String DATABASE_CREATE_USGS_TABLE = "create table "
				+ DATABASE_USGS_TABLE
				+ " ("
				+ KEY_EARTHQUAKE_ID
				+ " text primary key not null, "
				+ KEY_EARTHQUAKE_FROM
				+ " integer, "
				+ KEY_EARTHQUAKE_PLACE
				+ " text, "
				+ KEY_EARTHQUAKE_LINK
				+ " text, "
				+ KEY_EARTHQUAKE_DATE
				+ " long, "
				+ KEY_EARTHQUAKE_MAGNITUDE
				+ " double, "
				+ KEY_EARTHQUAKE_LATITUDE
				+ " double, "
				+ KEY_EARTHQUAKE_LONGITUDE
				+ " double, "
				+ KEY_EARTHQUAKE_ELEV + " double);";

		public EarthquakeDBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both tables are created together on first open, with identical columns.
			db.execSQL(DATABASE_CREATE_CEIC_TABLE);
			db.execSQL(DATABASE_CREATE_USGS_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.v(LOG_TAG, "Updata database to a new version");
			Log.w(LOG_TAG, "Upgrading from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			// Every stored earthquake is lost on upgrade; IF EXISTS lets this run even when a
			// table is absent, and onCreate then rebuilds both.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_CEIC_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_USGS_TABLE);
			onCreate(db);
		}

	}

}
