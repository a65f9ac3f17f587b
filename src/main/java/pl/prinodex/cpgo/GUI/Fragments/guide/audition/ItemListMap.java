/*
 * Holds one row's guide items as a list per string key, one key for each column.
 */
package pl.prinodex.cpgo.GUI.Fragments.guide.audition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.prinodex.cpgo.GUI.Fragments.TvGuide.GuideItem;

public class ItemListMap {
    protected HashMap<String, List<GuideItem>> itemsByKey = new HashMap<String, List<GuideItem>>();

    public void setItems(String key, List<GuideItem> items) {
        itemsByKey.put(key, items);
    }

    /**
     * Adds the item only if the key's list does not already contain an equal item, so adding it
     * twice leaves one copy.
     */
    public void addItem(String key, GuideItem item) {
        List<GuideItem> items = itemsByKey.get(key);
        if (items == null)
            items = new ArrayList<GuideItem>();
        if (!items.contains(item))
            items.add(item);
        // Needed when the list was just created, so that it gets stored under the key.
        itemsByKey.put(key, items);
    }

    /**
     * Returns null for a key that was never set, which fillColumns treats like an empty list.
     */
    public List<GuideItem> getItems(String key) {
        return itemsByKey.get(key);
    }
}
