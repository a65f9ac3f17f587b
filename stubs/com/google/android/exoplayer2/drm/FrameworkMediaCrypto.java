/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): FrameworkMediaCrypto.
 */
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto implements ExoMediaCrypto {
}
