/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): RenderersFactory.
 * The stand-in player has fixed renderers, so the factory only hands over its DRM session manager.
 */
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
