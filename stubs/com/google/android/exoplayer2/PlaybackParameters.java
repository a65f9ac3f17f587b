/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): PlaybackParameters.
 */
package com.google.android.exoplayer2;

public final class PlaybackParameters {

    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
