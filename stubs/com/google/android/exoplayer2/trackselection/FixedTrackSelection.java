/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): FixedTrackSelection.
 */
package com.google.android.exoplayer2.trackselection;

public class FixedTrackSelection {

    public static final class Factory implements TrackSelection.Factory {
        public Factory() {
        }
    }
}
