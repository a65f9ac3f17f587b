/*
 * Turns one playback JSON document into a PlaybackItem with Jackson's streaming parser, reading
 * tokens in order instead of building a tree. parse moves onto the root object and hands the
 * parser to parseItem, which sends each known field to a nested parse method. Every nested method
 * is entered on the START_OBJECT or START_ARRAY of its value and returns with the parser on the
 * matching END token, so the caller's loop resumes at the next field. ReportingParser and
 * MediaParser are called under the same positioning rule. Ad placements and extra data are written
 * into fields held on the PlaybackItem.Ads class itself rather than on the returned object.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Media.MediaId;
import pl.prinodex.cpgo.Media.MediaSource;
import pl.prinodex.cpgo.Media.Placement;
import pl.prinodex.cpgo.Media.PlaybackItem;
import pl.prinodex.cpgo.Media.Subtitle;

public class PlaybackItemParser {

    /**
     * False here, so parse does not log; when true, parse writes the whole input text to AppLog
     * before parsing.
     */
    private static boolean loggingEnabled = false;
    private static String tag = "PlaybackItemParser";

    /**
     * The root value must be a JSON object; malformed input surfaces as JsonParseException, and
     * the parser is closed whether parsing succeeds or throws.
     */
    public static PlaybackItem parse(String jsonString) throws JsonParseException, IOException {

        JsonParser jp = null;
        PlaybackItem result;
        JsonFactory factory = new JsonFactory();

        try {
            if(loggingEnabled)
                AppLog.verbose(tag, jsonString + "");
            // The parser reads from the string itself; AUTO_CLOSE_SOURCE makes closing the parser
            // also close the reader Jackson wraps around that string.
            jp = factory.createParser(jsonString);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

            // Steps onto the root START_OBJECT, where parseItem expects to start; without it
            // parseItem's first nextToken would return START_OBJECT, getCurrentName would give
            // null, and the switch on that null name would throw NullPointerException.
            jp.nextToken();
            result = parseItem(jp);
            // Encoded with the platform default charset only after a successful parse, so a failed
            // parse stores no bytes.
            result.setBytes(jsonString.getBytes());
        } finally {
            // The isClosed check skips a parser that has already closed itself.
            if (jp != null && !jp.isClosed())
                jp.close();
        }

        return result;
    }



    /**
     * Starts with the parser on the root START_OBJECT and returns on its END_OBJECT; absent
     * sections stay unset, so "{}" yields an empty PlaybackItem.
     */
    private static PlaybackItem parseItem(JsonParser jp) throws JsonParseException, IOException {

        PlaybackItem result = new PlaybackItem();
        String fieldName;

        // Each pass lands on a FIELD_NAME or on the closing END_OBJECT, which ends the loop; the
        // name is read here before the next call moves onto the value.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "mediaItem":
                    result.mediaItem = parseMediaItem(jp);
                    break;
                case "playbackQueue":
                    result.queue = parsePlaybackQueue(jp);
                    break;
                case "reporting":
                    // ReportingParser.parse starts on this value's START_OBJECT and must leave the
                    // parser on its END_OBJECT for this loop to continue.
                    result.reporting = ReportingParser.parse(jp);
                    break;
                case "ads":
                    result.ads = parseAds(jp);
                    break;
                default:
                    // skipChildren jumps past a whole nested object or array and leaves a scalar
                    // in place, so unknown fields of any shape are dropped without breaking the
                    // loop.
                    jp.skipChildren();
            }
        }
        return result;
    }







    /**
     * Entered on the START_OBJECT of the "mediaItem" value and left on its END_OBJECT.
     */
    private static PlaybackItem.MediaItem parseMediaItem(JsonParser jp) throws JsonParseException, IOException {

        PlaybackItem.MediaItem result = new PlaybackItem.MediaItem();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "id":
                    // The text of the "id" value is stored in type.
                    result.type = jp.getText();
                    break;
                case "mediaId":
                    result.mediaId = MediaParser.parseMediaId(jp);
                    break;
                case "displayInfo":
                    result.displayInfo = parseDisplayInfo(jp);
                    break;
                case "playback":
                    result.playback = parsePlayback(jp);
                    break;
                case "cpid":
                    // getValueAsInt converts where it can: 12 or "12" gives 12, while null, an
                    // object or a non-numeric string such as "abc" gives 0.
                    result.ageLimit = jp.getValueAsInt();
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }



    private static PlaybackItem.MediaItem.DisplayInfo parseDisplayInfo(JsonParser jp) throws IOException {

        PlaybackItem.MediaItem.DisplayInfo result = new PlaybackItem.MediaItem.DisplayInfo();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "title":
                    result.title = jp.getText();
                    break;
                case "ageGroup":
                    // The "ageGroup" value goes into releaseYear, with the same 0 fallback when it
                    // cannot be read as a number.
                    result.releaseYear = jp.getValueAsInt();
                    break;
                case "subtitles":
                    // The "subtitles" value must be an array of objects.
                    result.subtitles = parseSubtitles(jp);
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }



    /**
     * Entered on the START_OBJECT of the "playback" value; "mediaType" text lands in url and
     * "duration" in bitrate.
     */
    private static PlaybackItem.MediaItem.Playback parsePlayback(JsonParser jp) throws IOException {
        PlaybackItem.MediaItem.Playback result = new PlaybackItem.MediaItem.Playback();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "mediaType":
                    result.url = jp.getText();
                    break;
                case "mediaSources":
                    result.sources = parseMediaSources(jp);
                    break;
                case "mediaId":
                    result.mediaId = MediaParser.parseMediaId(jp);
                    break;
                case "duration":
                    result.bitrate = jp.getValueAsInt();
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }



    /**
     * Entered on START_ARRAY; each outer pass moves onto one element's START_OBJECT and the inner
     * loop reads its fields, so "[]" gives an empty list.
     */
    private static List<Subtitle> parseSubtitles(JsonParser jp) throws IOException {
        List<Subtitle> result = new ArrayList<>();
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            Subtitle subtitle = new Subtitle();
            String fieldName;

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value

                switch (fieldName) {
                    case "src":
                        // "src" is stored as language and "name" as label.
                        subtitle.language = jp.getText();
                        break;
                    case "name":
                        subtitle.label = jp.getText();
                        break;
                    case "format":
                        // format goes through setFormat rather than being assigned directly.
                        subtitle.setFormat(jp.getText());
                        break;
                    case "isDefault":
                        // getBooleanValue accepts only JSON true or false; a string such as
                        // "true", a number or null throws JsonParseException.
                        subtitle.isDefault = jp.getBooleanValue();
                        break;
                    default:
                        jp.skipChildren();

                }
            }
            // Appended once the element's END_OBJECT is reached, so the list keeps the array
            // order.
            result.add(subtitle);
        }
        return result;
    }



    /**
     * Entered on START_ARRAY; each element must be an object and becomes one MediaSource in array
     * order.
     */
    private static List<MediaSource> parseMediaSources(JsonParser jp) throws IOException {
        List<MediaSource> result = new ArrayList<>();
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            MediaSource source = new MediaSource();
            String fieldName;

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value

                switch (fieldName) {
                    case "quality":
                        source.format = jp.getText();
                        break;
                    case "url":
                        // "url" and "stream" both write source.url, so the one later in the object
                        // wins: {"url":"a","stream":"b"} gives url "b".
                        source.url = jp.getText();
                        break;
                    case "stream":
                        source.url = jp.getText();
                        break;
                    case "size":
                        source.size = jp.getValueAsLong();
                        break;
                    case "drmTypes":
                        // Accepts either an array or a single value: ["x","y"] adds two tags and
                        // "x" adds one; the inner loop stops on END_ARRAY, which the field loop
                        // then steps past.
                        if(jp.getCurrentToken() == JsonToken.START_ARRAY)
                            while (jp.nextToken() != JsonToken.END_ARRAY)
                                source.tags.add(jp.getText());
                        else source.tags.add(jp.getText());
                        break;
                    case "keyId":
                        // The "keyId" text is stored in drmType.
                        source.drmType = jp.getText();
                        break;
                    case "authorizationServices":
                        source.authorization = parseAuthorizationServices(jp);
                        break;
                    case "id":
                        // getValueAsString returns the text of any scalar, so 42 becomes "42", and
                        // gives null for a JSON null.
                        source.contentType = jp.getValueAsString();
                        break;
                    case "fileFormat":
                        source.title = jp.getText();
                        break;
                    case "accessMethod":
                        source.mimeType = jp.getText();
                        break;
                    case "allowDownload":
                        // Both "allowDownload" and "granted" need real JSON booleans; any other
                        // token throws JsonParseException.
                        source.downloadable = jp.getBooleanValue();
                        break;
                    case "granted":
                        source.encrypted = jp.getBooleanValue();
                        break;
                    default:
                        jp.skipChildren();

                }
            }
            result.add(source);
        }
        return result;
    }



    /**
     * Entered on the START_OBJECT of "playbackQueue"; only "successors" is kept.
     */
    private static PlaybackItem.PlaybackQueue parsePlaybackQueue(JsonParser jp) throws IOException {
        PlaybackItem.PlaybackQueue result = new PlaybackItem.PlaybackQueue();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "successors":
                    result.mediaIds = parseSuccessors(jp);
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }



    /**
     * Entered on START_ARRAY; parseMediaId gets the parser on each element's first token and must
     * leave it on that element's last token, or the next nextToken would miss END_ARRAY.
     */
    private static List<MediaId> parseSuccessors(JsonParser jp) throws JsonParseException, IOException {
        List<MediaId> result = new ArrayList<>();
        while (jp.nextToken() != JsonToken.END_ARRAY)
            result.add(MediaParser.parseMediaId(jp));
        return result;
    }



    /**
     * Entered on the START_OBJECT of "ads"; only adTag and urls are set on result, while
     * placements and extra data go to fields reached through the class name.
     */
    private static PlaybackItem.Ads parseAds(JsonParser jp) throws IOException {
        PlaybackItem.Ads result = new PlaybackItem.Ads();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "adserver":
                    result.adTag = jp.getText();
                    break;
                case "tags":
                    // "tags" must be an array; each entry goes into urls via getValueAsString, so
                    // a JSON null entry is added as null.
                    while (jp.nextToken() != JsonToken.END_ARRAY)
                        result.urls.add(jp.getValueAsString());
                    break;
                case "placements":
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        Placement item = parsePlacement(jp);
                        // The map is keyed by placementId, so a later placement with the same
                        // "position" replaces an earlier one, and entries from earlier parses stay
                        // unless other code clears them.
                        PlaybackItem.Ads.placements.put(item.placementId, item);
                    }
                    break;
                case "extraData":
                    while (jp.nextToken() != JsonToken.END_ARRAY)
                        PlaybackItem.Ads.extraData.add(MediaParser.parseExtraData(jp));
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }



    /**
     * "position" becomes placementId, the map key used by parseAds, and "id" becomes url.
     */
    private static Placement parsePlacement(JsonParser jp) throws JsonParseException, IOException {

        Placement result = new Placement();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch(fieldName) {
                case "position":
                    result.placementId = jp.getText();
                    break;
                case "id":
                    result.url = jp.getText();
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }



    /**
     * Only the "pseudo" object is read; other authorization services are skipped.
     */
    private static MediaSource.AuthorizationServices parseAuthorizationServices(JsonParser jp) throws IOException {
        MediaSource.AuthorizationServices result = new MediaSource.AuthorizationServices();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch (fieldName) {
                case "pseudo":
                    result.pseudo = parsePseudo(jp);
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }



    private static MediaSource.AuthorizationServices.Pseudo parsePseudo(JsonParser jp) throws IOException {
        MediaSource.AuthorizationServices.Pseudo result = new MediaSource.AuthorizationServices.Pseudo();
        String fieldName;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value

            switch (fieldName) {
                case "url":
                // "url" and "getPseudoLicenseUrl" share one case, so when both appear the later
                // value is kept in pseudoId.
                case "getPseudoLicenseUrl":
                    result.pseudoId = jp.getText();
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return result;
    }
}
