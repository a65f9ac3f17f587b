/*
 * Sends JSON-RPC 2.0 calls for the API subclasses in this package and turns failures into
 * GmException. A subclass builds a Request, passes it to buildJsonRpcRequest, then hands both
 * objects to sendRequest. sendRequest adds the optional timestamp message, either a signed token
 * or a device id, and the client id to the request's parameter map, picks the endpoint, and then
 * either serves a fresh cached result or sends with retries. Configuration lives in per-instance
 * fields filled through the setters, so they must be called before sendRequest. Traffic is logged
 * only when RuntimeState reports logging as enabled.
 */
package pl.prinodex.n.api;

import android.content.Context;
import android.util.Log;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

import pl.prinodex.adapter.advert.AdvertBreak;
import pl.prinodex.advert.response.ApiResponseParser;
import pl.prinodex.commonutils.DeviceId;
import pl.prinodex.gmapi.Request;
import pl.prinodex.gmapi.ResponseCache;
import pl.prinodex.gmapi.RuntimeState;
import pl.prinodex.api.errors.ApiCodes;
import pl.prinodex.api.errors.GmException;
import pl.prinodex.session.SessionUtils;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class JsonRpcClient {

    private static final String MESSAGE_KEY = "message";
    private static final String ID_KEY = "id";

    /**
     * Parameter names shared with the subclasses in this package.
     */
    static final String CPID_KEY = "cpid";
    static final String MEDIA_ID_KEY = "mediaId";
    static final String SOURCE_ID_KEY = "sourceId";

    /**
     * Tags given to Request.Builder.withTag; sendRequest passes the request's tag into the signed
     * token.
     */
    protected static final String DRM_TYPE = "drm";
    protected static final String NAVIGATION_TYPE = "navigation";


    private static final String AUTH_DATA_KEY = "authData";
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String CLIENT_ID_KEY = "clientId";
    private static final String TYPE_KEY = "type";
    private static final String OTHER_TYPE = "other";
    private static final String VALUE_KEY = "value";


    /**
     * When non-null, sendRequest wraps it with timestamp parameters under the message key and
     * reports that map's id in any exception it throws.
     */
    private String encryptedMessage;
    /**
     * Explicit endpoint; when null, the URL is looked up in RuntimeState under the API method
     * name.
     */
    private String endpointUrl;
    private String login;
    private String passwordMd5;
    private int cpid;

    private String clientId;

    /**
     * Handed to DeviceId whenever a request goes out without login and password, so it must be set
     * through setContext before such calls.
     */
    private Context context;

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    /**
     * All four values are replaced together; login and passwordMd5 must both be non-null for
     * requests to carry a signed token instead of a device id.
     */
    public void setCredentials(String login, String passwordMd5, int cpid, String encryptedMessage) {
        this.login = login;
        this.passwordMd5 = passwordMd5;
        this.cpid = cpid;
        this.encryptedMessage = encryptedMessage;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * nextInt(10000) gives 0 to 9999, so ids run from 10 to 10009; they are random per call, not
     * guaranteed unique.
     */
    private String randomRequestId() {
        return String.valueOf(new Random().nextInt(10000) + 10);
    }

    /**
     * The JSON-RPC method name is the Request's url field, e.g. getMedia, and the params are the
     * map the Request returns.
     */
    JSONRPC2Request buildJsonRpcRequest(Request rpcRequest) {
        Map<String, Object> params = rpcRequest.getParams();
        return new JSONRPC2Request(rpcRequest.getUrl(), params, randomRequestId());
    }

    JSONRPC2Response sendRequest(JSONRPC2Request jsonRpcRequest, Request gmRequest) throws JSONRPC2SessionException, IOException, GmException {

        String apiMethodName = gmRequest.getUrl();
        Map<String, Object> params = gmRequest.getParams();
        ApiCodes.ErrorCode requestErrorId = gmRequest.getRequestType();
        ApiCodes.ErrorCode responseErrorId = gmRequest.getResponseType();
        String requestId = null;

        // The id from the timestamp map is kept so both exceptions at the end can report it;
        // without an encrypted message it stays null.
        if (encryptedMessage != null) {
            Map<String, String> message = SessionUtils.createTimestampParams(encryptedMessage);
            params.put(MESSAGE_KEY, message);
            requestId = message.get(ID_KEY);
        }
        String requestUrl = endpointUrl;
        if (requestUrl == null) {
            requestUrl = RuntimeState.getInstance().getProperty(apiMethodName);
        }
        // All three values are needed to sign; otherwise the call identifies itself by device id,
        // sent as a map with type other and the device's unique id as value.
        if (login != null && passwordMd5 != null && apiMethodName != null) {
            params.put(AUTH_DATA_KEY, SessionUtils.createSignedToken(gmRequest.getTag(), apiMethodName, login, passwordMd5, cpid));
        } else {
            Map<String, String> deviceIdValue = new LinkedHashMap<String, String>();
            deviceIdValue.put(TYPE_KEY, OTHER_TYPE);
            deviceIdValue.put(VALUE_KEY, DeviceId.getUniqueId(context));
            params.put(DEVICE_ID_KEY, deviceIdValue);
        }
        if (clientId != null) {
            params.put(CLIENT_ID_KEY, clientId);
        }

        // The raw response inspector registered here is what the success branch later casts to
        // ResponseCache.CacheRequest to store the result.
        JSONRPC2Session request = SessionUtils.createRequest(new URL(requestUrl), RuntimeState.getInstance().getSession());
        request.setRawResponseInspector(ResponseCache.getInstance().newRequest(apiMethodName, params));

        JSONRPC2Response response = null;

        // The key joins the final parameter map, auth data or device id and client id included,
        // with the method name, so the same call made with different credentials or devices gets a
        // separate cache entry.
        String cacheKey = params.toString() + ":" + apiMethodName;
        // A fresh entry is answered from the cache without touching the network; if its result is
        // null, execution skips the send loop and goes on to the exceptions below.
        if (ResponseCache.getInstance().isFresh(cacheKey)) {
            response = new JSONRPC2Response(
                    ResponseCache.getInstance().readCached(cacheKey),
                    randomRequestId());
            if (response.getResult() != null) {
                return response;
            }
        }
        else {
            // Retry with a random delay that grows with each attempt
            int retries = RuntimeState.getInstance().getLevel();
            // RuntimeState's level is the number of attempts; at 0 or less nothing is sent and the
            // call ends in the RESPONSE_IS_NULL exception.
            for (int retry = 0; retry < retries; retry++) {
                // A JSONRPC2SessionException from send is not caught here, so it ends all attempts
                // and reaches the caller.
                response = request.send(jsonRpcRequest);
                logTraffic(jsonRpcRequest, response, requestUrl);
                if (response != null && response.getResult() != null) {
                    // A result is stored only when no fresh entry exists and the inspector reports
                    // a max age.
                    if (!ResponseCache.getInstance().isFresh(cacheKey)) {
                        if (((ResponseCache.CacheRequest)request.getRawResponseInspector()).hasMaxAge()) {
                            ((ResponseCache.CacheRequest) request.getRawResponseInspector()).store(response.getResult().toString(), cacheKey);
                        }
                    }
                    return response;
                }
                try {
                    // Attempt 0 waits 0 ms, attempt 1 waits 2000 to 5000 ms, attempt 2 waits 4000
                    // to 10000 ms; the wait also follows the last failed attempt, and an interrupt
                    // is printed while the loop carries on.
                    Thread.sleep(backoffDelayMillis(retry));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // A JSON-RPC error object is parsed by ApiResponseParser so its offset, label and tag
        // category go into the exception; with no response or no error, the response type code is
        // used with Integer.MAX_VALUE as the offset.
        if (response != null && response.getError() != null) {
            AdvertBreak advertBreak = ApiResponseParser.parseResponse(response.getError().toString());
            throw new GmException(requestErrorId, advertBreak.getOffset(), requestId, apiMethodName,
                    jsonRpcRequest.toString(), response.getError().toString(), advertBreak.getLabel(),
                    advertBreak.getTag() != null ? advertBreak.getTag().getCategory() : null,
                    new Exception());
        } else {
            throw new GmException(responseErrorId, Integer.MAX_VALUE, requestId, apiMethodName,
                    jsonRpcRequest.toString(), null, null, "RESPONSE_IS_NULL", new Exception());
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static long randomDelayMillis() {
        // nextInt(3001) gives 0 to 3000, so the delay lies between 2000 and 5000 ms inclusive.
        return new Random().nextInt(3000 + 1) + 2000;
    }
    /**
     * Scales one random delay by the attempt index, so index 0 yields 0 and the growth is linear.
     */
    public static long backoffDelayMillis(int retryCount) {
        return randomDelayMillis() * retryCount;
    }

    private boolean isHandshakeError(JSONRPC2SessionException exception) {
        return exception.getMessage().contains("Handshake failed") ||
                (exception.getMessage().contains("Hostname") && exception.getMessage().contains("was not verified"));
    }


    protected void logTraffic(JSONRPC2Request request, JSONRPC2Response response,
            String url) {
        // Each of the three log lines depends on RuntimeState.isEnabled(); the curl line also
        // needs the URL.
        if (RuntimeState.getInstance().isEnabled() && url != null && request != null) {
            logCurlCommand(request, url);

        }
        if (RuntimeState.getInstance().isEnabled() && request != null) {
            Log.d(getTag(), "Request: " + request.toString());
        }
        if (RuntimeState.getInstance().isEnabled() && response != null) {
            Log.d(getTag(), "Response: " + response.toString());

        }
    }

    /**
     * Uses the runtime class name, so subclasses log under their own name, e.g. MediaApi.
     */
    String getTag() {
        return getClass().getSimpleName();
    }

    /**
     * Prints a shell command that replays the request with RuntimeState's token as the User-Agent
     * and pretty-prints the reply with Python's json.tool.
     */
    private void logCurlCommand(JSONRPC2Request request, String url) {
        String userAgent = RuntimeState.getInstance().getToken();
        String jsonMessage = request.toString();
        Log.d(getTag(), "curl -A " + "\"" + userAgent + "\" --data '"+ jsonMessage + "' " +
                url + " | python -m json.tool");
    }

}
