/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): FrameworkMediaDrm.
 * Does not touch android.media.MediaDrm: this machine has no DRM device, and the sessions built on this
 * instance never get keys.
 */
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public final class FrameworkMediaDrm implements ExoMediaDrm<FrameworkMediaCrypto> {

    private final UUID uuid;

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        if (uuid == null) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }
        // Any non-null uuid succeeds here; ExoPlayer fails for schemes the device does not
        // support.
        return new FrameworkMediaDrm(uuid);
    }

    private FrameworkMediaDrm(UUID uuid) {
        this.uuid = uuid;
    }
}
