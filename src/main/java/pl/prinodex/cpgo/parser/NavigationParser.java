/*
 * Reads a navigation object into a Navigation. MediaDefParser and FilterParser call it on their
 * shared parser, and it takes no string of its own. Banner images, collections, filter lists and
 * filters each go to a helper reader. Filters found inside them can hold a treeNavigation that
 * calls readNavigation again, so nesting is followed recursively. readNavigation expects the
 * parser on START_OBJECT and returns on the matching END_OBJECT.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Navigation;

public class NavigationParser {

    public static Navigation readNavigation(JsonParser jp) throws IOException {
        Navigation navigation = new Navigation();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            if (fieldName.equals("thumbnails")) {
                navigation.bannerImages = ImageSizeListParser.parseImageSizes(jp);
            } else if (fieldName.equals("collections")) {
                navigation.collections = readCollections(jp);
            } else if (fieldName.equals("filter_lists") || fieldName.equalsIgnoreCase("filterLists")) {
                navigation.filterLists = FlatNavigationParser.readFilterLists(jp);
            } else if (fieldName.equals("filters")) {
                navigation.filters = FilterParser.readUniqueFilters(jp);
            } else {
                jp.skipChildren();
            }
        }
        return navigation;
    }

    /**
     * Expects the parser on START_ARRAY; each element object becomes one Collection, which is
     * added even when the object is empty.
     */
    private static List<Collection> readCollections(JsonParser jp) throws IOException {
        List<Collection> collections = new ArrayList<>();
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            Collection collection = new Collection();
            while (jp.nextToken() != JsonToken.END_OBJECT) {

                String fieldName = jp.getCurrentName();
                jp.nextToken();
                switch (fieldName) {
                    case "name":
                        collection.type = jp.getText();
                        break;
                    case "type":
                        collection.id = jp.getText();
                        break;
                    case "value":
                        collection.key = jp.getText();
                        break;
                    case "contentTotal":
                        // A non-numeric contentTotal gives 0, and a string such as "12" gives 12.
                        collection.count = jp.getValueAsInt();
                        break;
                    case "default":
                        collection.selected = jp.getValueAsBoolean();
                        break;
                    default:
                        jp.skipChildren();
                }
            }
            collections.add(collection);
        }
        return collections;
    }
}
