/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): ExtractorMediaSource.
 * Nothing here demuxes the file: preparing opens the URI once to check it is there, then reports a
 * timeline of unknown duration and no track groups.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private Loader loader;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void prepareSource(ExoPlayer player, boolean isTopLevelSource, final Listener listener) {
        final DataSource dataSource = dataSourceFactory.createDataSource();
        Loader.Loadable probe = new Loader.Loadable() {
            @Override
            public void cancelLoad() {
            }

            @Override
            public void load() throws IOException {
                try {
                    dataSource.open(new DataSpec(uri));
                } finally {
                    Util.closeQuietly(dataSource);
                }
            }
        };
        loader = new Loader("Loader:ExtractorMediaSource");
        loader.startLoading(probe, new Loader.Callback<Loader.Loadable>() {
            @Override
            public void onLoadCompleted(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
                listener.onSourceInfoRefreshed(ExtractorMediaSource.this, new Timeline(C.TIME_UNSET, false), null);
            }

            @Override
            public void onLoadCanceled(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs,
                                       boolean released) {
            }

            @Override
            public int onLoadError(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs,
                                   final IOException error) {
                if (eventHandler != null && eventListener != null) {
                    eventHandler.post(() -> eventListener.onLoadError(error));
                }
                listener.onSourceError(error);
                return Loader.DONT_RETRY;
            }
        }, 3);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return TrackGroupArray.EMPTY;
    }

    @Override
    public void releaseSource() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }
}
