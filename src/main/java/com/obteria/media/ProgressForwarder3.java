/*
 * Forwards each media event to the MediaEventListener with the event type and the PlaybackStatus
 * timestamp, position, duration and message; neither the long context nor the MediaContext reaches
 * the listener.
 */
package com.obteria.media;

class ProgressForwarder3 extends ReadCallbackBase {
    final DownloadManager2 manager;
    final MediaEventListener listener;

    ProgressForwarder3(DownloadManager2 manager, MediaEventListener listener) {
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
