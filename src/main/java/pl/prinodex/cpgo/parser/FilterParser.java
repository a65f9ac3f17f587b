/*
 * Reads filter definitions from JSON into Filter objects. parseFilters opens a streaming parser,
 * and readFilters looks in the root object for the filters array, which readUniqueFilters turns
 * into a list with one entry per case-insensitive name. A filter's treeNavigation object goes to
 * NavigationParser.readNavigation on the same parser, and that can reach readUniqueFilters again,
 * so nested filters are read recursively. readFilter reads a single object in the same way but
 * keeps the text untrimmed and does no de-duplication.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.Filter;

public class FilterParser {
    public static List<Filter> parseFilters(String json) throws IOException {

        JsonFactory f = new JsonFactory();
        JsonParser jp = null;
        try {
            jp = f.createParser(json);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // points to the first token in the document
            jp.nextToken();
            return readFilters(jp);
        }
        finally {
            if (jp != null && !jp.isClosed())
                jp.close();
        }
    }

    public static List<Filter> readFilters(JsonParser jp) throws IOException {
        // Returns as soon as the filters array is read, leaving the parser on that array's
        // END_ARRAY, so the rest of the root object is not read. Returns null when the root object
        // has no filters field.
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            if (fieldName.equals("filters")) {
                return readUniqueFilters(jp);
            }
            else {
                jp.skipChildren();
            }
        }
        return null;
    }

    /**
     * Expects the parser on the array's START_ARRAY and leaves it on the matching END_ARRAY; name,
     * type and value text are trimmed before they are stored.
     */
    public static List<Filter> readUniqueFilters(JsonParser jp) throws IOException {
        List<Filter> filterList = new ArrayList<Filter>();
        List<String> filterKeysList = new ArrayList<String>();

        // BEGIN FILTERS
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            Filter f = new Filter();

            // BEGIN FILTER
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String filterFiledName = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                switch (filterFiledName) {
                    case "name":
                        f.name = jp.getText().trim();
                        break;
                    case "type":
                        f.code = jp.getText().trim();
                        break;
                    case "value":
                        f.value = jp.getText().trim();
                        break;
                    case "treeNavigation":
                        f.navigation = NavigationParser.readNavigation(jp);
                        break;
                    default:
                        jp.skipChildren();
                }
            }
            // keep only the first filter of each name, compared case-insensitively
            if (!filterKeysList.contains(f.name.toLowerCase())) {
                filterKeysList.add(f.name.toLowerCase());
                filterList.add(f);
            }
        }
        return filterList;
    }

    /**
     * Expects the parser on the filter's START_OBJECT and returns on the matching END_OBJECT.
     */
    public static Filter readFilter(JsonParser jp) throws IOException
    {
        Filter f = new Filter();
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            switch (fieldName) {
                case "name":
                    f.name = jp.getText();
                    break;
                case "type":
                    f.code = jp.getText();
                    break;
                case "value":
                    f.value = jp.getText();
                    break;
                case "treeNavigation":
                    f.navigation = NavigationParser.readNavigation(jp);
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return f;
    }

}
