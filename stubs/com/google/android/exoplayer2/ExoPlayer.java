/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): ExoPlayer and its
 * EventListener (the older name of Player.EventListener).
 */
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {

    interface EventListener extends Player.EventListener {
    }
}
