/*
 * Builds a WidevineLicense from a license server response string. A response that is exactly one
 * zero byte becomes an offline license without any JSON parsing. Anything else is streamed through
 * Jackson: the top-level parse fills the license fields and hands nested objects and arrays to one
 * helper per structure. Every helper is entered with the parser on the opening token of its
 * structure and leaves it on the matching closing token, so the caller's loop resumes at the next
 * field; unknown fields are skipped whole at every level.
 */
package pl.prinodex.cpgo.parser;

import android.util.Base64;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.HashMap;

import pl.prinodex.cpgo.Media.WidevineLicense;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

public class WidevineLicenseParser {
    public static final String STATUS_OK = "ok";
    public static final String STATUS_ERR = "err";

    public static WidevineLicense parse(String licenseJSONString) throws Exception {
        JsonFactory f = new JsonFactory();
        JsonParser jp = null;

        // a single zero byte marks an offline license
        if ((licenseJSONString != null) && (licenseJSONString.getBytes().length == 1) && (licenseJSONString.getBytes()[0] == (byte) 0x00)) {

            WidevineLicense wl = new WidevineLicense();
            wl.offline = true;
            // The zero byte itself is stored as the license bytes.
            wl.setBytes(licenseJSONString.getBytes());
            return wl;
        }

        try {
            jp = f.createParser(licenseJSONString);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // Moves onto the root START_OBJECT, and the private overload then reads its fields.
            jp.nextToken();


            return parse(jp);
        }finally {
            if (jp != null && !jp.isClosed()) {
                jp.close();
            }
        }
    }


    /**
     * Reads the root object field by field; any field that never appears keeps the default of a
     * freshly built WidevineLicense.
     */
    private static WidevineLicense parse(JsonParser jp) throws Exception {

        WidevineLicense wl = new WidevineLicense();

        // Each iteration starts on a FIELD_NAME, and the nextToken call inside moves to the value
        // so the switch can read or skip it. A field that is repeated overwrites the earlier
        // result.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String field = jp.getCurrentName();
            jp.nextToken();
            switch (field) {
                case "object":
                    wl.details = parseObject(jp);
                    break;
                case "validFrom":
                    // The string must match the pattern, with a literal T and a trailing Z, in the
                    // shape yyyy-MM-ddTHH:mm:ssZ. The resulting milliseconds are then shifted by
                    // DateUtils.getTimezoneOffsetMillis before being stored.
                    wl.licenseStartTs = DateUtils.parseDate(jp.getValueAsString(), "yyyy-MM-dd'T'HH:mm:ss'Z'").getTime() + DateUtils.getTimezoneOffsetMillis();
                    break;
                case "validTo":
                    // This is parsed and shifted the same way as validFrom.
                    wl.licenseEndTs = DateUtils.parseDate(jp.getValueAsString(), "yyyy-MM-dd'T'HH:mm:ss'Z'").getTime() + DateUtils.getTimezoneOffsetMillis();
                    break;
                case "id":
                    wl.contentId = jp.getValueAsString();
                    break;
                case "reporting":
                    wl.reporting = parseReporting(jp);
                    break;
                default:
                    jp.skipChildren();
                    break;
            }
        }
        return wl;
    }

    /**
     * Reads the nested object value field by field. security_level and internal_status are read as
     * longs, license is Base64-decoded, and the other fields it handles are kept as strings.
     */
    private static WidevineLicense.Object parseObject(JsonParser jp) throws Exception {

        WidevineLicense.Object object = new WidevineLicense.Object();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String nameField = jp.getCurrentName();
            jp.nextToken();
            switch (nameField) {
                case "device_state":
                    object.deviceState = jp.getValueAsString();
                    break;
                case "session_state":
                    object.sessionState = parseSessionState(jp);
                    break;
                case "client_info":
                    object.clientInfo = parseClientInfo(jp);
                    break;
                case "supported_tracks":
                    object.supportedTracks = parseSupportedTracks(jp);
                    break;
                case "pssh_data":
                    object.psshData = parsePsshData(jp);
                    break;
                case "security_level":
                    // getValueAsLong returns 0 when the value is not numeric and cannot be
                    // converted.
                    object.securityLevel = jp.getValueAsLong();
                    break;
                case "license_metadata":
                    object.licenseMetadata = parseLicenseMetadata(jp);
                    break;
                case "license":
                    // android.util.Base64 with DEFAULT accepts line breaks in the text and throws
                    // IllegalArgumentException on malformed input, and that exception propagates
                    // out of this parser.
                    object.license = Base64.decode(jp.getValueAsString(), Base64.DEFAULT);
                    break;
                case "platform":
                    object.platform = jp.getValueAsString();
                    break;
                case "drm_cert_serial_number":
                    object.drmCertSerialNumber = jp.getValueAsString();
                    break;
                case "make":
                    object.make = jp.getValueAsString();
                    break;
                case "status":
                    object.status = jp.getValueAsString();
                    break;
                case "message_type":
                    object.messageType = jp.getValueAsString();
                    break;
                case "device_whitelist_state":
                    object.deviceWhitelistState = jp.getValueAsString();
                    break;
                case "internal_status":
                    object.internalStatus = jp.getValueAsLong();
                    break;
                case "client_max_hdcp_version":
                    object.clientMaxHdcpVersion = jp.getValueAsString();
                    break;
                case "model":
                    object.model = jp.getValueAsString();
                    break;
                default:
                    jp.skipChildren();
                    break;
            }
        }
        return object;
    }

    /**
     * Reads the session_state object. Its license_id member is itself an object, handled by
     * parseLicenseId, while the other members it handles are scalars.
     */
    private static WidevineLicense.Object.SessionState parseSessionState(JsonParser jp) throws Exception {

        WidevineLicense.Object.SessionState sessionState = new WidevineLicense.Object.SessionState();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String field = jp.getCurrentName();
            jp.nextToken();
            switch (field) {
                case "license_id":
                    sessionState.sessionLicenseId = parseLicenseId(jp);
                    break;
                case "signing_key":
                    sessionState.sessionToken = jp.getValueAsString();
                    break;
                case "license_counter":
                    sessionState.sessionStart = jp.getValueAsLong();
                    break;
                case "keybox_system_id":
                    sessionState.sessionEnd = jp.getValueAsLong();
                    break;
                default:
                    jp.skipChildren();
                    break;
            }
        }
        return sessionState;
    }

    /**
     * Maps the five handled members of the license_id object onto LicenseId fields, reading
     * version as a long and the rest as strings.
     */
    private static WidevineLicense.Object.SessionState.LicenseId parseLicenseId(JsonParser jp) throws Exception {

        WidevineLicense.Object.SessionState.LicenseId licenseId = new WidevineLicense.Object.SessionState.LicenseId();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String field = jp.getCurrentName();
            jp.nextToken();
            switch (field) {
                case "request_id":
                    licenseId.licenseIdSource = jp.getValueAsString();
                    break;
                case "session_id":
                    licenseId.licenseIdValue = jp.getValueAsString();
                    break;
                case "purchase_id":
                    licenseId.licenseIdType = jp.getValueAsString();
                    break;
                case "type":
                    licenseId.licenseIdProvider = jp.getValueAsString();
                    break;
                case "version":
                    licenseId.licenseIdExpiry = jp.getValueAsLong();
                    break;
                default:
                    jp.skipChildren();
                    break;
            }
        }
        return licenseId;
    }

    private static WidevineLicense.Object.ClientInfo parseClientInfo(JsonParser jp) throws Exception {

        WidevineLicense.Object.ClientInfo clientInfo = new WidevineLicense.Object.ClientInfo();
        // The map is created up front, so a client_info array with no elements still yields an
        // empty, non-null map.
        clientInfo.clientProperties = new HashMap<>();

        // client_info is an array of {name, value} objects, and each element adds one map entry.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            String nameField = null;
            String valueField = null;

            // The inner loop consumes one element object up to its END_OBJECT. name and value are
            // reset for each element, so a missing member never carries over from the previous
            // one.
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String field = jp.getCurrentName();
                jp.nextToken();
                switch (field) {
                    case "name":
                        nameField = jp.getValueAsString();
                        break;
                    case "value":
                        valueField = jp.getValueAsString();
                        break;
                    default:
                        jp.skipChildren();
                        break;
                }
            }
            // A repeated name replaces the earlier value. An element without a name is stored
            // under the null key, which HashMap allows, and an element without a value maps to
            // null.
            clientInfo.clientProperties.put(nameField, valueField);
        }
        return clientInfo;
    }

    private static WidevineLicense.Object.SupportedTracks parseSupportedTracks(JsonParser jp) throws Exception {

        WidevineLicense.Object.SupportedTracks supportedTracks = new WidevineLicense.Object.SupportedTracks();

        // Every array element writes into the same SupportedTracks instance, so after the loop it
        // holds the type and key_id of the last element that carried them.
        while (jp.nextToken() != JsonToken.END_ARRAY) {

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String field = jp.getCurrentName();
                jp.nextToken();
                switch (field) {
                    case "type":
                        supportedTracks.videoTrack = jp.getValueAsString();
                        break;
                    case "key_id":
                        supportedTracks.audioTrack = jp.getValueAsString();
                        break;
                    default:
                        jp.skipChildren();
                        break;
                }
            }
        }
        return supportedTracks;
    }

    private static WidevineLicense.Object.PsshData parsePsshData(JsonParser jp) throws Exception {

        WidevineLicense.Object.PsshData psshData = new WidevineLicense.Object.PsshData();

        // Reads the pssh_data object, where content_id is a string and key_id is an array of
        // strings.
        while (jp.nextToken() != JsonToken.END_OBJECT) {

            String field = jp.getCurrentName();
            jp.nextToken();
            switch (field) {
                case "content_id":
                    psshData.psshKey = jp.getValueAsString();
                    break;
                case "key_id":

                    // The parser is on the key_id array's START_ARRAY, and each string overwrites
                    // psshValue. For ["a","b"] only "b" remains, and an empty array leaves
                    // psshValue unchanged.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        psshData.psshValue = jp.getValueAsString();
                    }
                    break;
                default:
                    jp.skipChildren();
                    break;
            }
        }
        return psshData;
    }

    private static WidevineLicense.Object.LicenseMetadata parseLicenseMetadata(JsonParser jp) throws Exception {

        WidevineLicense.Object.LicenseMetadata licenseMetadata = new WidevineLicense.Object.LicenseMetadata();

        // Keeps three string members of the license_metadata object.
        while (jp.nextToken() != JsonToken.END_OBJECT) {

            String field = jp.getCurrentName();
            jp.nextToken();
            switch (field) {
                case "content_id":
                    licenseMetadata.metadataId = jp.getValueAsString();
                    break;
                case "license_type":
                    licenseMetadata.metadataType = jp.getValueAsString();
                    break;
                case "request_type":
                    licenseMetadata.metadataValue = jp.getValueAsString();
                    break;
                default:
                    jp.skipChildren();
                    break;
            }
        }
        return licenseMetadata;
    }

    /**
     * Only the redevents member of the reporting object is read; any other member, nested or
     * scalar, is skipped.
     */
    private static WidevineLicense.Reporting parseReporting(JsonParser jp) throws Exception {

        WidevineLicense.Reporting reporting = new WidevineLicense.Reporting();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String field = jp.getCurrentName();
            jp.nextToken();
            switch (field) {
                case "redevents":
                    reporting.redevents = parseRedevents(jp);
                    break;
                default:
                    jp.skipChildren();
                    break;
            }
        }
        return reporting;
    }

    /**
     * Keeps just the sellModel value from the redevents object.
     */
    private static WidevineLicense.Reporting.Redevents parseRedevents(JsonParser jp) throws Exception {

        WidevineLicense.Reporting.Redevents redevents = new WidevineLicense.Reporting.Redevents();

        while (jp.nextToken() != JsonToken.END_OBJECT) {

            String nameField = jp.getCurrentName();
            jp.nextToken();
            switch (nameField) {
                case "sellModel":
                    redevents.eventId = jp.getValueAsString();
                    break;
                default:
                    jp.skipChildren();
                    break;
            }
        }
        return redevents;
    }
}
