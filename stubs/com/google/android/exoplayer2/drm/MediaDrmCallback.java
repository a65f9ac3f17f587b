/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): MediaDrmCallback.
 * The stand-in DRM sessions never send provisioning or key requests, so it has no members.
 */
package com.google.android.exoplayer2.drm;

public interface MediaDrmCallback {
}
