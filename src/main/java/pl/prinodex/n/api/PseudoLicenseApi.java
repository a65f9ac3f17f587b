/*
 * Asks the getPseudoLicense call for a license tied to a media item and a DRM source, and returns
 * the result as a string. Both ids are required, and cpid is always sent. The request carries the
 * drm tag into the signed token. Failures are sorted into session, malformed-URL, pass-through and
 * unknown GmException codes, with a missing-parameter code when an id is null.
 */
package pl.prinodex.n.api;

import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import pl.prinodex.gmapi.Request;
import pl.prinodex.api.errors.ApiCodes;
import pl.prinodex.api.errors.GmException;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class PseudoLicenseApi extends JsonRpcClient {


    public PseudoLicenseApi() {
        super();
    }

    public String getPseudoLicense(int cpid, String mediaId, String drmSourceId) throws GmException {
        // Both ids must be non-null; if either is missing, no request is made and the call ends in
        // the MISSING_PARAM exception.
        if (mediaId != null && drmSourceId != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(CPID_KEY, cpid);
            params.put(MEDIA_ID_KEY, mediaId);
            params.put(SOURCE_ID_KEY, drmSourceId);

            Request gmRequest = new Request.Builder()
                    .withUrl("getPseudoLicense")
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
                // Session failures thrown from sendRequest get their own code, with the library
                // message as the label.
                throw new GmException(ApiCodes.ErrorCode.GET_PSEUDO_LICENSE_JSONRPC2_ERROR,
                        Integer.MAX_VALUE, null, "getPseudoLicense", jsonRpcRequest.toString(), null,
                        e.getMessage(), null, e);
            } catch (MalformedURLException e) {
                // The URL is built inside sendRequest, e.g. new URL(null) fails when no endpoint
                // is set and RuntimeState holds none for getPseudoLicense. This catch must stay
                // before the Exception catch, since MalformedURLException is an Exception and
                // would otherwise get the unknown code.
                throw new GmException(ApiCodes.ErrorCode.GET_PSEUDO_LICENSE_MALFORMED_URL,
                        Integer.MAX_VALUE, null, "getPseudoLicense", jsonRpcRequest.toString(), null,
                        e.getMessage(), null, e);
            } catch (Exception e) {
                // GmException from sendRequest passes through unchanged.
                if (e instanceof GmException) {
                    throw (GmException)e;
                }
                e.printStackTrace();
                throw new GmException(ApiCodes.ErrorCode.GET_PSEUDO_LICENSE_UNKNOWN_EXCEPTION,
                        Integer.MAX_VALUE, null, "getPseudoLicense", jsonRpcRequest.toString(), null,
                        e.getMessage(), null, e);
            }
        }
        throw new GmException(ApiCodes.ErrorCode.GET_PSEUDO_LICENSE_MISSING_PARAMETER,
                Integer.MAX_VALUE, null, "getPseudoLicense", null, null, "MISSING_PARAM", null,
                new Exception());
    }
}
