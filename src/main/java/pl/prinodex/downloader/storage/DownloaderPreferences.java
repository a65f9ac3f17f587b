/*
 * Loads the downloader's two user switches, mobile-data use and background downloading, from a
 * private SharedPreferences file into public fields. Until load runs, or when the context is null,
 * both fields keep Java's default of false, not the preference defaults.
 */
package pl.prinodex.downloader.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloaderPreferences {

    public static final String prefsName = "DOWNLOADER_SP";

    private final String prefs3gKey = "DOWNLOADER_SP_3G";

    private final String prefsBackgroundKey = "DOWNLOADER_SP_BACKGROUND";

    private final boolean defaultUse3g = false;

    private final boolean defaultBackground = true;

    public boolean backgroundEnabled;

    public boolean mobileDataEnabled;

    private Context context;

    /**
     * These key names are exposed for other code; load does not read them.
     */
    public static String downloadDirKey = "DownloadDir";

    public static String downDirKey = "DOWNDIR";

    public DownloaderPreferences(Context context) {
        this.context = context;
    }

    public void load() {
        if (context == null) {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.mobileDataEnabled = settings.getBoolean(prefs3gKey, defaultUse3g);
        this.backgroundEnabled = settings.getBoolean(prefsBackgroundKey, defaultBackground);
    }

}
