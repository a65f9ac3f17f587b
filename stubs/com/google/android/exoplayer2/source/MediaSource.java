/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): MediaSource.
 * A stand-in source loads what it can describe (a DASH manifest, or just that the URI opens) and reports
 * it with its track groups; there is no media period, no chunk loading and no decoding.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;

import java.io.IOException;

public interface MediaSource {

    interface Listener {
        /** Called on the looper of the thread that called prepareSource. */
        void onSourceInfoRefreshed(MediaSource source, Timeline timeline, Object manifest);

        /** Stand-in for maybeThrowSourceInfoRefreshError: the source could not be loaded. */
        void onSourceError(IOException error);
    }

    /** Must be called on a thread with a Looper. */
    void prepareSource(ExoPlayer player, boolean isTopLevelSource, Listener listener);

    /** Stand-in for the media period's track groups: empty until the source info is refreshed. */
    TrackGroupArray getTrackGroups();

    void releaseSource();
}
