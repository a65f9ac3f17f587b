/*
 * Adapts an ExoPlayer instance to the Player2 interface. Most control calls are forwarded to a
 * PlayerCallback, and ExoPlayer is driven back through the Player2.Listener methods (onPlay,
 * onPause, onSeek, onStop, onEnd and the rest). The callback must arrive through onPlayerCreated
 * before prepare, since it supplies the context, handler, user agent and URL; while it is null the
 * object counts as released and most methods return early. prepare builds the track selector, the
 * Widevine DRM session manager, the renderers and the media source, and two inner listeners turn
 * ExoPlayer state, error and video events into PlaybackEvent and PlayerError messages. DRM session
 * info from the Provider may arrive before the callback, and is then held until the first frame.
 */
package pl.prinodex.dash;

import android.media.MediaCodec;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import pl.prinodex.ads.model.Endpoints;
import pl.prinodex.ads.model.NamedValue;
import pl.prinodex.ads.provider.Provider;
import pl.prinodex.ads.provider.StringPairListener;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.ads.stream.SizedResolution;
import pl.prinodex.commonutils.AppLog;
import pl.prinodex.player.track.FormatUtils;
import pl.prinodex.player.track.StringFlagMap;
import pl.prinodex.hls.proxy.PlaybackEvent;
import pl.prinodex.hls.proxy.PlayerCallback;
import pl.prinodex.hls.proxy.PlayerError;
import pl.prinodex.hls.proxy.Player2;
import pl.prinodex.report.StatsManager;

final class DashPlayer2 implements Player2, Player2.Listener {
    /**
     * Shared by every instance, so bandwidth estimates from one playback feed the adaptive track
     * selection and HTTP sources of later ones.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    /**
     * One process-wide cookie store: the static block limits it to cookies from the original
     * server, and each constructor installs it as the default CookieHandler, so connections that
     * consult the default handler share it.
     */
    private static final CookieManager cookieManager = new CookieManager();
    private Provider dataSource;
    private PlayerCallback listener;
    private StringFlagMap playbackConfig;
    private com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;
    /**
     * Holds the AdaptiveTrackSelection factory built in prepare from the shared bandwidth meter;
     * the DefaultTrackSelector uses it for automatic choices.
     */
    private com.google.android.exoplayer2.trackselection.TrackSelection.Factory httpDataSourceFactory;
    private SimpleExoPlayer exoPlayer;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    /**
     * DRM session pair received while no callback was attached; onRenderedFirstFrame sends it as
     * the BEGIN_DRM payload.
     */
    private NamedValue pendingDrmInfo;
    /**
     * Null until the first STATE_READY after prepare. prepare resets both lists to null, so the
     * next READY rebuilds them and sends QUALITIES_AVAILABLE again.
     */
    private List<Resolution> videoTracks;
    private List<Resolution> audioTracks;

    /**
     * Position captured the first time getDuration runs while the proxy is running, and
     * overwritten by onSeek; -1 means not yet captured.
     */
    private long cachedPosition = -1;
    /**
     * Tracks pause timing in SystemClock.elapsedRealtime milliseconds: onPause adds the current
     * clock and onPlay subtracts it when the value is positive. Example: pause at 10,000 and play
     * at 13,000 give -3,000; a pause at 20,000 then gives 17,000, and play at 22,000 gives -5,000,
     * which is minus the total paused time.
     */
    private long pauseOffset = 0;

    /**
     * Set once by onRenderedFirstFrame, so FIRST_FRAME_PLAYED and the first-frame BEGIN_DRM go out
     * at most once per instance; nothing resets it.
     */
    private boolean firstFrameRendered = false;

    /**
     * Registered on the Provider by the constructor. It sends BEGIN_DRM at once when a callback is
     * attached; otherwise it keeps the pair so onRenderedFirstFrame can send it later.
     */
    private StringPairListener drmListener = new StringPairListener() {
        @Override
        public void onPair(String playerId, String sessionId) {
            if (listener != null) {
                listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.BEGIN_DRM, DashPlayer2.this), new NamedValue(playerId, sessionId));
            } else {
                pendingDrmInfo = new NamedValue(playerId, sessionId);
            }
        }
    };

    DashPlayer2(Provider dataSource, StringFlagMap playbackConfig) {
        this.dataSource = dataSource;
        this.playbackConfig = playbackConfig;

        // Without a provider no DRM pair ever arrives, and onRenderedFirstFrame builds the
        // BEGIN_DRM payload from the stats manager instead.
        if (this.dataSource != null) {
            this.dataSource.setListener(drmListener);
        }

        AppLog.info(getClass(), "Creating Dash player");

        // The check skips resetting the default when it is already this manager, as happens from
        // the second instance on.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    static {
        // Cookies are accepted only from the server the request went to, per
        // CookiePolicy.ACCEPT_ORIGINAL_SERVER.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Like the other forwarding calls, this is a no-op before onPlayerCreated and after
        // release(true); otherwise the callback does the work.
        if (isReleased()) return;
        listener.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void play() {
        if (isReleased()) return;
        listener.play();
    }

    @Override
    public void pause() {
        if (isReleased()) return;
        listener.pause();
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void stop() {
        if (isReleased()) return;
        listener.stop();
    }

    @Override
    public void restart() {
        if (isReleased()) return;
        listener.restart();
    }

    @Override
    public void end() {
        if (isReleased()) return;
        listener.end();
    }

    @Override
    public void setMuted(boolean muted) {
        if (isReleased()) return;
        listener.setMuted(muted);
    }

    @Override
    public void seek(long positionMillis, boolean seekToMs, boolean silently) {
        if (isReleased()) return;
        // Compares whole seconds by integer division: seeking to 5,400 while at 5,900 gives 5 and
        // 5, so pauseOffset is reset to 0, whereas seeking to 6,000 from 5,900 keeps it.
        if (positionMillis / 1000 == getPosition() / 1000) {
            pauseOffset = 0;
        }

        listener.seek(positionMillis, seekToMs, silently);

        // Silent seeks are still forwarded to the callback, but they skip the SEEK event.
        if (!silently) listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.SEEK, DashPlayer2.this));
    }

    @Override
    public void setSurface(SurfaceView surfaceView) {
        if (isReleased()) return;
        listener.setSurface(surfaceView);
    }

    @Override
    public long getPosition() {
        if (isReleased()) return 0;
        // Reports 0 until the callback says the player is ready, so callers see no stale position
        // while preparing.
        return (exoPlayer != null && listener.isReady(true)) ? exoPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        if (isReleased()) return 0;

        if (exoPlayer != null && listener.isReady(true)) {
            // While the proxy runs, the value is not ExoPlayer's duration but the captured
            // position plus pauseOffset; for example, cachedPosition 60,000 and pauseOffset -3,000
            // give 57,000.
            if (isProxyRunning()) {
                if (cachedPosition == -1) {
                    cachedPosition = exoPlayer.getCurrentPosition();
                }
                return cachedPosition + pauseOffset;
            } else {
                return exoPlayer.getDuration();
            }
        }

        return 0;
    }

    @Override
    public long getBufferedPosition() {
        return listener.getBufferedPosition();
    }

    @Override
    public long getBufferedDuration() {
        // Returns ExoPlayer's buffered percentage, 0 to 100, not a time span; it is 0 while not
        // ready.
        return (exoPlayer != null && listener.isReady(true)) ? exoPlayer.getBufferedPercentage() : 0;
    }

    @Override
    public PlayerState getState() {
        // Unlike most getters, this returns null rather than a default when no callback is
        // attached.
        return listener != null ? listener.getState() : null;
    }

    @Override
    public boolean isPlaying() {
        if (isReleased()) return false;
        return listener.isPlaying();
    }

    @Override
    public boolean isLive() {
        // True when the current timeline window is dynamic, as with a live stream; false before
        // prepare.
        return exoPlayer != null && exoPlayer.isCurrentWindowDynamic();
    }

    @Override
    public boolean isProxyRunning() {
        if (isReleased()) return false;
        return listener.isProxyRunning();
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public boolean selectQuality(Resolution resolution) {
        if (isReleased()) return false;
        // Only announces the request through CHANGE_QUALITY, with the resolution as the endpoint
        // payload; no track override is set here and the result is false.
        listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.CHANGE_QUALITY, this), new Endpoints(resolution, null));
        return false;
    }

    @Override
    public Resolution getResolution() {
        if (exoPlayer != null) {
            Format format = exoPlayer.getVideoFormat();
            if (format != null) {
                // Label mode 1 matches the video track type used by collectTracks.
                return new Resolution(FormatUtils.getLabel(format, 1));
            }
        }
        return new Resolution("");
    }

    @Override
    public boolean selectAudioTrack(Resolution track) {
        if (isReleased()) return false;
        // With no track lists yet (before the first READY), the call reports true without sending
        // an event or changing anything.
        if (videoTracks == null || exoPlayer == null) {
            return true;
        }
        // The event is sent before the lookup, so it goes out even when no entry equals the track.
        listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.CHANGE_AUDIO, this), new Endpoints(track, track));

        // Elements of audioTracks that match must be SizedResolution, or the cast fails.
        for (Resolution res : audioTracks) {
            if (res.equals(track)) {
                SizedResolution resolution = (SizedResolution) res;
                // The loop takes the first renderer of audio type; if none reports that type,
                // renderer 0 is used.
                int audioRendererIndex = 0;

                for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
                    if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                        audioRendererIndex = i;
                        break;
                    }
                }

                // The override applies to the groups currently mapped to that renderer, with the
                // entry's width passed as the group index and its height as the single track
                // index.
                com.google.android.exoplayer2.source.TrackGroupArray trackGroup = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(audioRendererIndex);
                com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride override = new com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride(
                        new com.google.android.exoplayer2.trackselection.FixedTrackSelection.Factory(), resolution.getWidth(), resolution.getHeight());
                // A fixed selection override pins that one track until another override for the
                // same renderer and groups replaces it.
                trackSelector.setSelectionOverride(audioRendererIndex, trackGroup, override);

                break;
            }
        }

        return true;
    }

    @Override
    public void prepare() {

        // The listener must already be set, because it supplies the context, handler, user agent
        // and source URL. Any exception is printed and reported as an error event, though the
        // player may be left partly built.
        try {
            // Clearing the lists makes the next STATE_READY rebuild them and send
            // QUALITIES_AVAILABLE again.
            videoTracks = null;
            audioTracks = null;
            listener.setVolumeControl();
            listener.requestAudioFocus();

            // Must run after the callback is attached, since the factory reads its context and
            // user agent.
            dataSourceFactory = createDataSourceFactory(bandwidthMeter);
            httpDataSourceFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(httpDataSourceFactory);

            UUID uuid = com.google.android.exoplayer2.C.WIDEVINE_UUID;
            // The last argument, 3, is passed to the DRM session manager unexplained. The data
            // source serves as the DRM callback only when it implements MediaDrmCallback.
            com.google.android.exoplayer2.drm.DefaultDrmSessionManager drmSessionManager = new com.google.android.exoplayer2.drm.DefaultDrmSessionManager<>(listener.getContext(), uuid,
                    FrameworkMediaDrm.newInstance(uuid), (dataSource instanceof com.google.android.exoplayer2.drm.MediaDrmCallback) ? (com.google.android.exoplayer2.drm.MediaDrmCallback) dataSource : null,
                    null, listener.getPlayerHandler(), null, false, 3);


            // Releases any previous player before replacing it, so a second prepare does not keep
            // the old renderers alive.
            if (exoPlayer != null) exoPlayer.release();
            // The 0 passed to DefaultRenderersFactory is the extension renderer mode, which
            // ExoPlayer defines as EXTENSION_RENDERER_MODE_OFF.
            exoPlayer = ExoPlayerFactory.newSimpleInstance(
                    new DefaultRenderersFactory(listener.getContext(), drmSessionManager, 0),
                    trackSelector);
            if (playbackConfig != null) {
                exoPlayer.setFlags(playbackConfig.getValues());
            }

            com.google.android.exoplayer2.source.ExtractorMediaSource mediaSource = new com.google.android.exoplayer2.source.ExtractorMediaSource(Uri.parse(listener.getPlaybackUrl()),
                    dataSourceFactory, new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory(), listener.getPlayerHandler(), null);

            // Both states are set one after the other; the READY branch of the player listener
            // later moves PREPARING to PREPARED.
            listener.setState(PlayerState.INITIALIZED);
            listener.setState(PlayerState.PREPARING);

            // Listeners are attached before prepare, so the first BUFFERING and READY transitions
            // are not missed.
            exoPlayer.addListener(playerListener);
            exoPlayer.setVideoDebugListener(videoListener);
            // The flags ask ExoPlayer to reset the position but keep the state, per
            // prepare(MediaSource, resetPosition, resetState).
            exoPlayer.prepare(mediaSource, true, false);

            // Playback waits for onPlay, which sets playWhenReady to true.
            exoPlayer.setPlayWhenReady(false);

        } catch (Exception e) {
            e.printStackTrace();
            if (!isReleased()) listener.sendEvent(new PlayerError(PlayerError.ErrorCode.MP4_UNEXPECTED_ERROR, DashPlayer2.this), e);
        }
    }

    @Override
    public void onPlay() {
        if (exoPlayer != null) {
            if (pauseOffset > 0) {
                // Turns the clock value stored by onPause into minus the paused time; see the
                // pauseOffset example.
                pauseOffset = pauseOffset - SystemClock.elapsedRealtime();
            }

            exoPlayer.setPlayWhenReady(true);
            // ExoPlayer is started even when no callback is attached; only the state update needs
            // one.
            if (isReleased()) return;
            listener.setState(PlayerState.STARTED);
        }
    }

    @Override
    public void onResume() {
        onPlay();
    }

    @Override
    public void onPause() {
        if (exoPlayer != null) {
            // Adds the clock now; onPlay later subtracts its own clock value.
            pauseOffset += SystemClock.elapsedRealtime();
            exoPlayer.setPlayWhenReady(false);
            if (isReleased()) return;
            listener.setState(PlayerState.PAUSED);
        }
    }

    @Override
    public void onStop() {
        if (exoPlayer != null) {
            // STOP is sent before ExoPlayer stops, and STOPPED is set after.
            if (!isReleased()) listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.STOP, this));
            exoPlayer.stop();
            if (!isReleased()) listener.setState(PlayerState.STOPPED);
        }
    }

    @Override
    public void onEnd() {
        if (exoPlayer != null) {
            // The old player is stopped and released, then prepare builds a fresh one from the
            // callback's playback URL, leaving it paused in PREPARING.
            exoPlayer.stop();
            exoPlayer.release();
        }

        if (!isReleased()) listener.setState(PlayerState.IDLE);
        prepare();
    }

    @Override
    public void release(boolean full) {
        // Nothing happens if prepare never created a player. A full release also drops the
        // callback, so every guarded method becomes a no-op; a partial release keeps it attached.
        if (exoPlayer != null) {
            exoPlayer.release();
            if (!isReleased()) {
                listener.setState(PlayerState.END);
                if (full) {
                    listener.release();
                    this.listener = null;
                }
            }
        }
    }

    @Override
    public void onSeek(long positionMs) {
        if (isReleased()) return;

        // cachedPosition follows the seek target, so a running proxy's getDuration reports from
        // the new point.
        if (exoPlayer != null && listener.isReady(true)) {
            cachedPosition = positionMs;
            exoPlayer.seekTo(positionMs);
        }
    }

    @Override
    public void onSurfaceChanged(SurfaceView view) {
        if (exoPlayer != null) {
            if (view != null) {
                if (listener.isReady(false)) {
                    // A surface that is not yet valid is passed as null, which detaches video
                    // instead of binding it.
                    exoPlayer.setVideoSurfaceView(view.getHolder().getSurface().isValid() ? view : null);
                }
            } else {
                // Skips detaching once the state is END, which release sets after the player is
                // released.
                if (getState() != PlayerState.END) {
                    exoPlayer.setVideoSurfaceView((SurfaceView) null);
                }
            }
        }
    }

    @Override
    public void onPlayerCreated(PlayerCallback listener) {
        this.listener = listener;
    }

    /**
     * Called only from prepare. With no callback attached, the dereference throws, and prepare's
     * catch sends nothing because isReleased is then true.
     */
    private com.google.android.exoplayer2.upstream.DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // DefaultDataSourceFactory serves local and asset URIs itself and hands http(s) to the
        // wrapped HTTP factory; both report to the shared meter.
        return new DefaultDataSourceFactory(
                this.listener.getContext(),
                bandwidthMeter,
                new DefaultHttpDataSourceFactory(this.listener.getUserAgent(), bandwidthMeter)
        );
    }

    private ExoPlayer.EventListener playerListener = new ExoPlayer.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            SimpleExoPlayer player = DashPlayer2.this.exoPlayer;
        }

        @Override
        public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case ExoPlayer.STATE_BUFFERING:
                    // BUFFERING carries a percentage-like payload: 0 when buffering starts and 100
                    // once ready.
                    listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.BUFFERING, DashPlayer2.this), 0);
                    break;
                case ExoPlayer.STATE_READY:
                    if (listener.getState() == PlayerState.PREPARING) {
                        listener.setState(PlayerState.PREPARED);
                    }

                    // videoTracks doubles as the flag for the first READY after prepare, so later
                    // READY transitions, such as after a seek, do not resend QUALITIES_AVAILABLE.
                    if (videoTracks == null) {
                        updateTracks();
                        FormatUtils.findMatchingTrack(listener.getFallbackResolution(), audioTracks);
                        listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.QUALITIES_AVAILABLE, DashPlayer2.this));
                    }

                    listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.BUFFERING, DashPlayer2.this), 100);
                    // STARTED is set here only when playback is meant to run, which covers READY
                    // reached after onPlay.
                    if (playWhenReady) {
                        listener.setState(PlayerState.STARTED);
                    }
                    break;
                case ExoPlayer.STATE_ENDED:
                    // COMPLETED is set before the event is sent, so handlers see the new state.
                    listener.setState(PlayerState.COMPLETED);
                    listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.PLAYBACK_COMPLETED, DashPlayer2.this));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The order matters: specific causes anywhere in the chain win over the generic type
            // code in error.type.
            if (isCausedBy(error, KeysExpiredException.class)) {
                listener.sendEvent(new PlayerError(PlayerError.ErrorCode.MP4_LICENSE_KEY_EXPIRED_ERROR, DashPlayer2.this), error);
            } else if (isCausedBy(error, MediaCodec.CryptoException.class)) {
                listener.sendEvent(new PlayerError(PlayerError.ErrorCode.MP4_MEDIACODEC_CRYPTO_ERROR, DashPlayer2.this), error);
            } else if (isCausedBy(error, com.google.android.exoplayer2.source.BehindLiveWindowException.class)) {
                listener.sendEvent(new PlayerError(PlayerError.ErrorCode.MP4_BEHIND_LIVE_WINDOW_ERROR, DashPlayer2.this), error);
            } else if (isCausedBy(error, com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException.class)) {
                // The report joins the cause's message with a description of the device's AVC
                // codecs; the error event itself goes out without the exception.
                String reason = String.format("%s %s", error.getCause().getMessage(), FormatUtils.describeAvcCodecs());
                StatsManager.getInstance().reportError(error, reason, true);
                listener.sendEvent(new PlayerError(PlayerError.ErrorCode.MP4_DECODER_INIT_ERROR, DashPlayer2.this));
            } else {
                switch (error.type) {
                    case ExoPlaybackException.TYPE_SOURCE:
                        listener.sendEvent(new PlayerError(PlayerError.ErrorCode.MP4_SOURCE_ERROR, DashPlayer2.this), error);
                        break;
                    case ExoPlaybackException.TYPE_RENDERER:
                        listener.sendEvent(new PlayerError(PlayerError.ErrorCode.MP4_RENDERER_ERROR, DashPlayer2.this), error);
                        break;
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        listener.sendEvent(new PlayerError(PlayerError.ErrorCode.MP4_UNEXPECTED_ERROR, DashPlayer2.this), error);
                        break;
                    default:
                        break;
                }
            }
        }

        // Checks the throwable itself and then its whole cause chain
        private boolean isCausedBy(Throwable error, Class causeClass) {
            // A null throwable at the end of the chain yields false; && binds tighter than ||, so
            // each side checks for null first.
            return error != null && causeClass.isInstance(error) ||
                    error != null && isCausedBy(error.getCause(), causeClass);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onSeekProcessed() {
            if (isReleased()) return;
            // Sent for every processed seek, silent or not.
            listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.SEEK_COMPLETED, DashPlayer2.this));
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }
    };

    private com.google.android.exoplayer2.video.VideoRendererEventListener videoListener = new com.google.android.exoplayer2.video.VideoRendererEventListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (isReleased()) return;
            listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.VIDEO_SIZE_CHANGED, DashPlayer2.this), width, height, null);
        }

        @Override
        public void onRenderedFirstFrame(Surface surface) {
            if (isReleased()) return;

            // Fires only once, and only for a frame at position 0, so frames after seeks or later
            // surface changes are not reported.
            if (getPosition() == 0 && !firstFrameRendered) {
                firstFrameRendered = true;
                // Without a data source, or with DRM info already received, report it on the first frame
                if (dataSource == null || pendingDrmInfo != null) {
                    String token = StatsManager.getInstance().getAccessTokenValue();
                    String playerId = StatsManager.getInstance().getSessionId();
                    // When no pair was held, the stats manager's session id and access token form
                    // the payload instead.
                    listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.BEGIN_DRM, DashPlayer2.this),
                            pendingDrmInfo != null ? pendingDrmInfo : new NamedValue(playerId, token));
                }
                // FIRST_FRAME_PLAYED follows BEGIN_DRM whenever both are sent.
                listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.FIRST_FRAME_PLAYED, DashPlayer2.this));
            }
        }

        @Override
        public void onVideoEnabled(com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters) {
        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        }

        @Override
        public void onDroppedFrames(int droppedFrames, long elapsedMs) {
        }

        @Override
        public void onVideoDisabled(com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters) {
        }

        @Override
        public void onVideoInputFormatChanged(Format format) {

        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void resume()
    {
        if(isReleased()) {
            return;
        }
        listener.resume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void replay()
    {
        if(isReleased()) {
            return;
        }
        listener.replay();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaused(boolean paused)
    {
        if(isReleased()) {
            return;
        }
        listener.setPaused(paused);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pausePlayback()
    {
        if(isReleased()) {
            return;
        }
        listener.pausePlayback();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopProxy()
    {
        if(isReleased()) {
            return;
        }
        listener.stopProxy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCurrentTime()
    {
        if(isReleased()) {
            return 0;
        }
        return listener.getCurrentTime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getPlayWhenReady()
    {
        return !isReleased() && listener.getPlayWhenReady();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setSourceResolution(Resolution resolution)
    {
        return !isReleased() && listener.setSourceResolution(resolution);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setFallbackResolution(Resolution resolution)
    {
        return !isReleased() && listener.setFallbackResolution(resolution);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVolumeControl()
    {
        if(isReleased()) {
            return;
        }
        listener.setVolumeControl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPausedChanged(boolean paused)
    {
        // Routes the pause flag to onPause or onResume, so the pauseOffset bookkeeping runs either
        // way.
        if(paused) {
            onPause();
        } else {
            onResume();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPrepared()
    {
        // Requires a player, an attached callback and isReady(true) all at once.
        return exoPlayer != null && !isReleased() && listener.isReady(true);
    }

    /**
     * Lists the video qualities and the audio tracks of the loaded source, as the DASH player
     * does: one entry per selectable format, group and track indices kept in SizedResolution.
     */
    private void updateTracks() {
        videoTracks = collectTracks(1);
        audioTracks = collectTracks(0);
        // Auto is added only when there are at least two video entries; it is inserted after
        // sorting so it stays first, with -1 for both indices.
        if (videoTracks.size() > 1) {
            videoTracks.add(0, new SizedResolution("Auto", -1, -1));
        }
    }

    // track types: 1 = video, 0 = audio
    private List<Resolution> collectTracks(int trackType) {
        // Scans every track group of the current source, checking each format with
        // FormatUtils.isSelectable for the given type.
        com.google.android.exoplayer2.source.TrackGroupArray groups = exoPlayer.getCurrentTrackGroups();
        List<Resolution> resolutions = new ArrayList<>();
        int skipped = 0;
        for (int i = 0; i < groups.length; i++) {
            com.google.android.exoplayer2.source.TrackGroup group = groups.get(i);
            for (int j = 0; j < group.length; j++) {
                // An unselectable format ends the scan of its group and raises skipped, so entries
                // from later groups get an index lowered by the number of such groups. Example: if
                // groups 0 and 2 are selectable and group 1's first format is not, group 2's
                // entries get index 1.
                if (!FormatUtils.isSelectable(group.getFormat(j), trackType)) {
                    ++skipped;
                    break;
                }
                Resolution entry = new SizedResolution(FormatUtils.getLabel(group.getFormat(j), trackType), i - skipped, j);
                // Duplicates by equals are dropped, keeping the first index pair seen.
                if (!resolutions.contains(entry)) {
                    resolutions.add(entry);
                }
            }
        }
        // Ordered by Resolution's natural order, so the list order does not follow the group
        // order.
        Collections.sort(resolutions);
        return resolutions;
    }

    private boolean isReleased() {
        // Null both before onPlayerCreated and after release(true), so "released" also covers a
        // player that is not yet attached.
        return listener == null;
    }
}
