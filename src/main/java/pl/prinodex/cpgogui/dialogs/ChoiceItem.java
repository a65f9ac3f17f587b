/*
 * Data for one option row: a title, an optional subtitle and a selected flag. The two-argument
 * constructor leaves the subtitle null, and the settings dialog passes the title on as the chosen
 * option value.
 */
package pl.prinodex.cpgogui.dialogs;

public class ChoiceItem extends DialogItem {
    protected String title;
    protected String subtitle;
    protected boolean selected;

    public ChoiceItem() {
        super();
    }

    public ChoiceItem(String title, boolean selected) {
        super();
        this.title = title;
        this.selected = selected;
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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
