/*
 * Sends a Widevine license challenge through the getWidevineLicense call and returns the server's
 * result as a string. The caller's ids, offline flag and challenge bytes are packed into the
 * parameter map, with the challenge Base64-encoded. The request is tagged as drm so sendRequest
 * signs it with that tag, and it goes out through the inherited JsonRpcClient path. Failures get
 * the Widevine codes for session, malformed-URL, missing-parameter and unknown errors, while
 * GmException from sendRequest passes through unchanged.
 */
package pl.prinodex.n.api;

import android.util.Base64;

import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import pl.prinodex.gmapi.Request;
import pl.prinodex.api.errors.ApiCodes;
import pl.prinodex.api.errors.GmException;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class WidevineLicenseApi extends JsonRpcClient {

    /**
     * Parameter names for the license call; the method name is also reused in every exception.
     */
    private static final String KEY_ID_PARAM = "keyId";
    private static final String OFFLINE_PARAM = "offline";
    private static final String OBJECT_PARAM = "object";
    private static final String WIDEVINE_METHOD = "getWidevineLicense";

    public String requestWidevineLicense(int cpid, String mediaId, String drmSourceId, String keyId,
            boolean offline, byte[] challenge) throws GmException {
        // mediaId, drmSourceId and keyId must all be non-null; the challenge is not part of this
        // check.
        if (mediaId != null && drmSourceId != null && keyId != null) {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put(CPID_KEY, cpid);
            params.put(MEDIA_ID_KEY, mediaId);
            params.put(SOURCE_ID_KEY, drmSourceId);
            params.put(KEY_ID_PARAM, keyId);
            // offline is sent as a JSON boolean.
            params.put(OFFLINE_PARAM, offline);
            // URL_SAFE swaps + and / for - and _, and without NO_WRAP Android's encoder also
            // inserts line breaks; this runs outside the try below, so a failure here, such as a
            // null challenge, does not become a GmException.
            params.put(OBJECT_PARAM, Base64.encodeToString(challenge, Base64.URL_SAFE));

            Request gmRequest = new Request.Builder()
                    .withUrl(WIDEVINE_METHOD)
                    .withTag(DRM_TYPE)
                    .withParams(params)
                    .withRequestType(ApiCodes.ErrorCode.PRE_PLAY_DATA_GM_EXCEPTION)
                    .withResponseType(ApiCodes.ErrorCode.PRE_PLAY_DATA_EMPTY_RESPONSE)
                    .build();
            JSONRPC2Request jsonRpcRequest = buildJsonRpcRequest(gmRequest);
            try {
                JSONRPC2Response rpcResponse = sendRequest(jsonRpcRequest, gmRequest);
                if (rpcResponse != null && rpcResponse.getResult() != null) {
                    return rpcResponse.getResult().toString();
                }
            } catch (JSONRPC2SessionException e) {
                throw new GmException(ApiCodes.ErrorCode.GET_WIDEVINE_LICENSE_JSONRPC2_ERROR,
                        Integer.MAX_VALUE, null, WIDEVINE_METHOD, jsonRpcRequest.toString(), null,
                        e.getMessage(), null, e);
            } catch (MalformedURLException e) {
                // The endpoint URL is built inside sendRequest; this catch must precede the
                // Exception catch to keep its own code.
                throw new GmException(ApiCodes.ErrorCode.GET_WIDEVINE_LICENSE_MALFORMED_URL,
                        Integer.MAX_VALUE, null, WIDEVINE_METHOD, jsonRpcRequest.toString(), null,
                        e.getMessage(), null, e);
            } catch (Exception e) {
                if (e instanceof GmException) {
                    throw (GmException)e;
                }
                e.printStackTrace();
                throw new GmException(ApiCodes.ErrorCode.GET_WIDEVINE_LICENSE_UNKNOWN_EXCEPTION,
                        Integer.MAX_VALUE, null, WIDEVINE_METHOD, jsonRpcRequest.toString(), null,
                        e.getMessage(), null, e);
            }
        }
        throw new GmException(ApiCodes.ErrorCode.GET_WIDEVINE_LICENSE_MISSING_PARAMETER,
                Integer.MAX_VALUE, null, WIDEVINE_METHOD, null, null, "MISSING_PARAM", null, new Exception());
    }

}
