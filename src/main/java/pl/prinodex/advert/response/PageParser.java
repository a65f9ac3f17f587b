/*
 * Reads a paging object from JSON with the Jackson streaming parser into a Page: offset, count,
 * total and limit as ints, and a results array whose items VideoListParser turns into the page's
 * results.
 */
package pl.prinodex.advert.response;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import pl.prinodex.adapter.advert.Page;

public class PageParser
{
    public static Page parsePage(String value) throws IOException
    {
        JsonFactory factory = new JsonFactory();
        JsonParser parser = null;

        try
        {
            parser = factory.createParser(value);
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            parser.nextToken();

            return parsePage(parser);
        }
        catch (Exception e)
        {
            // Any parse error is printed and turned into a null result; only close in the finally
            // block can still throw.
            e.printStackTrace();
        }
        finally
        {
            if (parser != null && !parser.isClosed())
            {
                parser.close();
            }
        }
        return null;
    }

    public static Page parsePage(JsonParser parser) throws IOException
    {
        Page page = new Page();

        // Expects the parser on the page's START_OBJECT.
        while (parser.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldname = parser.getCurrentName();
            parser.nextToken();

            switch (fieldname)
            {
                case "offset":
                    page.setOffset(parser.getValueAsInt());
                    break;

                case "count":
                    page.setCount(parser.getValueAsInt());
                    break;

                case "total":
                    page.setTotal(parser.getValueAsInt());
                    break;

                case "limit":
                    page.setLimit(parser.getValueAsInt());
                    break;

                case "results":
                    // results must be an array; parseVideoItems leaves the parser on its
                    // END_ARRAY, so this loop resumes at the next field.
                    page.setResults(VideoListParser.parseVideoItems(parser));
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }

        return page;
    }
}
