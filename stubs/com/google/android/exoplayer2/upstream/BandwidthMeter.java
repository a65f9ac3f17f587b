/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): BandwidthMeter.
 */
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
