/*
 * Models a navigation drawer section that may group NavigationDrawerItem children under a title,
 * with its own click listener and expanded and selected flags that both start false. Whether it is
 * expandable is fixed at construction. The child list can be replaced through setChildren, which
 * keeps a cached hasChildren flag in step with it. Child lookups tolerate a null list.
 */
package pl.prinodex.cpgo.GUI.NavigationDrawer;

import android.view.View;

import java.util.ArrayList;

public class NavigationDrawerSection {
    private boolean expanded = false;
    private boolean selected = false;
    private String title;
    /**
     * Cached answer for hasChildren, set only by setChildren.
     */
    private boolean hasChildren = false;
    private boolean expandable;
    ArrayList<NavigationDrawerItem> children;
    private View.OnClickListener clickListener;

    public NavigationDrawerSection(String title, ArrayList<NavigationDrawerItem> children, boolean expandable, View.OnClickListener clickListener) {
        this.title = title;
        this.expandable = expandable;
        this.clickListener = clickListener;
        setChildren(children);
    }

    /**
     * Null and empty lists both count as no children. The flag is only recomputed here, so items
     * added to or removed from the same list afterwards do not change what hasChildren reports.
     */
    public void setChildren(ArrayList<NavigationDrawerItem> children) {
        this.children = children;
        if (children == null || children.isEmpty()) {
            hasChildren = false;
        } else {
            hasChildren = true;
        }
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
    public String getTitle() {
        return title;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public boolean isExpandable() {
        return expandable;
    }

    /**
     * Returns null instead of throwing when the list is null or the position is past its end, so
     * position 3 in a list of 3 gives null. Negative positions are not checked here.
     */
    public NavigationDrawerItem getChild(int childPosition) {
        if (children != null && children.size() > childPosition) {
            return children.get(childPosition);
        } else {
            return null;
        }
    }

    public int getChildCount() {
        if (children != null) {
            return children.size();
        } else {
            return 0;
        }
    }
}
