/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DrmSession.
 */
package com.google.android.exoplayer2.drm;

public interface DrmSession<T extends ExoMediaCrypto> {

    class DrmSessionException extends Exception {
        public DrmSessionException(Throwable cause) {
            super(cause);
        }
    }

    int STATE_RELEASED = 0;
    int STATE_ERROR = 1;
    int STATE_OPENING = 2;
    int STATE_OPENED = 3;
    int STATE_OPENED_WITH_KEYS = 4;

    int getState();

    /** The error when the state is STATE_ERROR, else null. */
    DrmSessionException getError();
}
