/*
 * Turns a JSON category-content response into a CategoryContent. The String entry point opens a
 * Jackson streaming parser, steps onto the root object and hands it to the JsonParser overload.
 * That overload copies the paging counters and passes the results array and navigation blocks to
 * MediaDefParser and NavigationParser.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.CategoryContent;
import pl.prinodex.cpgo.Media.MediaDef;

public class CategoryContentParser {

    /**
     * The parser is closed in finally whether parsing returns or throws, and the isClosed check
     * avoids closing it a second time; AUTO_CLOSE_SOURCE makes that close also close the reader
     * built over the string.
     */
    public static CategoryContent parse(String content) throws IOException {
        JsonParser parser = null;
        try {
            JsonFactory jsonFactory = new JsonFactory();
            parser = jsonFactory.createParser(content);
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // The first token is taken to be the root START_OBJECT without checking it, because
            // the overload below expects to be positioned there.
            parser.nextToken(); // START_OBJECT

            return parse(parser);

        } finally {
            if(parser != null && !parser.isClosed())
                parser.close();
        }
    }

    public static CategoryContent parse(JsonParser parser) throws IOException {
        CategoryContent category = new CategoryContent();

        // Each pass starts on a FIELD_NAME and then moves onto its value, so every case begins on
        // the value's first token; the loop ends at the root's END_OBJECT.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case "count" : {
                    category.count = parser.getValueAsInt();
                    break;
                }
                case "total" : {
                    // The "total" value is stored in the limit field.
                    category.limit = parser.getValueAsInt();
                    break;
                }
                case "offset" : {
                    category.offset = parser.getValueAsInt();
                    break;
                }

                case "results" : {
                    category.results = parseMediaDefs(parser);
                    break;
                }

                // Both spellings of the key fill the same field, so if both appear the one read
                // later wins.
                case "treeNavigation" :
                case "tree_navigation" : {
                    category.navigation = NavigationParser.readNavigation(parser);
                    break;
                }

                case "flatNavigation" : {
                    category.sortNavigation = NavigationParser.readNavigation(parser);
                    break;
                }

                // Skips the whole value of an unknown key, so a nested object or array is not read
                // as fields of this object.
                default: parser.skipChildren();
            }
        }
        return category;
    }

    /**
     * Expects the parser on the results array's START_ARRAY, and each nextToken moves onto the
     * next element. Null MediaDefs are dropped, so an array of three elements where one yields
     * null gives a list of two.
     */
    public static List<MediaDef> parseMediaDefs (JsonParser parser) throws IOException {

        List<MediaDef> mediaDefs = new ArrayList<>();

        while (parser.nextToken() != JsonToken.END_ARRAY) {
            MediaDef mediaDef = MediaDefParser.readMediaDef(parser);
            if(mediaDef != null)
                mediaDefs.add(mediaDef);
        }
        return mediaDefs;
    }
}
