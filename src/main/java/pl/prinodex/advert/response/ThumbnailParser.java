/*
 * Reads a JSON array of thumbnail objects into SubtitleTrack entries. Each element's src goes to
 * the track's language, and its size object becomes a TimeRange with width as start and height as
 * end. The caller passes a parser on the array's START_ARRAY, and it is left on the matching
 * END_ARRAY.
 */
package pl.prinodex.advert.response;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.adapter.advert.SubtitleTrack;

public class ThumbnailParser
{
    public static List<SubtitleTrack> parseThumbnails(JsonParser parser) throws IOException
    {
        List<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();

        // Each outer step lands on an element's START_OBJECT, so elements must be objects; an
        // empty array returns an empty list.
        while (parser.nextToken() != JsonToken.END_ARRAY)
        {
            SubtitleTrack track = new SubtitleTrack();
            while (parser.nextToken() != JsonToken.END_OBJECT)
            {
                String fieldname = parser.getCurrentName();
                parser.nextToken();

                switch (fieldname)
                {
                    case "src":
                        track.setLanguage(parser.getValueAsString());
                        break;
                    
                    case "size":
                        track.setRange(parseThumbnailSize(parser));
                        break;

                    default:
                        parser.skipChildren();
                        break;
                }
            }

            // The track is added even when none of its fields were recognised, so the list has one
            // track per array element.
            tracks.add(track);
        }

        return tracks;
    }

    private static SubtitleTrack.TimeRange parseThumbnailSize(JsonParser parser) throws IOException
    {
        // For example, {"width":320,"height":180} gives a range with start 320 and end 180; a
        // missing key leaves that end unset.
        SubtitleTrack.TimeRange range = new SubtitleTrack.TimeRange();

        while (parser.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldname = parser.getCurrentName();
            parser.nextToken();

            switch (fieldname)
            {
                case "width":
                    range.setStart(parser.getValueAsInt());
                    break;
                case "height":
                    range.setEnd(parser.getValueAsInt());
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }

        return range;
    }
}
