/*
 * Fetches one media item's JSON through the getMedia call and returns the result as a string. It
 * fills cpid and mediaId, builds a Request carrying the getMedia error codes, and sends it through
 * the inherited JsonRpcClient path, so credentials, endpoint and cache follow this instance's
 * setup.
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

public class MediaApi extends JsonRpcClient {

    public String getMedia(String mediaId, int cpid) throws GmException {
        String response = null;
        // A null or empty mediaId sends nothing and returns null instead of throwing.
        if (mediaId != null && mediaId.length() > 0) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(CPID_KEY, cpid);
            params.put(MEDIA_ID_KEY, mediaId);
            Request gmRequest = new Request.Builder()
                    .withUrl("getMedia")
                    .withParams(params)
                    .withRequestType(ApiCodes.ErrorCode.GET_MEDIA_GM_EXCEPTION)
                    .withResponseType(ApiCodes.ErrorCode.GET_MEDIA_EMPTY_RESPONSE)
                    .build();
            JSONRPC2Request jsonRpcRequest = buildJsonRpcRequest(gmRequest);
            try {
                JSONRPC2Response rpcResponse = sendRequest(jsonRpcRequest, gmRequest);
                if (rpcResponse != null && rpcResponse.getResult() != null) {
                    response = rpcResponse.getResult().toString();
                }
            } catch (JSONRPC2SessionException e) {
                // Session failures during the send get their own getMedia code, with the library
                // message as the label.
                throw new GmException(ApiCodes.ErrorCode.GET_MEDIA_JSONRPC2_ERROR,
                        Integer.MAX_VALUE, null, "getMedia", jsonRpcRequest.toString(), null,
                        e.getMessage(), null, e);
            } catch (Exception e) {
                // GmException from sendRequest is rethrown as is, so its code and server details
                // survive; other exceptions, such as IOException, become the unknown code.
                if (e instanceof GmException) {
                    throw (GmException)e;
                }
                e.printStackTrace();
                throw new GmException(ApiCodes.ErrorCode.GET_MEDIA_UNKNOWN_EXCEPTION,
                        Integer.MAX_VALUE, null, "getMedia", jsonRpcRequest.toString(), null,
                        e.getMessage(), null, e);
            }
        }
        return response;
    }
}
