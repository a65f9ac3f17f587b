/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): ExoMediaCrypto.
 */
package com.google.android.exoplayer2.drm;

public interface ExoMediaCrypto {
}
