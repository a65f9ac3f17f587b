/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): ExtractorMediaSource.
 * Nothing here demuxes the file: preparing reads the MP4's top-level boxes for its duration (mvhd, or
 * the sidx subsegments of a fragmented file), then reports a timeline of that duration (unknown for
 * other files) and no track groups.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Util;

import java.io.DataInputStream;
import java.io.EOFException;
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
    private volatile long durationMs = C.TIME_UNSET;

    /**
     * The extractorsFactory argument is ignored in this stub, while ExoPlayer's
     * ExtractorMediaSource uses it to build the extractors that parse the media.
     */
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
                DataSourceInputStream in = new DataSourceInputStream(dataSource, new DataSpec(uri));
                try {
                    in.open();
                    durationMs = readDurationMs(new DataInputStream(in));
                } finally {
                    Util.closeQuietly(dataSource);
                }
            }
        };
        loader = new Loader("Loader:ExtractorMediaSource");
        loader.startLoading(probe, new Loader.Callback<Loader.Loadable>() {
            @Override
            public void onLoadCompleted(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
                // Here the timeline arrives only after the probe load finishes, and never after a
                // failed one. ExoPlayer's source reports a timeline of unknown duration as soon as
                // it is prepared, then refreshes it once the duration is known.
                listener.onSourceInfoRefreshed(ExtractorMediaSource.this, new Timeline(durationMs, false), null);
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
                // No load is retried in this stub. ExoPlayer's source retries most load errors, up
                // to the minimum retry count passed here as 3, before it gives up.
                return Loader.DONT_RETRY;
            }
        }, 3);
    }

    /**
     * Walks the top-level boxes: moov's mvhd gives timescale and duration; a fragmented file with a
     * zero mvhd duration is as long as its sidx subsegments. C.TIME_UNSET when neither is found.
     */
    private static long readDurationMs(DataInputStream in) throws IOException {
        try {
            while (true) {
                long size = in.readInt() & 0xFFFFFFFFL;
                String type = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "US-ASCII");
                if (size < 8) return C.TIME_UNSET;
                if (type.equals("moov")) continue; // its children follow
                if (type.equals("mvhd") || type.equals("sidx")) {
                    int version = in.readInt() >>> 24;
                    if (type.equals("sidx")) in.readInt(); // reference id
                    if (type.equals("mvhd")) in.skipBytes(version == 1 ? 16 : 8); // creation, modification
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    if (type.equals("sidx")) {
                        in.skipBytes(version == 0 ? 8 : 16); // earliest presentation time, first offset
                        in.readShort();
                        int count = in.readUnsignedShort();
                        long total = 0;
                        for (int i = 0; i < count; i++) {
                            in.readInt();
                            total += in.readInt() & 0xFFFFFFFFL;
                            in.readInt();
                        }
                        return timescale == 0 ? C.TIME_UNSET : total * 1000 / timescale;
                    }
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    if (duration > 0 && timescale > 0) return duration * 1000 / timescale;
                    in.skipBytes((int) size - (version == 1 ? 40 : 28));
                } else {
                    in.skipBytes((int) size - 8);
                }
            }
        } catch (EOFException e) {
            return C.TIME_UNSET;
        }
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        // No track groups are reported in this stub, whereas ExoPlayer reports the tracks its
        // extractors find in the media.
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
