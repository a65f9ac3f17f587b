/*
 * Static access to one private SharedPreferences file, named by
 * AppConstants.SHARED_PREFERENCES_NAME, for primitives, string sets and objects serialized with
 * Jackson. Every method checks the two shared static fields and opens the file through the
 * CpGoProcess application context on first use, so no setup call is needed. Writes go through the
 * single shared editor and apply(), which updates memory at once and saves to disk in the
 * background. Getters return the caller's default, an empty set or null when reading fails.
 * Objects are stored as JSON strings and read back with the same key and a target class.
 */
package pl.prinodex.cpgo.Utils.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashSet;
import java.util.Set;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Utils.AppConstants;

public class SharedPreferencesUtils {

    private static String TAG = "SharedPreferencesUtils";
    /**
     * Shared by every method; both stay null until the first call reaches initPreferences.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    private static String settingsFileName = AppConstants.SHARED_PREFERENCES_NAME;

    /**
     * Opens the file in MODE_PRIVATE and keeps one editor for all later writes.
     */
    private static void initPreferences(){
        preferences = CpGoProcess.getAppContext().getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        editor = preferences.edit();

        // A throwaway thread reads all entries once and discards the result.
        new Thread(new Runnable() {
            public void run() {
                preferences.getAll();
            }
        }).start();
    }

    public static void putString(String key, String value) {

        try {
            // If either field is null, both are reopened.
            if (preferences == null || editor == null)
                initPreferences();

            editor.putString(key, value);
            // apply() returns without waiting for the disk write and reports no failure, and any
            // exception here is dropped, so the caller never learns that a write failed.
            editor.apply();
        } catch (Exception e) {
        }
    }

    public static void putStringSet(String key, Set<String> value) {

        try {
            if (preferences == null || editor == null)
                initPreferences();

            editor.putStringSet(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    public static void putInt(String key, int value) {

        try {
            if (preferences == null || editor == null)
                initPreferences();

            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    public static void putLong(String key, long value) {

        try {
            if (preferences == null || editor == null)
                initPreferences();

            editor.putLong(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    public static void putBoolean(String key, boolean value) {

        try {
            if (preferences == null || editor == null)
                initPreferences();

            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    public static String getString(String key, String defValue) {

        try {
            if (preferences == null || editor == null)
                initPreferences();

            return preferences.getString(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * A missing key and a failure both give a new empty HashSet.
     */
    public static Set<String> getStringSet(String key) {

        try {
            if (preferences == null || editor == null)
                initPreferences();

            return preferences.getStringSet(key, new HashSet<String>());
        } catch (Exception e) {
            return new HashSet<>();
        }
    }

    public static int getInt(String key, int defValue) {

        try {
            if (preferences == null || editor == null)
                initPreferences();

            return preferences.getInt(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * The int default is widened to long, so a default outside the int range cannot be passed.
     */
    public static long getLong(String key, int defValue) {

        try {
            if (preferences == null || editor == null)
                initPreferences();

            return preferences.getLong(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {

        try {
            if (preferences == null || editor == null)
                initPreferences();

            return preferences.getBoolean(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Creates a new ObjectMapper on every call and logs the full JSON. Returns false if opening
     * the preferences or serializing the object throws, and true once the JSON has been handed to
     * apply(), which does not confirm the disk write.
     */
    public static <T> boolean putObject(String key, T object) {
        final ObjectMapper objectMapper = new ObjectMapper();
        try {
            if (preferences == null || editor == null)
                initPreferences();

            final String json = objectMapper.writeValueAsString(object);
            AppLog.info(TAG, "store: " + json);

            editor.putString(key, json);
            editor.apply();
        } catch (Exception e) {
            AppLog.info(TAG, "Store object exception: " + e);
            return false;
        }

        return true;
    }

    /**
     * Returns null when the key is absent, when the stored value is not a string, or when the JSON
     * cannot be mapped onto type. Every exception is logged rather than thrown.
     */
    public static <T> T getObject(String key, Class<T> type) {
        final ObjectMapper objectMapper = new ObjectMapper();
        try {
            if (preferences == null || editor == null)
                initPreferences();

            final String data = preferences.getString(key, null);
            AppLog.info(TAG, "get: " + data);

            if (data != null) {
                return objectMapper.readValue(data, type);
            } else {
                return null;
            }
        } catch (Exception e) {
            AppLog.info(TAG, "Get object exception: " + e);
            e.printStackTrace();
            return null;
        }
    }

}
