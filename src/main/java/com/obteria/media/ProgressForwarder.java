/*
 * Hands each media event to the MediaEventListener as the event type plus the timestamp, position,
 * duration and message read from the PlaybackStatus; the two context arguments are not passed on.
 */
package com.obteria.media;

class ProgressForwarder extends ReadCallbackBase {
	final DownloadManager2 manager;
	final MediaEventListener listener;

	ProgressForwarder(DownloadManager2 manager, MediaEventListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	void onRead(long context, MediaEventType eventType,
			MediaContext mediaContext, PlaybackStatus info) {
        this.listener.onEvent(eventType, info.getTimestamp(),
                info.getPosition(), info.getDuration(), info.getMessage());
		return;
	}
}
