/*
 * Holds the filter lists of a flat navigation response.
 */
package pl.prinodex.cpgo.Media;

import java.util.List;

public class FlatNavigation {

    public List<Navigation.FilterList> filterLists;
}
