/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DefaultDrmSessionManager,
 * with the fork's constructor (leading Context) and its acquireSession overload taking a session callback.
 * Every session it opens fails to get keys (see DefaultDrmSession); the MediaDrmCallback is never called.
 */
package com.google.android.exoplayer2.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public class DefaultDrmSessionManager<T extends ExoMediaCrypto> implements DrmSessionManager<T> {

    public interface EventListener {
        void onDrmKeysLoaded();

        void onDrmSessionManagerError(Exception e);

        void onDrmKeysRestored();

        void onDrmKeysRemoved();
    }

    private final Handler eventHandler;
    private final EventListener eventListener;

    public DefaultDrmSessionManager(Context context, UUID uuid, ExoMediaDrm<T> mediaDrm, MediaDrmCallback callback,
                                    HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler,
                                    EventListener eventListener, boolean multiSession, int initialDrmRequestRetryCount) {
        // Keeps only eventHandler and eventListener; ExoPlayer's manager also uses uuid, mediaDrm
        // and callback.
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public DrmSession<T> acquireSession(Looper playbackLooper, DrmInitData drmInitData) {
        return new DefaultDrmSession<>(playbackLooper, null, eventHandler, eventListener);
    }

    /**
     * Fork-only: opens a session for drmInitData and reports its end to callback on playbackLooper.
     * The flag is passed by the fork's callers as true; the stand-in does not use it.
     */
    public DrmSession<T> acquireSession(Looper playbackLooper, DrmInitData drmInitData, boolean flag,
                                        DefaultDrmSession.SessionCallback callback) {
        return new DefaultDrmSession<>(playbackLooper, callback, eventHandler, eventListener);
    }
}
