/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DefaultRenderersFactory.
 * Keeps the DRM session manager, which the stand-in player asks for keys when the media is protected.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

public class DefaultRenderersFactory implements RenderersFactory {

    final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;

    /**
     * Unlike the library, ignores context and extensionRendererMode.
     */
    public DefaultRenderersFactory(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                   int extensionRendererMode) {
        this.drmSessionManager = drmSessionManager;
    }
}
