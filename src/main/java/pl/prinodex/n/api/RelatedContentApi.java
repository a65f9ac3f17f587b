/*
 * Fetches content related to a media item through getMediaRelatedContent, with optional paging,
 * and returns the result as a string or null. It puts cpid, mediaId and any paging values into a
 * Request and sends it through the inherited JsonRpcClient path, mapping failures to the
 * related-content GmException codes.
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

public class RelatedContentApi extends JsonRpcClient {


    /**
     * Paging parameter names, sent only for non-negative values.
     */
    final static String OFFSET_PARAM = "offset";
    final static String LIMIT_PARAM = "limit";

    public String getMediaRelatedContent(String mediaId, int cpid, int offset, int limit) throws GmException {
        String response = null;
        // A null mediaId returns null without a request; an empty one is still sent.
        if (mediaId != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(CPID_KEY, cpid);
            params.put(MEDIA_ID_KEY, mediaId);
            // Negative values leave the key out, e.g. offset 0 with limit -1 sends offset 0 and no
            // limit; zero counts as a real value.
            if (offset >= 0) {
                params.put(OFFSET_PARAM, offset);
            }
            if (limit >= 0) {
                params.put(LIMIT_PARAM, limit);
            }
            Request gmRequest = new Request.Builder()
                    .withUrl("getMediaRelatedContent")
                    .withParams(params)
                    .withRequestType(ApiCodes.ErrorCode.GET_MEDIA_RELATED_CONTENT_GM_EXCEPTION)
                    .withResponseType(ApiCodes.ErrorCode.GET_MEDIA_RELATED_CONTENT_EMPTY_RESPONSE)
                    .build();
            JSONRPC2Request jsonRpcRequest = buildJsonRpcRequest(gmRequest);
            try {
                JSONRPC2Response rpcResponse = sendRequest(jsonRpcRequest, gmRequest);
                if (rpcResponse != null && rpcResponse.getResult() != null) {
                    response = rpcResponse.getResult().toString();
                }
            } catch (JSONRPC2SessionException e) {
                throw new GmException(ApiCodes.ErrorCode.GET_MEDIA_RELATED_CONTENT_JSONRPC2_ERROR,
                        Integer.MAX_VALUE, null, "getMediaRelatedContent", jsonRpcRequest.toString(), null,
                        e.getMessage(), null, e);
            } catch (Exception e) {
                // GmException from sendRequest passes through; other failures get the
                // related-content unknown code.
                if (e instanceof GmException) {
                    throw (GmException)e;
                }
                e.printStackTrace();
                throw new GmException(ApiCodes.ErrorCode.GET_MEDIA_RELATED_CONTENT_UNKNOWN_EXCEPTION,
                        Integer.MAX_VALUE, null, "getMediaRelatedContent", jsonRpcRequest.toString(), null,
                        e.getMessage(), null, e);
            }
        }
        return response;
    }


}
