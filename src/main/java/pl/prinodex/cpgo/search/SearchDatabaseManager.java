/*
 * Keeps a search history in which each phrase is stored once with a millisecond timestamp; saving
 * it again only refreshes the time, and getSearches returns phrases newest first. open must run
 * before the other calls, because each of them uses the database field it sets. Database errors
 * are caught and printed rather than thrown, so a failed read yields an empty list.
 */
package pl.prinodex.cpgo.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;

public class SearchDatabaseManager {
    private static final String LOG_TAG = "SearchDatabaseManager";
    /**
     * Null until open succeeds; after close it still refers to the closed handle.
     */
    private SQLiteDatabase database;
    private SearchDatabaseHelper helper;
    /**
     * Guards open, close, clear and the whole of saveSearch. Java locks are reentrant, so
     * saveSearch can call getSearches while holding it.
     */
    private final Object lock = new Object();

    /**
     * Konstruktor.
     * 
     * @param context
     *            kontekst
     */
    public SearchDatabaseManager(Context context) {
        helper = new SearchDatabaseHelper(context);
    }

    /**
     * Otwiera bazę danych.
     */
    public void open() {
        try {
            synchronized (lock) {
                // On the first call the helper's onCreate builds the table.
                database = helper.getWritableDatabase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zamyka bazę danych.
     */
    public void close() {
        try {
            synchronized (lock) {
                database.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zapisuje wyszukiwane do bazy danych. Jeśli jest już takie,
     * to podbija jedynie jego czas.
     * 
     * @param search
     *            zapytanie wyszukiwania
     */
    public void saveSearch(final String search) {
        synchronized (lock) {

            // The duplicate check compares exact strings, so "Abc" and "abc" become separate rows.
            List<String> searches = getSearches();
            int index;
            for (index = 0; index < searches.size(); index++) {
                if (searches.get(index).equals(search)) {
                    break;
                }
            }
            // Index stays below size only when the loop broke on a match; otherwise it equals
            // size.
            if (index < searches.size()) {
                updateSearch(search);
                return;
            }

            ContentValues initialValues = new ContentValues();
            initialValues.put(SearchDatabaseHelper.COLUMN_PHRASE, search);
            // This time is the only sort key used by getSearches.
            initialValues.put(SearchDatabaseHelper.COLUMN_TIME, System.currentTimeMillis());
            try {
                long result = database.insert(SearchDatabaseHelper.TABLE_NAME, null, initialValues);
                // Android's insert reports failure by returning -1 rather than throwing.
                if (result == -1) {
                    AppLog.info(LOG_TAG, "Error while inserting to database.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Podbija czas podanej frazy wyszukiwania.
     * 
     * @param search
     *            fraza wyszukiwania
     */
    private void updateSearch(final String search) {
        ContentValues args = new ContentValues();
        args.put(SearchDatabaseHelper.COLUMN_PHRASE, search);
        args.put(SearchDatabaseHelper.COLUMN_TIME, System.currentTimeMillis());
        try {
            // The phrase is rewritten with the same value, so only the time changes, which moves
            // the phrase to the top of getSearches.
            database.update(SearchDatabaseHelper.TABLE_NAME, args, SearchDatabaseHelper.COLUMN_PHRASE + " == ?", new String[] { search });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Czyści zawartość bazy danych.
     */
    public void clearSearches() {
        try {
            synchronized (lock) {
                database.delete(SearchDatabaseHelper.TABLE_NAME, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zwraca listę wyszukiwanych fraz.
     * 
     * @return lista fraz wyszukiwania
     */
    public List<String> getSearches() {
        List<String> result = new ArrayList<String>();
        try {
            Cursor cursor = null;
            // Only the query runs under the lock; rows are read from the cursor after it is
            // released.
            synchronized (lock) {
                cursor = database.query(SearchDatabaseHelper.TABLE_NAME, new String[] { SearchDatabaseHelper.COLUMN_PHRASE }, null, null, null, null, SearchDatabaseHelper.COLUMN_TIME + " DESC");
            }
            if (cursor != null) {
                // On an empty result the cursor is already past the last row, so the loop is
                // skipped and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String search = cursor.getString(0);
                    result.add(search);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
