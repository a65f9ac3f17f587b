package com.obteria.media;

/**
 * The stream playback type.
 *
 */
public enum PlaybackType {
	/** The stream is played back. */
	PLAYBACK(1);

	private int value;

	PlaybackType(int value) {
		this.value = value;
	}

	/**
	 * This is the integer passed to the native engine's openResource.
	 */
	public int getValue() {
		return value;
	}
}
