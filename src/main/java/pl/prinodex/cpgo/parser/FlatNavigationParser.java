/*
 * Parses a JSON object whose filter_lists array holds named groups of filters into a
 * FlatNavigation. parseFlatNavigation steps onto the root object, readFlatNavigation picks out
 * filter_lists, and readFilterLists builds one Navigation.FilterList per element. Each list's
 * filters are de-duplicated by FilterParser.readUniqueFilters. NavigationParser also calls
 * readFilterLists on a shared parser, so it must start on START_ARRAY and stop on the matching
 * END_ARRAY.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.FlatNavigation;
import pl.prinodex.cpgo.Media.Navigation;

public class FlatNavigationParser {

    public static FlatNavigation parseFlatNavigation(String json) throws Exception {
        JsonFactory f = new JsonFactory();
        JsonParser jp = null;
        try {
            jp = f.createParser(json);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // points to the first token in the document
            jp.nextToken();
            return readFlatNavigation(jp);
        }
        finally {
            if (jp != null && !jp.isClosed())
                jp.close();
        }
    }

    public static FlatNavigation readFlatNavigation(JsonParser jp) throws IOException {

        FlatNavigation flatNavigation = new FlatNavigation();

        // Other root fields are skipped, so filterLists is left as it is when filter_lists is
        // absent.
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            if (fieldName.equals("filter_lists")) {
                flatNavigation.filterLists = readFilterLists(jp);
            }
            else {
                jp.skipChildren();
            }
        }

        return flatNavigation;
    }

    public static List<Navigation.FilterList> readFilterLists(JsonParser jp) throws IOException {
        List<Navigation.FilterList> filterLists = new ArrayList<Navigation.FilterList>();

        // BEGIN FILTER LISTS
        while (jp.nextToken() != JsonToken.END_ARRAY) {

            Navigation.FilterList filterList = new Navigation.FilterList();

            // BEGIN FILTER LIST
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String filterListFieldName = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                if (filterListFieldName.equals("name")) {
                    filterList.name = jp.getText();
                }
                else if (filterListFieldName.equals("filters")) {
                    // De-duplication works per list, so the same filter name may appear in two
                    // different lists.
                    filterList.filters = FilterParser.readUniqueFilters(jp);
                }
                else {
                    jp.skipChildren();
                }
            }
            // Each element is added even when it had neither a name nor filters.
            filterLists.add(filterList);
        }

        return filterLists;
    }
}
