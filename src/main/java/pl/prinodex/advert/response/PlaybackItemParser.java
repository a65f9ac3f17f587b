/*
 * Turns a playback response in JSON into a PlaybackData tree with Jackson's streaming parser,
 * reading one token at a time without building an intermediate tree. parseString and parseStream
 * create the parser, step onto the root object and hand it to parseItem, which sends each
 * top-level field to its own private method; these descend in the same pattern to media sources,
 * subtitles, cameras, timeline markers, ads and licence info. Every method shares one JsonParser
 * and must return with it on the closing token of the value it was given, so the caller's next
 * nextToken lands on the following field or array element. Unknown fields are passed over with
 * skipChildren.
 */
package pl.prinodex.advert.response;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.prinodex.adapter.advert.BreakMarker;
import pl.prinodex.adapter.advert.MediaSource3;
import pl.prinodex.adapter.advert.MediaSource4;
import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.adapter.advert.Rendition;
import pl.prinodex.adapter.advert.SubtitleTrack2;
import pl.prinodex.adapter.advert.WatchProgress;

/**
 * Simple JSON parser for PlaybackData.
 * <p>
 * It uses the streaming API. Fields it does not know are skipped.
 *
 * @see PlaybackData
 * @see com.fasterxml.jackson.core.JsonParser
 */
public class PlaybackItemParser {

    /**
     * When true, parseString writes the whole raw JSON to the Android debug log before parsing;
     * parseStream never logs, whatever this is set to.
     */
    private static boolean debug = false;

    /**
     * Log tag for the debug output in parseString.
     */
    private static String TAG = "PlaybackItemParser";

    /**
     * Parse playback data from memory
     *
     * @param string json data
     * @return playback data instance
     * @throws IOException
     */
    public static PlaybackData parseString(String string) throws IOException {
        // The factory and parser are local, so no parser state is kept between calls.
        JsonFactory factory = new JsonFactory();

        JsonParser parser = null;
        PlaybackData item;
        try {
            if (debug) {
                Log.d(TAG, string);
            }
            parser = factory.createParser(string);
            // With AUTO_CLOSE_SOURCE, closing the parser also closes the input it reads from.
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // Moves onto the root START_OBJECT; parseItem needs this, because its first nextToken
            // must give the first field name, or END_OBJECT for an empty object {}.
            parser.nextToken();

            item = parseItem(parser);
            // Only this entry point stores the raw response on the result, as bytes in the
            // platform default charset.
            item.setData(string.getBytes());
        } finally {
            // Runs whether or not parsing threw, so the parser is released on both paths; the
            // isClosed test avoids closing it twice.
            if (parser != null && !parser.isClosed()) {
                parser.close();
            }
        }
        return item;
    }

    /**
     * Parse playback data from streaming source
     *
     * @param stream json input
     * @return playback instance
     * @throws IOException
     * @throws JsonParseException
     */
    public static PlaybackData parseStream(InputStream stream) throws JsonParseException, IOException {
        JsonFactory factory = new JsonFactory();

        JsonParser parser = null;
        PlaybackData item;

        try {
            parser = factory.createParser(stream);
            // Because of AUTO_CLOSE_SOURCE, the caller's stream is closed in the finally block
            // below, after success and after failure alike, so callers cannot read it again
            // afterwards.
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            parser.nextToken();

            // Unlike parseString, no raw data is stored on the result.
            item = parseItem(parser);
        } finally {
            if (parser != null && !parser.isClosed()) {
                parser.close();
            }
        }
        return item;
    }

    /**
     * Top-level data parser for the playback response object.
     *
     * @param parser json parser positioned at the start of the object
     * @return playback instance
     * @throws JsonParseException
     * @throws IOException
     */
    private static PlaybackData parseItem(JsonParser parser) throws JsonParseException, IOException {
        // Fields missing from the JSON keep whatever value new PlaybackData() gives them.
        PlaybackData data = new PlaybackData();

        while (true) {
            // Each pass reads either a FIELD_NAME or the END_OBJECT that closes the root; that
            // END_OBJECT is the loop's only exit.
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            // The name is read while on the FIELD_NAME; the nextToken after it steps onto the
            // value, which each branch below then reads or descends into.
            String field = parser.getCurrentName();
            parser.nextToken();
            switch (field) {
                case "mediaItem":
                    data.metadata = parseMediaItem(parser);
                    break;

                case "playbackQueue":
                    data.tracks = parsePlaybackQueue(parser);
                    break;

                case "reporting":
                    // EventJsonParser must leave the parser on the END_OBJECT of the reporting
                    // value, or this loop loses its place.
                    data.config = EventJsonParser.parseContent(parser);
                    break;

                case "ads":
                    data.ads = parseAds(parser);
                    break;

                case "watchedContentData":
                    data.watchProgress = parseWatchedContent(parser);
                    break;

                default:
                    // skipChildren jumps over a whole object or array to its matching end token
                    // and does nothing for a scalar, so an unknown field, however deeply nested,
                    // is consumed in one step.
                    parser.skipChildren();
                    break;
            }
        }

        return data;
    }

    /**
     * Delegates with the parser on the first token of the watchedContentData value;
     * WatchHistoryParser.parseEntry must consume that value through its closing token.
     */
    private static WatchProgress parseWatchedContent(JsonParser parser) throws IOException {
        return WatchHistoryParser.parseEntry(parser);
    }

    /**
     * Reads the mediaItem object field by field into a Metadata; keys that are not matched are
     * skipped, and keys that do not appear leave their fields untouched.
     */
    private static PlaybackData.Metadata parseMediaItem(JsonParser parser) throws JsonParseException, IOException {
        PlaybackData.Metadata item = new PlaybackData.Metadata();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();
            switch (field) {
                case "id":
                    // The id text goes into title.
                    item.title = parser.getText();
                    break;

                case "cpid":
                    // getValueAsInt coerces rather than fails: "cpid":"42" gives 42, while null,
                    // an object or text like "abc" gives 0.
                    item.duration = parser.getValueAsInt();
                    break;

                case "mediaId":
                    // Uses the same ApiResponseParser helper as playback.mediaId and the queue
                    // successors.
                    item.asset = ApiResponseParser.parseProviderRef(parser);
                    break;

                case "displayInfo":
                    item.info = parseDisplayInfo(parser);
                    break;

                case "playback":
                    item.stats = parsePlayback(parser);
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }
        return item;
    }

    private static PlaybackData.Metadata.Summary parseDisplayInfo(JsonParser parser) throws IOException {
        PlaybackData.Metadata.Summary item = new PlaybackData.Metadata.Summary();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();
            switch (field) {
                case "title":
                    item.title = parser.getText();
                    break;

                case "ageGroup":
                    // A numeric string is accepted here too, so "ageGroup":"12" gives 12.
                    item.ageGroup = parser.getValueAsInt();
                    break;

                case "subtitles":
                    // The value must be an array of subtitle objects; parseSubtitles returns on
                    // its END_ARRAY.
                    item.subtitles = parseSubtitles(parser);
                    break;

                case "camerasDisplay":
                    item.camerasDisplay = parseCamerasDisplay(parser);
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }
        return item;
    }

    /**
     * Fills a Chapters from camerasDisplay; only its cameras array is read, and every other key is
     * skipped.
     */
    private static PlaybackData.Chapters parseCamerasDisplay(JsonParser parser) throws IOException {
        PlaybackData.Chapters chapters = new PlaybackData.Chapters();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();
            switch (field) {
                case "cameras":
                    // The value must be an array: from START_ARRAY, each nextToken gives an
                    // element's START_OBJECT, or END_ARRAY, which ends the loop, so an empty []
                    // adds nothing.
                    while (true) {
                        token = parser.nextToken();
                        if (token == JsonToken.END_ARRAY) {
                            break;
                        }
                        // parseCamera starts on the element's START_OBJECT and returns on its
                        // END_OBJECT, so the next nextToken here reaches the next element.
                        PlaybackData.Chapters.Chapter camera = parseCamera(parser);
                        chapters.list.add(camera);
                    }
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }

        return chapters;
    }

    private static PlaybackData.Chapters.Chapter parseCamera(JsonParser parser) throws IOException {
        PlaybackData.Chapters.Chapter item = new PlaybackData.Chapters.Chapter();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();
            switch (field) {
                case "default":
                    // getValueAsBoolean is lenient: true, a non-zero integer or the string "true"
                    // give true, and null or any other value gives false.
                    item.skippable = parser.getValueAsBoolean();
                    break;

                case "name":
                    // getValueAsString returns null for a JSON null, whereas getText, used
                    // elsewhere in this class, returns the text "null".
                    item.title = parser.getValueAsString();
                    break;

                case "id":
                    // The camera's id is read as an int into startTime; it is 0 when the value is
                    // not numeric.
                    item.startTime = parser.getValueAsInt();
                    break;

                case "position":
                    item.range = parsePosition(parser);
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }

        return item;
    }

    private static PlaybackData.Chapters.Chapter.Span parsePosition(JsonParser parser) throws IOException {
        PlaybackData.Chapters.Chapter.Span item = new PlaybackData.Chapters.Chapter.Span();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();
            switch (field) {
                case "x":
                    // x goes to from and y goes to to, each 0 when the value is not numeric.
                    item.from = parser.getValueAsInt();
                    break;

                case "y":
                    item.to = parser.getValueAsInt();
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }

        return item;
    }

    /**
     * Builds the playback Details; mediaSources uses the same parser as each camera group's
     * mediaSources, so both lists have the same shape.
     */
    private static PlaybackData.Metadata.Details parsePlayback(JsonParser parser) throws IOException {
        PlaybackData.Metadata.Details item = new PlaybackData.Metadata.Details();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();
            switch (field) {
                case "mediaType":
                    item.mediaType = parser.getText();
                    break;

                case "mediaSources":
                    item.mediaSources = parseMediaSources(parser);
                    break;

                case "mediaId":
                    item.mediaId = ApiResponseParser.parseProviderRef(parser);
                    break;

                case "duration":
                    // A fractional value is truncated, so 12.9 becomes 12.
                    item.duration = parser.getValueAsInt();
                    break;

                case "camerasInfo":
                    item.camerasInfo = parseCamerasInfo(parser);
                    break;

                case "timeline":
                    item.timeline = parseTimeline(parser);
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }
        return item;
    }

    /**
     * Markers are keyed by their type text, so only one marker per type is kept: with two entries
     * of type "a", the second put replaces the first. An entry without type is stored under the
     * null key, which HashMap allows.
     */
    private static HashMap<String, BreakMarker> parseTimeline(JsonParser parser) throws IOException {
        HashMap<String, BreakMarker> list = new HashMap<>();

        while (true) {
            JsonToken token = parser.nextToken();
            // The value must be an array of objects; the inner loop reads one object and the outer
            // loop moves to the next element or to END_ARRAY.
            if (token == JsonToken.END_ARRAY) {
                break;
            }
            BreakMarker item = new BreakMarker();

            while (true) {
                token = parser.nextToken();
                if (token == JsonToken.END_OBJECT) {
                    break;
                }
                String field = parser.getCurrentName();
                parser.nextToken();
                switch (field) {
                    case "type":
                        item.label = parser.getText();
                        break;

                    case "start":
                        item.position = parser.getValueAsInt();
                        break;

                    case "stop":
                        item.length = parser.getValueAsInt();
                        break;

                    default:
                        parser.skipChildren();
                        break;
                }
            }

            // The put comes only after the whole object is read, so the key is the final type text
            // whatever the field order.
            list.put(item.label, item);
        }
        return list;
    }

    /**
     * Has the same structure as parseCamerasDisplay, but each element of cameras becomes a Group
     * holding its own media sources.
     */
    private static PlaybackData.Layout2 parseCamerasInfo(JsonParser parser) throws IOException {
        PlaybackData.Layout2 layout = new PlaybackData.Layout2();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();
            switch (field) {

                case "cameras":
                    while (true) {
                        token = parser.nextToken();
                        if (token == JsonToken.END_ARRAY) {
                            break;
                        }
                        PlaybackData.Layout2.Group cameraInfo = parseCameraInfo(parser);
                        layout.groups.add(cameraInfo);
                    }
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }

        return layout;
    }

    private static PlaybackData.Layout2.Group parseCameraInfo(JsonParser parser) throws IOException {
        PlaybackData.Layout2.Group item = new PlaybackData.Layout2.Group();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();
            switch (field) {
                case "mediaSources":
                    item.members = parseMediaSources(parser);
                    break;

                case "id":
                    // id is read as an int into index, 0 when it is not numeric; default goes into
                    // visible with the same lenient boolean rules as in parseCamera.
                    item.index = parser.getValueAsInt();
                    break;

                case "default":
                    item.visible = parser.getValueAsBoolean();
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }

        return item;
    }

    /**
     * Reads an array of subtitle objects and keeps them in order; an empty array gives an empty
     * list, not null.
     */
    private static List<SubtitleTrack2> parseSubtitles(JsonParser parser) throws IOException {
        List<SubtitleTrack2> list = new ArrayList<>();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_ARRAY) {
                break;
            }

            SubtitleTrack2 item = new SubtitleTrack2();

            while (true) {
                token = parser.nextToken();
                if (token == JsonToken.END_OBJECT) {
                    break;
                }
                String field = parser.getCurrentName();
                parser.nextToken();
                switch (field) {
                    case "src":
                        item.title = parser.getText();
                        break;

                    case "isDefault":
                        // getBooleanValue is strict: anything but a literal true or false, such as
                        // "isDefault":"true", throws JsonParseException, which ends the whole
                        // parse.
                        item.defaultTrack = parser.getBooleanValue();
                        break;

                    case "format":
                        item.setExtension(parser.getText());
                        break;

                    case "name":
                        item.language = parser.getText();
                        break;

                    default:
                        parser.skipChildren();
                        break;
                }
            }

            list.add(item);
        }

        return list;
    }

    private static List<MediaSource3> parseMediaSources(JsonParser parser) throws IOException {
        List<MediaSource3> list = new ArrayList<>();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_ARRAY) {
                break;
            }

            MediaSource3 mediaSource = new MediaSource3();

            while (true) {
                token = parser.nextToken();
                if (token == JsonToken.END_OBJECT) {
                    break;
                }
                String field = parser.getCurrentName();
                parser.nextToken();

                switch (field) {
                    case "quality":
                        mediaSource.label = parser.getText();
                        break;

                    case "granted":
                        // granted and allowDownload use the same strict getBooleanValue, so a
                        // quoted or numeric value here also throws.
                        mediaSource.live = parser.getBooleanValue();
                        break;

                    case "allowDownload":
                        mediaSource.selected = parser.getBooleanValue();
                        break;

                    case "fileFormat":
                        mediaSource.altUrl = parser.getText();
                        break;

                    case "stream":
                        // Both stream and url write url, so when both keys appear in one object,
                        // the later one wins.
                        mediaSource.url = parser.getText();
                        break;

                    case "url":
                        mediaSource.url = parser.getText();
                        break;

                    case "size":
                        // Read as a long, so sizes above Integer.MAX_VALUE, about 2.1 GB, are
                        // kept; text that is not a number gives 0.
                        mediaSource.sizeBytes = parser.getValueAsLong();
                        break;

                    case "accessMethod":
                        mediaSource.protocol = parser.getText();
                        break;

                    case "keyId":
                        mediaSource.mimeType = parser.getText();
                        break;

                    case "id":
                        // getValueAsString gives null for a JSON null here, not the text "null".
                        mediaSource.keyId = parser.getValueAsString();
                        break;

                    case "drmTypes":
                        // accepts either a single value or an array of values
                        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                            // Each array element's text is appended in order, so ["a","b"] adds
                            // two tags and [] adds none.
                            while (true) {
                                token = parser.nextToken();
                                if (token == JsonToken.END_ARRAY) {
                                    break;
                                }
                                mediaSource.tags.add(parser.getText());
                            }
                        } else {
                            // A scalar adds one tag; tags is appended to and never cleared, so a
                            // repeated drmTypes key adds to the earlier tags instead of replacing
                            // them.
                            mediaSource.tags.add(parser.getText());
                        }
                        break;

                    case "authorizationServices":
                        mediaSource.drm = parseAuthorizationServices(parser);
                        break;

                    default:
                        parser.skipChildren();
                        break;
                }
            }
            list.add(mediaSource);
        }

        return list;
    }

    /**
     * Only successors is read; if it is absent, queue.items keeps the value set by the
     * constructor.
     */
    private static PlaybackData.TrackList parsePlaybackQueue(JsonParser parser) throws IOException {
        PlaybackData.TrackList queue = new PlaybackData.TrackList();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();
            switch (field) {
                case "successors":
                    queue.items = parseSuccessors(parser);
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }

        return queue;
    }

    private static List<Rendition> parseSuccessors(JsonParser parser) throws JsonParseException, IOException {
        List<Rendition> list = new ArrayList<>();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_ARRAY) {
                break;
            }
            // parseProviderRef is entered on each element's first token and must return on its
            // last token so the loop can find the next element.
            list.add(ApiResponseParser.parseProviderRef(parser));
        }

        return list;
    }

    /**
     * Collects the ads object: adserver text, extraData key/value entries, placements keyed by
     * position, and tag strings, each in array order.
     */
    private static PlaybackData.AdConfig parseAds(JsonParser parser) throws IOException {
        PlaybackData.AdConfig item = new PlaybackData.AdConfig();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();

            switch (field) {
                case "adserver":
                    item.baseUrl = parser.getText();
                    break;

                case "extraData":
                    while (true) {
                        token = parser.nextToken();
                        if (token == JsonToken.END_ARRAY) {
                            break;
                        }
                        // Each element is handed to ApiResponseParser.parseKeyValue on its first
                        // token and appended to entries.
                        item.entries.add(ApiResponseParser.parseKeyValue(parser));
                    }
                    break;

                case "placements":
                    while (true) {
                        token = parser.nextToken();
                        if (token == JsonToken.END_ARRAY) {
                            break;
                        }
                        MediaSource4 placement = parsePlacement(parser);
                        // Placements are keyed by their position text, so a later placement with
                        // the same position replaces an earlier one.
                        item.sources.put(placement.name, placement);
                    }
                    break;

                case "tags":
                    while (true) {
                        token = parser.nextToken();
                        if (token == JsonToken.END_ARRAY) {
                            break;
                        }
                        // getValueAsString makes a JSON null element add null to keys.
                        item.keys.add(parser.getValueAsString());
                    }
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }

        return item;
    }

    /**
     * A placement's id text goes into value and its position text into name; the name becomes the
     * map key in parseAds.
     */
    private static MediaSource4 parsePlacement(JsonParser parser) throws JsonParseException, IOException {
        MediaSource4 placement = new MediaSource4();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();
            switch (field) {
                case "id":
                    placement.value = parser.getText();
                    break;

                case "position":
                    placement.name = parser.getText();
                    break;

                default:
                    parser.skipChildren();
                    break;
            }
        }

        return placement;
    }

    private static MediaSource3.Drm parseAuthorizationServices(JsonParser parser) throws IOException {
        MediaSource3.Drm item = new MediaSource3.Drm();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();
            // Only widevine and pseudo are read, through if and continue; any other key reaches
            // skipChildren, which passes over its whole value.
            if (field.equals("widevine")) {
                item.widevineInfo = parseWidevineLicense(parser);
                continue;
            }
            if (field.equals("pseudo")) {
                item.pseudoInfo = parsePseudoLicense(parser);
                continue;
            }
            parser.skipChildren();
        }

        return item;
    }

    private static MediaSource3.Drm.PseudoInfo parsePseudoLicense(JsonParser parser) throws IOException {
        MediaSource3.Drm.PseudoInfo item = new MediaSource3.Drm.PseudoInfo();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();
            // Accepts getPseudoLicenseUrl spelled exactly, or url in any letter case, such as URL
            // or Url; if more than one appears, the last one read wins.
            if (field.equals("getPseudoLicenseUrl") || field.equalsIgnoreCase("url")) {
                item.token = parser.getText();
                continue;
            }
            parser.skipChildren();
        }

        return item;
    }

    private static MediaSource3.Drm.WidevineInfo parseWidevineLicense(JsonParser parser) throws IOException {
        MediaSource3.Drm.WidevineInfo item = new MediaSource3.Drm.WidevineInfo();

        while (true) {
            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_OBJECT) {
                break;
            }
            String field = parser.getCurrentName();
            parser.nextToken();
            // The match is exact and case-sensitive; every other key inside widevine is skipped.
            if (field.equals("getWidevineLicenseUrl")) {
                item.licenseUrl = parser.getText();
                continue;
            }
            parser.skipChildren();
        }

        return item;
    }

}
