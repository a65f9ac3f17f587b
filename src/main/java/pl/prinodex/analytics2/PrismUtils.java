/*
 * Reads device details from Build and keeps a few persisted settings in one private
 * SharedPreferences file that every accessor reopens by name. The settings are an enabled flag,
 * the last URL, the last id and a storage-day count. Each getter falls back to its own default
 * when the key was never written. The class also reports whether an active network connection
 * exists and collapses a repeated path segment. Writes go through apply(), so a value read back
 * right after a set is already visible in memory even before it reaches disk.
 */
package pl.prinodex.analytics2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class PrismUtils {

    /**
     * All four keys live in the same preferences file named by preferencesName, so each must stay
     * distinct.
     */
    private final String lastUrlKey = "gemius_prism_last_url";
    private final String lastIdKey = "gemius_prism_last_id";
    private final String storageDaysKey = "gemius_prism_last_storage_days";
    private final String enabledKey = "gemius_prism_enabled_state";
    /**
     * Returned by getStorageDays until setStorageDays has stored a value.
     */
    private final int defaultStorageDays = 7;

    private boolean configured;

    private String logTag = "GemiusPrismUtils";
    private String preferencesName = "GemiusPrismIplaPreferences";

    private Context context;

    public PrismUtils(Context _context) {
        context = _context;

        configured = GemiusPrismClient.debug;
    }

    public String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public String getManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer.replaceAll("\\s", "");
    }

    public String getHardware() {
        // Below API level 8 the fixed fallback string is used instead of Build.HARDWARE; like the
        // manufacturer, the result has all whitespace stripped, so a value such as "my board"
        // becomes "myboard".
        String hardware = Build.VERSION.SDK_INT >= 8 ? Build.HARDWARE : "hardware_unknown_android_api_7";
        return hardware.replaceAll("\\s", "");
    }

    /**
     * Defaults to true, so reporting counts as enabled until setEnabled(false) has been stored.
     */
    public boolean isEnabled() {
        SharedPreferences pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return pref.getBoolean(enabledKey, true);
    }

    /**
     * Reports unavailable when there is no active network, when it is not connected, or when any
     * Throwable is raised while asking, so a failed check is treated as offline.
     */
    synchronized public boolean isNetworkUnavailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return true;
        }

        return false;
    }

    public void setEnabled(boolean enabled) {
        SharedPreferences pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor write = pref.edit();
        write.putBoolean(enabledKey, enabled);
        write.apply();
    }

    public void setLastUrl(String url) {
        SharedPreferences pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor write = pref.edit();
        write.putString(lastUrlKey, url);
        write.apply();
    }

    public String getLastUrl() {
        SharedPreferences pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return pref.getString(lastUrlKey, null);
    }

    public void setLastId(String id) {
        SharedPreferences pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor write = pref.edit();
        write.putString(lastIdKey, id);
        write.apply();
    }

    public String getLastId() {
        SharedPreferences pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return pref.getString(lastIdKey, null);
    }

    public void setStorageDays(int days) {
        SharedPreferences pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor write = pref.edit();
        write.putInt(storageDaysKey, days);
        write.apply();
    }

    public int getStorageDays() {
        SharedPreferences pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return pref.getInt(storageDaysKey, defaultStorageDays);
    }

    /**
     * Finds the first segment equal to the one right before it, then drops every later copy of
     * that segment, adjacent or not. For example, "a/b/b/c/b" has its first repeat at index 2, so
     * the kept segment is "b" at index 1 and the result is "a/b/c". Only that one segment value is
     * collapsed, so "a/a/b/b" becomes "a/b/b". A path without an adjacent repeat, or a null path,
     * is returned as given.
     */
    public String collapseRepeatedPath(String path) {
        if(path == null)
            return null;

        String normalized = "";

        // Collect segments
        String[] segments = path.split("/");

        boolean hasRepeats = false;
        int iRepeatPart = -1;

        // Find the first segment that directly repeats the one before it
        for (int i = 0; i < segments.length; i++) {
            // Once iRepeatPart is set it is never changed, so later adjacent pairs are ignored.
            if (i >= 1 && iRepeatPart == -1) {

                if (segments[i].equals(segments[i - 1])) {
                    hasRepeats = true;
                    iRepeatPart = i - 1;
                }
            }
        }

        if (!hasRepeats) {
            return path;
        }

        // Exclude all but the first occurance
        // of repeated segments and join back to a path
        for (int i = 0; i < segments.length; i++) {
            if (i == 0) {
                normalized = segments[i];
            } else {
                // The first copy is kept by its index; every other segment equal to it is skipped.
                // Because split drops trailing empty strings, a trailing slash is lost on this
                // path.
                if (i == iRepeatPart) {
                    normalized += "/" + segments[i];
                } else if (!segments[i].equals(segments[iRepeatPart])) {
                    normalized += "/" + segments[i];
                }
            }
        }
        return normalized;
    }

}
