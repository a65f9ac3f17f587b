/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): KeysExpiredException.
 */
package com.google.android.exoplayer2.drm;

public final class KeysExpiredException extends Exception {
}
