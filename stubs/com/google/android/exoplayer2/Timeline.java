/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): Timeline.
 * The stand-in timeline is a single window: its duration (C.TIME_UNSET when unknown) and whether it is
 * dynamic (live).
 */
package com.google.android.exoplayer2;

public class Timeline {

    public static final Timeline EMPTY = new Timeline(C.TIME_UNSET, false);

    final long durationMs;
    final boolean isDynamic;

    public Timeline(long durationMs, boolean isDynamic) {
        this.durationMs = durationMs;
        this.isDynamic = isDynamic;
    }
}
