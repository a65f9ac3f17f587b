/*
 * Holds one navigation drawer entry: a fixed title, the click listener given at construction for
 * callers to attach to its view, and a selected flag that starts false and can change later.
 */
package pl.prinodex.cpgo.GUI.NavigationDrawer;

import android.view.View;

public class NavigationDrawerItem {
    private String title;
    private boolean selected = false;
    private View.OnClickListener clickListener;


    public NavigationDrawerItem(String title, View.OnClickListener clickListener) {
        this.title = title;
        this.clickListener = clickListener;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getTitle() {
        return title;
    }
}
