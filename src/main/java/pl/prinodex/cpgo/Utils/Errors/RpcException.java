/*
 * Carries the details of a failed RPC call and records it as soon as it is constructed. Every
 * constructor funnels into setFields. It stores the fields, stamps the time and connectivity, and
 * builds the user-facing error code. It then asks ErrorThrottler whether this profile was seen
 * recently. Only when not throttled does it write a short report through AppLog and, if
 * reportable, a remote log with masked request and response. The repeatCount and expiresAt fields
 * are driven by ErrorThrottler, which reads and extends them from its own thread.
 */
package pl.prinodex.cpgo.Utils.Errors;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.cache.UserAgent;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;
import pl.prinodex.cpgo.Utils.helpers.MaskingUtils;

public class RpcException extends Exception {

    /**
     * The path is computed once when the class loads; ErrorListFragment lists and reads report
     * files from it.
     */
    public static final String errorDir = CpGoProcess.getInstance().getExternalCacheDir() + "/app_errors/";
    private boolean online;
    private ApiResolver.ApiErrorCode profile;
    private String detail;
    private String requestBody;

    private String responseBody;
    private String subCode;
    /**
     * Integer.MAX_VALUE marks "no server code"; buildReport and buildErrorCode leave the server
     * code part out when it holds this value.
     */
    private int serverCode = Integer.MAX_VALUE;
    private String userErrorCode;
    /**
     * The cause is kept in this field only. Nothing is passed to the Exception superclass, so
     * getCause() and getMessage() return null and getOriginalException is the way to reach it.
     */
    private Exception cause;
    private String rpcMethod;
    private boolean reportable;
    private String url;
    private String formattedTime;

    public String getResponseBody()
    {
        return responseBody;
    }

    private void logToRemote()
    {

        // When offline, the error only goes to the local log written by logToFile.
        if (!NetworkUtils.isConnected())
        {
            return;
        }

        // The request is masked as JSON and the response as text before they enter the log
        // message; the log tag comes from the API type of rpcMethod.
        String request = getRequestText();
        String response = getResponseText();

        if (responseBody!=null){
            AppUtils.logErrorWithTag("RPC "+rpcMethod+ " LOG: " + getUserErrorCode() +" ERROR! REQUEST: " + request + ", RESPONSE: " + response + ", NETWORK STATUS " + Integer.toString(NetworkUtils.getConnectionType()), cause, ApiResolver.getApiType(rpcMethod).getDescription());
        }
        else{
            AppUtils.logErrorWithTag("RPC "+rpcMethod+ " LOG: " + getUserErrorCode() +" REQUEST: " + request + " RESPONSE NULL", cause, ApiResolver.getApiType(rpcMethod).getDescription());
        }
    }

    public Exception getOriginalException()
    {
        return cause;
    }

    public String getUserErrorCode()
    {
        return userErrorCode;
    }

    /**
     * Builds a plain-text report with one "label: value" per line. With full false, as logToFile
     * uses it, the bodies are left out. With full true, request and response lines are appended,
     * each only when its body is non-null.
     */
    private String buildReport(boolean full)
    {
        StringBuilder res = new StringBuilder();
        ApiResolver.ApiErrorCode profile = getProfile();

        res.append("error code for user: ").append(userErrorCode).append("\n");
        String description = profile.getErrorName();
        res.append("human readable error: ").append(description).append("\n");

        int code = getServerCode();

        if (code != Integer.MAX_VALUE)
        {
            res.append("server error: ").append(getServerCode());

            // Unknown codes still get a general name from getServerCodeName.
            String codeName = getServerCodeName();
            if (codeName != null)
            {
                res.append(" (").append(codeName).append(")");
            }

            res.append("\n");
        }

        if (getDetail() != null)
        {
            res.append("message: ").append(getDetail()).append("\n");
        }

        res.append("user agent: ").append(UserAgent.getUserAgent()).append("\n");
        res.append("configuration url: ").append("https://config.example/rpc/system/");

        if (full)
        {
            res.append("\n");

            if (requestBody != null)
            {
                res.append("request: ").append(getRequestText());
            }

            res.append("\n");

            if (responseBody != null)
            {
                res.append("response: ").append(responseBody);
            }
        }

        return res.toString();
    }

    /**
     * Builds "02.<api type code>.<profile error code>[.<server code>][.<subCode>]". Offline errors
     * use CLIENT_TO_NETWORK_CONNECTION instead of the type for rpcMethod. For example, with server
     * code 12200 and no subCode, the result ends in ".12200".
     */
    private String buildErrorCode() {
        StringBuilder res = new StringBuilder();
        res.append("02");
        res.append(".");

        ApiResolver.ApiType type = online ? ApiResolver.getApiType(rpcMethod):ApiResolver.ApiType.CLIENT_TO_NETWORK_CONNECTION;
        res.append(type.getCode());
        res.append(".");
        res.append(getProfile().getErrorCode());

        if (getServerCode()!= Integer.MAX_VALUE){
            res.append(".");
            res.append(getServerCode());
        }
        if (getSubCode()!=null){
            res.append(".");
            res.append(getSubCode());
        }

        return  res.toString();
    }

    /**
     * The constructors differ only in which fields they fill. Omitted bodies are null, an omitted
     * server code is the MAX_VALUE sentinel, and reportable defaults to true.
     */
    public RpcException(ApiResolver.ApiErrorCode profile, int serverCode, String subCode, String rpcMethod, String detail, Exception cause) {
        setFields(profile,serverCode,subCode,rpcMethod,null,null, detail, cause, true);
    }

    public RpcException(ApiResolver.ApiErrorCode profile, String rpcMethod, String detail, Exception cause) {
        setFields(profile,Integer.MAX_VALUE,null,rpcMethod,null,null, detail, cause, true);
    }

    @Deprecated
    public RpcException(ApiResolver.ApiErrorCode profile,
                        int serverCode,
                        String subCode,
                        String rpcMethod,
                        String requestBody,
                        String detail,
                        Exception cause) {

        setFields(profile, serverCode, subCode, rpcMethod, requestBody, null, detail, cause, true);
    }

    public RpcException(ApiResolver.ApiErrorCode profile, int serverCode, String subCode, String rpcMethod, String requestBody, String responseBody, String detail, Exception cause)
    {
        setFields(profile, serverCode, subCode, rpcMethod, requestBody, responseBody, detail, cause, true);
    }

    /**
     * This is the only constructor that can turn off remote logging; with reportable false, the
     * error still goes through logToFile.
     */
    public RpcException(ApiResolver.ApiErrorCode profile, int serverCode, String subCode, String rpcMethod, String requestBody, String responseBody, String detail, Exception cause, boolean reportable)
    {
        setFields(profile, serverCode, subCode, rpcMethod, requestBody, responseBody, detail, cause, reportable);
    }

    private void setFields(ApiResolver.ApiErrorCode profile,
                        int serverCode,
                        String subCode,
                        String rpcMethod,
                        String requestBody,
                        String responseBody,
                        String detail,
                        Exception cause,
                        boolean reportable) {
        this.profile = profile;
        this.serverCode = serverCode;
        this.subCode = subCode;
        this.rpcMethod = rpcMethod;
        this.requestBody = requestBody;
        this.responseBody = responseBody;
        this.detail = detail;
        this.cause = cause;
        this.reportable = reportable;
        this.formattedTime = DateUtils.formatServerTime("dd.MM.yyyy HH:mm");
        // online must be set before buildErrorCode, which picks the API type from it.
        // userErrorCode must be set before the throttle and logging calls that print it.
        this.online = NetworkUtils.isConnected();
        this.userErrorCode = buildErrorCode();


        // Resetting here makes ErrorThrottler's increment start this error at 1.
        repeatCount = 0;
        // throttle stores this object, before the constructor returns, when its profile is new, so
        // all fields above must already be set.
        if (!ErrorThrottler.getInstance().throttle(this)){
            reset();
            logToFile();
            if(reportable) {
                logToRemote();
            }
        }
    }

    private void reset()
    {
    }

    public ApiResolver.ApiErrorCode getProfile() {
        return profile;
    }

    public void setProfile(ApiResolver.ApiErrorCode profile) {
        this.profile = profile;
    }

    public String getDetail() {
        return detail;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    public int getServerCode() {
        return serverCode;
    }

    /**
     * Maps four known server codes to names. Every other value, including the MAX_VALUE sentinel,
     * gets the general name, so this never returns null.
     */
    public String getServerCodeName() {
        switch (serverCode)
        {
            case 13570:
                return "GMU Communication Exception";
            case 13571:
                return "GMU Bad Response Exception";
            case 13572:
                return "GMU System Error Exception";
            case 12200:
                return "GMU Timeout Exception";
            default:
                return "GMU General Exception";
        }
    }

    public void setServerCode(int serverCode) {
        this.serverCode = serverCode;
    }

    private void logToFile() {
        String report = buildReport(false);
        AppLog.info(this.getClass().getName(), report);
    }

    /**
     * Returns a masked copy for logs; the stored body stays as given.
     */
    public String getRequestText()
    {
        return MaskingUtils.maskJson(requestBody);
    }

    public String getResponseText()
    {
        return MaskingUtils.maskText(responseBody);
    }

    /**
     * These fields are written by ErrorThrottler. expiresAt is when its map entry for this profile
     * may be removed. repeatCount is how many errors of the profile it has counted against this
     * one.
     */
    protected long expiresAt;
    protected int repeatCount = 0;

    /**
     * The construction time, formatted as dd.MM.yyyy HH:mm by DateUtils.formatServerTime.
     */
    public String getFormattedTime() {
        return formattedTime;
    }
}
