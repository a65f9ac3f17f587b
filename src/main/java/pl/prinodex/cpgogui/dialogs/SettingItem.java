/*
 * Wraps a PlayerControls.SettingItem as a DialogItem so it can fill the settings dialog's main
 * list; the wrapped object is held by reference.
 */
package pl.prinodex.cpgogui.dialogs;

import pl.prinodex.config.PlayerControls;

public class SettingItem extends DialogItem {
    PlayerControls.SettingItem item;

    public SettingItem(PlayerControls.SettingItem item) {
        this.item = item;
    }

    public PlayerControls.SettingItem getItem() {
        return item;
    }

    public void setItem(PlayerControls.SettingItem item) {
        this.item = item;
    }
}
