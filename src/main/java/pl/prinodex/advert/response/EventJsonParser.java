/*
 * Reads one JSON object of player configuration into a PlayerConfig, one field at a time, using
 * Jackson's streaming parser. parseContent sends each known top-level key to a private reader that
 * fills one nested part, and skips any other key whole. Every reader keeps the same cursor
 * contract: it is entered with the parser on the START_OBJECT of its value and returns with the
 * parser on the matching END_OBJECT. The caller's next nextToken then lands on the following field
 * name. Provider references and key-value entries are handed to ApiResponseParser, which must keep
 * that contract for the value it reads.
 */
package pl.prinodex.advert.response;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import pl.prinodex.adapter.advert.MediaLinks;
import pl.prinodex.adapter.advert.PlayerConfig;

public class EventJsonParser {
    /**
     * Expects the parser to be on the object's START_OBJECT already, so the loop's nextToken
     * yields FIELD_NAME tokens until the closing END_OBJECT. Top-level keys fill members with
     * different names: redevents fills stream, gstream fills metadata, gprism fills layout,
     * gaviews fills tags and gastream fills asset. A repeated key is parsed again, and its later
     * result replaces the earlier one.
     */
    public static PlayerConfig parseContent(JsonParser parser) throws IOException {
        PlayerConfig playerConfig = new PlayerConfig();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            // Moves from the field name onto its value, so every branch below starts on the
            // value's first token.
            parser.nextToken();

            switch (fieldName) {
                case "redevents":
                    playerConfig.stream = parseRedEvents(parser);
                    break;

                case "gstream":
                    playerConfig.metadata = parseGStream(parser);
                    break;

                case "gprism":
                    playerConfig.layout = parseGPrism(parser);
                    break;

                case "gaviews":
                    playerConfig.tags = parseGaViews(parser);
                    break;

                case "gastream":
                    playerConfig.asset = parseGaStream(parser);
                    break;

                default:
                    // skipChildren jumps past a whole nested object or array and leaves a scalar
                    // as it is, which keeps the loop on the next field name.
                    parser.skipChildren();
            }
        }

        return playerConfig;
    }

    /**
     * Reads the gaviews object and keeps only service and accounts. accounts is appended to, not
     * replaced, so a repeated accounts key adds its elements after the earlier ones.
     */
    private static PlayerConfig.Tags parseGaViews(JsonParser parser) throws IOException {
        PlayerConfig.Tags tags = new PlayerConfig.Tags();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case "service":
                    // getValueAsString gives null for a JSON null, an object or an array, and
                    // gives the text form of numbers and booleans, so 5 becomes "5".
                    tags.service = parser.getValueAsString();
                    break;

                case "accounts":
                    // A value that is not an array is skipped; otherwise the loop starts on
                    // START_ARRAY and collects each element's text until END_ARRAY. Elements that
                    // are objects or arrays would be read token by token.
                    if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
                        parser.skipChildren();
                        break;
                    }
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        tags.accounts.add(parser.getText());
                    }
                    break;

                default:
                    parser.skipChildren();
            }
        }

        return tags;
    }

    /**
     * Reads the gastream object into an Asset. Its text fields go through getValueAsString, so a
     * JSON null leaves the field null rather than the string "null".
     */
    private static PlayerConfig.Asset parseGaStream(JsonParser parser) throws IOException {
        PlayerConfig.Asset asset = new PlayerConfig.Asset();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case "service":
                    asset.service = parser.getValueAsString();
                    break;

                case "series":
                    asset.series = parser.getValueAsString();
                    break;

                case "duration":
                    // getValueAsInt returns 0 when the value cannot be converted, for example null
                    // or "abc". The string "90" gives 90, and 90.7 gives 90.
                    asset.duration = parser.getValueAsInt();
                    break;

                case "title":
                    asset.title = parser.getValueAsString();
                    break;

                case "partner":
                    asset.partner = parser.getValueAsString();
                    break;

                case "distributor":
                    asset.distributor = parser.getValueAsString();
                    break;

                case "premiereDate":
                    asset.premiereDate = parser.getValueAsString();
                    break;

                case "typology":
                    asset.typology = parser.getValueAsString();
                    break;

                case "categoryPath":
                    asset.categoryPath = parser.getValueAsString();
                    break;

                case "accounts":
                    // As in parseGaViews, an accounts value that is not an array is skipped whole.
                    if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
                        parser.skipChildren();
                        break;
                    }
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        asset.accounts.add(parser.getText());
                    }
                    break;

                case "mediaType":
                    asset.mediaType = parser.getValueAsString();
                    break;

                case "functionalCategory":
                    asset.functionalCategory = parser.getValueAsString();
                    break;

                case "mediaId":
                    // The parser is on the value's first token here. parseProviderRef must end on
                    // that value's last token so the loop's next call reads a field name.
                    asset.mediaId = ApiResponseParser.parseProviderRef(parser);
                    break;

                default:
                    parser.skipChildren();
            }
        }

        return asset;
    }

    /**
     * Reads the redevents object into the Stream part, mixing getText and getValueAsString for its
     * text fields.
     */
    private static PlayerConfig.Stream parseRedEvents(JsonParser parser) throws IOException {
        PlayerConfig.Stream stream = new PlayerConfig.Stream();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case "mediaId":
                    stream.mediaId = ApiResponseParser.parseProviderRef(parser);
                    break;

                case "duration":
                    stream.duration = parser.getValueAsInt();
                    break;

                case "interval":
                    stream.interval = parser.getValueAsInt();
                    break;

                case "intervalType":
                    // getText returns the raw token text, so a JSON null becomes the string "null"
                    // here, unlike the fields read with getValueAsString.
                    stream.intervalType = parser.getText();
                    break;

                case "service":
                    stream.service = parser.getText();
                    break;

                case "userAgent":
                    stream.userAgent = parser.getText();
                    break;

                case "selectionSource":
                    // Falls back to -1 instead of 0 when the value has no numeric form. A null
                    // selectionSource therefore gives -1, while a real 0 stays 0.
                    stream.selectionSource = parser.getValueAsInt(-1);
                    break;

                case "algoId":
                    stream.algoId = parser.getValueAsInt(-1);
                    break;

                case "portal":
                    stream.portal = parser.getValueAsString();
                    break;

                case "sellModel":
                    stream.sellModel = parser.getValueAsString();
                    break;

                default:
                    parser.skipChildren();
            }
        }

        return stream;
    }

    /**
     * Reads the gstream object into an Episode. Its text fields use getText, so a JSON null is
     * stored as "null".
     */
    private static PlayerConfig.Episode parseGStream(JsonParser parser) throws IOException {
        PlayerConfig.Episode episode = new PlayerConfig.Episode();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case "service":
                    episode.service = parser.getText();
                    break;

                case "duration":
                    episode.duration = parser.getValueAsInt();
                    break;

                case "title":
                    episode.title = parser.getText();
                    break;

                case "partner":
                    episode.partner = parser.getText();
                    break;

                case "distributor":
                    episode.distributor = parser.getText();
                    break;

                case "keyCategory":
                    episode.keyCategory = parser.getText();
                    break;

                case "accounts":
                    if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
                        parser.skipChildren();
                        break;
                    }
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        episode.accounts.add(parser.getText());
                    }
                    break;

                case "categories":
                    // Unlike accounts, categories has no START_ARRAY check and is read up to
                    // END_ARRAY. Each element goes through getValueAsInt, so [3, "7", "x"] adds 3,
                    // 7 and 0.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        episode.categories.add(parser.getValueAsInt());
                    }
                    break;

                case "mediaType":
                    episode.mediaType = parser.getText();
                    break;

                case "mediaId":
                    episode.mediaId = ApiResponseParser.parseProviderRef(parser);
                    break;

                case "additionalVector":
                    episode.additionalVector = parser.getText();
                    break;


                default:
                    parser.skipChildren();
            }
        }

        return episode;
    }

    /**
     * Reads the gprism object into a Program, with text fields taken by getText.
     */
    private static PlayerConfig.Program parseGPrism(JsonParser parser) throws IOException {
        PlayerConfig.Program program = new PlayerConfig.Program();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case "service":
                    program.service = parser.getText();
                    break;

                case "duration":
                    program.duration = parser.getValueAsInt();
                    break;

                case "title":
                    program.title = parser.getText();
                    break;

                case "distributor":
                    program.distributor = parser.getText();
                    break;

                case "mediaType":
                    program.mediaType = parser.getText();
                    break;

                case "categoryPath":
                    program.categoryPath = parser.getText();
                    break;

                case "accounts":
                    if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
                        parser.skipChildren();
                        break;
                    }
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        program.accounts.add(parser.getText());
                    }
                    break;

                case "extraData":
                    // Each loop step puts the parser on one element's first token and hands it to
                    // parseKeyValue. parseKeyValue must consume that whole element so the next
                    // step reaches either the following element or END_ARRAY.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        MediaLinks media = ApiResponseParser.parseKeyValue(parser);
                        program.extraData.add(media);
                    }
                    break;

                default:
                    parser.skipChildren();
            }
        }

        return program;
    }
}
