/*
 * Callback for being told which SettingsItem was clicked.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.Settings;

public interface SettingsSelectionListener {
    void onItemClick(SettingsItem item);
}
