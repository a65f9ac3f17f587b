/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): ExoPlaybackException.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * Unlike ExoPlayer, this class has no getSourceException-style accessors, so callers read
 * getCause(); source errors carry rendererIndex -1.
 */
public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    /** TYPE_SOURCE, TYPE_RENDERER or TYPE_UNEXPECTED. */
    public final int type;
    public final int rendererIndex;

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, -1);
    }

    public static ExoPlaybackException createForRenderer(Exception cause, int rendererIndex) {
        return new ExoPlaybackException(TYPE_RENDERER, cause, rendererIndex);
    }

    private ExoPlaybackException(int type, Throwable cause, int rendererIndex) {
        super(cause);
        this.type = type;
        this.rendererIndex = rendererIndex;
    }
}
