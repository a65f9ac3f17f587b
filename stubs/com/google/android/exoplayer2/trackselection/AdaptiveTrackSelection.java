/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): AdaptiveTrackSelection.
 * Without an override the stand-in player takes the highest-bitrate format of the first group.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveTrackSelection {

    public static final class Factory implements TrackSelection.Factory {
        /**
         * The meter is ignored.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
