/*
 * Keeps recently viewed media ids in a static in-memory list, ordered oldest first and backed by
 * RecentDatabase. The list loads lazily from the database on first need. initDatabase picks a
 * separate file when kid mode is on and drops the cache, so the next read reloads from that file.
 * Adding an id moves it to the newest end, trims the oldest entry when full, then persists with a
 * single insert or a full table rewrite. Callers receive ids newest first, and several public
 * methods swallow any Throwable.
 */
package pl.prinodex.cpgo.GUI.Fragments.recent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

/**
 * MENADZER PRZECHOWUJACY LISTE OSTATNIO OGLADANYCH POZYCJI
 */
public class RecentManager {

    /**
     * When the cache already holds this many items, addRecent drops the oldest before appending,
     * so an add keeps the count at this limit.
     */
    private static final int MAX_ITEMS = 50;

    private static final String DATABASE_NAME = "recentManager";
    private static final String DATABASE_NAME_KID_MODE = "recentManagerKidMode";


    private static final String RECENTLY_VIEWED_TAG = "RecentlyViewed";

    /**
     * Ordered oldest first; null means not loaded yet, and initDatabase resets it to null.
     */
    private static List<RecentItem> cachedItems;
    private static RecentDatabase database;


    /**
     * Returns media ids newest first, loading the cache on first use; any error returns null
     * instead of a list. Example: a cache of [a, b, c] gives [c, b, a].
     */
    public static ArrayList<String> getRecentMediaIds() {


        try
        {

            if(cachedItems == null)
                loadItems();


            return getReversedMediaIds();

        }
        catch(Throwable t)
        {}
        return null;

    }

    /**
     * Linear search over the newest-first id list; a null id or a failed read counts as not found.
     */
    private static boolean containsMediaId(String id) {


        if(id == null)
            return false;

        ArrayList<String> recents = getRecentMediaIds();

        if(recents == null)
            return false;

        for(int i = 0; i < recents.size(); i++) {

            if(id.equals(recents.get(i)))
                return true;

        }

        return false;
    }

    /**
     * Runs on a new thread. It removes the first cached entry for each given id, rewrites the
     * table from the cache, then calls the observer with null arguments. The observer runs on that
     * background thread and is not called if anything throws.
     */
    public static void removeItems(final List<String> items, final Observer observer) {


        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    if(cachedItems == null)
                        loadItems();

                    for(String item : items)
                        removeFromCache(item);

                    if (database == null)
                        RecentManager.initDatabase();

                    // Clearing and reinserting makes the table match the cache, with ids
                    // renumbered in list order.
                    database.clearTable();
                    database.insertItems(cachedItems);
                    observer.update(null, null);

                } catch (Throwable t) { }

            }
        }).start();

    }

    /**
     * Empties both the table and the cache. The cache stays an empty list rather than null, so the
     * next read does not reload it.
     */
    public static void clearAll() {

        database.clearTable();

        if(cachedItems != null)
            cachedItems.clear();
    }

    private static ArrayList<String> getReversedMediaIds() {


        ArrayList<String> items = new ArrayList<>();

        if(cachedItems != null)
        {
            for(int i = 0; i < cachedItems.size(); i++)
            {
                if(cachedItems.get(i) != null)
                    items.add(cachedItems.get(i).getMediaId());

            }
        }

        // The cache is oldest first, so reversing puts the most recent id at index 0.
        Collections.reverse(items);
        return items;
    }

    /**
     * Records a view of the given id. An existing entry is removed first, so the id ends up once
     * at the newest end with a fresh date string. Any failure is swallowed.
     */
    public static void addRecent(String id) {


        try {

            if(cachedItems == null) {

                loadItems();
            }


            boolean containsItem = containsMediaId(id);

            // Only the first matching entry is removed; see removeFromCache.
            if (containsItem)
                removeFromCache(id);


            // Date and time are joined with an underscore into the single date string stored with
            // the item.
            String currentDate = DateUtils.getCurrentDate() + "_" + DateUtils.getCurrentTime();
            RecentItem item = new RecentItem(id, currentDate);

            // Example: with 50 cached items and a new id, the oldest is dropped and the append
            // brings the list back to 50.
            if(cachedItems.size() >= MAX_ITEMS)
                dropOldest();

            cachedItems.add(item);


            // Save
            if (database == null) {
                RecentManager.initDatabase();
            }


            // Moving an existing entry changes the order, so the whole table is rewritten to match
            // the cache. A new id only needs one insert at the end.
            if (containsItem)
            {
                database.clearTable();
                database.insertItems(cachedItems);
            }
            else
            {
                persistItem(item);
            }

            refreshMainScreen();

        }
        catch(Throwable t)
        {

        }

    }

    /**
     * Removes only the first entry whose media id equals id, skipping null entries and null media
     * ids.
     */
    private static void removeFromCache(String id) {

        if(cachedItems == null)
            return;

        for(int i = 0; i < cachedItems.size(); i++) {

            if(cachedItems.get(i) == null)
                continue;

            String tempMediaId = cachedItems.get(i).getMediaId();

            if(tempMediaId == null)
                continue;

            if(tempMediaId.equals(id)) {
                cachedItems.remove(i);
                break;
            }

        }

    }

    /**
     * Replaces the cache with the table's rows in the order the database returns them.
     */
    private static void loadItems() {

        if(database == null)
            initDatabase();

        cachedItems = database.getAllItems();

    }


    /**
     * The file name depends on the kid mode setting at call time. Resetting the cache forces the
     * next access to load from the chosen file.
     */
    public static void initDatabase() {

        String name = CpGoProcess.getInstance().isKidModeEnabled() ? DATABASE_NAME_KID_MODE : DATABASE_NAME;



        cachedItems = null;
        database = new RecentDatabase(CpGoProcess.getAppContext(), name);

    }



    /**
     * Clears the table, removes the first (oldest) cached item, then refills the table from the
     * cache. Does nothing if the database is not open or the cache is empty.
     */
    private static void dropOldest() {

        if(database == null)
            return;

        if(cachedItems == null || cachedItems.isEmpty())
            return;

        database.clearTable();
        cachedItems.remove(0);
        database.insertItems(cachedItems);

    }

    private static void persistItem(RecentItem item) {

        database.insertItem(item);

    }

    /**
     * Asks the main screen's recents fragment to rebuild its layout. Skipped in kid mode; errors
     * are only printed.
     */
    private static void refreshMainScreen() {


        try
        {
            if(CpGoProcess.getInstance().isKidModeEnabled())
                return;

            RecentVodsFragment fragment = MainActivity.getInstance().getMainFragment();
            if(fragment != null)
                fragment.reloadLayout();

        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }


}
