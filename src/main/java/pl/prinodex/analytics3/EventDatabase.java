/*
 * Persists queued beacon hits in one SQLite table so they survive a restart, one URL and a sent
 * flag per row. The constructor opens the database through a nested SQLiteOpenHelper, which
 * creates the table on first open, and then compiles reusable statements. loadHits rebuilds
 * BeaconTracker objects from every row. saveHits inserts new hits or updates stored ones inside
 * one transaction, and inserts write the new row id back into the hit. Nearly every exception is
 * caught and dropped, so callers get empty results or unchanged rows instead of errors.
 */
package pl.prinodex.analytics3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.Iterator;
import java.util.Vector;

public class EventDatabase {
    private static final int databaseVersion = 1;
    private static final String tableName = "GemiusStreamTable";
    private static final String idColumn = "id";
    private static final String actionColumn = "action";
    private static final String sendColumn = "send";
    /**
     * send holds 1 for a forwarded hit and 0 otherwise, as written by insertHit and updateHit; id
     * is assigned by SQLite.
     */
    private static final String createTableSql =
                    "create table "
                    + tableName
                    + " ("
                    + idColumn
                    + " " + "INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + actionColumn
                    + " " + "TEXT, "
                    + sendColumn
                    + " " + "INTEGER"
                    + ");";
    private static final String deleteByIdSql =
                    "DELETE FROM "
                    + tableName
                    + " WHERE "
                    + idColumn
                    + "= ? ";
    private static final String deleteSentSql =
                    "DELETE FROM "
                            + tableName
                            + " WHERE "
                            + sendColumn
                            + "= 1 ";
    private static final String insertSql = "INSERT INTO " + tableName +
            "(" + actionColumn + "," + sendColumn + ")" +
            " VALUES (?,?)";
    private static final String updateSql =
                    "UPDATE "
                    + tableName
                    + " SET "
                    + actionColumn
                    + "=?,"
                    + sendColumn
                    + "=? WHERE "
                    + idColumn
                    + " =?;";
    private static final String selectAllSql = "SELECT * FROM " + tableName;
    private static final String lastInsertIdSql = "SELECT last_insert_rowid()";

    private SQLiteDatabase database;
    private SQLiteStatement insertStatement;
    private SQLiteStatement deleteSentStatement;
    private SQLiteStatement updateStatement;
    private SQLiteStatement deleteByIdStatement;
    private SQLiteStatement createTableStatement;

    public static final String databaseName = "GemiusStream.db";

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String postfix) {
            // The constructor passes databaseName as the postfix, so the file is named
            // GemiusStream.db_GemiusStream.db.
            super(context, databaseName + "_" + postfix, null, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            try {
                // Create the table in this database
                EventDatabase.this.createTableStatement = database.compileStatement(createTableSql);
                EventDatabase.this.createTableStatement.execute();
            } catch (Exception e) {
                //do nothing
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Do nothing because it is the first version
        }
    }

    public EventDatabase(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context, databaseName);
        // Opening the database runs onCreate on first use, so the table exists before
        // compileStatements compiles statements against it.
        database = helper.getWritableDatabase();
        compileStatements();
    }

    public void close() {
        database.close();
    }

    /**
     * Each row becomes its own BeaconTracker carrying that row's id, URL and send flag. An empty
     * table or an error part-way through returns whatever was read so far.
     */
    public Vector<BeaconTracker> loadHits() {
        Vector<BeaconTracker> hits = new Vector<>();
        Cursor result = null;
        try {
            result = database.rawQuery(selectAllSql, null);
            if (result.moveToFirst()) {
                do {
                    long id = result.getLong(result.getColumnIndex(idColumn));
                    BeaconTracker hit = new BeaconTracker(id);
                    hit.addUrl(result.getString(result.getColumnIndex(actionColumn)));
                    long forward = result.getLong(result.getColumnIndex(sendColumn));
                    hit.setForwardState(forward);
                    hits.add(hit);
                } while (result.moveToNext());
            }
        } catch (Exception e) {
            //do nothing
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return hits;
    }

    /**
     * A hit whose row id is 0 has no row yet and is inserted; otherwise its row is updated. An
     * empty list instead deletes sent rows. Everything runs in one transaction that is rolled back
     * if anything throws.
     */
    public void saveHits(Vector<BeaconTracker> hits) {
        try {
            database.beginTransaction();
            int count = hits.size();
            if (count != 0) {
                for (int i = 0; i < count; i++) {
                    // Each URL of the hit is written as a separate row. For a stored hit, every
                    // URL updates the same row id, so the last URL is the one left in the row.
                    if (hits.get(i).getRowId() == 0) {
                        for (int j = 0; j < hits.get(i).urls.size(); j++) {
                            insertHit(hits.get(i), j);
                        }
                    } else {
                        for (int j = 0; j < hits.get(i).urls.size(); j++) {
                            updateHit(hits.get(i), j);
                        }
                    }
                }
            } else {
                // With an empty list the only work is deleting rows already marked sent.
                purgeSentHits(hits);
            }
            // insertHit and updateHit catch their own errors, so a failed row still commits. The
            // rollback happens only when something here throws, for example when hits is null at
            // hits.size().
            database.setTransactionSuccessful();
        } catch (Exception e) {
            //do nothing
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    /**
     * Deletes every row whose send flag is 1, then removes forwarded hits from the in-memory list
     * so the list and table stay in step. Each step fails on its own without stopping the other.
     */
    public void purgeSentHits(Vector<BeaconTracker> hits) {
        try {
            deleteSentStatement.execute();
        } catch (Exception e) {
            //do nothing
        }

        try {
            Iterator<BeaconTracker> it = hits.iterator();
            while (it.hasNext()) {
                BeaconTracker hit = it.next();
                if (hit.isForward())
                    it.remove();
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Statements are compiled once and reused by rebinding. If one compile throws, it and those
     * after it stay null, and the methods using them fail inside their own catch blocks.
     */
    protected void compileStatements() {
        try {
            deleteByIdStatement = database.compileStatement(deleteByIdSql);
            deleteSentStatement = database.compileStatement(deleteSentSql);
            insertStatement = database.compileStatement(insertSql);
            updateStatement = database.compileStatement(updateSql);
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Binds the hit's row id, so this is correct only after insertHit stored the id there.
     */
    protected void updateHit(BeaconTracker hit, int position) {
        try {
            updateStatement.bindString(1, hit.getUrl(position));
            if (hit.isForward()) {
                updateStatement.bindLong(2, 1);
            } else {
                updateStatement.bindLong(2, 0);
            }
            updateStatement.bindLong(3, hit.getRowId());
            updateStatement.execute();
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Returns 1 on success, -1 on a constraint violation and -2 on any other error. On success the
     * new row id is kept in the hit and the hit is made active.
     */
    protected int insertHit(BeaconTracker hit, int position) {
        try {
            insertStatement.bindString(1, hit.getUrl(position));
            if (hit.isForward()) {
                insertStatement.bindLong(2, 1);
            } else {
                insertStatement.bindLong(2, 0);
            }
            insertStatement.execute();
            long id = lastInsertId();
            // Long.MAX_VALUE is lastInsertId's failure value. In that case the hit keeps row id 0,
            // so a later saveHits inserts it again.
            if (id != Long.MAX_VALUE) {
                hit.setRowId(id);
                hit.setActive(true);
            }
            // 1 is returned even when the new id could not be read back.
            return 1;
        } catch (SQLiteConstraintException e) {
            return -1;
        } catch (Exception e) {
            return -2;
        }
    }

    protected long lastInsertId() {
        Cursor result = null;
        try {
            // last_insert_rowid() is tracked per connection, so running it on the same database
            // right after execute yields this insert's id.
            result = database.rawQuery(lastInsertIdSql, null);
            if (result.moveToFirst()) {
                return result.getLong(0);
            }
        } catch (Exception e) {
            //do nothing
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return Long.MAX_VALUE;
    }

}
