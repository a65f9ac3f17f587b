/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): TransferListener.
 * No transfer is measured here, so it has no members.
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
