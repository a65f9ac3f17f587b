/*
 * Defines the SQLite schema for saved search phrases: one table with an autoincrement id, a
 * required phrase text and an integer time. The table is created on first open, and any version
 * change drops and recreates it, so stored phrases are lost on upgrade.
 */
package pl.prinodex.cpgo.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SearchDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Package-visible so SearchDatabaseManager builds its queries from the same names.
     */
    static final String TABLE_NAME = "search";
    static final String COLUMN_ID = "_id";
    static final String COLUMN_PHRASE = "phrase";
    static final String COLUMN_TIME = "time";

    private static final String DATABASE_NAME = "database_search.db";
    private static final int DATABASE_VERSION = 1;

    private static final String CREATE_TABLE_SQL = "create table "
            + TABLE_NAME + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_PHRASE
            + " text not null, " + COLUMN_TIME + " integer" + ");";


    public SearchDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

}
