/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): TrackSelection.
 * The stand-in player picks formats itself, so the factory has no members.
 */
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
