/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): MediaSourceEventListener.
 * The stand-in sources load no chunks, so there are no load events to report.
 */
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
}
