/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): ExoMediaDrm.
 * There is no DRM device here, so it has no members.
 */
package com.google.android.exoplayer2.drm;

public interface ExoMediaDrm<T extends ExoMediaCrypto> {
}
