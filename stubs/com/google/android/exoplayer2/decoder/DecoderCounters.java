/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DecoderCounters.
 * There is no decoder here, so there is nothing to count.
 */
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
}
