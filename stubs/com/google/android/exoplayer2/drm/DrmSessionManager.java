/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DrmSessionManager.
 */
package com.google.android.exoplayer2.drm;

import android.os.Looper;

public interface DrmSessionManager<T extends ExoMediaCrypto> {

    DrmSession<T> acquireSession(Looper playbackLooper, DrmInitData drmInitData);
}
