/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DashMediaSource.
 * Loads and parses the manifest for real (Loader + DashManifestParser); its first period's adaptation
 * sets become the track groups. No media segment is loaded.
 */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.util.List;

public final class DashMediaSource implements MediaSource {

    private final Uri manifestUri;
    private final DataSource.Factory manifestDataSourceFactory;

    private Loader loader;
    private volatile TrackGroupArray trackGroups = TrackGroupArray.EMPTY;

    public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
                           DashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
                           MediaSourceEventListener eventListener) {
        this.manifestUri = manifestUri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
    }

    @Override
    public void prepareSource(ExoPlayer player, boolean isTopLevelSource, final Listener listener) {
        ParsingLoadable<DashManifest> loadable = new ParsingLoadable<>(manifestDataSourceFactory.createDataSource(),
                manifestUri, C.DATA_TYPE_MANIFEST, new DashManifestParser());
        loader = new Loader("Loader:DashMediaSource");
        loader.startLoading(loadable, new Loader.Callback<ParsingLoadable<DashManifest>>() {
            @Override
            public void onLoadCompleted(ParsingLoadable<DashManifest> loadable, long elapsedRealtimeMs,
                                        long loadDurationMs) {
                DashManifest manifest = loadable.getResult();
                trackGroups = buildTrackGroups(manifest);
                long durationMs = manifest.dynamic ? C.TIME_UNSET : manifest.durationMs;
                listener.onSourceInfoRefreshed(DashMediaSource.this, new Timeline(durationMs, manifest.dynamic), manifest);
            }

            @Override
            public void onLoadCanceled(ParsingLoadable<DashManifest> loadable, long elapsedRealtimeMs,
                                       long loadDurationMs, boolean released) {
            }

            @Override
            public int onLoadError(ParsingLoadable<DashManifest> loadable, long elapsedRealtimeMs,
                                   long loadDurationMs, IOException error) {
                listener.onSourceError(error);
                return Loader.DONT_RETRY;
            }
        }, 3);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public void releaseSource() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }

    private static TrackGroupArray buildTrackGroups(DashManifest manifest) {
        if (manifest.getPeriodCount() == 0) {
            return TrackGroupArray.EMPTY;
        }
        List<AdaptationSet> adaptationSets = manifest.getPeriod(0).adaptationSets;
        TrackGroup[] groups = new TrackGroup[adaptationSets.size()];
        for (int i = 0; i < groups.length; i++) {
            List<com.google.android.exoplayer2.source.dash.manifest.Representation> representations =
                    adaptationSets.get(i).representations;
            Format[] formats = new Format[representations.size()];
            for (int j = 0; j < formats.length; j++) {
                formats[j] = representations.get(j).format;
            }
            groups[i] = new TrackGroup(formats);
        }
        return new TrackGroupArray(groups);
    }
}
