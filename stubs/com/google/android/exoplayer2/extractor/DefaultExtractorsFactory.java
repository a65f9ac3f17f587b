/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DefaultExtractorsFactory.
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
