/*
 * Calls a remote JSON-RPC 2.0 service to log in and out, read the session, list and accept rules,
 * check and set a PIN, rename and list devices, and set an age limit per device. Each public call
 * builds a params map with an authData block and a message block of common headers, reads its
 * endpoint URL from ConfigurationCache, opens a connection with the inherited createConnection,
 * and sends a request whose id comes from generateNonce. A result in the reply is parsed and
 * returned. An error reply, a reply with neither result nor error, and each local failure are all
 * turned into an exception that carries the request id taken from the headers. login maps server
 * error codes onto a set of typed exceptions and reports only a masked copy of its request, while
 * the other calls raise RpcException tagged with ApiErrorCode constants. Callers reach one shared
 * instance through getInstance.
 */
package pl.prinodex.cpgo.Session.Management;

import static pl.prinodex.cpgo.Utils.Errors.ApiResolver.ApiErrorCode.*;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Media.AuthResult;
import pl.prinodex.cpgo.Media.ErrorData;
import pl.prinodex.cpgo.Media.Result;
import pl.prinodex.cpgo.Media.Rule;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.parser.AuthParser;
import pl.prinodex.cpgo.parser.AuthParser.Session;
import pl.prinodex.cpgo.parser.DeviceConfigParser;
import pl.prinodex.cpgo.parser.DeviceConfigParser.DeviceConfig;
import pl.prinodex.cpgo.parser.MediaParser;
import pl.prinodex.cpgo.parser.RuleParser;

/**
 * createConnection, buildCommonHeaders, the authData builders, generateNonce, logRpcTraffic and
 * the logTag and debugEnabled fields are not declared here, so they come from BaseRpcService.
 */
public class AuthClient extends BaseRpcService
{
    /**
     * These are the remote method names. METHOD_AUTH is never sent as a request method. It is
     * passed to buildSessionTokenParams together with the name of the call being made.
     */
    private static final String METHOD_ACCEPT_RULES = "acceptRules";
    private static final String METHOD_AUTH = "auth";
    private static final String METHOD_CHECK_PIN = "checkPin";

    private static final String METHOD_LOGIN = "login";
    private static final String METHOD_LOGOUT = "logout";
    private static final String METHOD_GET_SESSION = "getSession";

    private static final String METHOD_GET_UNACCEPTED_RULES = "getUnacceptedRules";
    private static final String METHOD_SET_PIN = "setPin";

    private static final String METHOD_SET_DEVICE_NAME = "setDeviceName";
    private static final String METHOD_GET_DEVICE_LIST = "getDeviceList";

    private static final String KEY_LOGIN2 = "login";

    /**
     * checkPin and setPin send the PIN under this key, as a top-level entry next to authData and
     * message.
     */
    private static final String KEY_PIN = "pin";

    /**
     * Replaces the password in the copy of the login request used in error reports.
     */
    private static final String MASKED_PIN = "********";

    private static final String KEY_RULES_IDS = "rulesIds";

    /**
     * These are the keys of the nested deviceId object sent by setDeviceName and
     * setParentalControls. The type entry is always the literal other in these calls.
     */
    private static final String KEY_DEVICE_ID2 = "deviceId";
    private static final String KEY_VALUE2 = "value";
    private static final String KEY_TYPE2 = "type";

    private static final String KEY_DEVICE_NAME = "deviceName";

    private static final String KEY_RULES_TYPE = "rulesType";

    /**
     * setParentalControls sends its age limit under this top-level key.
     */
    private static final String KEY_AGE = "age";

    /**
     * login uses these negative codes for failures raised on this side rather than in a server
     * reply, which keeps them apart from the positive codes matched in its switch. login also uses
     * the literals -4 for a malformed URL and -5 for any other I/O failure.
     */
    public static final Integer CODE_UNKNOWN_ERROR = -1;
    public static final Integer CODE_JSONRPC2_ERROR = -2;
    public static final Integer CODE_NO_RESPONSE = -3;

    /**
     * Returns the single shared client. The holder class is loaded, and so the instance is built,
     * only on the first call. JVM class initialization makes that construction run once, even when
     * several threads make the first call at the same time.
     */
    public static AuthClient getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder
    {
        private static final AuthClient INSTANCE = new AuthClient();
    }

    /**
     * The constructor is private, so getInstance is the only way to get an instance. It sets the
     * inherited logTag to the simple class name, AuthClient, which is the tag passed to AppLog
     * calls below.
     */
    private AuthClient()
    {
        logTag = getClass().getSimpleName();
    }

    /**
     * Sends a user name and password and returns the parsed AuthResult, or throws. The real
     * request is never handed to logRpcTraffic. Only the masked copy reaches the debug log and the
     * exceptions. Error replies are sorted into RpcException subtypes by server code, and local
     * failures all surface as RpcAuthException with a negative code.
     */
    public AuthResult login(final String userName, final String userPassword) throws RpcClosedException, RpcParseException, RpcProtocolException, RpcAuthException, RpcTransportException, RpcServerException, RpcNetworkException, RpcQuotaException
    {
        com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session conn = null;
        // These placeholders are built before the try so that every catch block has objects to
        // print. If the URL or the send fails first, the report shows a login request without
        // params and an empty response.
        JSONRPC2Request maskedRequest = new JSONRPC2Request(METHOD_LOGIN, null);
        JSONRPC2Response rpcResponse = new JSONRPC2Response(null);

        // The request id stays empty until the headers are built, so any failure before that point
        // is reported with an empty id.
        String requestId = "";
        try
        {
            Map<String, Object> params = new HashMap<>();
            // login is the only call here that uses buildCredentialsAuthData. All the others
            // authenticate with session-token params or with buildAuthData.
            params.put("authData", buildCredentialsAuthData(userName, userPassword));
            Map<String, String> headers = buildCommonHeaders();
            requestId = headers.get("id");
            params.put("message", headers);

            /* Prepare masked request */
            Map<String, Object> maskedParams = new HashMap<>();
            // The masked authData is built by the same helper as the real one, with MASKED_PIN in
            // place of the password, so both copies have the same shape.
            maskedParams.put("authData", buildCredentialsAuthData(userName, MASKED_PIN));
            // The same headers map, including its id, goes into both the real and the masked
            // params. The two requests therefore differ only in the password and the nonce.
            maskedParams.put("message", headers);

            String urlStr = ConfigurationCache.getInstance().getLoginUrl();
            // If the cache has no login URL, the text null is logged, and the URL constructor on
            // the next line is where the call then fails.
            AppLog.verbose("Login URL: ", (urlStr != null) ? urlStr : "null");
            conn = createConnection(new URL(urlStr));

            // generateNonce supplies the JSON-RPC id of this request.
            JSONRPC2Request rpcRequest = new JSONRPC2Request(METHOD_LOGIN, params, generateNonce());
            rpcResponse = conn.send(rpcRequest);

            // The password never leaves this method in reports, only the masked copy does
            maskedRequest = new JSONRPC2Request(METHOD_LOGIN, maskedParams, generateNonce());

            // maskedRequest is rebuilt only after send returns, with a nonce of its own, so its id
            // differs from the id actually sent. If send fails, the placeholder built before the
            // try is reported instead.
            if(debugEnabled)
                AppLog.verbose(logTag,"Request: " + maskedRequest.toString());

            if(debugEnabled && rpcResponse != null)
                AppLog.verbose(logTag, "Response: " + rpcResponse.toString());

            // The result is checked first, so if a reply carried both a result and an error, the
            // error would be ignored.
            if (rpcResponse != null && rpcResponse.getResult() != null)
            {
                // AuthParser reads the result's JSON text. The same parser serves logout and
                // getSession2.
                AuthResult authResult = AuthParser.parse(rpcResponse.getResult().toString());
                return authResult;
            }

            if (rpcResponse != null && rpcResponse.getError() != null)
            {

                // The error object is parsed again from its JSON text to reach the nested data
                // block, which holds a type, a userMessage and a secondary code.
                ErrorData errorData = MediaParser.parseErrorData(rpcResponse.getError().toString());

                // These defaults apply when there is no data block or a field is missing: the text
                // null for type and userMessage, and 0 for the secondary code. A data code of 0
                // cannot be told apart from a missing one.
                String type = "null";
                String userMessage = "null";
                int code = 0;
                if (errorData.getData() != null && errorData.getData().getType() != null)
                {
                    type = errorData.getData().getType();
                }
                if (errorData.getData() != null && errorData.getData().getUserMessage() != null)
                {
                    userMessage = errorData.getData().getUserMessage();
                }
                if (errorData.getData() != null && errorData.getData().getCode() != 0)
                {
                    code = errorData.getData().getCode();
                }


                String responseStr;
                responseStr = (rpcResponse.getError() != null) ? rpcResponse.getError().toString() : "null";
                // Each part of the error is logged at info level under its own label before an
                // exception is chosen. This includes the user message and data type, which the
                // exception itself does not all carry.
                AppLog.info("ERROR", responseStr);

                String errorCode = Integer.toString(rpcResponse.getError().getCode());
                AppLog.info("CODE", errorCode);

                String message;
                message = (errorData.getMessage() != null) ? errorData.getMessage() : "null";
                AppLog.info("MESSAGE", message);

                String dataCode = Integer.toString(code);
                AppLog.info("ERROR DATA CODE", dataCode);

                AppLog.info("ERROR DATA USER MESSAGE", userMessage);

                AppLog.info("ERROR DATA TYPE", type);

                // Chooses the exception type from the top-level JSON-RPC error code. The default
                // label comes first, but Java still tries every case label, so only codes outside
                // the listed ones become RpcAuthException. 13570 and 13571 both give
                // RpcProtocolException, 13401 gives RpcClosedException and 13431 gives
                // RpcParseException.
                int responseCode = rpcResponse.getError().getCode();
                switch (responseCode)
                {
                default:
                    throw new RpcAuthException(rpcResponse.getError().getCode(), errorData.getMessage(), type, requestId, maskedRequest.toString(), rpcResponse.toString());
                case 13570:
                    throw new RpcProtocolException(rpcResponse.getError().getCode(), errorData.getMessage(), type, requestId, maskedRequest.toString(), rpcResponse.toString());
                case 13571:
                    throw new RpcProtocolException(rpcResponse.getError().getCode(), errorData.getMessage(), type, requestId, maskedRequest.toString(), rpcResponse.toString());
                // For 13403 the secondary data code refines the choice, and the exception carries
                // that data code in place of the top-level one. For example, code 13403 with data
                // code 12010 becomes RpcQuotaException with code 12010. Code 13403 with data code
                // 0 or any unlisted value becomes RpcServerException carrying 13403.
                case 13403:
                    if(code == 12017){
                        throw new RpcServerException(code, errorData.getMessage(), type, requestId, maskedRequest.toString(), rpcResponse.toString());
                    }

                    if(code == 12016){
                        throw new RpcTransportException(code, errorData.getMessage(), type, requestId, maskedRequest.toString(), rpcResponse.toString());
                    }

                    if(code == 12010){
                        throw new RpcQuotaException(code, errorData.getMessage(), type, requestId, maskedRequest.toString(), rpcResponse.toString());
                    }

                    throw new RpcServerException(rpcResponse.getError().getCode(), errorData.getMessage(), type, requestId, maskedRequest.toString(), rpcResponse.toString());
                case 13401:
                    throw new RpcClosedException(rpcResponse.getError().getCode(), errorData.getMessage(), type, requestId, maskedRequest.toString(), rpcResponse.toString());
                case 13431:
                    throw new RpcParseException(rpcResponse.getError().getCode(), errorData.getMessage(), type, requestId, maskedRequest.toString(), rpcResponse.toString());
                }
            }


            // Reached when the reply carries neither a result nor an error.
            throw new RpcAuthException(CODE_UNKNOWN_ERROR, "Uknown error", "UnknownException", requestId, maskedRequest.toString(), rpcResponse.toString());

        }
        catch (com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException e)
        {
            // Failures raised by the JSON-RPC client session are reported with CODE_JSONRPC2_ERROR
            // and the session's own message.
            AppLog.info(logTag, "Exception: " + e.getMessage());
            e.printStackTrace();
            throw new RpcAuthException(CODE_JSONRPC2_ERROR, e.getMessage(), "JSONRPC2SessionException", requestId, maskedRequest.toString(), rpcResponse.toJSONString());
        }
        catch (MalformedURLException e)
        {
            // This catch must stay ahead of the IOException one. MalformedURLException is a
            // subclass of IOException, and Java rejects a catch that an earlier catch already
            // covers.
            AppLog.info(logTag, "Exception: " + e.getMessage());
            e.printStackTrace();
            throw new RpcAuthException(-4, e.getMessage(), "MalformedURLException", requestId, maskedRequest.toString(), rpcResponse.toJSONString());
        }
        catch (IOException e)
        {
            // -5 marks any I/O failure other than a malformed URL.
            AppLog.info(logTag, "Exception: " + e.getMessage());
            e.printStackTrace();
            throw new RpcAuthException(-5, e.getMessage(), "IOException", requestId, maskedRequest.toString(), rpcResponse.toJSONString());
        }
        catch (SecurityException e)
        {
            // SecurityException is unchecked but is caught explicitly. It is reported with
            // CODE_UNKNOWN_ERROR and a generic message, so its own message reaches only the log
            // line above.
            AppLog.info(logTag, "Exception: " + e.getMessage());
            e.printStackTrace();
            throw new RpcAuthException(CODE_UNKNOWN_ERROR, "Unknown error", "SecurityException", requestId, maskedRequest.toString(), rpcResponse.toString());
        }
    }
    
    /**
     * Ends the session using session-token authData and returns the parsed AuthResult. The
     * remaining calls share this shape. They build params, send, and pass the request, response
     * and URL to logRpcTraffic. They then return the parsed result, throw the call's GM_EXCEPTION
     * code with the server's code, message and raw texts for an error reply, or throw
     * EMPTY_RESPONSE when neither is present.
     */
    public AuthResult logout() throws RpcException
    {
        try
        {
            Map<String, Object> params = new HashMap<>();
            params.put("authData", buildSessionTokenParams(METHOD_AUTH, "logout"));
            Map<String, String> headers = buildCommonHeaders();
            String requestId = headers.get("id");
            params.put("message", headers);

            String urlStr = ConfigurationCache.getInstance().getLogoutUrl();
            com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session conn = createConnection(new URL(urlStr));

            JSONRPC2Request rpcRequest = new JSONRPC2Request("logout", params, generateNonce());
            JSONRPC2Response rpcResponse = conn.send(rpcRequest);
            // Logging runs before the result checks, so every reply is logged whether it succeeded
            // or failed. A send that throws is not logged.
            logRpcTraffic(rpcRequest, rpcResponse, urlStr);

            if (rpcResponse != null && rpcResponse.getResult() != null)
            {
                AuthResult authResult = AuthParser.parse(rpcResponse.getResult().toString());
                return authResult;
            }

            if (rpcResponse != null && rpcResponse.getError() != null)
            {
                ErrorData errorData = MediaParser.parseErrorData(rpcResponse.getError().toString());
                // new Exception() serves only as a cause, so the RpcException records a stack
                // trace that points at this throw.
                throw new RpcException(LOGOUT_GM_EXCEPTION, errorData.getCode(), requestId, "logout", rpcRequest.toString(), rpcResponse.getError().toString(), errorData.getMessage(), new Exception());
            }
            // Also reached when conn.send returns null, because both checks above test for null
            // first.
            throw new RpcException(LOGOUT_EMPTY_RESPONSE,  "logout", "RESPONSE_IS_NULL", new Exception());
        }
        catch (com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException e)
        {
            throw new RpcException(LOGOUT_JSONRPC2_ERROR,  "logout", e.getMessage(), e);
        }
        catch (MalformedURLException e)
        {
            throw new RpcException(LOGOUT_MALFORMED_URL,  "logout", e.getMessage(), e);
        }
        catch (IOException e)
        {
            // printStackTrace writes to standard error and the exception is still rethrown.
            // IOException and SecurityException share the UNKNOWN_EXCEPTION code.
            e.printStackTrace();
            throw new RpcException(LOGOUT_UNKNOWN_EXCEPTION,  "logout", e.getMessage(), e);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            throw new RpcException(LOGOUT_UNKNOWN_EXCEPTION,  "logout", e.getMessage(), e);
        }
    }
    
    /**
     * Asks for the current session and returns only its Session part; the rest of the parsed
     * AuthResult is dropped. Errors map to the GET_SESSION codes in the same way as logout.
     */
    public Session getSession2() throws RpcException
    {
        try
        {
            Map<String, Object> params = new HashMap<>();
            params.put("authData", buildSessionTokenParams(METHOD_AUTH, "getSession"));
            Map<String, String> headers = buildCommonHeaders();

            String requestId = headers.get("id");
            params.put("message", headers);

            String urlStr = ConfigurationCache.getInstance().getSessionUrl();
            com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session conn = createConnection(new URL(urlStr));

            JSONRPC2Request rpcRequest = new JSONRPC2Request("getSession", params, generateNonce());
            JSONRPC2Response rpcResponse = conn.send(rpcRequest);

            logRpcTraffic(rpcRequest, rpcResponse, urlStr);

            if (rpcResponse != null && rpcResponse.getResult() != null)
            {
                AuthResult authResult = AuthParser.parse(rpcResponse.getResult().toString());
                return authResult.getSession();
            }

            if (rpcResponse != null && rpcResponse.getError() != null)
            {
                ErrorData errorData = MediaParser.parseErrorData(rpcResponse.getError().toString());
                throw new RpcException(GET_SESSION_GM_EXCEPTION, errorData.getCode(), requestId, "getSession", rpcRequest.toString(), rpcResponse.getError().toString(), errorData.getMessage(), new Exception());
            }


            throw new RpcException(GET_SESSION_EMPTY_RESPONSE,  "getSession", "RESPONSE_IS_NULL", new Exception());
        }
        catch (com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException e)
        {
            throw new RpcException(GET_SESSION_JSONRPC2_ERROR,  "getSession", e.getMessage(), e);
        }
        catch (MalformedURLException e)
        {
            throw new RpcException(GET_SESSION_MALFORMED_URL,  "getSession", e.getMessage(), e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RpcException(GET_SESSION_UNKNOWN_EXCEPTION,  "getSession", e.getMessage(), e);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            throw new RpcException(GET_SESSION_UNKNOWN_EXCEPTION,  "getSession", e.getMessage(), e);
        }
    }

    /**
     * Lists the rules of the login rule type that are not yet accepted. It authenticates with
     * buildAuthData(true) rather than session-token params, as acceptRules does.
     */
    public ArrayList<Rule> getUnacceptedRules() throws RpcException
    {
        try
        {
            Map<String, Object> params = new HashMap<>();
            params.put("authData", buildAuthData(true));
            // The rule type is fixed to the literal login, so callers cannot ask for another type.
            params.put("rulesType", "login");

            Map<String, String> headers = buildCommonHeaders();

            String requestId = headers.get("id");
            params.put("message", headers);

            String urlStr = ConfigurationCache.getInstance().getUnacceptedRulesUrl();
            com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session conn = createConnection(new URL(urlStr));

            JSONRPC2Request rpcRequest = new JSONRPC2Request("getUnacceptedRules", params, generateNonce());
            JSONRPC2Response rpcResponse = conn.send(rpcRequest);
            logRpcTraffic(rpcRequest, rpcResponse, urlStr);

            if (rpcResponse != null && rpcResponse.getResult() != null)
            {
                // The returned list comes straight from RuleParser, read from the result's JSON
                // text.
                ArrayList<Rule> listRules = RuleParser.parse(rpcResponse.getResult().toString());
                return listRules;
            }

            if (rpcResponse != null && rpcResponse.getError() != null)
            {
                ErrorData errorData = MediaParser.parseErrorData(rpcResponse.getError().toString());
                throw new RpcException(GET_UNACCEPTED_RULES_GM_EXCEPTION, errorData.getCode(), requestId, "getUnacceptedRules", rpcRequest.toString(), rpcResponse.getError().toString(), errorData.getMessage(), new Exception());
            }

            throw new RpcException(GET_UNACCEPTED_RULES_EMPTY_RESPONSE,  "getUnacceptedRules", "RESPONSE_IS_NULL", new Exception());
        }
        catch (com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException e)
        {
            throw new RpcException(GET_UNACCEPTED_RULES_JSONRPC2_ERROR,  "getUnacceptedRules", e.getMessage(), e);
        }
        catch (MalformedURLException e)
        {
            throw new RpcException(GET_UNACCEPTED_RULES_MALFORMED_URL,  "getUnacceptedRules", e.getMessage(), e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RpcException(GET_UNACCEPTED_RULES_UNKNOWN_EXCEPTION,  "getUnacceptedRules", e.getMessage(), e);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            throw new RpcException(GET_UNACCEPTED_RULES_UNKNOWN_EXCEPTION,  "getUnacceptedRules", e.getMessage(), e);
        }
    }

    /**
     * Sends the given ids under rulesIds and returns the parsed Result. The list goes into the
     * params unchanged, so an empty or null list is sent as it is without any check here.
     */
    public Result acceptRules(ArrayList<Integer> ruleIds) throws RpcException
    {
        try
        {
            Map<String, Object> params = new HashMap<>();
            params.put("authData", buildAuthData(true));
            params.put("rulesIds", ruleIds);

            Map<String, String> headers = buildCommonHeaders();
            String requestId = headers.get("id");
            params.put("message", headers);

            String urlStr = ConfigurationCache.getInstance().getAcceptRulesUrl();
            com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session conn = createConnection(new URL(urlStr));

            JSONRPC2Request rpcRequest = new JSONRPC2Request("acceptRules", params, generateNonce());
            JSONRPC2Response rpcResponse = conn.send(rpcRequest);
            logRpcTraffic(rpcRequest, rpcResponse, urlStr);

            if (rpcResponse != null && rpcResponse.getResult() != null)
            {
                // MediaParser.parseResult is the shared parser for the five calls that return a
                // plain Result: acceptRules, checkPin, setPin, setDeviceName and
                // setParentalControls.
                Result result = MediaParser.parseResult(rpcResponse.getResult().toString());
                return result;
            }

            if (rpcResponse != null && rpcResponse.getError() != null)
            {
                ErrorData errorData = MediaParser.parseErrorData(rpcResponse.getError().toString());
                throw new RpcException(ACCEPT_RULES_GM_EXCEPTION, errorData.getCode(), requestId, "acceptRules", rpcRequest.toString(), rpcResponse.getError().toString(), errorData.getMessage(), new Exception());
            }

            throw new RpcException(ACCEPT_RULES_EMPTY_RESPONSE,  "acceptRules", "RESPONSE_IS_NULL", new Exception());
        }
        catch (com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException e)
        {
            throw new RpcException(ACCEPT_RULES_JSONRPC2_ERROR,  "acceptRules", e.getMessage(), e);
        }
        catch (MalformedURLException e)
        {
            throw new RpcException(ACCEPT_RULES_MALFORMED_URL,  "acceptRules", e.getMessage(), e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RpcException(ACCEPT_RULES_UNKNOWN_EXCEPTION,  "acceptRules", e.getMessage(), e);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            throw new RpcException(ACCEPT_RULES_UNKNOWN_EXCEPTION,  "acceptRules", e.getMessage(), e);
        }
    }


    /**
     * Sends pin under KEY_PIN next to session-token authData and returns the Result parsed from
     * the reply. An error reply becomes CHECK_PIN_GM_EXCEPTION with the server's code and message.
     */
    public Result checkPin(String pin) throws RpcException
    {
        try
        {
            Map<String, Object> params = new HashMap<>();
            params.put("authData", buildSessionTokenParams(METHOD_AUTH, METHOD_CHECK_PIN));

            Map<String, String> headers = buildCommonHeaders();
            String requestId = headers.get("id");
            params.put("message", headers);
            // The PIN is added after the headers, whereas setPin adds it first. HashMap order does
            // not follow insertion, so the two orders yield the same map.
            params.put(KEY_PIN, pin);

            String urlStr = ConfigurationCache.getInstance().getCheckPinUrl();
            com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session conn = createConnection(new URL(urlStr));

            JSONRPC2Request rpcRequest = new JSONRPC2Request(METHOD_CHECK_PIN, params, generateNonce());
            JSONRPC2Response rpcResponse = conn.send(rpcRequest);
            logRpcTraffic(rpcRequest, rpcResponse, urlStr);

            if (rpcResponse != null && rpcResponse.getResult() != null)
            {
                Result result = MediaParser.parseResult(rpcResponse.getResult().toString());
                return result;
            }

            if (rpcResponse != null && rpcResponse.getError() != null)
            {
                ErrorData errorData = MediaParser.parseErrorData(rpcResponse.getError().toString());
                throw new RpcException(CHECK_PIN_GM_EXCEPTION, errorData.getCode(), requestId, METHOD_CHECK_PIN, rpcRequest.toString(), rpcResponse.getError().toString(), errorData.getMessage(), new Exception());
            }

            throw new RpcException(CHECK_PIN_EMPTY_RESPONSE,  METHOD_CHECK_PIN, "RESPONSE_IS_NULL", new Exception());
        }
        catch (com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException e)
        {
            throw new RpcException(CHECK_PIN_JSONRPC2_ERROR,  METHOD_CHECK_PIN, e.getMessage(), e);
        }
        catch (MalformedURLException e)
        {
            throw new RpcException(CHECK_PIN_MALFORMED_URL,  METHOD_CHECK_PIN, e.getMessage(), e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RpcException(CHECK_PIN_UNKNOWN_EXCEPTION,  METHOD_CHECK_PIN, e.getMessage(), e);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            throw new RpcException(CHECK_PIN_UNKNOWN_EXCEPTION,  METHOD_CHECK_PIN, e.getMessage(), e);
        }
    }

    /**
     * Sends a new PIN with session-token authData and returns the parsed Result. Failures map to
     * the SET_PIN codes.
     */
    public Result setPin(String pin) throws RpcException
    {
        try
        {
            Map<String, Object> params = new HashMap<>();
            params.put("authData", buildSessionTokenParams(METHOD_AUTH, METHOD_SET_PIN));
            params.put(KEY_PIN, pin);

            Map<String, String> headers = buildCommonHeaders();
            String requestId = headers.get("id");
            params.put("message", headers);

            String urlStr = ConfigurationCache.getInstance().getSetPinUrl();
            com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session conn = createConnection(new URL(urlStr));

            JSONRPC2Request rpcRequest = new JSONRPC2Request(METHOD_SET_PIN, params, generateNonce());
            JSONRPC2Response rpcResponse = conn.send(rpcRequest);

            logRpcTraffic(rpcRequest, rpcResponse, urlStr);

            if (rpcResponse != null && rpcResponse.getResult() != null)
            {
                Result result = MediaParser.parseResult(rpcResponse.getResult().toString());
                return result;
            }

            if (rpcResponse != null && rpcResponse.getError() != null)
            {
                ErrorData errorData = MediaParser.parseErrorData(rpcResponse.getError().toString());
                throw new RpcException(SET_PIN_GM_EXCEPTION, errorData.getCode(), requestId, METHOD_SET_PIN, rpcRequest.toString(), rpcResponse.getError().toString(), errorData.getMessage(), new Exception());
            }

            throw new RpcException(SET_PIN_EMPTY_RESPONSE,  METHOD_SET_PIN, "RESPONSE_IS_NULL", new Exception());
        }
        catch (com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException e)
        {
            throw new RpcException(SET_PIN_JSONRPC2_ERROR,  METHOD_SET_PIN, e.getMessage(), e);
        }
        catch (MalformedURLException e)
        {
            throw new RpcException(SET_PIN_MALFORMED_URL,  METHOD_SET_PIN, e.getMessage(), e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RpcException(SET_PIN_UNKNOWN_EXCEPTION,  METHOD_SET_PIN, e.getMessage(), e);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            throw new RpcException(SET_PIN_UNKNOWN_EXCEPTION,  METHOD_SET_PIN, e.getMessage(), e);
        }
    }

    /**
     * Renames one device. deviceId is wrapped as a nested object with a fixed type, and deviceName
     * goes in as a top-level entry.
     */
    public Result setDeviceName(String deviceId, String deviceName) throws RpcException
    {
        try
        {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> deviceIdMap = new HashMap<>();

            params.put("authData", buildSessionTokenParams(METHOD_AUTH, METHOD_SET_DEVICE_NAME));
            Map<String, String> headers = buildCommonHeaders();
            String requestId = headers.get("id");
            params.put("message", headers);
            // For example, deviceId d1 and name Kitchen produce deviceId {value: d1, type: other}
            // and deviceName Kitchen, next to authData and message.
            deviceIdMap.put(KEY_VALUE2, deviceId);
            deviceIdMap.put(KEY_TYPE2, "other");
            params.put(KEY_DEVICE_ID2, deviceIdMap);

            params.put(KEY_DEVICE_NAME, deviceName);

            String urlStr = ConfigurationCache.getInstance().getSetDeviceNameUrl();
            com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session conn = createConnection(new URL(urlStr));

            JSONRPC2Request rpcRequest = new JSONRPC2Request(METHOD_SET_DEVICE_NAME, params, generateNonce());
            JSONRPC2Response rpcResponse = conn.send(rpcRequest);

            logRpcTraffic(rpcRequest, rpcResponse, urlStr);

            if (rpcResponse != null && rpcResponse.getResult() != null)
            {
                Result result = MediaParser.parseResult(rpcResponse.getResult().toString());
                return result;
            }

            if (rpcResponse != null && rpcResponse.getError() != null)
            {
                ErrorData errorData = MediaParser.parseErrorData(rpcResponse.getError().toString());
                throw new RpcException(SET_DEVICE_NAME_GM_EXCEPTION, errorData.getCode(), requestId, METHOD_SET_DEVICE_NAME, rpcRequest.toString(), rpcResponse.getError().toString(), errorData.getMessage(), new Exception());
            }

            throw new RpcException(SET_DEVICE_NAME_EMPTY_RESPONSE,  METHOD_SET_DEVICE_NAME, "RESPONSE_IS_NULL", new Exception());
        }
        catch (com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException e)
        {
            throw new RpcException(SET_DEVICE_NAME_JSONRPC2_ERROR, METHOD_SET_DEVICE_NAME, e.getMessage(), e);
        }
        catch (MalformedURLException e)
        {
            throw new RpcException(SET_DEVICE_NAME_MALFORMED_URL,  METHOD_SET_DEVICE_NAME, e.getMessage(), e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RpcException(SET_DEVICE_NAME_UNKNOWN_EXCEPTION,  METHOD_SET_DEVICE_NAME, e.getMessage(), e);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            throw new RpcException(SET_DEVICE_NAME_UNKNOWN_EXCEPTION,  METHOD_SET_DEVICE_NAME, e.getMessage(), e);
        }
    }

    /**
     * Fetches the device list for the session and returns the DeviceConfig parsed from the reply.
     * Failures map to the GET_DEVICE_LIST codes.
     */
    public DeviceConfig getDeviceList() throws RpcException
    {
        try
        {
            Map<String, Object> params = new HashMap<>();
            params.put("authData", buildSessionTokenParams(METHOD_AUTH, METHOD_GET_DEVICE_LIST));
            Map<String, String> headers = buildCommonHeaders();

            String requestId = headers.get("id");
            params.put("message", headers);


            String urlStr = ConfigurationCache.getInstance().getDeviceListUrl();
            com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session conn = createConnection(new URL(urlStr));

            JSONRPC2Request rpcRequest = new JSONRPC2Request(METHOD_GET_DEVICE_LIST, params, generateNonce());
            JSONRPC2Response rpcResponse = conn.send(rpcRequest);
            logRpcTraffic(rpcRequest, rpcResponse, urlStr);

            if (rpcResponse != null && rpcResponse.getResult() != null)
            {
                // DeviceConfigParser reads the result's JSON text, as the other parsers do.
                DeviceConfig deviceConfig = DeviceConfigParser.parseDeviceConfig(rpcResponse.getResult().toString());
                return deviceConfig;
            }

            if (rpcResponse != null && rpcResponse.getError() != null)
            {
                ErrorData errorData = MediaParser.parseErrorData(rpcResponse.getError().toString());
                throw new RpcException(GET_DEVICE_LIST_GM_EXCEPTION, errorData.getCode(), requestId, METHOD_GET_DEVICE_LIST, rpcRequest.toString(), rpcResponse.getError().toString(), errorData.getMessage(), new Exception());
            }

            throw new RpcException(GET_DEVICE_LIST_EMPTY_RESPONSE,  METHOD_GET_DEVICE_LIST, "RESPONSE_IS_NULL", new Exception());
        }
        catch (com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException e)
        {
            throw new RpcException(GET_DEVICE_LIST_JSONRPC2_ERROR,  METHOD_GET_DEVICE_LIST, e.getMessage(), e);
        }
        catch (MalformedURLException e)
        {
            throw new RpcException(GET_DEVICE_LIST_MALFORMED_URL,  METHOD_GET_DEVICE_LIST, e.getMessage(), e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RpcException(GET_DEVICE_LIST_UNKNOWN_EXCEPTION,  METHOD_GET_DEVICE_LIST, e.getMessage(), e);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            throw new RpcException(GET_DEVICE_LIST_UNKNOWN_EXCEPTION,  METHOD_GET_DEVICE_LIST, e.getMessage(), e);
        }
    }

    /**
     * Sets an age limit for one device. The method name is held in a local variable so that
     * authData, the request and the in-try exceptions all use one string. The catch blocks repeat
     * it as a literal because the local variable is scoped to the try block.
     */
    public Result setParentalControls(String deviceId, Integer age) throws RpcException
    {
        try
        {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> deviceIdMap = new HashMap<>();
            String method = "setParentalControls";

            params.put("authData", buildSessionTokenParams(METHOD_AUTH, method));
            // age is boxed and may be null. HashMap accepts null values, so a null age is not
            // rejected here and is sent as a present key.
            params.put(KEY_AGE, age);

            // The device is wrapped the same way as in setDeviceName: the id goes under value and
            // the type is the literal other.
            deviceIdMap.put(KEY_VALUE2, deviceId);
            deviceIdMap.put(KEY_TYPE2, "other");
            params.put(KEY_DEVICE_ID2, deviceIdMap);

            Map<String, String> headers = buildCommonHeaders();
            String requestId = headers.get("id");
            params.put("message", headers);

            String urlStr = ConfigurationCache.getInstance().getParentalControlsUrl();
            com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session conn = createConnection(new URL(urlStr));

            JSONRPC2Request rpcRequest = new JSONRPC2Request(method, params, generateNonce());
            JSONRPC2Response rpcResponse = conn.send(rpcRequest);

            logRpcTraffic(rpcRequest, rpcResponse, urlStr);

            if (rpcResponse != null && rpcResponse.getResult() != null)
            {
                Result result = MediaParser.parseResult(rpcResponse.getResult().toString());
                return result;
            }

            if (rpcResponse != null && rpcResponse.getError() != null)
            {
                ErrorData errorData = MediaParser.parseErrorData(rpcResponse.getError().toString());
                throw new RpcException(SET_PARENTAL_CONTROLS_GM_EXCEPTION, errorData.getCode(), requestId, method, rpcRequest.toString(), rpcResponse.getError().toString(), errorData.getMessage(), new Exception());
            }

            throw new RpcException(SET_PARENTAL_CONTROLS_EMPTY_RESPONSE,  method, "RESPONSE_IS_NULL", new Exception());
        }
        catch (com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException e)
        {
            throw new RpcException(SET_PARENTAL_CONTROLS_JSONRPC2_ERROR,  "setParentalControls", e.getMessage(), e);
        }
        catch (MalformedURLException e)
        {
            throw new RpcException(SET_PARENTAL_CONTROLS_MALFORMED_URL,  "setParentalControls", e.getMessage(), e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RpcException(SET_PARENTAL_CONTROLS_UNKNOWN_EXCEPTION,  "setParentalControls", e.getMessage(), e);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            throw new RpcException(SET_PARENTAL_CONTROLS_UNKNOWN_EXCEPTION,  "setParentalControls", e.getMessage(), e);
        }
    }

}
