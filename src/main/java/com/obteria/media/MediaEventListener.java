package com.obteria.media;

/**
 * Playback and download event listener
 *
 */
public interface MediaEventListener {
	/**
	 * Playback or download event.
	 * 
	 * @param eventType -
	 *            type of event
	 * @param progressPercent -
	 *            progress value
	 * @param timeStamp -
	 *            time stamp value
	 * @param bitRate -
	 *            bitrate information
	 * @param url -
	 *            URL information
	 */

	public void onEvent(MediaEventType eventType, long progressPercent,
			long timeStamp, long bitRate, String url);

}
