package pl.prinodex.cpgo.gemius;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline buffer for hits. Each row is a URL and its build date as text. There is no key, so
 * duplicate rows are allowed.
 */
public class GemiusPrismHitDatabase extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;
	// Database Name
	private static final String DATABASE_NAME = "GemiusPrismIplaHits";
	// Hits table name
	private static final String TABLE_NAME = "gemius_prism_hits";
	// Hits Table Columns names
	private static final String COLUMN_URL = "hit_url";
	private static final String COLUMN_DATE = "hit_date";

	public GemiusPrismHitDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The date is stored as the given string, not as a number.
		String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_URL + " TEXT," + COLUMN_DATE + " TEXT" + ")";
		db.execSQL(CREATE_CONTACTS_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		// Create tables again
		onCreate(db);
	}

	/**
	 * Wstawia pojedynczego hita do bazy.
	 * 
	 * @param url
	 *            url
	 * @param date
	 *            data kiedy został zbudowany
	 * @throws Exception
	 */
	public void insertHit(String url, String date) throws Exception {
		// Each call opens and closes the database itself.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_URL, url); // Hit URL
		values.put(COLUMN_DATE, date); // Data kiedy został zbudowany

		// Inserting Row
		db.insert(TABLE_NAME, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * Pobiera wszystkie trzymane hity
	 * 
	 * @return lista par [url, data]
	 * @throws Exception
	 */
	public List<String[]> getHits() throws Exception {
		// Returns [url, date] pairs in table order, or an empty list when there are no rows.
		List<String[]> resultList = new ArrayList<String[]>();

		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_NAME;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// Looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {

				String[] parts = new String[2];
				parts[0] = cursor.getString(0); // Hit URL
				parts[1] = cursor.getString(1); // Hit date
				resultList.add(parts);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return resultList;
	}

	/**
	 * Liczy ile hitów zapisano
	 * 
	 * @return liczba zapisanych hitów
	 * @throws Exception
	 */
	public int countHits() throws Exception {
		// Counts by fetching all rows and taking the cursor's row count.
		String countQuery = "SELECT  * FROM " + TABLE_NAME;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int resultCount = cursor.getCount();
		cursor.close();
		db.close();

		return resultCount;
	}

	/**
	 * Czyści zdarzenia z bazy
	 * 
	 * @throws Exception
	 */
	public void clearHits() throws Exception {
		// Deletes every row; the table itself stays.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
		db.close(); // Closing database connection
	}
}
