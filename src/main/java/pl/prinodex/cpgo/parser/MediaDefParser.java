/*
 * Maps JSON media descriptions onto MediaDef objects, either a single object through parseMediaDef
 * or an array of them through parseMediaDefList. Both open a Jackson streaming parser and call
 * readMediaDef, which walks one object field by field, fills the MediaDef and calls itself for
 * nested object and category values. Navigation, image, reporting, trailer and product values are
 * handed to helper readers on the same parser. Each readMediaDef call ends in validate and returns
 * null when validation fails, so callers get null or a shorter list rather than a half-filled
 * entry.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.Category;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;

public class MediaDefParser {

    public static MediaDef parseMediaDef(String json) throws RpcException, IOException
    {
        JsonFactory f = new JsonFactory();
        JsonParser jp = null;
        MediaDef mediaDef =  null;
        try {
            // Input whose trimmed text does not begin with { is refused before any parser exists,
            // so jp is still null when finally runs; an empty string also takes this path.
            if (!json.trim().startsWith("{")) {
                Exception e = new Exception();
                throw new RpcException(ApiResolver.ApiErrorCode.GET_MEDIA_INCORRECT_JSON, "getMedia", "INCORRECT_JSON_EXCEPTION", e);
            }
            jp = f.createParser(json);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // points to the first token in the document
            jp.nextToken();
            mediaDef = readMediaDef(jp);
            // The raw JSON bytes are kept only for an entry that passed validation, and getBytes
            // uses the platform default charset; a failed entry makes this method return null.
            if(mediaDef != null) {
                mediaDef.setBytes(json.getBytes());
            }
        }
        finally {
            if (jp != null && !jp.isClosed())
                jp.close();
        }

        return mediaDef;
    }

    public static List<MediaDef> parseMediaDefList(String json) throws Exception
    {
        List<MediaDef> mediaDefList = new ArrayList<MediaDef>();

        JsonFactory f = new JsonFactory();
        JsonParser jp = null;
        try {
            jp = f.createParser(json);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // points to the first token in the document
            jp.nextToken();
            // The first nextToken lands on the root START_ARRAY, so each turn here lands on an
            // element's START_OBJECT. Example: [{"id":"a","cpid":"5"},{"id":"","cpid":"6"}] yields
            // a one-element list, because the second element has an empty id.
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                MediaDef mediaDef = readMediaDef(jp);

                if (mediaDef != null) mediaDefList.add(mediaDef);
            }
        }
        finally {
            if (jp != null && !jp.isClosed())
                jp.close();
        }

        return mediaDefList;
    }

    /**
     * Expects the parser on the object's START_OBJECT and leaves it on the matching END_OBJECT.
     * The cpid is also kept as raw text in cpidStr, because validate checks that text and not the
     * parsed number.
     */
    public static MediaDef readMediaDef(JsonParser jp) throws IOException
    {
        MediaDef m = new MediaDef();
        String cpidStr = null;
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            switch (fieldName) {
                case "id":
                    m.mediaId = jp.getText();
                    break;
                case "keyCategoryId":
                    // getValueAsString gives null for a JSON null or for an object or array value,
                    // rather than failing.
                    m.shortDescription = jp.getValueAsString();
                    break;
                case "name":
                    m.publicationDate = jp.getText();
                    break;
                case "cpid":
                    cpidStr = jp.getText();
                    // An empty cpid leaves mediaCpid unset. A non-numeric cpid makes
                    // Integer.valueOf throw NumberFormatException, which leaves this method.
                    if (cpidStr != null && cpidStr.length() != 0) {
                        m.mediaCpid = Integer.valueOf(cpidStr);
                    }
                    break;
                case "title":
                    m.title = jp.getText();
                    break;
                case "serializationType":
                    m.type = jp.getValueAsString();
                    break;
                case "mediaType":
                    m.mediaType = jp.getText();
                    break;
                case "originalTitle":
                    m.originalTitle = jp.getText();
                    break;
                case "description":
                    m.description = jp.getText();
                    break;
                case "longDescription":
                    m.longDescription = jp.getText();
                    break;
                case "allowDownload":
                    // getValueAsBoolean gives true for true, for a non-zero integer or for the
                    // text true, and false otherwise.
                    m.free = jp.getValueAsBoolean();
                    break;
                case "countries":
                    // The START_ARRAY check means a null or scalar value adds nothing to the list;
                    // the list fields below use the same guard.
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) while (jp.nextToken() != JsonToken.END_ARRAY) {
                        m.countries.add(jp.getText());
                    }
                    break;
                case "cast":
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) while (jp.nextToken() != JsonToken.END_ARRAY) {
                        m.cast.add(jp.getText());
                    }
                    break;
                case "directors":
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) while (jp.nextToken() != JsonToken.END_ARRAY) {
                        m.directors.add(jp.getText());
                    }
                    break;
                case "cinematographers":
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) while (jp.nextToken() != JsonToken.END_ARRAY) {
                        m.cinematographers.add(jp.getText());
                    }
                    break;
                case "releaseYear":
                    // getValueAsInt converts numeric text and gives 0 for anything else, so a
                    // releaseYear of "2001" gives 2001 and "n/a" gives 0.
                    m.releaseYear = jp.getValueAsInt();
                    break;
                case "ageGroup":
                    m.ageRestriction = jp.getValueAsInt();
                    break;
                case "duration":
                    m.duration = jp.getValueAsInt();
                    break;
                case "thumbnails":
                    m.thumbnails = ImageSizeListParser.parseImageSizes(jp);
                    break;
                case "posters":
                    m.posters = ImageSizeListParser.parseImageSizes(jp);
                    break;
                case "genres":
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) while (jp.nextToken() != JsonToken.END_ARRAY) {
                        m.genres.add(jp.getText());
                    }
                    break;
                case "distributor":
                    m.distributor = jp.getText();
                    break;
                case "composers":
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) while (jp.nextToken() != JsonToken.END_ARRAY) {
                        m.music.add(jp.getText());
                    }
                    break;
                case "screenwriters":
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) while (jp.nextToken() != JsonToken.END_ARRAY) {
                        m.scenarioList.add(jp.getText());
                    }
                    break;
                case "basicNavigation":
                // Both keys fill the same navigation field, so when an object has both, the later
                // one wins.
                case "flatNavigation":
                    m.navigation = NavigationParser.readNavigation(jp);
                    break;
                case "sound":
                    m.sound = jp.getText();
                    break;
                case "platforms":
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) while (jp.nextToken() != JsonToken.END_ARRAY) {
                        m.platforms.add(jp.getText());
                    }
                    break;
                case "vote":
                    m.rating = jp.getValueAsDouble();
                    break;
                case "object":
                    // A nested object that fails its own validate comes back as null.
                    // parentMediaDef then stays null, and this object is checked by its own id and
                    // cpid instead.
                    m.parentMediaDef = readMediaDef(jp);
                    break;
                case "category":
                    // categoryMediaDef is null here when the nested category fails validate; it is
                    // wrapped in a Category either way.
                    MediaDef categoryMediaDef = readMediaDef(jp);
                    m.category = new Category(categoryMediaDef);
                    break;
                case "grantExpression":
                    m.grantExpression = jp.getText();
                    break;
                case "reporting":
                    m.reporting = ReportingParser.parse(jp);
                    break;
                case "licenseLocation":
                    m.licenseLocation = jp.getText();
                    break;
                case "licenseEndDate":
                    m.endLicenseDate = jp.getText();
                    break;
                case "trailers":
                    m.trailers = readTrailers(jp);
                    break;
                case "categoryPath":
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) while (jp.nextToken() != JsonToken.END_ARRAY) {
                        m.keywords.add(jp.getValueAsString());
                    }
                    break;
                case "product":
                    m.product = readProduct(jp);
                    break;
                case "published":
                    m.published = jp.getValueAsBoolean();
                    break;
                case "publicationDate":
                    m.publicationDateRaw = jp.getText();
                    break;
                default: // ignore
                    jp.skipChildren();
            }
        }

        // Example: id "123" with cpid "-1" and no object field fails validate and gives null,
        // while the same id with cpid "7" is returned.
        return validate(m, cpidStr) ? m : null;
    }

    /**
     * Expects the parser on the product's START_OBJECT; fields other than id, subType and type are
     * skipped.
     */
    private static MDProduct readProduct(JsonParser jp) throws IOException {
        MDProduct product = new MDProduct();
        while (jp.nextToken() != JsonToken.END_OBJECT){
            String fieldName = jp.getCurrentName();
            jp.nextToken();

            switch (fieldName){
                case "id":
                    product.setId(jp.getValueAsString());
                    break;
                case "subType":
                    product.setSubType(jp.getValueAsString());
                    break;
                case "type":
                    product.setType(jp.getValueAsString());
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return product;
    }

    /**
     * Trailer ids are stored as mediaId and cpids as cpid; getValueAsInt gives 0 when cpid is not
     * numeric.
     */
    private static List<MediaDef.Trailer> readTrailers(JsonParser jp) throws IOException
    {
        // Expects the parser on the trailers START_ARRAY; an empty array yields an empty list.
        List<MediaDef.Trailer> trailers = new ArrayList<>();
        // Array trailers = [] - iterate it
         while(jp.nextToken() != JsonToken.END_ARRAY) {
             // Object trailer = {} - parse it
             MediaDef.Trailer trailer = new MediaDef.Trailer();
             while (jp.nextToken() != JsonToken.END_OBJECT) {
                 // Key = type of info (id, cpid) - check if is supported
                 String fieldName = jp.getCurrentName();
                 // Move to <value>, or START_OBJECT/START_ARRAY
                 jp.nextToken();
                 if (fieldName.equals("id")) {
                     trailer.mediaId = jp.getText();
                 } else if (fieldName.equals("cpid")) {
                     trailer.cpid = jp.getValueAsInt();
                 } else jp.skipChildren();
             }
            // A trailer is added even when it has neither an id nor a cpid.
            trailers.add(trailer);
        }
        return trailers;
    }

    /**
     * An object without a parent needs a non-empty id and a cpid text that is neither empty nor
     * -1. An object with a parent passes on the parent's id alone, whatever its own id and cpid
     * are. Each failure is logged before false is returned.
     */
    private static boolean validate(MediaDef mediaDef, String cpid) {
        boolean valid = true;
        if (mediaDef.parentMediaDef == null) {
            valid = !(mediaDef.mediaId == null || mediaDef.mediaId.length() == 0 || cpid == null || cpid.length() == 0 || cpid.equalsIgnoreCase(String.valueOf(-1)));
            if (!valid) {
                logError("Invalid MediaDef id:" + mediaDef.mediaId + " cpid:" + cpid + " name: " + mediaDef.publicationDate);
            }
        } else if (mediaDef.parentMediaDef != null){
            valid = !(mediaDef.parentMediaDef.mediaId == null || mediaDef.parentMediaDef.mediaId.length() == 0);
            if (!valid) {
                logError("Invalid MediaDef.Object id:" + mediaDef.parentMediaDef.mediaId + " cpid:" + mediaDef.parentMediaDef.mediaCpid + " name: " + mediaDef.parentMediaDef.publicationDate);
            }
        }
        return valid;
    }

    private static void logError(String message){
        // The Exception is built here, so its stack trace records where the error was logged.
        AppUtils.logErrorWithTag(message, new Exception(message), "MEDIA_DEF_PARSER");
    }
}
