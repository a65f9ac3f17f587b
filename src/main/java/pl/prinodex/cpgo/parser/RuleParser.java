/*
 * Parses a JSON array of rule objects into an ArrayList of Rule with Jackson's streaming parser.
 * parse opens the parser on the string and steps onto the root array, parseRules walks its
 * elements, and parseRule reads one object, calling parseRuleSource for each entry of its
 * "sources" array. Each method starts on the START token of its value and ends on the matching END
 * token; unknown keys are skipped whole.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

import pl.prinodex.cpgo.Media.Rule;

public class RuleParser {

    /**
     * The root value must be an array of objects; "[]" gives an empty list, and the parser is
     * closed in the finally block on success or failure.
     */
    public static ArrayList<Rule> parse(String jsonString) throws IOException {

        JsonParser jp = null;
        ArrayList<Rule> result;
        JsonFactory factory = new JsonFactory();

        try {
            jp = factory.createParser(jsonString);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

            // Moves onto the root START_ARRAY so that parseRules' first nextToken reaches the
            // first element or END_ARRAY.
            jp.nextToken();
            result = parseRules(jp);
        } finally {
            if (jp != null && !jp.isClosed())
                jp.close();
        }
        return result;
    }



    private static ArrayList<Rule> parseRules(JsonParser jp) throws IOException {

        ArrayList<Rule> result = new ArrayList<>();

        // Each pass lands on one element's START_OBJECT, and parseRule returns on that element's
        // END_OBJECT.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            result.add(parseRule(jp));
        }

        return result;
    }



    /**
     * Public so a caller already holding a parser on a rule object's START_OBJECT can read a
     * single rule.
     */
    public static Rule parseRule(JsonParser jp) throws IOException {

        Rule result = new Rule();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "id":
                    // getValueAsInt gives 3 for 3 or "3" and 0 for a value it cannot convert.
                    result.setId(jp.getValueAsInt());
                    break;
                case "name":
                    result.setName(jp.getValueAsString());
                    break;
                case "type":
                    result.setType(jp.getValueAsString());
                    break;
                case "description":
                    result.setDescription(jp.getValueAsString());
                    break;
                case "agreeDescription":
                    result.setAgreeDescription(jp.getValueAsString());
                    break;
                case "sources":
                    // Each source object is appended to the list getSources returns, keeping array
                    // order.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        result.getSources().add(parseRuleSource(jp));
                    }
                    break;
                default:
                    jp.skipChildren();
            }
        }

        return result;
    }



    /**
     * Entered on a source object's START_OBJECT; only "url" and "type" are kept.
     */
    private static Rule.RuleSource parseRuleSource(JsonParser jp) throws IOException {
        Rule.RuleSource result = new Rule.RuleSource();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "url":
                    result.setUrl(jp.getValueAsString());
                    break;
                case "type":
                    result.setType(jp.getValueAsString());
                    break;
                default:
                    jp.skipChildren();
            }
        }

        return result;
    }
}
