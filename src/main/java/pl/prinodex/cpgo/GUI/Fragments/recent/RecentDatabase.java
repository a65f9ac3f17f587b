/*
 * Keeps the recently viewed list in one SQLite table. Each row holds an auto-assigned integer id,
 * a media id string and a date string. SQLiteOpenHelper creates the table on first open, and on a
 * version change it drops and recreates the table, so stored rows are discarded. Inserts, reads by
 * id or in full, updates, deletes and a count each open the database through the helper.
 * clearTable empties the store by dropping and recreating the table rather than deleting rows.
 */
package pl.prinodex.cpgo.GUI.Fragments.recent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class RecentDatabase extends SQLiteOpenHelper {


    /**
     * Raising this value makes the helper call onUpgrade, which wipes the table.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "recent";
    private static final String ID_COLUMN = "id";
    private static final String MEDIA_ID_COLUMN = "media_id";
    private static final String DATE_COLUMN = "date";


    public RecentDatabase(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {


        // INTEGER PRIMARY KEY makes id an alias of the SQLite rowid, so inserts that leave it out
        // get a new id automatically.
        String CREATE_DATABASE_TABLE = "CREATE TABLE " + TABLE_NAME +
                                        "(" +
                                            ID_COLUMN + " INTEGER PRIMARY KEY," +
                                            MEDIA_ID_COLUMN + " TEXT," +
                                            DATE_COLUMN + " TEXT" +
                                        ")";

        db.execSQL(CREATE_DATABASE_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        // Rows are not migrated; the table is rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);


    }

    public void clearTable() {

        SQLiteDatabase db = this.getWritableDatabase();

        // Dropping and recreating leaves an empty table, so rows inserted afterwards get fresh ids
        // in insertion order.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);

    }

    /**
     * Only the media id and date are written; the item's own id is ignored and the database
     * assigns one.
     */
    void insertItem(RecentItem item) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MEDIA_ID_COLUMN, item.getMediaId());
        values.put(DATE_COLUMN, item.getDate());

        db.insert(TABLE_NAME, null, values);

        db.close();

    }

    /**
     * Inserts the items in list order, so the assigned ids follow that order. A null list returns
     * without inserting, and null entries are skipped.
     */
    void insertItems(List<RecentItem> items) {

        SQLiteDatabase db = this.getWritableDatabase();

        if(items == null)
            return;

        for(int i = 0; i < items.size(); i++) {

            if(items.get(i) == null)
                continue;

            ContentValues values = new ContentValues();
            values.put(MEDIA_ID_COLUMN, items.get(i).getMediaId());
            values.put(DATE_COLUMN, items.get(i).getDate());

            db.insert(TABLE_NAME, null, values);

        }

        db.close();

    }

    /**
     * Looks up the row with the given id and builds an item from the three columns, in projection
     * order.
     */
    RecentItem getItem(int id) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, new String[] { ID_COLUMN, MEDIA_ID_COLUMN, DATE_COLUMN }, ID_COLUMN + "=?", new String[] { String.valueOf(id) }, null, null, null, null);

        if(cursor != null)
            cursor.moveToFirst();

        // Index 0 is the integer id, read as a string and parsed back to int.
        RecentItem item = new RecentItem(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getString(2));

        return item;
    }

    /**
     * Reads every row into a new list; when the table is empty, moveToFirst fails and an empty
     * list is returned. No ORDER BY is given, and RecentManager treats the returned order as
     * oldest first.
     */
    public List<RecentItem> getAllItems() {

        List<RecentItem> itemsList = new ArrayList<RecentItem>();

        String selectQuery = "SELECT  * FROM " + TABLE_NAME;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst()) {

            do {

                RecentItem tempItem = new RecentItem();
                // Column positions follow the CREATE TABLE order: id, media_id, date.
                tempItem.setId(Integer.parseInt(cursor.getString(0)));
                tempItem.setMediaId(cursor.getString(1));
                tempItem.setDate(cursor.getString(2));
                itemsList.add(tempItem);

            } while(cursor.moveToNext());
        }
        cursor.close();

        return itemsList;
    }

    /**
     * Rewrites the media id and date of the row whose id equals item.getId(). Returns the number
     * of rows changed, which is 0 when no row has that id.
     */
    public int updateItem(RecentItem item) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MEDIA_ID_COLUMN, item.getMediaId());
        values.put(DATE_COLUMN, item.getDate());

        return db.update(TABLE_NAME, values, ID_COLUMN + " = ?", new String[] { String.valueOf(item.getId()) });

    }

    /**
     * Deleting an id that is not present changes nothing.
     */
    public void deleteItem(int id) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, ID_COLUMN + " = ?",
                new String[] { String.valueOf(id) });
        db.close();

    }

    /**
     * Counts rows by running a full select and reading the cursor's row count.
     */
    public int getItemCount() {
        String countQuery = "SELECT  * FROM " + TABLE_NAME;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

}
