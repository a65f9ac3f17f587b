/*
 * Turns the older license response format into a LicenseResponse using Jackson's streaming parser.
 * Every field it reads lives under a top-level resp object, read in one method with nested loops
 * three levels deep. parse2 stores the raw text first so that the object field, once its base64
 * value is decoded, can be cut from the stored payload that getRawBytes returns.
 */
package pl.prinodex.drm;

import android.util.Base64;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import pl.prinodex.license.BaseLicense;
import pl.prinodex.license.LicenseParser;

public class LegacyLicenseParser implements LicenseParser {

    public static final String OK_STATUS = "ok";
    public static final String ERR_STATUS = "err";

    /**
     * Latest response text with the object field removed; only parse2 sets it, so it must run
     * before getRawBytes.
     */
    private String payload;

    @Override
    public BaseLicense parse2(String response) throws Exception {
        payload = response;
        JsonFactory factory = new JsonFactory();
        JsonParser parser = null;
        try {
            parser = factory.createParser(response);
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // Moves onto the top-level START_OBJECT expected by parseResponse.
            parser.nextToken();
            return parseResponse(parser);
        } finally {
            if(parser != null && !parser.isClosed()){
                parser.close();
            }
        }

    }

    @Override
    public byte[] getRawBytes() {
        // Platform default charset; the bytes lack the field cut by removeField.
        return payload.getBytes();
    }

    /**
     * Each level runs the same loop: step to a field name, step onto its value, dispatch, and stop
     * at that level's END_OBJECT; unknown values are skipped whole so the levels stay aligned.
     * Reassigning fieldname at an inner level does not affect an outer switch, which has already
     * chosen its case.
     */
    private LicenseResponse parseResponse(JsonParser parser) throws Exception {
        LicenseResponse lr = new LicenseResponse();
        while(parser.nextToken() != JsonToken.END_OBJECT){
            String fieldname = parser.getCurrentName();
            parser.nextToken();
            switch (fieldname) {
                case "resp":
                    while(parser.nextToken() != JsonToken.END_OBJECT) {
                        fieldname = parser.getCurrentName();
                        parser.nextToken();
                        switch (fieldname) {
                            case "status":
                                lr.setStatus(parser.getValueAsString());
                                break;
                            case "ts":
                                // ts is read as text and then parsed, so both 123 and "123" give
                                // 123; a non-numeric or null value throws NumberFormatException
                                // out of parse2.
                                lr.setLicenseTimestamp(Long.parseLong(parser.getValueAsString()));
                                break;
                            case "license":
                                while(parser.nextToken() != JsonToken.END_OBJECT) {
                                    fieldname = parser.getCurrentName();
                                    parser.nextToken();
                                    switch (fieldname) {
                                        case "valid_from_timestamp":
                                            lr.setValidFromTimestamp(parser.getValueAsLong());
                                            break;
                                        case "valid_to_timestamp":
                                            lr.setValidToTimestamp(parser.getValueAsLong());
                                            break;
                                        case "qualities":
                                            // Each element's text is passed to addError, in array
                                            // order.
                                            while(parser.nextToken() != JsonToken.END_ARRAY) {
                                                lr.addError(parser.getText());
                                            }
                                            break;
                                        case "sell_model":
                                            lr.setSellModel(parser.getValueAsString());
                                            break;
                                        case "serverlicenseid":
                                            // getValueAsInt yields 0 when the value cannot be
                                            // converted.
                                            lr.setServerLicenseId(parser.getValueAsInt());
                                            break;
                                        case "object":
                                            // Read before removeField cuts it from the payload;
                                            // flag 0 below is Base64.DEFAULT.
                                            String license = parser.getValueAsString();
                                            removeField(fieldname);
                                            lr.setLicenseData(Base64.decode(license, 0));
                                            break;
                                        default:
                                            parser.skipChildren();
                                            break;
                                    }
                                }
                                break;
                            case "bc_tv_url":
                                lr.setBuyUrl(parser.getValueAsString());
                                break;
                            case "err_text":
                                lr.setErrorText(parser.getValueAsString());
                                break;
                            case "errdesc":
                                lr.setErrorDescription(parser.getValueAsString());
                                break;
                            default:
                                parser.skipChildren();
                                break;
                        }
                    }
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }
        return lr;
    }

    // Cuts the given field together with its string value out of the stored payload.
    private void removeField(String field){
        // Same cut as in ExtendedLicenseParser: the first quoted occurrence of the name, past the
        // two quotes of its value, then through the next comma or closing brace, so
        // "object":"QUJD", is removed from between neighbouring fields.
        String lic = "\"" + field + "\"";
        int start = payload.indexOf(lic);
        int ct = 2;
        int pos = payload.indexOf(lic) + lic.length();
        while(ct > 0 && pos < payload.length()){
            if(payload.charAt(pos) == '"'){
                ct--;
            }
            pos += 1;
        }
        ct = 1;
        while(ct > 0 && pos < payload.length()){
            if(payload.charAt(pos) == ',' || payload.charAt(pos) == '}'){
                ct--;
            }
            pos += 1;
        }
        payload = payload.substring(0, start) + payload.substring(pos);
    }

}
