/*
 * Gives the app one shared DownloadDatabase behind a lazily created singleton and forwards clear,
 * close, save, getItem and getAll to it.
 */
package pl.prinodex.downloader.cache;

import android.content.Context;

import java.util.List;

public class DownloadStore {

    private static volatile DownloadStore instance = null;

    private DownloadDatabase database;
    private Context context;

    private DownloadStore(Context context) {
        this.context = context;
        this.database = new DownloadDatabase(context);
        this.database.open();
    }

    /**
     * Uses double-checked locking on the volatile instance; only the first Context is kept, and
     * later ones are ignored. The database is reopened here if close was called, so callers get an
     * open store.
     */
    public static DownloadStore getInstance(Context context) {

        if (instance == null) {
            synchronized (DownloadStore.class) {
                if (instance == null) {
                    instance = new DownloadStore(context);
                }
            }
        }

        if (!instance.database.isOpen()) {
            instance.database.open();
        }

        return instance;
    }

    public void clear() {
        this.database.clearAll();
    }

    public void close() {
        this.database.close();
    }

    public void save(DownloadItem item) {
        this.database.save(item);
    }

    public DownloadItem getItem(String packageId) {
        return this.database.getItem(packageId);
    }

    public List<DownloadItem> getAll() {
        return database.getAll();
    }

}
