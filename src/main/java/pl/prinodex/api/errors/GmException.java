/*
 * Checked exception that carries an error's full context: a library error code, an optional server
 * code and id, the called method, the raw request and response, a developer message, a user-facing
 * message and a cause. The constructor hands everything to initialize, which builds a dotted log
 * code from the error code, server code and id once, at construction. Readers get the request
 * through getRequest or toString, both of which mask the JSON password value. formatMessage builds
 * a multi-line report that includes the request and response only in detailed mode.
 */
package pl.prinodex.api.errors;

import android.util.Log;
import pl.prinodex.api.errors.ApiCodes.ErrorCode;

public class GmException extends Exception {
		
	private String message, gmId;
	/**
	 * Integer.MAX_VALUE marks "no server code". buildLogCode and formatMessage skip the code when
	 * it holds this value, so callers without a server code must pass it explicitly.
	 */
	private int gmCode = Integer.MAX_VALUE;
	private ErrorCode errorCode;
	
	private String method, request, response, log, userMessage;
	private Exception exception;
	private boolean logToCrashlytics;
	private String date;
	protected long timeToExpire;
	protected int count = 0;
	private Object extraData;
	
	public GmException( ErrorCode error,
						  int gmCode,
						  String gmId,
						  String method,
						  String request,
						  String response,
						  String message,
						  String userMessage,
						  Exception e) {
		initialize(error, gmCode, gmId, method, request, response, message, userMessage, e, true);
	}
	
	private void initialize( ErrorCode error,
			  				   int gmCode,
			  				   String gmId,
			  				   String method,
			  				   String request,
			  				   String response,
			  				   String message,
			  				   String userMessage,
			  				   Exception e,
			  				   boolean logToCrashlytics ) {
		this.errorCode = error;
		this.gmCode = gmCode;
		this.gmId = gmId;
		this.method = method;
		this.request = request;
		this.response = response;
		this.message = message;
		this.userMessage = userMessage;
		this.exception = e;
		this.logToCrashlytics = logToCrashlytics;
		// Must run after errorCode, gmCode and gmId are assigned, since buildLogCode reads them.
		// The error must be non-null or getCode throws. Calling setErrorCode, setGmCode or setGmId
		// later does not rebuild log.
		this.log = buildLogCode();
		this.count = 0;
	}
	
	private void doNothing() {
	}
	
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
	public void setErrorCode(ErrorCode error) {
		this.errorCode = error;
	}

	public String getMessageText() {
		return message;
	}
	
	public void setMessageText(String message) {
		this.message = message;
	}
	
	public String getUserMessage() {
		return userMessage;
	}
	
	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
	}
	
	public String getGmId() {
		return gmId;
	}
	
	public void setGmId(String gmId) {
		this.gmId = gmId;
	}
	
	public int getGmCode() {
		return gmCode;
	}
	
	public void setGmCode(int code) {
		this.gmCode = code;
	}
	
	public String getServerMessage() {
		return null;
	}
	
	public String getRequest() {
		return maskPassword(request);
	}
	
	public String getResponse() {
		return response;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public String getLog() {
		return log;
	}
	
	public String getDate() {
		return this.date;
	}
	
	public Object getExtraData() {
		return this.extraData;
	}
	
	public void setExtraData(Object obj) {
		this.extraData = obj;
	}
	/**
	 * Replaces the value following "password": in the request with asterisks.
	 */
	static String maskPassword( String request ) {
		
		if ( request == null ) return null;
		
		// Example: for {"password": "abc"} the index lands after the colon, skips the space, then
		// skips the opening quote. The next quote is 3 characters on, so key is "abc" and the
		// result is {"password": "********"}. replace swaps every occurrence of that text anywhere
		// in the request, not only the value.
		try {
			int i;
			if ( ( i = request.indexOf("\"password\":") ) >= 0 ) {
				i += "\"password\":".length();
				while ( i < request.length() && Character.isWhitespace( request.charAt( i ) ) ) i++;
				i += 1;
				// If no closing quote follows, len is -1 and substring throws, which the catch
				// turns into the marker string plus the stack trace.
				int len = request.substring( i ).indexOf("\"");
				String key = request.substring( i, i + len );
				if ( key.length() > 0 )
					request = request.replace( key, "********" );
			}
		} 
		catch (Exception ex)  {
			return "REQUEST_NULL_PASSWORD_MASK_EXCEPTION: " + Log.getStackTraceString( ex );
		}
		
		return request;
	}
	
	private void logError() {
		String logText = formatMessage( false ) ;
		Log.e( this.getClass().getName(), logText );
	}
	
	private void requestSnapshot() {
		getRequest();
	}
	
	
	private String formatMessage(boolean includeDetails) {
		StringBuilder b = new StringBuilder();
		b.append("error code for user: ").append(log).append("\n");
		String humanErrorMessage = getErrorCode().getMessage();
		b.append("human readable error: ").append(humanErrorMessage).append("\n");
		// getServerMessage returns null in this class, so the parenthesized text appears only when
		// a subclass overrides it.
		if (getGmCode() != Integer.MAX_VALUE) {
			b.append("server error: ").append(getGmCode());
			String serverMessage = getServerMessage();
			if (serverMessage != null)
				b.append(" (" + serverMessage + ")");
			b.append("\n");
		}
		if (getMessageText() != null) {
			b.append("message: ").append(getMessageText()).append("\n");
		}
		
		b.append("user agent: ").append("\n");
		b.append("configuration url: ");
		// Without details the report ends right after the configuration url label, with no
		// trailing newline.
		if (!includeDetails)
			return b.toString();
		b.append("\n");
		if (request != null)
			b.append("request: ").append(getRequest());
		b.append("\n");
		if (response != null)
			b.append("response: ").append(response);
		return b.toString();
	}
	
	private String buildLogCode() {
		StringBuilder sb = new StringBuilder();
		sb.append(ApiCodes.CODE_PREFIX);
		// Example: with error code 5, server code 401 and id "a1" the log becomes the prefix
		// followed by .5.401.a1. The sentinel code or a null id drops its segment.
		sb.append(".").append(getErrorCode().getCode());
		if (getGmCode() != Integer.MAX_VALUE)
			sb.append(".").append(getGmCode());
		if (getGmId() != null)
			sb.append(".").append(getGmId());
		return sb.toString();
	}
	
	/**
	 * Prints the request with the password masked, as getRequest does.
	 */
	@Override
	public String toString() {
		return "GmException{" + 
			    "message='" + message + '\'' +
			    ", gmId='" + gmId + '\'' +
			    ", gmCode=" + gmCode +
			    ", errorCode=" + errorCode +
			    ", method='" + method + '\'' +
			    ", request='" + getRequest() + '\'' +
			    ", response='" + response + '\'' +
			    ", log='" + log + '\'' +
			    ", userMessage='" + userMessage + '\'' +
			    ", exception=" + exception +
			    ", logToCrashlytics=" + logToCrashlytics +
			    ", date='" + date + '\'' +
			    ", timeToExpire=" + timeToExpire +
			    ", count=" + count +
			    ", extraData=" + extraData +
			    '}';
	}
}
