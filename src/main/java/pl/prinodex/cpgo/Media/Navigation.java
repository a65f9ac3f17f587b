/*
 * Holds navigation data for a media entry: banner images, collections, filters and named filter
 * lists.
 */
package pl.prinodex.cpgo.Media;

import java.io.Serializable;
import java.util.List;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;

public class Navigation {
    public ThumbnailCache bannerImages;
    public List<Collection> collections;
    public List<Filter> filters;
    public List<FilterList> filterLists;

    /**
     * Returns the first collection whose selected flag is set, or null when the list is null,
     * empty or has none selected.
     */
    public Collection getDefaultCollection() {
        if (collections != null && collections.size() > 0) {
            for (Collection collection : collections) {
                if (collection.selected) {
                    return collection;
                }
            }
        }
        return null;
    }

    public static class FilterList implements Serializable {
        public String name;
        public List<Filter> filters;

        @Override
        public boolean equals(Object obj) {
            // Equal by name only. This list's name must be non-null, and a null or non-FilterList
            // argument gives false.
            if (obj instanceof FilterList) {
                FilterList filterList = (FilterList) obj;
                return name.equals(filterList.name);
            }
            return false;
        }
    }

}
