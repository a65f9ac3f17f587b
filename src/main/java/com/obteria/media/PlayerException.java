package com.obteria.media;

/**
 * The <code>PlayerException</code> is thrown when a call into the player or the DRM agent fails.
 *
 * <p>It is a {@link DownloadException}: a message of the form "... Result: n ErrorCode: m" fills
 * in the result and error code in the same way, and callers that catch DownloadException also
 * catch this.
 */
public class PlayerException extends DownloadException {

	private static final long serialVersionUID = 3150923077447166201L;

	public PlayerException(int result) {
		super(result);
	}

	public PlayerException(int result, String message) {
		super(result, message);
	}

	public PlayerException(String message) {
		super(message);
	}
}
