/*
 * Reads video entries from JSON into StreamInfo objects with the Jackson streaming parser.
 * parseVideoList handles a single object given as a string. parseVideoItems reads an array of
 * objects from a parser a caller such as PageParser has already positioned. Both rely on
 * parseVideoItem, which fills one entry and passes its thumbnails array to ThumbnailParser.
 */
package pl.prinodex.advert.response;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.advert.model.StreamInfo;

public class VideoListParser
{
    public static StreamInfo parseVideoList(String value) throws IOException
    {
        JsonFactory factory = new JsonFactory();
        JsonParser parser = null;

        try
        {
            parser = factory.createParser(value);
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            parser.nextToken();

            return parseVideoItem(parser);
        }
        catch (Exception e)
        {
            // Errors are printed and turned into a null result; only close in the finally block
            // can still throw.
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

    public static List<StreamInfo> parseVideoItems(JsonParser parser) throws IOException
    {
        List<StreamInfo> infos = new ArrayList<StreamInfo>();

        // Each step lands on an element's START_OBJECT, which parseVideoItem consumes through
        // END_OBJECT, and the loop stops at the array's END_ARRAY.
        while (parser.nextToken() != JsonToken.END_ARRAY)
        {
            infos.add(parseVideoItem(parser));
        }

        return infos;
    }

    public static StreamInfo parseVideoItem(JsonParser parser) throws IOException
    {
        StreamInfo info = new StreamInfo();
        // Expects the parser on the entry's START_OBJECT; a field that is missing leaves its
        // setter uncalled.
        while (parser.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldname = parser.getCurrentName();
            parser.nextToken();

            switch (fieldname)
            {
                case "title":
                    info.setLabel(parser.getValueAsString());
                    break;

                case "thumbnails":
                    info.setTracks(ThumbnailParser.parseThumbnails(parser));
                    break;

                case "duration":
                    // getValueAsInt gives 0 for a value that is not a number, such as a null
                    // duration.
                    info.setBitrate(parser.getValueAsInt());
                    break;

                case "ageGroup":
                    info.setTrackId(parser.getValueAsInt());
                    break;

                case "id":
                    info.setLanguage(parser.getValueAsString());
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }

        return info;
    }
}
