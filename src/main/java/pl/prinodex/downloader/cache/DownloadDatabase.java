/*
 * Persists DownloadItem objects and their DownloadFile lists in the two DatabaseHelper tables and
 * reads them back. open must run first to set the shared database field; save, getAll, getItem and
 * clearAll all use that field and fall into their catch blocks if it is still null. save upserts
 * every file row and then the download row. getAll and getItem read download rows and attach the
 * file rows that getFiles finds for the same packageId.
 */
package pl.prinodex.downloader.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DownloadDatabase {

    /**
     * Selects the table and key that hasRecord checks: downloads by packageId, or files by
     * packageId plus fileId.
     */
    private final static int TYPE_DOWNLOAD = 0;
    private final static int TYPE_FILE = 1;

    /**
     * Null until open succeeds; open replaces it, and close closes it without clearing the field.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Guards the database field; the private helpers take no lock of their own.
     */
    private final Object lock = new Object();

    /**
     * Only creates the helper; no database is opened until open is called.
     */
    DownloadDatabase(Context context) {
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * Upserts one item. ContentValues are built outside the lock; then, under it, each file row is
     * updated if a row with the same packageId and fileId exists, or inserted if not, and the
     * download row is handled the same way by packageId. Rows are never deleted here, so a file
     * dropped from the item's list keeps its old row. Example: the first save of item p1 with
     * files 0 and 1 inserts three rows; a second save updates those same three.
     */
    void save(DownloadItem item) {

        ContentValues[] videoValues = null;

        ContentValues downloadValue = null;

        // A null item leaves both values null, so the locked block below writes nothing.
        if (item != null) {

            List<DownloadFile> files = item.getFiles();

            // An empty file list leaves videoValues null, and only the download row is written.
            if (files != null && files.size() > 0) {

                videoValues = new ContentValues[files.size()];

                for (int i = 0; i < files.size(); i++) {

                    videoValues[i] = new ContentValues();

                    videoValues[i].put(DatabaseHelper.COLUMN_PACKAGE_ID, files.get(i).getPackageId());
                    videoValues[i].put(DatabaseHelper.COLUMN_FILE_ID, files.get(i).getFileId());
                    videoValues[i].put(DatabaseHelper.COLUMN_FILE_STATUS, files.get(i).getFileStatus());
                    videoValues[i].put(DatabaseHelper.COLUMN_URL, files.get(i).getUrl());
                    videoValues[i].put(DatabaseHelper.COLUMN_FILE_NAME, files.get(i).getFileName());
                    videoValues[i].put(DatabaseHelper.COLUMN_FULL_SIZE, files.get(i).getFullSize());
                    videoValues[i].put(DatabaseHelper.COLUMN_FILE_TYPE, files.get(i).getFileType());
                }
            }

            downloadValue = new ContentValues();

            downloadValue.put(DatabaseHelper.COLUMN_PACKAGE_ID, item.getPackageId());
            downloadValue.put(DatabaseHelper.COLUMN_STATUS, item.getStatus());
            downloadValue.put(DatabaseHelper.COLUMN_QUALITY, item.getQuality());
            downloadValue.put(DatabaseHelper.COLUMN_DATE_LAST_MODIFIED, item.getDateLastModified());
            downloadValue.put(DatabaseHelper.COLUMN_DATE_ADDED, item.getDateAdded());
            downloadValue.put(DatabaseHelper.COLUMN_DATE_LAST_EVENT, item.getDateLastEvent());
            downloadValue.put(DatabaseHelper.COLUMN_FAKE_SIZE, item.getFakeSize());
            downloadValue.put(DatabaseHelper.COLUMN_PATH, item.getPath());
            downloadValue.put(DatabaseHelper.COLUMN_OWNER, item.getOwner());
            downloadValue.put(DatabaseHelper.COLUMN_MEDIA_DEF, item.getMediaDef());
            downloadValue.put(DatabaseHelper.COLUMN_PLAYBACK_ITEM, item.getPlaybackItem());
        }


        try {
            synchronized (lock) {

                if (videoValues != null) {
                    for (int i = 0; i < videoValues.length; i++) {

                        if (hasRecord(TYPE_FILE, videoValues[i])) {

                            int result = database.update(DatabaseHelper.TABLE_FILES,
                                    videoValues[i], DatabaseHelper.COLUMN_PACKAGE_ID + " == ?" +
                                            " AND " + DatabaseHelper.COLUMN_FILE_ID + " == ?",
                                    new String[]{videoValues[i].getAsString(DatabaseHelper.COLUMN_PACKAGE_ID),
                                            String.valueOf(videoValues[i].getAsInteger(DatabaseHelper.COLUMN_FILE_ID))});

                            // update returns the count of rows changed. Any other result than 1,
                            // such as 0, or 2 when duplicate rows share the key, is only logged.
                            if (result != 1) {
                                Log.e(this.getClass().getName(), "Error while updating file data in database");
                            }
                        } else {

                            long id = database.insert(DatabaseHelper.TABLE_FILES, null,
                                    videoValues[i]);

                            // insert returns -1 on failure, for example when a not null column
                            // such as url is null; the loop carries on with the next file.
                            if (id == -1) {
                                Log.e(this.getClass().getName(), "Error while inserting file data to database");
                            }
                        }
                    }
                }

                // The download row is written after all file rows and with no transaction, so an
                // exception here still leaves the file rows stored.
                if (downloadValue != null) {
                    if (hasRecord(TYPE_DOWNLOAD, downloadValue)) {

                        int result = database.update(DatabaseHelper.TABLE_DOWNLOADS,
                                downloadValue, DatabaseHelper.COLUMN_PACKAGE_ID + " == ?",
                                new String[]{downloadValue.getAsString(DatabaseHelper.COLUMN_PACKAGE_ID)});

                        if (result != 1) {
                            Log.e(this.getClass().getName(), "Error while updating download data in database");
                        }
                    } else {

                        long id = database.insert(DatabaseHelper.TABLE_DOWNLOADS, null,
                                downloadValue);

                        if (id == -1) {
                            Log.e(this.getClass().getName(), "Error while inserting download data to database");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including a null database before open, is printed and swallowed;
            // callers get no signal that the save failed.
            ex.printStackTrace();
        }

    }

    /**
     * Returns every download with its files attached. It returns null rather than an empty list
     * when the table has no readable rows or the query throws.
     */
    List<DownloadItem> getAll() {

        List<DownloadItem> downloadItems = null;

        Cursor cursor = null;

        try {
            // Only the query holds the lock; walking the cursor and the getFiles calls run after
            // it is released.
            synchronized (lock) {
                // The projection order must match the indices read in readDownloadItem, from 0 for
                // packageId through 10 for playbackItem.
                cursor = database.query(DatabaseHelper.TABLE_DOWNLOADS,
                        new String[]{
                                DatabaseHelper.COLUMN_PACKAGE_ID, DatabaseHelper.COLUMN_STATUS, DatabaseHelper.COLUMN_QUALITY,
                                DatabaseHelper.COLUMN_DATE_LAST_MODIFIED, DatabaseHelper.COLUMN_DATE_ADDED, DatabaseHelper.COLUMN_DATE_LAST_EVENT,
                                DatabaseHelper.COLUMN_FAKE_SIZE, DatabaseHelper.COLUMN_PATH, DatabaseHelper.COLUMN_OWNER,
                                DatabaseHelper.COLUMN_MEDIA_DEF,
                                DatabaseHelper.COLUMN_PLAYBACK_ITEM
                        }, null, null, null, null, null);
            }

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DownloadItem downloadItem = readDownloadItem(cursor);

                    // Rows that readDownloadItem cannot read come back null and are skipped.
                    if (downloadItem != null) {

                        if (downloadItems == null) {

                            downloadItems = new ArrayList<DownloadItem>();
                        }

                        // One extra query is made per download row; a null list means the item
                        // keeps its empty files list.
                        List<DownloadFile> fileList = getFiles(downloadItem.getPackageId());

                        if (fileList != null) {
                            for (DownloadFile file : fileList) {
                                downloadItem.addFile(file);
                            }
                        }

                        downloadItems.add(downloadItem);
                    }

                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return downloadItems;
    }

    /**
     * Returns the download with this packageId and its files. It returns null when no row matches,
     * the row cannot be read, or the query throws.
     */
    DownloadItem getItem(String packageId) {

        DownloadItem downloadItem = null;

        Cursor cursor = null;

        try {

            synchronized (lock) {
                cursor = database.query(DatabaseHelper.TABLE_DOWNLOADS,
                        new String[]{
                                DatabaseHelper.COLUMN_PACKAGE_ID, DatabaseHelper.COLUMN_STATUS, DatabaseHelper.COLUMN_QUALITY,
                                DatabaseHelper.COLUMN_DATE_LAST_MODIFIED, DatabaseHelper.COLUMN_DATE_ADDED, DatabaseHelper.COLUMN_DATE_LAST_EVENT,
                                DatabaseHelper.COLUMN_FAKE_SIZE, DatabaseHelper.COLUMN_PATH, DatabaseHelper.COLUMN_OWNER,
                                DatabaseHelper.COLUMN_MEDIA_DEF,
                                DatabaseHelper.COLUMN_PLAYBACK_ITEM
                        }, DatabaseHelper.COLUMN_PACKAGE_ID + "=?", new String[]{packageId}, null, null, null);
            }
            if (cursor == null)
                return null;
            else {

                // only the first matching row is read
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    downloadItem = readDownloadItem(cursor);

                    if (downloadItem != null) {

                        // Files are looked up by the argument rather than the row's packageId;
                        // with the =? filter above, both are equal.
                        List<DownloadFile> fileList = getFiles(packageId);

                        if (fileList != null) {
                            for (DownloadFile file : fileList) {
                                downloadItem.addFile(file);
                            }
                        }
                    }

                    cursor.moveToNext();
                }
                cursor.close();

                return downloadItem;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return downloadItem;
    }

    /**
     * Returns the file rows for one packageId in query order, or null when there are none. The
     * list is created on the first row, before readFile runs, so if every row fails to read the
     * result is an empty list, not null.
     */
    private List<DownloadFile> getFiles(String packageId) {

        List<DownloadFile> files = null;

        Cursor cursor = null;
        try {

            // The projection order must match readFile's indices 0 to 6.
            cursor = database.query(DatabaseHelper.TABLE_FILES,
                    new String[]{DatabaseHelper.COLUMN_PACKAGE_ID, DatabaseHelper.COLUMN_FILE_ID, DatabaseHelper.COLUMN_FILE_STATUS,
                            DatabaseHelper.COLUMN_URL, DatabaseHelper.COLUMN_FILE_NAME, DatabaseHelper.COLUMN_FULL_SIZE,
                            DatabaseHelper.COLUMN_FILE_TYPE
                    }, DatabaseHelper.COLUMN_PACKAGE_ID + "=?", new String[]{packageId}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (files == null)
                        files = new ArrayList<DownloadFile>();
                    DownloadFile file = readFile(cursor);
                    if (file != null)
                        files.add(file);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return files;
    }

    /**
     * Builds an item from the current row using the fixed column order of the queries in getAll
     * and getItem. Any read error returns null without logging, and the item starts with no files.
     */
    private DownloadItem readDownloadItem(Cursor cursor) {

        try {

            String packageId = cursor.getString(0);
            int status = cursor.getInt(1);
            String quality = cursor.getString(2);
            long dateLastModified = cursor.getLong(3);
            long dateAdded = cursor.getLong(4);
            long dateLastEvent = cursor.getLong(5);
            long fakeSize = cursor.getLong(6);
            String path = cursor.getString(7);
            String owner = cursor.getString(8);
            byte[] mediaDef = cursor.getBlob(9);
            byte[] playbackItem = cursor.getBlob(10);

            return new DownloadItem(packageId, status, quality, dateLastModified, dateAdded, dateLastEvent, fakeSize, path, owner, mediaDef, playbackItem);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Works like readDownloadItem for a files row, except that read errors are printed before null
     * is returned.
     */
    private DownloadFile readFile(Cursor cursor) {

        try {

            String packageId = cursor.getString(0);
            int fileId = cursor.getInt(1);
            int fileStatus = cursor.getInt(2);
            String url = cursor.getString(3);
            String fileName = cursor.getString(4);
            long fullSize = cursor.getLong(5);
            int fileType = cursor.getInt(6);

            // The constructor takes url before fileName, matching indices 3 and 4 here.
            return new DownloadFile(packageId, fileId, fileStatus, url, fileName, fullSize, fileType);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * Reports whether at least one row has the key held in value; it is called only from save,
     * inside the lock. For TYPE_FILE the fileId must be present in value, which save always puts
     * there. A type matching neither case leaves the cursor null and returns false.
     */
    private boolean hasRecord(int type, ContentValues value) {

        Cursor cursor = null;
        boolean isHasRecord = false;

        switch (type) {
            case TYPE_DOWNLOAD:
                cursor = database.query(DatabaseHelper.TABLE_DOWNLOADS,
                        new String[]{DatabaseHelper.COLUMN_PACKAGE_ID}, DatabaseHelper.COLUMN_PACKAGE_ID + "=?", new String[]{value.getAsString(DatabaseHelper.COLUMN_PACKAGE_ID)}, null, null, null);
                break;
            case TYPE_FILE:
                cursor = database.query(DatabaseHelper.TABLE_FILES,
                        new String[]{DatabaseHelper.COLUMN_PACKAGE_ID}, DatabaseHelper.COLUMN_PACKAGE_ID + "=? and " + DatabaseHelper.COLUMN_FILE_ID + "=?", new String[]{value.getAsString(DatabaseHelper.COLUMN_PACKAGE_ID), value.getAsInteger(DatabaseHelper.COLUMN_FILE_ID).toString()}, null, null, null);
        }

        if (cursor != null) {

            cursor.moveToFirst();
            // The loop body runs at most once: any row sets the flag and breaks.
            while (!cursor.isAfterLast()) {
                isHasRecord = true;

                break;
            }
            cursor.close();
        }

        return isHasRecord;
    }

    /**
     * Returns false both before the first open and after close.
     */
    boolean isOpen() {
        synchronized (lock) {
            if (database != null) {
                return database.isOpen();
            }
            return false;
        }
    }

    /**
     * getWritableDatabase may run DatabaseHelper.onCreate or onUpgrade the first time. Failures
     * are printed and leave database as it was.
     */
    void open() {
        try {
            synchronized (lock) {
                database = dbHelper.getWritableDatabase();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After this, isOpen returns false, which makes DownloadStore.getInstance call open again.
     */
    void close() {
        try {
            synchronized (lock) {
                database.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes every row in both tables but keeps the tables, so later saves need no reopen.
     */
    void clearAll() {
        try {
            synchronized (lock) {
                database.delete(DatabaseHelper.TABLE_DOWNLOADS, null, null);
                database.delete(DatabaseHelper.TABLE_FILES, null, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
