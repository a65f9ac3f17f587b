/*
 * Reads JSON with the Jackson streaming parser, token by token, into AdvertBreak, MediaLinks and
 * Rendition objects. parseResponse creates the parser from a string, steps onto the top-level
 * object and walks its fields, handing a nested data object to parseError. parseKeyValue and
 * parseProviderRef each read one object from a parser supplied by the caller. Every reader expects
 * the parser on the object's START_OBJECT and consumes tokens up to its matching END_OBJECT, so a
 * caller can continue right after that object.
 */
package pl.prinodex.advert.response;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import pl.prinodex.adapter.advert.AdvertBreak;
import pl.prinodex.adapter.advert.MediaLinks;
import pl.prinodex.adapter.advert.Rendition;

public class ApiResponseParser
{

    public static MediaLinks parseKeyValue(JsonParser parser) throws JsonParseException, IOException
    {
        MediaLinks links = new MediaLinks();
        // Each pass reads the field name, and the following nextToken moves onto that field's
        // value.
        while (parser.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldname = parser.getCurrentName();
            parser.nextToken();

            switch (fieldname)
            {
                case "name":
                    links.name = parser.getText();
                    break;

                case "value":
                    links.value = parser.getValueAsString();
                    break;

                default:
                    // skipChildren jumps past a nested object or array to its closing token and
                    // does nothing for a scalar, keeping the loop aligned on field names.
                    parser.skipChildren();
                    break;
            }
        }

        return links;
    }

    public static Rendition parseProviderRef(JsonParser parser) throws IOException
    {
        Rendition rendition = new Rendition();
        while (parser.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldname = parser.getCurrentName();
            parser.nextToken();

            switch (fieldname)
            {
                case "id":
                    rendition.id = parser.getText();
                    break;

                case "cpid":
                    // getValueAsInt converts text like "42" to 42 and yields 0 for a value it
                    // cannot convert, such as null or "abc".
                    rendition.cpid = parser.getValueAsInt();
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }

        return rendition;
    }

    public static AdvertBreak parseResponse(String value) throws IOException
    {
        JsonFactory factory = new JsonFactory();
        JsonParser parser = null;

        try
        {
            parser = factory.createParser(value);
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // Moves onto the outer START_OBJECT so the loop below begins at its first field.
            parser.nextToken();

            AdvertBreak advertBreak = new AdvertBreak();
            while (parser.nextToken() != JsonToken.END_OBJECT)
            {
                String fieldname = parser.getCurrentName();
                parser.nextToken();

                switch (fieldname) {
                    case "message":
                        advertBreak.setLabel(parser.getValueAsString());
                        break;

                    case "data":
                        // Only an object under data is read as a BreakTag; an array or scalar
                        // there is skipped and setTag is never called.
                        if (parser.getCurrentToken() == JsonToken.START_OBJECT)
                        {
                            advertBreak.setTag(parseError(parser));
                        }
                        else
                        {
                            parser.skipChildren();
                        }
                        break;

                    case "code":
                        advertBreak.setOffset(parser.getValueAsInt());
                        break;

                    default:
                        parser.skipChildren();
                        break;
                }
            }

            return advertBreak;
        }
        finally
        {
            // Closes the parser whether parsing returned or threw; exceptions still reach the
            // caller.
            if (parser != null && !parser.isClosed())
            {
                parser.close();
            }
        }
    }

    /**
     * Called by parseResponse with the parser on the data object's START_OBJECT, and returns with
     * the parser on that object's END_OBJECT.
     */
    private static AdvertBreak.BreakTag parseError(JsonParser parser) throws JsonParseException, IOException
    {
        AdvertBreak.BreakTag tag = new AdvertBreak.BreakTag();
        while (parser.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldname = parser.getCurrentName();
            parser.nextToken();

            switch (fieldname)
            {
                case "message":
                    tag.setName(parser.getValueAsString());
                    break;

                case "messageId":
                    tag.setSource(parser.getValueAsString());
                    break;

                case "type":
                    tag.setValue(parser.getValueAsString());
                    break;

                case "rulesType":
                    tag.setLabel(parser.getValueAsString());
                    break;

                case "code":
                    tag.setPriority(parser.getValueAsInt());
                    break;

                case "userMessage":
                    tag.setCategory(parser.getValueAsString());
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }
        return tag;
    }
}
