/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DashChunkSource.
 * The stand-in player loads no media chunks, so the factory has no members.
 */
package com.google.android.exoplayer2.source.dash;

public interface DashChunkSource {

    interface Factory {
    }
}
