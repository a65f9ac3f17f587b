/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): SimpleExoPlayer.
 * A plain player with no decoding: it keeps the prepared MediaSource and playWhenReady, goes
 * STATE_BUFFERING -> STATE_READY once the source has loaded what describes the media (for DASH, the
 * manifest: duration, live or not, track groups), and its position advances by elapsed time while it is
 * ready and playing, up to the duration (then STATE_ENDED). Listeners hear it on the looper of the thread
 * that built the player. The video "renderer" reports the selected video format, its size and a first
 * frame; protected media asks the DRM session manager for keys, which this machine never has, so it fails
 * with a renderer error. The fork-only setter of playback flags is named setFlags here.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;

import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Simulates playback on the handler's looper: prepare posts the source's preparation,
 * onSourceReady takes its timeline and track groups, checks DRM, picks the video format and goes
 * ready, and syncClock folds wall-clock time into the position and schedules checkEnded at the
 * duration. A sourceToken bumped by every prepare, stop, release and error drops posts from an
 * earlier source. Unlike ExoPlayer, onTracksChanged always carries an empty TrackSelectionArray,
 * the video format is the override's track or else the first video group's highest bitrate rather
 * than the selector's choice, and onVideoSizeChanged always reports rotation 0 and pixel ratio 1.
 */
public class SimpleExoPlayer implements ExoPlayer, TrackSelector.InvalidationListener {

    /** The renderers DefaultRenderersFactory builds, in its order. */
    private static final int[] RENDERER_TYPES =
            {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA};
    private static final int VIDEO_RENDERER_INDEX = 0;

    private final Handler handler;
    private final TrackSelector trackSelector;
    private final DrmSessionManager<?> drmSessionManager;
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable endCheck = this::checkEnded;

    private VideoRendererEventListener videoDebugListener;
    private SurfaceView surfaceView;
    private Map<String, Boolean> flags;

    private MediaSource mediaSource;
    /** Counts prepare/stop calls, so reports of a source from an earlier prepare are dropped. */
    private int sourceToken;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean isLoading;
    private Timeline timeline = Timeline.EMPTY;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private Format videoFormat;
    private boolean renderedFirstFrame;
    private long positionMs;
    /** SystemClock.elapsedRealtime() when the position last started advancing; -1 while it stands still. */
    private long clockStartMs = -1;

    SimpleExoPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.handler = new Handler(looper);
        this.trackSelector = trackSelector;
        this.drmSessionManager = renderersFactory instanceof DefaultRenderersFactory
                ? ((DefaultRenderersFactory) renderersFactory).drmSessionManager : null;
        trackSelector.init(this);
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListener = listener;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /** Fork-only: the app's playback flags. The stand-in keeps them; nothing here reads them. */
    public void setFlags(Map<String, Boolean> flags) {
        this.flags = flags;
    }

    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        releaseSource();
        this.mediaSource = mediaSource;
        final int token = sourceToken;
        if (resetPosition) {
            positionMs = 0;
        }
        if (resetState) {
            timeline = Timeline.EMPTY;
            trackGroups = TrackGroupArray.EMPTY;
        }
        videoFormat = null;
        renderedFirstFrame = false;
        setPlaybackState(STATE_BUFFERING);
        setLoading(true);
        final MediaSource.Listener sourceListener = new MediaSource.Listener() {
            @Override
            public void onSourceInfoRefreshed(final MediaSource source, final Timeline newTimeline, final Object manifest) {
                post(token, () -> onSourceReady(source, newTimeline, manifest));
            }

            @Override
            public void onSourceError(final IOException error) {
                post(token, () -> onError(ExoPlaybackException.createForSource(error)));
            }
        };
        post(token, () -> mediaSource.prepareSource(SimpleExoPlayer.this, true, sourceListener));
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        syncClock();
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
        maybeRenderFirstFrame();
    }

    public void seekTo(long positionMs) {
        long durationMs = timeline.durationMs;
        if (durationMs != C.TIME_UNSET && !timeline.isDynamic) {
            positionMs = Math.min(positionMs, durationMs);
        }
        this.positionMs = Math.max(0, positionMs);
        if (clockStartMs >= 0) {
            clockStartMs = SystemClock.elapsedRealtime();
        }
        syncClock();
        for (Player.EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        if (playbackState == STATE_ENDED) {
            setPlaybackState(STATE_READY);
        }
        handler.post(() -> {
            for (Player.EventListener listener : listeners) {
                listener.onSeekProcessed();
            }
        });
    }

    public void stop() {
        releaseSource();
        setLoading(false);
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        releaseSource();
        positionMs = getCurrentPosition();
        clockStartMs = -1;
        playbackState = STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        videoDebugListener = null;
        surfaceView = null;
    }

    public long getCurrentPosition() {
        long position = positionMs + (clockStartMs >= 0 ? SystemClock.elapsedRealtime() - clockStartMs : 0);
        long durationMs = timeline.durationMs;
        return durationMs != C.TIME_UNSET && !timeline.isDynamic ? Math.min(position, durationMs) : position;
    }

    public long getDuration() {
        return timeline.durationMs;
    }

    /** The stand-in holds the whole media once it is ready. */
    public long getBufferedPosition() {
        long durationMs = timeline.durationMs;
        if ((playbackState == STATE_READY || playbackState == STATE_ENDED) && durationMs != C.TIME_UNSET
                && !timeline.isDynamic) {
            return durationMs;
        }
        return getCurrentPosition();
    }

    public int getBufferedPercentage() {
        long position = getBufferedPosition();
        long durationMs = timeline.durationMs;
        if (durationMs == C.TIME_UNSET) {
            return 0;
        }
        return durationMs == 0 ? 100 : (int) Math.max(0, Math.min(100, (position * 100) / durationMs));
    }

    public boolean isCurrentWindowDynamic() {
        return timeline.isDynamic;
    }

    public int getRendererCount() {
        return RENDERER_TYPES.length;
    }

    public int getRendererType(int index) {
        return RENDERER_TYPES[index];
    }

    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    /** The format of the selected video track, or null before the player is ready. */
    public Format getVideoFormat() {
        return videoFormat;
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        handler.post(() -> {
            if (mediaSource != null && (playbackState == STATE_READY || playbackState == STATE_ENDED)) {
                updateVideoFormat();
            }
        });
    }

    private void onSourceReady(MediaSource source, Timeline newTimeline, Object manifest) {
        timeline = newTimeline;
        for (Player.EventListener listener : listeners) {
            listener.onTimelineChanged(newTimeline, manifest, TIMELINE_CHANGE_REASON_PREPARED);
        }
        trackGroups = source.getTrackGroups();
        if (trackSelector instanceof MappingTrackSelector) {
            ((MappingTrackSelector) trackSelector).selectTracks(RENDERER_TYPES, trackGroups);
        }
        for (Player.EventListener listener : listeners) {
            listener.onTracksChanged(trackGroups, new TrackSelectionArray());
        }
        setLoading(false);
        ExoPlaybackException drmError = openDrmSessions();
        if (drmError != null) {
            onError(drmError);
            return;
        }
        updateVideoFormat();
        setPlaybackState(STATE_READY);
        maybeRenderFirstFrame();
    }

    /** Protected media needs keys; this machine's DRM sessions never get any. */
    private ExoPlaybackException openDrmSessions() {
        for (int g = 0; g < trackGroups.length; g++) {
            TrackGroup group = trackGroups.get(g);
            for (int t = 0; t < group.length; t++) {
                Format format = group.getFormat(t);
                if (format.drmInitData == null) {
                    continue;
                }
                int rendererIndex = Math.max(0, rendererIndexOf(MimeTypes.getTrackType(format.sampleMimeType)));
                if (drmSessionManager == null) {
                    return ExoPlaybackException.createForRenderer(
                            new IllegalStateException("Media requires a DrmSessionManager"), rendererIndex);
                }
                DrmSession<?> session = drmSessionManager.acquireSession(handler.getLooper(), format.drmInitData);
                if (session.getState() == DrmSession.STATE_ERROR) {
                    return ExoPlaybackException.createForRenderer(session.getError(), rendererIndex);
                }
            }
        }
        return null;
    }

    /** The override's format if one is set, else the highest-bitrate format of the first video group. */
    private void updateVideoFormat() {
        Format format = null;
        if (trackSelector instanceof MappingTrackSelector
                && ((MappingTrackSelector) trackSelector).getCurrentMappedTrackInfo() != null) {
            MappingTrackSelector selector = (MappingTrackSelector) trackSelector;
            TrackGroupArray groups = selector.getCurrentMappedTrackInfo().getTrackGroups(VIDEO_RENDERER_INDEX);
            MappingTrackSelector.SelectionOverride override = selector.getSelectionOverride(VIDEO_RENDERER_INDEX, groups);
            if (override != null && override.groupIndex < groups.length && override.length > 0
                    && override.tracks[0] < groups.get(override.groupIndex).length) {
                format = groups.get(override.groupIndex).getFormat(override.tracks[0]);
            } else if (groups.length > 0) {
                TrackGroup group = groups.get(0);
                for (int i = 0; i < group.length; i++) {
                    if (format == null || group.getFormat(i).bitrate > format.bitrate) {
                        format = group.getFormat(i);
                    }
                }
            }
        }
        if (format == videoFormat) {
            return;
        }
        videoFormat = format;
        if (format != null && videoDebugListener != null) {
            videoDebugListener.onVideoInputFormatChanged(format);
            if (format.width > 0 && format.height > 0) {
                videoDebugListener.onVideoSizeChanged(format.width, format.height, 0, 1f);
            }
        }
    }

    /** Once per prepare, when ready with video (a source that lists no tracks is taken to have video). */
    private void maybeRenderFirstFrame() {
        if (renderedFirstFrame || playbackState != STATE_READY || (videoFormat == null && trackGroups.length > 0)) {
            return;
        }
        renderedFirstFrame = true;
        if (videoDebugListener != null) {
            Surface surface = surfaceView != null ? surfaceView.getHolder().getSurface() : null;
            videoDebugListener.onRenderedFirstFrame(surface);
        }
    }

    private void onError(ExoPlaybackException error) {
        releaseSource();
        setLoading(false);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setPlaybackState(STATE_IDLE);
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        syncClock();
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void setLoading(boolean loading) {
        if (isLoading == loading) {
            return;
        }
        isLoading = loading;
        for (Player.EventListener listener : listeners) {
            listener.onLoadingChanged(loading);
        }
    }

    /** Folds the elapsed time into the position, then runs the clock only while ready and playing. */
    private void syncClock() {
        positionMs = getCurrentPosition();
        handler.removeCallbacks(endCheck);
        if (playWhenReady && playbackState == STATE_READY) {
            clockStartMs = SystemClock.elapsedRealtime();
            long durationMs = timeline.durationMs;
            if (durationMs != C.TIME_UNSET && !timeline.isDynamic) {
                handler.postDelayed(endCheck, Math.max(0, durationMs - positionMs));
            }
        } else {
            clockStartMs = -1;
        }
    }

    private void checkEnded() {
        long durationMs = timeline.durationMs;
        if (clockStartMs >= 0 && durationMs != C.TIME_UNSET && getCurrentPosition() >= durationMs) {
            setPlaybackState(STATE_ENDED);
        } else {
            syncClock();
        }
    }

    private int rendererIndexOf(int trackType) {
        for (int i = 0; i < RENDERER_TYPES.length; i++) {
            if (RENDERER_TYPES[i] == trackType) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the task on the player's looper unless a later prepare or stop has replaced the source. */
    private void post(final int token, final Runnable task) {
        handler.post(() -> {
            if (token == sourceToken && mediaSource != null) {
                task.run();
            }
        });
    }

    private void releaseSource() {
        sourceToken++;
        if (mediaSource != null) {
            mediaSource.releaseSource();
            mediaSource = null;
        }
    }
}
