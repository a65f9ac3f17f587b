/*
 * Reads the "reporting" object of a playback response from a Jackson streaming parser into a
 * Reporting, one sub-object per known analytics key. parse is entered on that object's
 * START_OBJECT and dispatches each key to a private method that consumes the nested object and
 * returns on its END_OBJECT, so parse's loop continues at the next key. Unknown keys are skipped
 * whole with skipChildren. Media ids and extra data entries are handed to MediaParser, which must
 * leave the parser on the last token of the value it reads. The class holds no state and only
 * parse is public.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import pl.prinodex.cpgo.Media.Reporting;

public class ReportingParser {


    /**
     * The caller must place the parser on the START_OBJECT of the reporting value; keys that are
     * absent leave the matching Reporting fields unset.
     */
    public static Reporting parse(JsonParser jp) throws IOException {
        Reporting result = new Reporting();
        String fieldName;

        // Each pass lands on a FIELD_NAME or on the closing END_OBJECT; the name is captured
        // before the next call moves onto the value.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch (fieldName) {
                case "redevents":
                    result.events = parseRedevents(jp);
                    break;
                case "gstream":
                    result.stream = parseGstream(jp);
                    break;
                case "gprism":
                    result.prism = parseGprism(jp);
                    break;
                case "gaviews":
                    result.views = parseGaviews(jp);
                    break;
                case "gastream":
                    result.gaStream = parseGaStream(jp);
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }



    /**
     * Reads strings with getValueAsString, which gives null for a JSON null and the text of
     * numbers or booleans; getText, used by the other methods here, gives "null" for a null token
     * instead.
     */
    private static Reporting.GaStream parseGaStream(JsonParser jp) throws IOException {
        Reporting.GaStream result = new Reporting.GaStream();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "mediaType":
                    result.mediaType = jp.getValueAsString();
                    break;
                case "mediaId":
                    result.mediaId = MediaParser.parseMediaId(jp);
                    break;
                case "title":
                    result.title = jp.getValueAsString();
                    break;
                case "service":
                    result.mediaName = jp.getValueAsString();
                    break;
                case "series":
                    result.platform = jp.getValueAsString();
                    break;
                case "partner":
                    result.category = jp.getValueAsString();
                    break;
                case "duration":
                    // "duration" goes into position as an int, 0 when the value cannot be read as
                    // a number.
                    result.position = jp.getValueAsInt();
                    break;
                case "functionalCategory":
                    result.language = jp.getValueAsString();
                    break;
                case "premiereDate":
                    result.provider = jp.getValueAsString();
                    break;
                case "accounts":
                    // "accounts" must be an array; each entry's text is appended to tags in array
                    // order.
                    while (jp.nextToken() != JsonToken.END_ARRAY)
                        result.tags.add(jp.getText());
                    break;
                case "distributor":
                    result.subCategory = jp.getValueAsString();
                    break;
                case "typology":
                    result.quality = jp.getValueAsString();
                    break;
                case "categoryPath":
                    result.source = jp.getValueAsString();
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }





    /**
     * Only "service" and the "accounts" list are kept; the list is appended to viewList in order.
     */
    private static Reporting.Gaviews parseGaviews(JsonParser jp) throws IOException {
        Reporting.Gaviews result = new Reporting.Gaviews();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "service":
                    result.viewType = jp.getValueAsString();
                    break;
                case "accounts":
                    while (jp.nextToken() != JsonToken.END_ARRAY)
                        result.viewList.add(jp.getText());
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }



    /**
     * Text fields use getText, so a JSON null arrives as the string "null"; "duration" fills
     * endTime and "interval" fills startTime, both 0 when unreadable.
     */
    private static Reporting.Redevents parseRedevents(JsonParser jp) throws IOException {

        Reporting.Redevents result = new Reporting.Redevents();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "service":
                    result.eventType = jp.getText();
                    break;
                case "mediaId":
                    result.mediaId = MediaParser.parseMediaId(jp);
                    break;
                case "duration":
                    result.endTime = jp.getValueAsInt();
                    break;
                case "intervalType":
                    result.eventName = jp.getText();
                    break;
                case "interval":
                    result.startTime = jp.getValueAsInt();
                    break;
                case "userAgent":
                    result.eventExtra = jp.getText();
                    break;
                case "selectionSource":
                    // With -1 as the fallback, "selectionSource": 7 or "7" gives 7 while null or
                    // "abc" gives -1.
                    result.eventCount = jp.getValueAsInt(-1);
                    break;
                case "algoId":
                    // Same -1 fallback for "algoId", so -1 also means the value could not be read.
                    result.eventIndex = jp.getValueAsInt(-1);
                    break;
                case "portal":
                    result.eventSource = jp.getValueAsString();
                    break;
                case "sellModel":
                    result.eventValue = jp.getValueAsString();
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }



    /**
     * Entered on the START_OBJECT of "gstream"; string fields use getText, and "duration" fills
     * bitrate with the 0 fallback.
     */
    private static Reporting.Gstream parseGstream(JsonParser jp) throws IOException {

        Reporting.Gstream result = new Reporting.Gstream();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "service":
                    result.streamName = jp.getText();
                    break;
                case "distributor":
                    result.streamUrl = jp.getText();
                    break;
                case "partner":
                    result.codec = jp.getText();
                    break;
                case "title":
                    result.streamType = jp.getText();
                    break;
                case "mediaId":
                    result.mediaId = MediaParser.parseMediaId(jp);
                    break;
                case "keyCategory":
                    result.drmType = jp.getText();
                    break;
                case "mediaType":
                    result.streamFormat = jp.getText();
                    break;
                case "additionalVector":
                    result.streamQuality = jp.getText();
                    break;
                case "duration":
                    result.bitrate = jp.getValueAsInt();
                    break;
                case "categories":
                    // Each "categories" entry is converted with getValueAsInt: 5 or "5" gives 5
                    // and a non-numeric entry gives 0.
                    while (jp.nextToken() != JsonToken.END_ARRAY)
                        result.trackIds.add(jp.getValueAsInt());
                    break;
                case "accounts":
                    while (jp.nextToken() != JsonToken.END_ARRAY)
                        result.audioTracks.add(jp.getText());
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }



    /**
     * Entered on the START_OBJECT of "gprism"; "duration" becomes prismLevel, 0 when not numeric.
     */
    private static Reporting.Gprism parseGprism(JsonParser jp) throws IOException {

        Reporting.Gprism result = new Reporting.Gprism();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "service":
                    result.prismId = jp.getText();
                    break;
                case "title":
                    result.prismName = jp.getText();
                    break;
                case "distributor":
                    result.prismTitle = jp.getText();
                    break;
                case "mediaType":
                    result.prismUrl = jp.getText();
                    break;
                case "categoryPath":
                    result.prismDescription = jp.getText();
                    break;
                case "duration":
                    result.prismLevel = jp.getValueAsInt();
                    break;
                case "accounts":
                    while (jp.nextToken() != JsonToken.END_ARRAY)
                        result.prismTags.add(jp.getText());
                    break;
                case "extraData":
                    while (jp.nextToken() != JsonToken.END_ARRAY)
                        result.extraData.add(MediaParser.parseExtraData(jp));
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }
}
