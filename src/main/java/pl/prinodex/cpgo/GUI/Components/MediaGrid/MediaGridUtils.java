/*
 * Static helpers for the media grid: the extra tab list given to CollectionsLoader.setSections, a
 * process-wide set of registered integer ids, span pairs chosen by device type and layout, and
 * equality checks for collections and filter lists. A span pair holds the portrait column count
 * first and the landscape count second, and getSpanCount picks one by the current orientation.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.prinodex.cpgo.GUI.Fragments.Sections.PacketsFragment;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class MediaGridUtils {

    /**
     * Static and shared by all callers for the life of the process; nothing here removes entries.
     */
    private static Set<Integer> registeredIds = new HashSet<>();

    public static ArrayList<Pair<Pair<String, Fragment>, Integer>> createTabs(Context context) {
        ArrayList<Pair<Pair<String, Fragment>, Integer>> result = new ArrayList<>();

        PacketsFragment packetFragment = new PacketsFragment();
        // Placed as POS_MIDDLE, so CollectionsLoader appends it after any bottom-placed sections.
        result.add(new Pair<>(new Pair<>(context.getResources().getString(R.string.title_packets), (Fragment) packetFragment), CollectionsLoader.POS_MIDDLE));

        return result;
    }

    public static void addIdFromString(String stringValue) {
        int id = -1;
        try {
            id = Integer.parseInt(stringValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Non-numeric strings, which print a stack trace, and negative values are ignored: "12"
        // adds 12, while "-3" and "abc" add nothing.
        if (id >= 0) {
            addId(id);
        }
    }

    public static void addId(int id) {
        registeredIds.add(id);
    }

    public static boolean containsId(int id) {
        return registeredIds.contains(id);
    }


    public static Pair<Integer, Integer> layoutForMode(boolean largeLayout) {
        // A bigItemPosition of -1 never matches, so no item gets the reduced span.
        return MediaGridUtils.computeSpans(0, largeLayout, -1);
    }

    public static Pair<Integer, Integer> layoutWithBigItem(boolean largeLayout) {
        // Position and big-item position are both 0, so on a tablet without the large layout the
        // landscape value is 2 instead of 3.
        return MediaGridUtils.computeSpans(0, largeLayout, 0);
    }

    /**
     * Returns (line_span, box_span): tablet large (3,5), tablet normal (2,3), or (2,2) when
     * position equals a non-negative bigItemPosition, phone large (2,1), phone normal (1,1).
     */
    public static Pair<Integer, Integer> computeSpans(int position, boolean largeLayout, int bigItemPosition) {
        int line_span = 2;
        int box_span = 1;
        boolean isTablet = ScreenUtils.isTablet();
        if (isTablet) {
            if (largeLayout) {
                line_span = 3;
                box_span = 5;
            } else {
                box_span = 3;
                if (position == bigItemPosition) {
                    if (bigItemPosition >= 0)
                        box_span = 2;
                }
            }
        } else {
            if (largeLayout) {
                line_span = 2;
                box_span = 1;
            } else {
                line_span = 1;
                box_span = 1;
            }
        }

        return new Pair<>(line_span, box_span);
    }

    /**
     * Landscape uses the second value and portrait the first; for example, (2,3) gives 3 columns
     * in landscape.
     */
    public static int getSpanCount(Pair<Integer, Integer> spans) {
        if (ScreenUtils.isLandscape())
            return spans.second;

        return spans.first;
    }

    public static int getSpanCountFor(boolean large) {
        return getSpanCount(layoutForMode(large));
    }

    /**
     * Returns the first non-null collection marked selected, or null when there is none or the
     * list is null.
     */
    public static Collection findDefaultCollection(List<Collection> collections) {
        if (collections != null) {
            for (int i = 0; i < collections.size(); i++) {
                if ((collections.get(i) != null) && (collections.get(i).selected))
                    return collections.get(i);
            }
        }

        return null;
    }

    /**
     * Two collections match when both are null or their types are equal, with two null types
     * counting as equal; other fields are ignored.
     */
    public static boolean isSameCollection(Collection col1, Collection col2) {
        if ((col1 == null) && (col2 == null))
            return true;

        if ((col1 == null) || (col2 == null))
            return false;

        if (col1.type != null) {
            if (!col1.type.equals(col2.type))
                return false;
        } else {
            if (col2.type != null)
                return false;
        }

        return true;
    }

    /**
     * Two lists match when both are null, or they have the same length and each pair at the same
     * position is either both null or has equal values, with two null values counting as equal.
     * Order matters, and other Filter fields are ignored.
     */
    public static boolean isSameFilterList(ArrayList<Filter> filter1, ArrayList<Filter> filter2) {
        if ((filter1 == null) && (filter2 == null))
            return true;

        if ((filter1 == null) || (filter2 == null))
            return false;

        if (filter1.size() != filter2.size())
            return false;
        Filter ft1;
        Filter ft2;
        for (int i = 0; i < filter1.size(); i++) {
            ft1 = filter1.get(i);
            ft2 = filter2.get(i);
            if ((ft1 == null) && (ft2 == null))
                continue;
            if ((ft1 == null) || (ft2 == null)) {
                return false;
            }
            if (ft1.value != null) {
                if (!ft1.value.equals(ft2.value))
                    return false;
            } else {
                if (ft2.value != null)
                    return false;
            }
        }

        return true;
    }

}
