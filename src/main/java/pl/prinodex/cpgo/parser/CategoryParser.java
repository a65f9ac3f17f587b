/*
 * Turns category JSON into Category objects by reading each object through
 * MediaDefParser.readMediaDef and wrapping the result. parse handles a single object and returns
 * null when readMediaDef returns null. parseAll walks a top-level array and drops the elements for
 * which readMediaDef returns null.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.Category;
import pl.prinodex.cpgo.Media.MediaDef;

/**
 * Jackson Streaming API parser
 */
public class CategoryParser {

    public static Category parse(String text) throws IOException {
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jParser = null;
        try {
            jParser = jsonFactory.createParser(text);
            jParser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            jParser.nextToken();
            MediaDef def = MediaDefParser.readMediaDef(jParser);
            if (def != null) {
                return new Category(def);
            }
        } finally {
            if (jParser != null && !jParser.isClosed()) {
                jParser.close();
            }
        }
        return null;
    }

    public static List<Category> parseAll(String text) throws Exception {
        List<Category> list = new ArrayList<>();
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jParser = null;
        try {
            jParser = jsonFactory.createParser(text);
            jParser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // The first token is the array's START_ARRAY, and each loop step then moves onto the
            // next element's START_OBJECT, so the loop relies on readMediaDef leaving the parser
            // on that element's END_OBJECT.
            jParser.nextToken();
            while (jParser.nextToken() != JsonToken.END_ARRAY) {
                MediaDef def = MediaDefParser.readMediaDef(jParser);
                if (def != null) {
                    list.add(new Category(def));
                }
            }
        } finally {
            if (jParser != null && !jParser.isClosed()) {
                jParser.close();
            }
        }
        // An empty array yields an empty list, not null.
        return list;
    }
}
