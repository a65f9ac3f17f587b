/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): ExtractorsFactory.
 * The stand-in player does not demux media, so the factory has no members.
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
