/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DefaultDrmSession.
 * A device stand-in: this machine has no DRM device, so a session asked for keys never gets any. It ends
 * in STATE_ERROR and reports that through the fork's callback (named SessionCallback here) and the manager's
 * EventListener. Nothing passes the licence check.
 */
package com.google.android.exoplayer2.drm;

import android.os.Handler;
import android.os.Looper;

public class DefaultDrmSession<T extends ExoMediaCrypto> implements DrmSession<T> {

    /** Fork-only: tells the caller of DefaultDrmSessionManager.acquireSession(..., callback) how the session ended. */
    public interface SessionCallback {
        void onSessionReady(String encPublicMeta, DrmSession session);

        void onSessionError(Exception e, DrmSession session);
    }

    private int state;
    private final DrmSessionException lastException;

    DefaultDrmSession(Looper playbackLooper, final SessionCallback callback, Handler eventHandler,
                      final DefaultDrmSessionManager.EventListener eventListener) {
        // Fails at once here; ExoPlayer's session starts opening and requests keys.
        state = STATE_ERROR;
        lastException = new DrmSessionException(
                new IllegalStateException("No DRM device on this machine: the session gets no keys"));
        if (callback != null && playbackLooper != null) {
            new Handler(playbackLooper).post(() -> callback.onSessionError(lastException, DefaultDrmSession.this));
        }
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(() -> eventListener.onDrmSessionManagerError(lastException));
        }
    }

    @Override
    public final int getState() {
        return state;
    }

    @Override
    public final DrmSessionException getError() {
        return state == STATE_ERROR ? lastException : null;
    }

    /** Returns true if this call released the session. */
    public boolean release() {
        // No reference count here, unlike ExoPlayer's session.
        if (state == STATE_RELEASED) {
            return false;
        }
        state = STATE_RELEASED;
        return true;
    }
}
