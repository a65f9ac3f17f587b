/*
 * A playable entry with two URLs, a stream format, a title and progress, and a four-value state (0
 * to 3) changed only through the mark methods.
 */
package com.obteria.media;

public interface MediaEntry {
    int STATE_IDLE = 0;
    int STATE_STARTED = 1;
    int STATE_PAUSED = 2;
    int STATE_FAILED = 3;

    void markStarted();

    int getState();

    void markIdle();

    void markFailed();

    void markPaused();

    String getPrimaryUrl();

    String getAlternateUrl();

    StreamType getFormat();

    String getTitle();

    float getProgress();
}
