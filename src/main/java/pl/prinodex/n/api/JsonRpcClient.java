package pl.prinodex.n.api;

import android.content.Context;
import android.util.Log;

import com.d.a.a.b_2;
import com.d.a.a.c_2;
import com.d.a.g;
import com.d.a.h;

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

    static final String CPID_KEY = "cpid";
    static final String MEDIA_ID_KEY = "mediaId";
    static final String SOURCE_ID_KEY = "sourceId";

    protected static final String DRM_TYPE = "drm";
    protected static final String NAVIGATION_TYPE = "navigation";


    private static final String AUTH_DATA_KEY = "authData";
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String CLIENT_ID_KEY = "clientId";
    private static final String TYPE_KEY = "type";
    private static final String OTHER_TYPE = "other";
    private static final String VALUE_KEY = "value";


    private String encryptedMessage;
    private String endpointUrl;
    private String login;
    private String passwordMd5;
    private int cpid;

    private String clientId;

    private Context context;

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public void setCredentials(String login, String passwordMd5, int cpid, String encryptedMessage) {
        this.login = login;
        this.passwordMd5 = passwordMd5;
        this.cpid = cpid;
        this.encryptedMessage = encryptedMessage;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    private String randomRequestId() {
        return String.valueOf(new Random().nextInt(10000) + 10);
    }

    g buildJsonRpcRequest(Request rpcRequest) {
        Map<String, Object> params = rpcRequest.getParams();
        return new g(rpcRequest.getUrl(), params, randomRequestId());
    }

    h sendRequest(g jsonRpcRequest, Request gmRequest) throws c_2, IOException, GmException {

        String apiMethodName = gmRequest.getUrl();
        Map<String, Object> params = gmRequest.getParams();
        ApiCodes.ErrorCode requestErrorId = gmRequest.getRequestType();
        ApiCodes.ErrorCode responseErrorId = gmRequest.getResponseType();
        String requestId = null;

        if (encryptedMessage != null) {
            Map<String, String> message = SessionUtils.createTimestampParams(encryptedMessage);
            params.put(MESSAGE_KEY, message);
            requestId = message.get(ID_KEY);
        }
        if (endpointUrl == null) {
            endpointUrl = RuntimeState.getInstance().getProperty(apiMethodName);
        }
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

        b_2 request = SessionUtils.createRequest(new URL(endpointUrl), RuntimeState.getInstance().getSession());
        request.a(ResponseCache.getInstance().newRequest(apiMethodName, params));

        h response = null;

        String cacheKey = params.toString() + ":" + apiMethodName;
        if (ResponseCache.getInstance().isFresh(cacheKey)) {
            response = new h(
                    ResponseCache.getInstance().readCached(cacheKey),
                    randomRequestId());
            if (response.d() != null) {
                return response;
            }
        }
        else {
            // Retry with a random delay that grows with each attempt
            int retries = RuntimeState.getInstance().getLevel();
            for (int retry = 0; retry < retries; retry++) {
                response = request.a(jsonRpcRequest);
                logTraffic(jsonRpcRequest, response, endpointUrl);
                if (response != null && response.d() != null) {
                    if (!ResponseCache.getInstance().isFresh(cacheKey)) {
                        if (((ResponseCache.CacheRequest)request.e()).hasMaxAge()) {
                            ((ResponseCache.CacheRequest) request.e()).store(response.d().toString(), cacheKey);
                        }
                    }
                    return response;
                }
                try {
                    Thread.sleep(backoffDelayMillis(retry));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (response != null && response.e() != null) {
            AdvertBreak advertBreak = ApiResponseParser.parseResponse(response.e().toString());
            throw new GmException(requestErrorId, advertBreak.getOffset(), requestId, apiMethodName,
                    jsonRpcRequest.toString(), response.e().toString(), advertBreak.getLabel(),
                    advertBreak.getTag().getCode(),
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
        return new Random().nextInt(3000 + 1) + 2000;
    }
    public static long backoffDelayMillis(int retryCount) {
        return randomDelayMillis() * retryCount;
    }

    private boolean isHandshakeError(c_2 exception) {
        return exception.getMessage().contains("Handshake failed") ||
                (exception.getMessage().contains("Hostname") && exception.getMessage().contains("was not verified"));
    }


    protected void logTraffic(g request, h response,
            String url) {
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

    String getTag() {
        return getClass().getSimpleName();
    }

    private void logCurlCommand(g request, String url) {
        String userAgent = RuntimeState.getInstance().getToken();
        String jsonMessage = request.toString();
        Log.d(getTag(), "curl -A " + "\"" + userAgent + "\" --data '"+ jsonMessage + "' " +
                url + " | python -m json.tool");
    }

}
