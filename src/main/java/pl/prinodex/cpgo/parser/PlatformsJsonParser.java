/*
 * Builds a Platforms model from a JSON object whose keys name device platforms, using Jackson's
 * streaming parser in one forward pass. parsePlatforms opens the parser and steps onto the root
 * object, and readPlatforms walks its fields. Each platform reader consumes one nested object,
 * passing its thumbnails to ImageSizeListParser and taking its name as text. Every reader starts
 * with the parser on the opening token of its object and returns at the matching END_OBJECT, which
 * keeps the enclosing loop aligned on the next field name.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import pl.prinodex.cpgo.Media.Platforms;

public class PlatformsJsonParser {

    static public Platforms parsePlatforms(String json) throws JsonParseException, IOException
    {
        JsonFactory jfactory = new JsonFactory();
        JsonParser parser = null;

        try {
            parser = jfactory.createParser(json);
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

            // Moves to the root START_OBJECT; readPlatforms expects to start there and to stop at
            // the matching END_OBJECT.
            parser.nextToken();
            // Returning inside try still runs the finally block, so the parser is closed both
            // after a successful build and when parsing throws.
            return readPlatforms(parser);
        } finally {
            if (parser != null) {
                if (!parser.isClosed()) {
                    parser.close();
                }
            }
        }
    }

    static private Platforms readPlatforms(JsonParser parser) throws JsonParseException, IOException
    {
        Platforms o = new Platforms();

        // Each pass reads a FIELD_NAME, and nextToken then moves onto its value, so the chosen
        // reader starts on that value's START_OBJECT.
        while (parser.nextToken() != JsonToken.END_OBJECT) {

            String field = parser.getCurrentName();
            parser.nextToken();

            switch (field) {

                case "tv":
                    o.tv = readPlatformTv(parser);
                    break;
                // both set-top box variants share one model
                case "stb_cp":
                case "stb":
                    // If both keys appear, the one later in the object overwrites stb.
                    o.stb = readPlatformStbCp(parser);
                    break;
                case "mobile":
                    o.mobile = readPlatformMobile(parser);
                    break;
                case "pc":
                    o.pc = readPlatformPc(parser);
                    break;
                default:
                    // Unknown platform keys are skipped whole, so their nested tokens are not
                    // taken for fields of the root.
                    parser.skipChildren();
                    break;
            }
        }

        return o;
    }

    /**
     * Stops at the first END_OBJECT it sees, which must be the end of the tv object, so every
     * nested value has to be consumed fully inside the loop.
     */
    static private Platforms.PlatformTV readPlatformTv(JsonParser parser) throws JsonParseException, IOException
    {
        Platforms.PlatformTV o = new Platforms.PlatformTV();

        while (parser.nextToken() != JsonToken.END_OBJECT) {

            String field = parser.getCurrentName();
            parser.nextToken();

            switch (field) {

                case "thumbnails":
                    // The loop relies on parseImageSizes returning with the parser on the last
                    // token of the thumbnails value; otherwise an inner END_OBJECT would end this
                    // loop early.
                    o.images = ImageSizeListParser.parseImageSizes(parser);
                    break;
                case "name":
                    // The "name" value is stored in the name field.
                    o.name = parser.getText();
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }

        return o;
    }

    /**
     * Same field loop as readPlatformTv, filling the set-top box model shared by both set-top box
     * keys.
     */
    static private Platforms.PlatformStbCP readPlatformStbCp(JsonParser parser) throws JsonParseException, IOException
    {
        Platforms.PlatformStbCP o = new Platforms.PlatformStbCP();

        while (parser.nextToken() != JsonToken.END_OBJECT) {

            String field = parser.getCurrentName();
            parser.nextToken();

            switch (field) {

                case "thumbnails":
                    o.images = ImageSizeListParser.parseImageSizes(parser);
                    break;
                case "name":
                    o.name = parser.getText();
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }

        return o;
    }

    /**
     * Same field loop as readPlatformTv, filling the mobile model.
     */
    static private Platforms.PlatformMobile readPlatformMobile(JsonParser parser) throws JsonParseException, IOException
    {
        Platforms.PlatformMobile o = new Platforms.PlatformMobile();

        while (parser.nextToken() != JsonToken.END_OBJECT) {

            String field = parser.getCurrentName();
            parser.nextToken();

            switch (field) {

                case "thumbnails":
                    o.images = ImageSizeListParser.parseImageSizes(parser);
                    break;
                case "name":
                    o.name = parser.getText();
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }

        return o;
    }

    /**
     * Same field loop as readPlatformTv, filling the PC model.
     */
    static private Platforms.PlatformPC readPlatformPc(JsonParser parser) throws JsonParseException, IOException
    {
        Platforms.PlatformPC o = new Platforms.PlatformPC();

        while (parser.nextToken() != JsonToken.END_OBJECT) {

            String field = parser.getCurrentName();
            parser.nextToken();

            switch (field) {

                case "thumbnails":
                    o.images = ImageSizeListParser.parseImageSizes(parser);
                    break;
                case "name":
                    o.name = parser.getText();
                    break;
                default:
                    // Unknown keys inside a platform are skipped whole, just as at the root.
                    parser.skipChildren();
                    break;
            }
        }

        return o;
    }
}
