/*
 * Shared base for JSON-RPC service classes: it opens JSONRPC2Session connections configured by
 * HttpClientProvider, builds the parameter maps that carry device id, credentials, request id and
 * timestamp, and signs each call with an HMAC-SHA256 session token built from AuthManager's
 * session id, key and expiry. Subclasses also act as AuthManager.AuthCallback, where relogin
 * outcomes are only logged. The nested ServiceError family lets a subclass report failures by
 * kind, each with code, message, detail and request context. All debug logging here depends on the
 * static debugEnabled flag shared by every subclass.
 */
package pl.prinodex.cpgo.Session.Management;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.cache.HttpClientProvider;
import pl.prinodex.cpgo.Common.cache.UserAgent;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

/**
 * Base class for all RPC service classes
 */
public abstract class BaseRpcService implements AuthManager.AuthCallback {
    /**
     * Evaluated per instance with the runtime class, so each subclass logs under its own simple
     * name rather than BaseRpcService.
     */
    protected String logTag = getClass().getSimpleName();
    /**
     * Static, so one setting applies to all subclasses at once; it defaults to false, which turns
     * off every log call guarded by it here.
     */
    protected static boolean debugEnabled;

    /**
     * Map keys used in the JSON built below; auth data nests the device entry under KEY_DEVICE_ID
     * as an object holding KEY_VALUE and KEY_TYPE.
     */
    protected static final String KEY_MESSAGE = "message";
    protected static final String KEY_ID = "id";
    protected static final String KEY_TIMESTAMP = "timestamp";
    protected static final String KEY_VALUE = "value";
    protected static final String KEY_TYPE = "type";
    protected static final String KEY_AUTH_DATA = "authData";
    protected static final String KEY_DEVICE_ID = "deviceIdICOK";
    protected static final String KEY_LOGIN = "loginICOK";
    protected static final String KEY_PASSWORD = "passwordICOK";
    protected static final String KEY_SESSION_TOKEN = "sessionToken";

    /**
     * Request and response are checked for null separately and each is logged only if present; the
     * curl line needs the request because it embeds its JSON and its method name.
     */
    protected void logRpcTraffic(com.thetransactioncompany.jsonrpc2.JSONRPC2Request request, com.thetransactioncompany.jsonrpc2.JSONRPC2Response response, String url) {
        if (debugEnabled && request != null)  AppLog.verbose(logTag, "Request: " + request.toString());
        if (debugEnabled && response != null) AppLog.verbose(logTag, "Response: " + response.toString());
        if (debugEnabled && request != null) {
            // Logs the request as a replayable curl command writing to a file named after
            // request.getMethod() and the current time; only when debug is on.
            AppLog.verbose("RpcServices", "curl -A \"" + UserAgent.getUserAgent() + '"' + " --data '" + request.toString() + "' " + url + " | python -m json.tool > " + request.getMethod() + "_" + DateUtils.formatDateSafe( Calendar.getInstance().getTime(), "dd.MM-HH.mm") + ".json");
        }
    }

    /**
     * Both callbacks only log, and only when debug is on; a subclass used as a relogin listener
     * has no other reaction unless it overrides them.
     */
    @Override
    public void onSuccess() {
        if (debugEnabled) AppLog.verbose(logTag, "User relogged successfully!");
    }

    @Override
    public void onError( int errorCode, Object errorDetails) {
        if (debugEnabled) AppLog.info(logTag, "User relogin failed :(");
    }

    /**
     * Creates a new session on each call and keeps no state in this class; the configurator is
     * applied to each HttpURLConnection the library opens, so HttpClientProvider settings reach
     * every request made through this session.
     */
    public com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session createConnection(URL url) {
        if (debugEnabled) AppLog.verbose(logTag, "RPC Url: " + url.toString());
        com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session conn = new com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session(url);
        conn.setConnectionConfigurator(new com.thetransactioncompany.jsonrpc2.client.ConnectionConfigurator() {
            @Override
            public void configure(HttpURLConnection connection) {
                HttpClientProvider.configureConnection(connection);

            }
        });
        return conn;
    }

    /**
     * nextInt(10000) gives 0 to 9999, so the nonce is a decimal string from 10 to 10009; a new
     * Random is created on every call.
     */
    protected String generateNonce() {
        Random rand = new Random();
        return String.valueOf(rand.nextInt(10000) + 10);
    }

    /**
     * With includeCredentials false only the device entry is present, e.g.
     * {deviceIdICOK={value=<device id>, type=other}}; with true the login and password currently
     * held by AuthManager are added beside it.
     */
    protected Map<String, Object> buildAuthData(boolean includeCredentials) {
        Map<String, Object> authData = new HashMap<String, Object>();
        Map<String, Object> deviceParams = new HashMap<String, Object>();
        deviceParams.put(KEY_VALUE, CpGoProcess.getUniqueDeviceId());
        deviceParams.put(KEY_TYPE, "other");
        authData.put(KEY_DEVICE_ID, deviceParams);

        if (includeCredentials) {
            authData.put(KEY_LOGIN, AuthManager.getInstance().getLogin());
            authData.put(KEY_PASSWORD, AuthManager.getInstance().getPassword());
        }

        return authData;
    }

    /**
     * Same shape as buildAuthData(true), but the login and password come from the arguments
     * instead of AuthManager.
     */
    protected Map<String, Object> buildCredentialsAuthData(String login, String password) {
        Map<String, Object> authData = new HashMap<String, Object>();
        Map<String, Object> deviceParams = new HashMap<String, Object>();
        deviceParams.put(KEY_VALUE, CpGoProcess.getUniqueDeviceId());
        deviceParams.put(KEY_TYPE, "other");
        authData.put(KEY_DEVICE_ID, deviceParams);
        authData.put(KEY_LOGIN, login);
        authData.put(KEY_PASSWORD, password);
        return authData;
    }

    /**
     * The id is taken from AuthManager.nextRequestId() and the timestamp from
     * DateUtils.getUtcTimestamp() on every call, so two calls give two separate header maps.
     */
    public  Map<String, String> buildCommonHeaders() {
        String timestamp = DateUtils.getUtcTimestamp();
        String id = AuthManager.getInstance().nextRequestId();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(KEY_ID, id);
        headers.put(KEY_TIMESTAMP, timestamp);
        return headers;
    }

    /**
     * The map holds the signed token under sessionToken; when signing fails the value is an empty
     * string, not null.
     */
    public Map<String, String> buildSessionTokenParams(String rpcMethodName, String rpcMethodParams) {
        String sessionTokenData = createSessionToken(rpcMethodName, rpcMethodParams);
        Map<String, String> sessionTokenParams = new HashMap<String, String>();
        sessionTokenParams.put(KEY_SESSION_TOKEN, sessionTokenData);
        return sessionTokenParams;
    }

    /**
     * Returns the signed string followed by its signature, e.g. session id S, expiry 3600, method
     * m and params p give S|3600|m|p|sig, where sig is URL-safe Base64 without line wraps of
     * HMAC-SHA256 over S|3600|m|p. Any exception, such as a key that fails Base64 decoding, is
     * logged and yields an empty string.
     */
    protected String createSessionToken(String rpcMethodName, String rpcMethodParams) {
        String token = "";
        String sessionKey = "";
        String sessionId = "";
        String rpcMethodString = "";
        try {
            sessionId = AuthManager.getInstance().getSessionToken();
            sessionKey = AuthManager.getInstance().getSessionKey();
            // The same string is both signed and sent, so its fields stay readable in the token,
            // and changing their order or the separator changes what is signed.
            rpcMethodString = sessionId + "|" + Integer.toString(AuthManager.getInstance().getExpireTimeValue()) + "|" + rpcMethodName + "|" + rpcMethodParams;
            Mac mac = Mac.getInstance("HmacSHA256");
            // The stored key is URL-safe Base64 without wraps and is decoded to raw bytes before
            // use, so these flags have to match the encoding of the stored key.
            SecretKeySpec key = new SecretKeySpec(Base64.decode(sessionKey, Base64.URL_SAFE | Base64.NO_WRAP), "HmacSHA256");
            mac.init(key);
            // Signing the UTF-8 bytes keeps the signature independent of the platform default
            // charset for non-ASCII method names or params.
            byte[] bytes = mac.doFinal(rpcMethodString.getBytes("UTF-8"));
            token = rpcMethodString + "|" + Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception ex) {
            AppLog.info(logTag, "Exception: " + ex.getMessage());
            // the session key is a signing secret and is never written to the log
            AppUtils.logError("createSessionToken error: Session id: " + (sessionId == null ? "null" : sessionId) + "Session key: " + (sessionKey == null ? "null" : "<hidden>") + "Rpc method string: " + (rpcMethodString == null ? "null" : rpcMethodString) + "Session token: " + token, ex);
            ex.printStackTrace();
            return "";
        }
        return token;
    }

    // RPC exceptions
    public class ServiceError extends Exception {

        /**
         * These fields are separate from Throwable's own; the message here is never passed to
         * Exception, and getMessage() below returns this field instead.
         */
        int code;
        String message;
        String detail;
        String description;
        String url;
        String requestId;

        /**
         * ServiceError is a non-static inner class, so this constructor can only be invoked
         * through an instance of a BaseRpcService subclass.
         */
        public ServiceError(int code, String message, String detail, String description, String url,
                String requestId) {
            this.code = code;
            this.message = message;
            this.detail = detail;
            this.description = description;
            this.url = url;
            this.requestId = requestId;
        }

        /**
         * Leaves description, url and requestId null; the setters below can fill them in
         * afterwards.
         */
        public ServiceError(int code, String message, String detail) {
            this.code = code;
            this.message = message;
            this.detail = detail;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        @Override
        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getDetail() {
            return detail;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }
    }

    /**
     * This and the other ServiceError subclasses add no fields and differ only by type, so a catch
     * clause can select one kind of failure and still read the ServiceError details.
     */
    public class RpcNetworkException extends ServiceError {
        public RpcNetworkException(int code, String message, String detail, String description, String url, String requestId) {
            super(code, message, detail, description, url, requestId);
        }
    }

    public class RpcAuthException extends ServiceError {
        public RpcAuthException(int code, String message, String detail, String description, String url, String requestId) {
            super(code, message, detail, description, url, requestId);
        }

        /**
         * Among the subclasses only this one also offers the short constructor, which leaves
         * description, url and requestId null.
         */
        public RpcAuthException(int code, String message, String detail) {
            super(code, message, detail);
        }
    }

    public class RpcParseException extends ServiceError {
        public RpcParseException(int code, String message, String detail, String description, String url, String requestId) {
            super(code, message, detail, description, url, requestId);
        }
    }

    public class RpcClosedException extends ServiceError {
        public RpcClosedException(int code, String message, String detail, String description, String url, String requestId) {
            super(code, message, detail, description, url, requestId);
        }
    }

    /**
     * Extends Exception directly, so catching ServiceError does not catch it.
     */
    public class RpcInvalidArgumentException extends Exception {
        /**
         * The message goes to Exception itself, unlike in ServiceError, so the inherited
         * getMessage() returns it.
         */
        public RpcInvalidArgumentException(String message) {
            super(message);
        }
    }

    public class RpcProtocolException extends ServiceError {
        public RpcProtocolException(int code, String message, String detail, String description, String url, String requestId) {
            super(code, message, detail, description, url, requestId);
        }
    }

    public class RpcQuotaException extends ServiceError {
        public RpcQuotaException(int code, String message, String detail, String description, String url, String requestId) {
            super(code, message, detail, description, url, requestId);
        }
    }

    public class RpcServerException extends ServiceError {
        public RpcServerException(int code, String message, String detail, String description, String url, String requestId) {
            super(code, message, detail, description, url, requestId);
        }
    }

    public class RpcTransportException extends ServiceError {
        public RpcTransportException(int code, String message, String detail, String description, String url, String requestId) {
            super(code, message, detail, description, url, requestId);
        }
    }
}
