/*
 * Callbacks telling a listener which player settings screen opened, or that settings closed.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.Settings;

public interface PlayerSettingsListener {

    void onMainSettingsOpened();
    void onSettingsClosed();
    void onIndicatorSettingsOpened();
    void onOrderSettingsOpened();
}
