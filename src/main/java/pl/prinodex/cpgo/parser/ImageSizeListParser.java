/*
 * Reads a JSON array of image entries from a parser already positioned on its START_ARRAY token,
 * and collects each entry's src and a width-by-height string into a new ThumbnailCache.
 * parseImageSizes walks the array elements and hands each nested size object to parseSize, which
 * turns it into text.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;

public class ImageSizeListParser {

    public static ThumbnailCache parseImageSizes(JsonParser jp) throws JsonParseException, IOException {
        ThumbnailCache thumbnailCache = new ThumbnailCache();

        // Each pass starts on an element's START_OBJECT, and the inner loop then steps field by
        // field until that object's END_OBJECT.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            String src = null;
            String size = null;
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String field = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                if (field.equals("src")) {
                    src = jp.getText();
                } else if (field.equals("size")) { // contains an object
                    size = parseSize(jp);
                }
                else { // ignore other properties
                    jp.skipChildren();
                }
            }
            // If an entry has no src or no size, that value reaches addSize as null.
            thumbnailCache.addSize(src, size);
        }
        return thumbnailCache;
    }

    private static String parseSize(JsonParser jp) throws IOException {
        int w = 0;
        int h = 0;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String field = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            if (field.equals("width")) {
                w = jp.getValueAsInt();
            } else if (field.equals("height")) {
                h = jp.getValueAsInt();
            } else { // ignore other properties
                jp.skipChildren();
            }
        }
        // A dimension that is absent stays 0, so {"width":640} yields "640x0".
        return w + "x" + h;
    }
}
