/*
 * Reads and writes the user's selected kids age groups, stored as one FilterContainer under the
 * "filters" preference key, and resolves group names against the age groups in ConfigurationCache.
 * Names are matched case-insensitively. Sorting and joining follow the order of the cached groups,
 * not the order in which groups were saved.
 */
package pl.prinodex.cpgo.Session.Management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.prinodex.cpgo.Media.FilterContainer;
import pl.prinodex.cpgo.Media.KidsMode;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;

// utils related to kids filters
public class KidsFilters {

    /**
     * Returns null both when nothing is stored and when the stored container has no list.
     */
    public static ArrayList<KidsMode.AgeGroup> loadFilters() {
        FilterContainer container = (FilterContainer) SharedPreferencesUtils.getObject("filters", FilterContainer.class);
        return container != null && container.getFilters() != null ? container.getFilters() : null;
    }

    /**
     * A null name matches nothing, because equalsIgnoreCase(null) is false.
     */
    public static boolean containsAgeGroup(String name, List<KidsMode.AgeGroup> all) {
        if (all == null || all.size() <= 0) {
            return false;
        }
        for (KidsMode.AgeGroup group : all) {
            if (group != null && group.name != null && group.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public static KidsMode.AgeGroup findAgeGroup(String name) {
        for (KidsMode.AgeGroup cur : ConfigurationCache.getInstance().getAgeGroups()) {
            if (cur.name.equalsIgnoreCase(name)) {
                return cur;
            }
        }
        return null;
    }

    /**
     * Replaces the whole stored selection with a one-element list; if several cached groups share
     * the name the last one is kept, and if none matches the list holds a single null.
     */
    public static void saveSingleFilter(String filterName) {
        KidsMode.AgeGroup selectedGroup = null;
        for (KidsMode.AgeGroup cur : ConfigurationCache.getInstance().getAgeGroups()) {
            if (cur.name.equalsIgnoreCase(filterName)) {
                selectedGroup = cur;
            }
        }
        ArrayList<KidsMode.AgeGroup> selection = new ArrayList<KidsMode.AgeGroup>();
        selection.add(selectedGroup);
        SharedPreferencesUtils.putObject("filters", new FilterContainer(selection));
    }

    public static void saveFilters(ArrayList<KidsMode.AgeGroup> ageGroups) {
        // An empty selection is stored as null, so loadFilters() then returns null rather than an
        // empty list.
        if (ageGroups == null || ageGroups.size() == 0) {
            //to remove selected filter from preferences
            SharedPreferencesUtils.putObject("filters", (Object) null);
        } else {
            SharedPreferencesUtils.putObject("filters", new FilterContainer(ageGroups));
        }
    }

    public static boolean hasFilter(String filterName) {
        return (loadFilters() != null && loadFilters().contains(KidsFilters.findAgeGroup(filterName)));
    }

    /**
     * Sorts the given list in place and returns that same list; a group missing from order has
     * index -1 and moves to the front, e.g. with order [A, B, C] the list [C, X, A] becomes [X, A,
     * C].
     */
    public static List<KidsMode.AgeGroup> sortByOrder(List<KidsMode.AgeGroup> list, final List<KidsMode.AgeGroup> order) {
        Collections.sort(list, new Comparator<KidsMode.AgeGroup>() {
            @Override
            public int compare(KidsMode.AgeGroup a, KidsMode.AgeGroup b) {
                return order.indexOf(a) - order.indexOf(b);
            }
        });
        return list;
    }

    /**
     * With stored groups B and A and cached order A, B the result is "A, B"; with nothing stored
     * it is an empty string.
     */
    public static String joinFilterNames() {
        String result = "";
        ArrayList<KidsMode.AgeGroup> filters = KidsFilters.loadFilters();
        List<KidsMode.AgeGroup> groups = ConfigurationCache.getInstance().getAgeGroups();
        if (filters == null) {
            return result;
        }
        // The cast holds because sortByOrder returns the very ArrayList it was given.
        filters = (ArrayList<KidsMode.AgeGroup>) sortByOrder(filters, groups);

        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i) != null)
                result += filters.get(i).name + (i < filters.size() - 1 ? ", " : "");
        }

        return result;
    }

    public static ArrayList<String> getFilterTags() {
        ArrayList<String> filterTags = new ArrayList<>();
        ArrayList<KidsMode.AgeGroup> filters = KidsFilters.loadFilters();
        if (filters == null) {
            return filterTags;
        }

        for (KidsMode.AgeGroup ageGroup : filters) {
            // Only the first tag of each group is collected; groups with no tags add nothing, and
            // a null group in the stored list is skipped.
            if (ageGroup != null && ageGroup.tags != null && !ageGroup.tags.isEmpty()) {
                filterTags.add(ageGroup.tags.get(0));
            }
        }
        return filterTags;
    }

}
