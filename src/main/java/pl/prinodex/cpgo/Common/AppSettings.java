/*
 * Holds user settings backed by SharedPreferences, with an in-memory copy of each value. Each
 * field starts as null and is read from preferences, with a default, on the first getter call;
 * after that the cached value is returned. Setters update the cached value and the stored
 * preference together. Changing the player flag also resets UserAgent, and changing parental
 * control also sends the new value through AuthManager. A single shared instance is created
 * through double-checked locking.
 */
package pl.prinodex.cpgo.Common;

import pl.prinodex.cpgo.Common.cache.UserAgent;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;

public class AppSettings {

    /**
     * Guards the first creation; with the volatile field and the second null check inside the
     * lock, concurrent first callers all get the same object.
     */
    private static final Object instanceLock = new Object();

    private static volatile AppSettings instance = null;
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Boxed types so that null means "not yet read"; once a getter loads a value, preferences are
     * not read again for that field unless its setter changes it.
     */
    private Boolean autoStartEnabled = null;
    private Boolean playerOld = null;
    private Integer parentalControl = null;
    private String defaultQuality = null;
    private String playerAspect = null;

    private AppSettings() { }

    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized(instanceLock) {
                if (instance == null) {
                    instance = new AppSettings();
                }
            }
        }
        return instance;
    }

    public void setAutoStartEnabled(boolean enabled) {
        autoStartEnabled = enabled;
        SharedPreferencesUtils.putBoolean("settings_auto_start_enabled", enabled);
    }

    public void setDefaultQuality(String value) {
        defaultQuality = value;
        SharedPreferencesUtils.putString("settings_quality_default", value);
    }

    public void setPlayerAspect(String value) {
        playerAspect = value;
        SharedPreferencesUtils.putString("player_aspect", value);
    }

    public void setPlayerOld(boolean enabled) {
        playerOld = enabled;
        SharedPreferencesUtils.putBoolean("settings_player_old", enabled);
        // UserAgent is reset after every change to this flag, once the new value is stored.
        UserAgent.reset();
    }

    public String getDefaultQuality() {
        if (defaultQuality == null) {
            // Falls back to "quality_last" when nothing has been stored yet.
            defaultQuality = SharedPreferencesUtils.getString("settings_quality_default", "quality_last");
        }
        return defaultQuality;
    }

    public String getPlayerAspect() {
        if (playerAspect == null) {
            // Falls back to "16:9" when nothing has been stored yet.
            playerAspect = SharedPreferencesUtils.getString("player_aspect", "16:9");
        }
        return playerAspect;
    }

    public boolean isPlayerOld() {
        if (playerOld == null) {
            playerOld = SharedPreferencesUtils.getBoolean("settings_player_old", false);
        }
        return playerOld;
    }

    public boolean isAutoStartEnabled() {
        if (autoStartEnabled == null) {
            autoStartEnabled = SharedPreferencesUtils.getBoolean("settings_auto_start_enabled", false);
        }
        return autoStartEnabled;
    }

    public int getParentalControl() {
        if (parentalControl == null) {
            // Falls back to 0 when nothing has been stored yet.
            parentalControl = SharedPreferencesUtils.getInt("settings_parental_control", 0);
        }
        return parentalControl;
    }

    public void setParentalControl(int mode) {
        parentalControl = mode;
        // The local preference is written on the next line whatever the remote save reports; the
        // callback only logs the result.
        AuthManager.getInstance().setParentalControls(parentalControl, saveCallback);
        SharedPreferencesUtils.putInt("settings_parental_control", parentalControl);
    }

    /**
     * Only logs the outcome; an error does not undo the value already cached and stored by
     * setParentalControl.
     */
    AuthManager.AuthCallback saveCallback = new AuthManager.AuthCallback() {
        @Override
        public void onSuccess() {
            AppLog.verbose(logTag, "Success saving parental controls age limit.");
        }

        @Override
        public void onError(int errorCode, Object data) {
            AppLog.info(logTag, "An error occurred during saving parental controls age limit.");
        }
    };

    /**
     * True when auto start is on, or when getMobileGeneration returns zero or less; for example,
     * with auto start off, 0 gives true and 4 gives false.
     */
    public boolean isAgeRestrictionBypassed() {
        if (isAutoStartEnabled()) return true;
        return (NetworkUtils.getMobileGeneration() <= 0);
    }
}
