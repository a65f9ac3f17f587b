/*
 * Requests pre-play data for a media item through the prePlayData call and returns the result as a
 * string. Unlike the plain media lookup, it tags the request as navigation, which sendRequest
 * passes into the signed token, and it throws instead of returning null when mediaId is missing.
 */
package pl.prinodex.n.api;

import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import pl.prinodex.gmapi.Request;
import pl.prinodex.api.errors.ApiCodes;
import pl.prinodex.api.errors.GmException;

import java.util.HashMap;
import java.util.Map;

public class PrePlayDataApi extends JsonRpcClient {


    public PrePlayDataApi() {

    }

    public String getPrePlayData(String mediaId, int cpid) throws GmException {
        // Only null is rejected; an empty mediaId is still sent.
        if (mediaId != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(CPID_KEY, cpid);
            params.put(MEDIA_ID_KEY, mediaId);
            Request gmRequest = new Request.Builder()
                    .withUrl("prePlayData")
                    .withTag(NAVIGATION_TYPE)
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
                // Session failures get the prePlayData JSON-RPC code and keep the original
                // exception as the cause.
                throw new GmException(ApiCodes.ErrorCode.PRE_PLAY_DATA_JSONRPC2_ERROR,
                        Integer.MAX_VALUE, null, "prePlayData", jsonRpcRequest.toString(), null,
                        e.getMessage(), null, e);
            } catch (Exception e) {
                // sendRequest's own GmException keeps its code; other failures are wrapped with
                // the prePlayData unknown code and the request text.
                if (e instanceof GmException) {
                    throw (GmException)e;
                }
                e.printStackTrace();
                throw new GmException(ApiCodes.ErrorCode.PRE_PLAY_DATA_UNKNOWN_EXCEPTION,
                        Integer.MAX_VALUE, null, "prePlayData", jsonRpcRequest.toString(), null,
                        e.getMessage(), null, e);
            }
        }
        // Reached when mediaId is null; no request was built, so the request text is null.
        throw new GmException(ApiCodes.ErrorCode.PRE_PLAY_DATA_MISSING_PARAMETER,
                Integer.MAX_VALUE, null, "prePlayData", null, null,
                "MISSING_PARAM_MEDIA_ID", null,
                new Exception());
    }
}
