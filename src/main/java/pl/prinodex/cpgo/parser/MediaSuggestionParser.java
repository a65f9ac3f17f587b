/*
 * Turns a JSON response string into a list of MediaSuggestion objects, taking only the top-level
 * results array and skipping every other root field. parseResults owns the parser and closes it in
 * its finally block. parseSuggestionList, parseSuggestion and parseIds each carry on along that
 * same stream. Each must be called with the parser on the opening token of the structure it reads,
 * and each returns with the parser on that structure's closing token.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.MediaSuggestion;

public class MediaSuggestionParser {
    public static List<MediaSuggestion> parseResults(String resultsJSONString) throws Exception {
        JsonFactory f = new JsonFactory();
        JsonParser jp = null;
        List<MediaSuggestion> suggestionList = null;

        try {
            jp = f.createParser(resultsJSONString);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // Moves onto the first token, the start of the root object, so the loop below reads
            // the root's field names.
            jp.nextToken();

            while(jp.nextToken()!= JsonToken.END_OBJECT) {
                String field = jp.getCurrentName();
                jp.nextToken();
                switch (field) {
                    case "results":
                        suggestionList = parseSuggestionList(jp);
                        break;
                    default:
                        jp.skipChildren();
                        break;
                }
            }
        } finally {
            if (jp != null && !jp.isClosed()) {
                jp.close();
            }
        }
        // This is null when the root object has no results field.
        return suggestionList;
    }

    public static List<MediaSuggestion> parseSuggestionList(JsonParser jp) throws Exception {
        List<MediaSuggestion> suggestions = new ArrayList<>();
        // Each token here is an element's START_OBJECT, which parseSuggestion consumes up to its
        // END_OBJECT.
        while(jp.nextToken() != JsonToken.END_ARRAY) {
            suggestions.add(parseSuggestion(jp));
        }
        return suggestions;
    }


    public static MediaSuggestion parseSuggestion(JsonParser jp) throws Exception {
        MediaSuggestion suggestion = new MediaSuggestion();
        while(jp.nextToken() != JsonToken.END_OBJECT ) {
            // fields for suggestion
            String field = jp.getCurrentName();
            // Steps onto the value. For unknown fields, skipChildren then jumps past a whole
            // nested object or array, while a scalar needs no skipping.
            jp.nextToken();
            switch (field) {
                case "title":
                    suggestion.text = jp.getValueAsString();
                    break;
                case "objectId":
                    // parseIds fills mediaId and cpid from the nested objectId, overwriting any
                    // earlier values.
                    parseIds(jp, suggestion);
                    break;
                default:
                    jp.skipChildren();
                    break;
            }
        }
        return suggestion;
    }

    // objectId
    public static void parseIds(JsonParser jp, MediaSuggestion suggestion) throws Exception {
        while(jp.nextToken() != JsonToken.END_OBJECT ) {
            // fields of objectId
            String field = jp.getCurrentName();
            jp.nextToken();
            switch (field) {
                case "id":
                    suggestion.mediaId = jp.getValueAsString();
                    break;
                case "cpid":
                    // Jackson's getValueAsInt gives 0 when the value cannot be read as an int.
                    suggestion.cpid = jp.getValueAsInt();
                    break;
                default:
                    jp.skipChildren();
                    break;
            }
        }
    }
}
