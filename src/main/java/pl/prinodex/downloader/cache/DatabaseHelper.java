/*
 * Defines and creates the SQLite schema behind the download cache: a downloads table with one row
 * per package and a files table with one row per file, joined only by the shared packageId text
 * column. The column-name constants are package-private so DownloadDatabase builds its queries and
 * ContentValues from the same names. SQLiteOpenHelper calls onCreate when the database file does
 * not exist yet, and onUpgrade when DATABASE_VERSION is higher than the stored version.
 */
package pl.prinodex.downloader.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Neither table declares packageId unique. There is one downloads row per packageId, and one
     * files row per packageId plus fileId, only because DownloadDatabase.save checks for an
     * existing row before it inserts.
     */
    static final String TABLE_DOWNLOADS = "downloads";
    static final String COLUMN_PACKAGE_ID = "packageId";
    static final String COLUMN_STATUS = "status";
    static final String COLUMN_QUALITY = "quality";
    static final String COLUMN_DATE_LAST_MODIFIED = "dateLastModified";
    static final String COLUMN_DATE_ADDED = "dateAdded";
    static final String COLUMN_DATE_LAST_EVENT = "dateLastEvent";
    static final String COLUMN_FAKE_SIZE = "fakeSize";
    static final String COLUMN_PATH = "path";
    static final String COLUMN_OWNER = "owner";
    static final String COLUMN_MEDIA_DEF = "mediaDef";
    static final String COLUMN_PLAYBACK_ITEM = "playbackItem";

    static final String TABLE_FILES = "files";
    static final String COLUMN_FILE_ID = "fileId";
    static final String COLUMN_FILE_STATUS = "fileStatus";
    static final String COLUMN_URL = "url";
    static final String COLUMN_FILE_NAME = "fileName";
    static final String COLUMN_FULL_SIZE = "fullSize";
    static final String COLUMN_FILE_TYPE = "fileType";

    private static final String DATABASE_NAME = "downloads_database.db";

    private static final String COLUMN_ID = "_id";

    /**
     * Raising this value makes onUpgrade run on existing installs, which discards every stored
     * row.
     */
    private static final int DATABASE_VERSION = 1;

    /*tworzenie tabel*/
    private static final String CREATE_DOWNLOADS_TABLE = "create table " + TABLE_DOWNLOADS + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_PACKAGE_ID + " text not null, " + COLUMN_STATUS + " integer, "
            + COLUMN_QUALITY + " text not null, " + COLUMN_DATE_LAST_MODIFIED + " integer, "
            + COLUMN_DATE_ADDED + " integer, " + COLUMN_DATE_LAST_EVENT + " integer, " + COLUMN_FAKE_SIZE
            + " integer, " + COLUMN_PATH + " text not null, " + COLUMN_OWNER + " text not null, "
            + COLUMN_MEDIA_DEF + " blob" + ", "
            + COLUMN_PLAYBACK_ITEM + " blob" + ");";

    /**
     * The not null columns here (packageId, url, fileName) make an insert fail when the file
     * object holds null in any of them.
     */
    private static final String CREATE_FILES_TABLE = "create table " + TABLE_FILES + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_PACKAGE_ID + " text not null, " + COLUMN_FILE_ID + " integer, "
            + COLUMN_FILE_STATUS + " integer, " + COLUMN_URL + " text not null, " + COLUMN_FILE_NAME + " text not null, "
            + COLUMN_FULL_SIZE + " integer, " + COLUMN_FILE_TYPE + " integer);";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_DOWNLOADS_TABLE);
        database.execSQL(CREATE_FILES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped before onCreate so the create statements do not meet existing
        // tables; no data is carried across versions.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
        onCreate(db);
    }
}
