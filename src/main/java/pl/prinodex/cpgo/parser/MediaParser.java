/*
 * Turns JSON response strings into media model objects with Jackson's streaming parser. The entry
 * points parseResult, parseAccessProducts and parseErrorData each build a parser from a String,
 * step onto the opening token and then read the value field by field. The readers are readResult,
 * readAccessProduct, readMDProduct and readErrorDataDetails, and each one shares the caller's
 * parser. Each reader must be entered on START_OBJECT and returns with the parser on the matching
 * END_OBJECT, so nested readers can be called from inside another reader's loop. Unrecognized keys
 * are skipped whole, nested objects and arrays included, so the token stream stays aligned.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.AccessProduct;
import pl.prinodex.cpgo.Media.ErrorData;
import pl.prinodex.cpgo.Media.ExtraData;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.MediaId;
import pl.prinodex.cpgo.Media.Result;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

public class MediaParser {
    /**
     * Must be called with the parser on START_OBJECT. The "value" entry is read as an int into
     * count; Jackson's getValueAsInt yields 0 when the token cannot be converted.
     */
    public static ExtraData parseExtraData(JsonParser jp) throws JsonParseException, IOException {
        String fieldName;

        ExtraData extraData = new ExtraData();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            // Moves from FIELD_NAME onto the value, so the read or skip below acts on the value
            // itself. On a scalar skipChildren does nothing; on START_OBJECT or START_ARRAY it
            // jumps to the matching end token.
            jp.nextToken();
            if (fieldName.equals("name")) {
                extraData.name = jp.getText();
            } else if (fieldName.equals("value")) {
                extraData.count = jp.getValueAsInt();
            } else {
                // Ignore unrecognized keys
                jp.skipChildren();
            }
        }
        return extraData;
    }

    /**
     * Must be called with the parser on START_OBJECT; reads "id" as text and "cpid" as an int.
     */
    public static MediaId parseMediaId(JsonParser jp) throws IOException {

        MediaId mediaId = new MediaId();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if(fieldName.equals("id")) {
                mediaId.id = jp.getText();
            } else if (fieldName.equals("cpid")) {
                mediaId.cpid = jp.getValueAsInt();
            } else {
                jp.skipChildren();
            }
        }
        return mediaId;
    }

    public static Result parseResult(String source) throws IOException {
        JsonFactory f = new JsonFactory();
        JsonParser jp = null;
        try {

            jp = f.createParser(source);
            // Lets the parser close its underlying reader when the parser itself is closed.
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // Positions the parser on the root START_OBJECT, because readResult calls nextToken
            // first and expects to land on the first field name.
            jp.nextToken();

            return readResult(jp);

        } finally {
            // Runs on both success and exception; the isClosed check avoids closing twice.
            if (jp != null && !jp.isClosed()) {
                jp.close();
            }
        }
    }

    /**
     * Callable on a nested object as well as the root, as readAccessProduct does for "access".
     * Fields absent from the JSON keep the defaults of a new Result.
     */
    public static Result readResult(JsonParser jp) throws IOException {
        Result result = new Result();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            switch (fieldName) {
                case "status":
                    // Unlike getValueAsInt, Jackson's getIntValue throws when the token is not
                    // numeric.
                    result.setStatus(jp.getIntValue());
                    break;
                case "statusDescription":
                    result.setStatusDescription(jp.getValueAsString());
                    break;
                case "lockOutExpirationTime":
                    // Expects the literal 'T' and 'Z' layout, and stores the result as epoch
                    // milliseconds via getTime().
                    result.setLockOutExpirationTime(DateUtils.parseDate(jp.getValueAsString(), "yyyy-MM-dd'T'HH:mm:ss'Z'").getTime());
                    break;
                default:
                    // Ignore unrecognized keys
                    jp.skipChildren();
                    break;
            }
        }
        return result;
    }

    public static AccessProduct readAccessProduct(JsonParser jp) throws IOException {
        AccessProduct accessProduct = new AccessProduct();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String currentName = jp.getCurrentName();       //access, product
            jp.nextToken();
            // Guards the switch, since switching on a null String would throw.
            if(currentName != null) {
                switch (currentName) {
                    case "access":
                        // The nested "access" object is read with the same reader used for
                        // top-level results.
                        accessProduct.setAccess(readResult(jp));
                        break;
                    case "product":
                        accessProduct.setProduct(readMDProduct(jp));
                        break;
                    default:
                        jp.skipChildren();
                }
            }
        }
        return accessProduct;
    }

    public static List<AccessProduct> parseAccessProducts(String source) throws IOException {
        List<AccessProduct> accessProducts = new ArrayList<AccessProduct>();
        JsonFactory f = new JsonFactory();
        JsonParser jp = null;
        try {

            jp = f.createParser(source);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // Moves onto START_ARRAY. Each loop step then lands on an element's START_OBJECT,
            // which readAccessProduct consumes through its END_OBJECT. For "[]" the first step
            // hits END_ARRAY and the list stays empty.
            jp.nextToken();

            while (jp.nextToken() != JsonToken.END_ARRAY) {
                accessProducts.add(readAccessProduct(jp));
            }
        } finally {
            if (jp != null && !jp.isClosed()) {
                jp.close();
            }
        }

        return accessProducts;
    }

    /**
     * Every field is read as a string through getValueAsString, whatever its JSON type.
     */
    public static MDProduct readMDProduct(JsonParser jp) throws IOException {
        MDProduct mdProduct = new MDProduct();
        while(jp.nextToken() != JsonToken.END_OBJECT) {
            String currentName = jp.getCurrentName();           //subType, type, id
            jp.nextToken();
            switch (currentName) {
                case "subType":
                    mdProduct.setSubType(jp.getValueAsString());
                    break;
                case "type":
                    mdProduct.setType(jp.getValueAsString());
                    break;
                case "id":
                    mdProduct.setId(jp.getValueAsString());
                    break;
                default:
                    jp.skipChildren();
            }
        }
        return mdProduct;
    }

    /**
     * Parses {@link ErrorData} JSON results
     */
    public static ErrorData parseErrorData(String source) throws IOException {
        JsonFactory f = new JsonFactory();
        JsonParser jp = null;
        try {

            jp = f.createParser(source);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            jp.nextToken();

            ErrorData errorData = new ErrorData();
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();
                switch (fieldName) {
                    case "message":
                        errorData.setMessage(jp.getValueAsString());
                        break;
                    case "code":
                        errorData.setCode(jp.getValueAsInt());
                        break;
                    case "data":
                        // Only an object is parsed as details. For example, "data": null or
                        // "data": "x" is skipped and the data property is never set.
                        if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                            errorData.setData(readErrorDataDetails(jp));
                        } else {
                            jp.skipChildren();
                        }
                        break;
                    default:
                        // Ignore unrecognized keys
                        jp.skipChildren();
                        break;
                }
            }

            return errorData;
        } finally {
            if (jp != null && !jp.isClosed()) {
                jp.close();
            }
        }
    }

    /**
     * Entered on the "data" START_OBJECT and returns on its END_OBJECT, so the outer loop in
     * parseErrorData resumes with the next field.
     */
    private static ErrorData.EData readErrorDataDetails(JsonParser jp) throws JsonParseException, IOException {
        ErrorData.EData data = new ErrorData.EData();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            switch (fieldName) {
                case "message":
                    data.setMessage(jp.getValueAsString());
                    break;
                case "userMessage":
                    data.setUserMessage(jp.getValueAsString());
                    break;
                case "type":
                    data.setType(jp.getValueAsString());
                    break;
                case "code":
                    data.setCode(jp.getValueAsInt());
                    break;
                case "messageId":
                    data.setMessageId(jp.getValueAsString());
                    break;
                default:
                    // Ignore unrecognized keys
                    jp.skipChildren();
                    break;
            }
        }
        return data;
    }

}
