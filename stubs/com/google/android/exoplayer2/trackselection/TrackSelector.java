/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): TrackSelector.
 * Tells the player when its selections change (an override set or cleared).
 */
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {

    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    private InvalidationListener listener;

    public final void init(InvalidationListener listener) {
        this.listener = listener;
    }

    protected final void invalidate() {
        if (listener != null) {
            listener.onTrackSelectionsInvalidated();
        }
    }
}
