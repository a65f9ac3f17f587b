/*
 * Holds the downloader options from the "DOWNLOADER_SETTINGS" SharedPreferences in one lazily
 * created Preferences object. getInstance builds that object on the first call and loads it, and
 * later calls return the same object. load copies each stored boolean into a public field, using
 * the default when a key is absent. It adjusts the notification fields from the CPU's maximum
 * frequency and logs the resulting values.
 */
package pl.prinodex.cpgo.Common.cache;

import android.content.Context;
import android.content.SharedPreferences;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Utils.AppUtils;

public class DownloadSettings {
    private static final boolean ENABLED = true;
    public static final boolean DEFAULT_DISABLED = false;
    public static final boolean DEFAULT_ENABLED = true;
    public static final boolean DEFAULT_3G_ON_WHEN_MINIMIZED = false;
    public static final boolean DEFAULT_DOWN_INTEG = false;
    public static final boolean DEFAULT_DLI = false;
    public static final boolean DEFAULT_DELETE_FROM_EXT_CARD = false;
    public static final boolean DEFAULT_DOWNLOAD_LOCK = false;


    private final static String FILE_SETTINGS_TAG = "FileSettings";

    public static String DOWNLOAD_DIR_KEY = "DownloadDir";
    public static String DOWN_DIR_KEY = "DOWNDIR";
    public static String DOWNLOAD_LOCK_KEY = "DOWNLOAD_LOCK";

    private static String PREFS_NAME = "DOWNLOADER_SETTINGS";

    private static String KEY_AP_MIN = "APMIN";
    private static String KEY_APP_CLOSE = "APPCLOSE";
    private static String KEY_3G_ON = "3GON";
    private static String KEY_3G_ON_WHEN_MINIMIZED = "3GON_WHEN_MINIMALIZED";
    private static String KEY_NOTIFY = "NOTIFY";
    private static String KEY_CPU_CHECKED = "CPU_CHECKED";
    private static String KEY_SD_SETTINGS = "SD_SETTINGS";
    private static String KEY_SP_SAVE_REMOVE_IMMEDIATELY = "SP_SAVE_REMOVE_IMMEDIATELY";
    private static String KEY_DOWN_INTEG = "DOWN_INTEG";
    private static String KEY_DLI = "dli";

    private static String KEY_DELETE_FROM_EXT_CARD = "DeleteFromExtCard";
    /**
     * Stays null until the first getInstance call; load runs only then, so later changes to the
     * stored preferences are not picked up.
     */
    private static Preferences instance = null;

    public static Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
            instance.load();
        }
        return instance;
    }

    /**
     * The public fields are plain copies of the stored values; load only reads the store and never
     * writes to it.
     */
    static public class Preferences {

        public boolean apMin;
        public boolean closeOnAppExit;
        public boolean threeGOn;
        public boolean notifyEnabled;
        public boolean downloaderSettings;
        public boolean cpuChecked;
        public boolean sdSettings;
        public boolean removeImmediately;


        public void load() {
            if (ENABLED) {
                SharedPreferences sp = CpGoProcess.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // apMin defaults to true, while the other fields here default to false.
                apMin = sp.getBoolean(KEY_AP_MIN, true);
                closeOnAppExit = sp.getBoolean(KEY_APP_CLOSE, DEFAULT_DISABLED);
                threeGOn = sp.getBoolean(KEY_3G_ON, DEFAULT_DISABLED);
                notifyEnabled = sp.getBoolean(KEY_NOTIFY, DEFAULT_DISABLED);
                // This value is stored under the preferences file name itself used as a key.
                downloaderSettings = sp.getBoolean(PREFS_NAME, DEFAULT_DISABLED);
                cpuChecked = sp.getBoolean(KEY_CPU_CHECKED, DEFAULT_DISABLED);
                // Fast CPUs (max frequency at least 980000) get notifications enabled once
                if (!cpuChecked) {
                    try {
                        // A frequency string that does not parse is logged and leaves
                        // notifyEnabled and cpuChecked as they were loaded. A value of 980000 or
                        // more sets both fields to true in memory only, so a stored cpuChecked of
                        // false makes the check run again on the next load.
                        boolean boostedSpeed = Long.parseLong(AppUtils.getMaxCpuFreq()) < 980000L;
                        if (!boostedSpeed) {
                            notifyEnabled = true;
                            cpuChecked = true;
                        }
                    } catch (Exception e) {
                        AppLog.verbose(FILE_SETTINGS_TAG, "loadData mCpuChecked ex", e);
                    }
                }
                sdSettings = sp.getBoolean(KEY_SD_SETTINGS, DEFAULT_DISABLED);
                removeImmediately = sp.getBoolean(KEY_SP_SAVE_REMOVE_IMMEDIATELY, false);

                AppLog.verbose(FILE_SETTINGS_TAG, "Wczytanie ustawien:  >>>> " + KEY_AP_MIN + " : " + apMin + " >>>> " + KEY_APP_CLOSE + " : " + closeOnAppExit + " >>>> " + KEY_3G_ON + " : " + threeGOn
                        + " >>>> " + KEY_NOTIFY + " : " + notifyEnabled + " >>>> " + KEY_3G_ON_WHEN_MINIMIZED + downloaderSettings + " >>>> " + KEY_SD_SETTINGS + sdSettings + " >>>> " + KEY_SP_SAVE_REMOVE_IMMEDIATELY
                        + removeImmediately);

            }
        }


    }
}
