/*
 * Turns a JSON license response into an ExtendedLicenseResponse using Jackson's streaming parser.
 * parse2 stores the raw text, opens a parser and hands it to parseLicenseResponse, which walks the
 * top-level object and passes each nested object or array to its own reader method. All these
 * readers share one loop shape and return with the parser on the closing token of what they read.
 * While the base64 license value is read, that field is cut out of the stored payload, so
 * getRawBytes then yields the response without it. Date strings are parsed with a fixed pattern
 * and shifted by the device's current zone and DST offsets.
 */
package pl.prinodex.drm;

import android.util.Base64;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import pl.prinodex.adapter.advert.PlayerConfig;
import pl.prinodex.license.BaseLicense;
import pl.prinodex.license.LicenseParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ExtendedLicenseParser implements LicenseParser {

    public static final String OK_STATUS = "ok";
    public static final String ERR_STATUS = "err";

    /**
     * Z is quoted, so it is matched as a literal character and not read as a zone; the text is
     * therefore parsed in the formatter's default time zone.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Filled by getPolishLocale on its first call and shared by every instance afterwards.
     */
    private static Locale cachedLocale;

    /**
     * Holds the response from the latest parse2 call, minus any field cut by removeField; only
     * parse2 sets it, so parse2 must run before getRawBytes.
     */
    private String payload;

    @Override
    public BaseLicense parse2(String response) throws Exception {
        // Stored before parsing because removeField, reached from the license case, edits this
        // copy and not the parser's input.
        payload = response;
        JsonFactory factory = new JsonFactory();
        JsonParser parser = null;
        try {
            parser = factory.createParser(response);
            // AUTO_CLOSE_SOURCE makes close() release the underlying reader as well.
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // Moves onto the top-level START_OBJECT, the position parseLicenseResponse expects.
            parser.nextToken();
            return parseLicenseResponse(parser);
        } finally {
            // Closing in finally covers both a normal return and any exception thrown while
            // parsing, which still reaches the caller.
            if(parser != null && !parser.isClosed()){
                parser.close();
            }
        }

    }

    @Override
    public byte[] getRawBytes() {
        // Uses the platform default charset, and the bytes reflect the payload after removeField,
        // not the original response.
        return payload.getBytes();
    }

    /**
     * Returns null when the text does not match the pattern, after printing the stack trace; a new
     * formatter is built for each call.
     */
    private static Date parseDate(String dateString, String pattern) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, getPolishLocale());
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Looks for an installed locale whose name is exactly pl, ignoring case, and copies it; if
     * there is none it builds a Locale from the string pl_PL. The scan runs only while
     * cachedLocale is still null.
     */
    private static Locale getPolishLocale() {
        if (cachedLocale == null) {
            for (Locale locale : Locale.getAvailableLocales()) {
                if ("pl".equalsIgnoreCase(locale.toString())) {
                    cachedLocale = new Locale(locale.toString());
                    break;
                }
            }
            if (cachedLocale == null) {
                cachedLocale = new Locale("pl_PL");
            }
        }
        return cachedLocale;
    }

    /**
     * Adds the default zone's standard offset and its current DST offset in milliseconds, e.g.
     * 3600000 + 3600000 = 7200000 for a zone one hour ahead with DST in force; two separate
     * Calendar instances are read.
     */
    private static long getTimezoneOffset() {
        return Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
    }

    /**
     * Precondition: the parser sits on the top-level START_OBJECT. Each turn moves to a
     * FIELD_NAME, takes its name, steps onto the value and dispatches. The loop ends at this
     * object's own END_OBJECT only because every nested reader consumes its value up to that
     * value's matching end token.
     */
    private BaseLicense parseLicenseResponse(JsonParser parser) throws Exception {
        ExtendedLicenseResponse lr = new ExtendedLicenseResponse();
        while(parser.nextToken() != JsonToken.END_OBJECT){
            String fieldname = parser.getCurrentName();
            parser.nextToken();
            switch (fieldname){
                case "id":
                    lr.setId(parser.getValueAsString());
                    break;
                case "object":
                    // lr is passed down so nested readers can set license data, status and sell
                    // model directly on the top-level response.
                    lr.setMetadata(parseLicenseDetails(parser, lr));
                    break;
                case "reporting":
                    lr.setSession(parseRedEvents(parser, lr));
                    break;
                case "validFrom":
                    // Stores the parsed instant plus the local offset: a string parsed to T
                    // milliseconds under a +7200000 offset is stored as T + 7200000.
                    lr.setValidFromTimestamp(parseDate(parser.getValueAsString(), DATE_PATTERN).getTime() + getTimezoneOffset());
                    break;
                case "validTo":
                    lr.setValidToTimestamp(parseDate(parser.getValueAsString(), DATE_PATTERN).getTime() + getTimezoneOffset());
                    break;
                default:
                    // skipChildren jumps past an unknown object or array value and does nothing
                    // for a scalar, which keeps the loop on the next field name.
                    parser.skipChildren();
                    break;
            }
        }
        return lr;
    }

    /**
     * JSON names and setter names are paired only by this switch, so renaming either side means
     * editing the matching case.
     */
    private ExtendedLicenseResponse.Metadata parseLicenseDetails(JsonParser parser, ExtendedLicenseResponse lr) throws Exception {
        ExtendedLicenseResponse.Metadata metadata = new ExtendedLicenseResponse.Metadata();
        while(parser.nextToken() != JsonToken.END_OBJECT){
            String fieldname = parser.getCurrentName();
            parser.nextToken();
            switch (fieldname) {
                case "license_metadata":
                    metadata.setCredentials(parseLicenseMetadata(parser));
                    break;
                case "client_info":
                    metadata.setHeaders(parseClientInfo(parser));
                    break;
                case "message_type":
                    metadata.setUserId(parser.getValueAsString());
                    break;
                case "license":
                    // The string is read before removeField, so the decoded bytes come from the
                    // parser while the stored payload loses the field.
                    String license = parser.getValueAsString();
                    removeField(fieldname);
                    // Flag 0 is Base64.DEFAULT; an IllegalArgumentException from bad base64
                    // propagates out of parse2.
                    lr.setLicenseData(Base64.decode(license, 0));
                    break;
                case "platform":
                    metadata.setToken(parser.getValueAsString());
                    break;
                case "status":
                    // status goes onto the top-level response, not onto metadata.
                    lr.setStatus(parser.getValueAsString());
                    break;
                case "supported_tracks":
                    metadata.setClient(parseSupportedTracks(parser));
                    break;
                case "pssh_data":
                    metadata.setServer(parsePsshData(parser));
                    break;
                case "device_state":
                    metadata.setContentId(parser.getValueAsString());
                    break;
                case "device_whitelist_state":
                    metadata.setChannel(parser.getValueAsString());
                    break;
                case "model":
                    metadata.setAppVersion(parser.getValueAsString());
                    break;
                case "internal_status":
                    // getValueAsLong yields 0 when the value cannot be converted to a long, as for
                    // security_level below.
                    metadata.setExpireTime(parser.getValueAsLong());
                    break;
                case "security_level":
                    metadata.setDuration(parser.getValueAsLong());
                    break;
                case "client_max_hdcp_version":
                    metadata.setLocale(parser.getValueAsString());
                    break;
                case "session_state":
                    metadata.setLicense(parseSessionState(parser));
                    break;
                case "drm_cert_serial_number":
                    metadata.setRegion(parser.getValueAsString());
                    break;
                case "make":
                    metadata.setDeviceId(parser.getValueAsString());
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }
        return metadata;
    }

    /**
     * Reads the session_state object; license_id holds a nested object that parseLicenseIdentifier
     * consumes up to its END_OBJECT.
     */
    private ExtendedLicenseResponse.Metadata.Session parseSessionState(JsonParser parser) throws Exception {
        ExtendedLicenseResponse.Metadata.Session session = new ExtendedLicenseResponse.Metadata.Session();
        while(parser.nextToken() != JsonToken.END_OBJECT){
            String fieldname = parser.getCurrentName();
            parser.nextToken();
            switch (fieldname){
                case "license_counter":
                    session.setStartTime(parser.getValueAsLong());
                    break;
                case "keybox_system_id":
                    session.setEndTime(parser.getValueAsLong());
                    break;
                case "license_id":
                    session.setKey(parseLicenseIdentifier(parser));
                    break;
                case "signing_key":
                    session.setSessionId(parser.getValueAsString());
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }
        return session;
    }

    /**
     * Reads one nested object: version is read as a long and the other four known fields as
     * strings.
     */
    private ExtendedLicenseResponse.Metadata.Session.KeyInfo parseLicenseIdentifier(JsonParser parser) throws Exception {
        ExtendedLicenseResponse.Metadata.Session.KeyInfo keyInfo = new ExtendedLicenseResponse.Metadata.Session.KeyInfo();
        while(parser.nextToken() != JsonToken.END_OBJECT){
            String fieldname = parser.getCurrentName();
            parser.nextToken();
            switch (fieldname){
                case "type":
                    keyInfo.setKeyType(parser.getValueAsString());
                    break;
                case "version":
                    keyInfo.setExpiresAt(parser.getValueAsLong());
                    break;
                case "purchase_id":
                    keyInfo.setKeyValue(parser.getValueAsString());
                    break;
                case "request_id":
                    keyInfo.setKeyFormat(parser.getValueAsString());
                    break;
                case "session_id":
                    keyInfo.setKeyId(parser.getValueAsString());
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }
        return keyInfo;
    }

    /**
     * Expects the parser on START_ARRAY; the outer nextToken lands on each element's START_OBJECT,
     * and the inner loop reads that element's fields up to its END_OBJECT.
     */
    private ExtendedLicenseResponse.Metadata.Headers parseClientInfo(JsonParser parser) throws Exception {
        ExtendedLicenseResponse.Metadata.Headers headers = new ExtendedLicenseResponse.Metadata.Headers();
        while(parser.nextToken() != JsonToken.END_ARRAY){
            // each array entry is a {"name": ..., "value": ...} pair
            String key = null;
            // Both key and value start null for every element, so a missing member is put as null
            // instead of reusing the previous pair's.
            String value = null;
            while(parser.nextToken() != JsonToken.END_OBJECT){
                String fieldname = parser.getCurrentName();
                parser.nextToken();
                switch (fieldname){
                    case "name":
                        key = parser.getValueAsString();
                        break;
                    case "value":
                        value = parser.getValueAsString();
                        break;
                    default:
                        // There is no break here, but default is the last case, so nothing falls
                        // through.
                        parser.skipChildren();
                }
            }
            // Written after the element's END_OBJECT, so name and value may appear in either
            // order.
            headers.getHeaders().put(key,value);
        }
        return headers;
    }

    /**
     * Walks an array of objects like parseClientInfo, but every element writes into the same
     * ClientInfo, so each later element's setters run after the earlier ones and no per-element
     * record is kept.
     */
    private ExtendedLicenseResponse.Metadata.ClientInfo parseSupportedTracks(JsonParser parser) throws Exception {
        ExtendedLicenseResponse.Metadata.ClientInfo clientInfo = new ExtendedLicenseResponse.Metadata.ClientInfo();
        while(parser.nextToken() != JsonToken.END_ARRAY){
            while(parser.nextToken() != JsonToken.END_OBJECT){
                String fieldname = parser.getCurrentName();
                parser.nextToken();
                switch (fieldname){
                    case "type":
                        clientInfo.setPlatform(parser.getValueAsString());
                        break;
                    case "key_id":
                        clientInfo.setVersion(parser.getValueAsString());
                        break;
                    default:
                        parser.skipChildren();
                }
            }
        }
        return clientInfo;
    }

    /**
     * key_id holds an array: setName is called once per element in order, so for [a, b] it is
     * called with a and then with b.
     */
    private ExtendedLicenseResponse.Metadata.ServerInfo parsePsshData(JsonParser parser) throws Exception {
        ExtendedLicenseResponse.Metadata.ServerInfo serverInfo = new ExtendedLicenseResponse.Metadata.ServerInfo();
        while(parser.nextToken() != JsonToken.END_OBJECT){
            String fieldname = parser.getCurrentName();
            parser.nextToken();
            switch (fieldname){
                case "content_id":
                    serverInfo.setUrl(parser.getValueAsString());
                    break;
                case "key_id":
                    while(parser.nextToken() != JsonToken.END_ARRAY){
                        serverInfo.setName(parser.getValueAsString());
                    }
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }
        return serverInfo;
    }

    /**
     * Reads the license_metadata object into Credentials; three string fields are kept and the
     * rest skipped.
     */
    private ExtendedLicenseResponse.Metadata.Credentials parseLicenseMetadata(JsonParser parser) throws Exception {
        ExtendedLicenseResponse.Metadata.Credentials credentials = new ExtendedLicenseResponse.Metadata.Credentials();
        while(parser.nextToken() != JsonToken.END_OBJECT){
            String fieldname = parser.getCurrentName();
            parser.nextToken();
            switch (fieldname){
                case "content_id":
                    credentials.setUsername(parser.getValueAsString());
                    break;
                case "license_type":
                    credentials.setPassword(parser.getValueAsString());
                    break;
                case "request_type":
                    credentials.setToken(parser.getValueAsString());
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }
        return credentials;
    }

    /**
     * Reads the reporting object; only its redevents member is examined.
     */
    private PlayerConfig parseRedEvents(JsonParser parser, ExtendedLicenseResponse lr) throws Exception {
        PlayerConfig playerConfig = new PlayerConfig();
        while(parser.nextToken() != JsonToken.END_OBJECT){
            String fieldname = parser.getCurrentName();
            parser.nextToken();
            switch (fieldname){
                case "redevents":
                    playerConfig.stream = parseSellModel(parser, lr);
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }
        return playerConfig;
    }

    /**
     * No field is set on the returned Stream here; the only member read, sellModel, is stored on
     * lr.
     */
    private PlayerConfig.Stream parseSellModel(JsonParser parser, ExtendedLicenseResponse lr) throws Exception {
        PlayerConfig.Stream stream = new PlayerConfig.Stream();
        while(parser.nextToken() != JsonToken.END_OBJECT){
            String fieldname = parser.getCurrentName();
            parser.nextToken();
            switch (fieldname){
                case "sellModel":
                    lr.setSellModel(parser.getValueAsString());
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }
        return stream;
    }

    // Cuts the given field together with its string value out of the stored payload.
    private void removeField(String field){
        // Matches the first occurrence of the quoted name anywhere in the payload, not only inside
        // the object being parsed.
        String lic = "\"" + field + "\"";
        int start = payload.indexOf(lic);
        // First pass skips two quote characters, the opening and closing quotes of the string
        // value, leaving pos just past the value.
        int ct = 2;
        int pos = payload.indexOf(lic) + lic.length();
        while(ct > 0 && pos < payload.length()){
            if(payload.charAt(pos) == '"'){
                ct--;
            }
            pos += 1;
        }
        // Second pass advances through the next comma or closing brace, including that character.
        ct = 1;
        while(ct > 0 && pos < payload.length()){
            if(payload.charAt(pos) == ',' || payload.charAt(pos) == '}'){
                ct--;
            }
            pos += 1;
        }
        // Example: in {"a":1,"license":"QUJD","b":2} the cut covers "license":"QUJD", and leaves
        // {"a":1,"b":2}.
        payload = payload.substring(0, start) + payload.substring(pos);
    }

}
