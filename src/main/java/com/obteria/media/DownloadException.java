package com.obteria.media;

/**
 * The <code>DownloadException</code> is thrown when a problem occurs during the download.
 * 
 * <p>A message of the form "... Result: n ErrorCode: m" fills in the result and error code.
 * 
 */
public class DownloadException extends Exception {

	private static final long serialVersionUID = -62569502360332629L;

	/**
	 * Used as the result when the message contains no parsable "Result:".
	 */
	private int result = 4101;
	private int errorCode = 0;

	public DownloadException(int result) {
		this.result = result;
	}

	public DownloadException(int result, String message) {
		super(message);
		this.result = result;
	}

	public DownloadException(String message) {
		super(message);

		int i1 = message.indexOf("Result:");
		int i2 = message.indexOf("ErrorCode:");

		if (i1 >= 0) {
			try {
				// Reads the text between "Result:" and "ErrorCode:". For example, "x Result: 12
				// ErrorCode: 7" gives result 12 and errorCode 7. Text that is not a number leaves
				// the defaults in place. A null message throws.
				result = Integer.parseInt((i2 >= 0) ? message.substring(i1 + "Result:".length(), i2).trim() 
                                                    : message.substring(i1 + "Result:".length()).trim());
                    }
			catch (Exception e) {
			}
		}

		if (i2 >= 0) {
			try {
				errorCode = Integer.parseInt(message.substring(i2 + "ErrorCode:".length()).trim());
			} catch (Exception e) {
			}
		}
	}

	public int getResult() {
		return result;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
