/*
 * Carries the data for one row of the player settings list: title, subtitle, a checked flag, a
 * type and a value. The type tells the fragment how to draw the row and what a click does. Every
 * field can be changed through its setter after construction.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.Settings;

public class SettingsItem {

    protected String title;
    protected String subtitle;
    protected boolean checked;
    protected ItemType type;
    /**
     * For SUBCATEGORY rows the fragment passes this, not the title, to openSubcategory on click.
     */
    protected String value;

    public SettingsItem(String title, String subtitle, boolean checked, ItemType type, String value) {
        this.title = title;
        this.subtitle = subtitle;
        this.checked = checked;
        this.type = type;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * MAIN rows open another list. SUBCATEGORY rows are reported as selected and show a check mark
     * when checked.
     */
    public enum ItemType {
        MAIN, SUBCATEGORY;
    }
}
