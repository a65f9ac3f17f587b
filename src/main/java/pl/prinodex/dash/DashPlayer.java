/*
 * Plays DASH streams with ExoPlayer behind the Player2 interface, requesting Widevine DRM and
 * steering tracks through a DefaultTrackSelector. Public commands such as play, pause, seek and
 * stop are forwarded to the PlayerCallback received in onPlayerCreated, while the Player2.Listener
 * methods (onPlay, onPause, onSeek, onEnd and others) drive the ExoPlayer instance and set the
 * callback's state. prepare needs the callback attached; it builds a new player, and the first
 * READY state afterwards collects video and audio tracks, announces them and applies the chosen
 * quality and audio track. Inner listeners turn ExoPlayer, video and DRM events into PlaybackEvent
 * or PlayerError events, and a null callback marks the instance released.
 */
package pl.prinodex.dash;

import android.media.MediaCodec;
import android.net.Uri;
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
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.PlaybackParameters;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import pl.prinodex.ads.model.ChannelGroups;
import pl.prinodex.ads.model.Endpoints;
import pl.prinodex.ads.model.NamedValue;
import pl.prinodex.ads.provider.Provider;
import pl.prinodex.ads.provider.StringPairListener;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.ads.stream.Resolution.SelectionPolicy;
import pl.prinodex.ads.stream.SizedResolution;
import pl.prinodex.commonutils.AppLog;
import pl.prinodex.player.track.FormatUtils;
import pl.prinodex.player.track.StringFlagMap;
import pl.prinodex.hls.proxy.PlaybackEvent;
import pl.prinodex.hls.proxy.Player2;
import pl.prinodex.hls.proxy.PlayerCallback;
import pl.prinodex.hls.proxy.PlayerError;
import pl.prinodex.report.StatsManager;

/**
 * Implementation of the {@link pl.prinodex.hls.proxy.Player2} interface
 * that actually controls the playback using ExoPlayer functions.
 */
final class DashPlayer implements Player2, Player2.Listener
{
    /**
     * Shared by every instance: the same meter feeds both the HTTP data source and the adaptive
     * track selection built in prepare.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    /**
     * Process-wide cookie store shared by all instances; the static block sets its policy and the
     * constructor installs it as the default CookieHandler.
     */
    private static final CookieManager cookieManager = new CookieManager();

    /**
     * Receives delegated commands and events; set by onPlayerCreated and cleared by a full
     * release, and null is what isReleased tests.
     */
    private PlayerCallback listener;
    /**
     * Replaced on each prepare, with the previous instance released first; release does not clear
     * this field.
     */
    private SimpleExoPlayer player;
    private com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;
    private com.google.android.exoplayer2.trackselection.TrackSelection.Factory trackSelectionFactory;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    private Provider eventSource;

    /**
     * Video entries built by collectTracks, sorted, with Auto first when there is more than one;
     * null after prepare until the first READY state, which is what triggers track loading.
     */
    private List<Resolution> qualities;
    /**
     * Audio entries built by collectTracks; filled in the same READY pass as qualities.
     */
    private List<Resolution> audioTracks;
    /**
     * Last quality passed to selectQuality; it survives prepare and takes precedence over the
     * policy choice on the next READY state.
     */
    private Resolution selectedQuality;

    /**
     * Live position captured by the first getDuration call, or the target of the last onSeek; -1
     * means not yet captured.
     */
    private long frozenPosition = -1;
    /**
     * Running sum of elapsedRealtime readings: onPause adds the clock and onPlay subtracts it
     * while the sum is positive; added to frozenPosition for live duration and cleared by a seek
     * within the current second.
     */
    private long pausedOffset = 0;
    private boolean isActive = true;
    /**
     * Optional flags handed to each newly created player; null when built through the one-argument
     * factory method.
     */
    private StringFlagMap config;

    static {
        // Cookies are accepted only when they come from the server that answered the request.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    DashPlayer(Provider provider, StringFlagMap flags) {
        eventSource = provider;
        this.config = flags;
        // Field initializers run before this body, so drmListener is already set here and DRM key
        // pairs from the provider become BEGIN_DRM events.
        if(eventSource != null)
            eventSource.setListener(drmListener);

        AppLog.info(getClass(), "Creating Dash player");

        // Installs the shared manager only when the current default is a different handler, so
        // later instances leave the process default as it is.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * Listener to capture broadcast about DRM tokens from {@link pl.prinodex.ads.provider.Provider}
     */
    private StringPairListener drmListener = new StringPairListener() {
        // The pair is dropped when no callback is attached; onDrmKeysLoaded passes the session id
        // as key and the access token as value.
        @Override
        public void onPair(String key, String value) {
            if(listener != null) {
                listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.BEGIN_DRM, DashPlayer.this), new NamedValue(key, value));
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady)
    {
        // Each command from here down returns quietly on a released instance and otherwise
        // delegates to the callback.
        if(isReleased()) {
            return;
        }
        listener.setPlayWhenReady(playWhenReady);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void play()
    {
        if(isReleased()) {
            return;
        }
        listener.play();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pause()
    {
        if(isReleased()) {
            return;
        }
        listener.pause();
    }

    /**
     * Finishes playing.
     */
    @Override
    public void stop()
    {
        if(isReleased()) {
            return;
        }
        listener.stop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        if(isReleased()) {
            return;
        }
        listener.restart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void end()
    {
        if(isReleased()) {
            return;
        }
        listener.end();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach()
    {
        //nothing to do for dash
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach()
    {
        //nothing to do for dash
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMuted(boolean muted)
    {
        if(isReleased()) {
            return;
        }
        listener.setMuted(muted);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void seek(long position, boolean resumePlayback, boolean sync)
    {
        if(isReleased()) {
            return;
        }
        // Seeking within the current second clears pausedOffset: a target of 12500 against a
        // current 12900 ms gives 12 on both sides and resets it, while 15000 would keep it.
        if(((position/1000) == (getPosition()/1000))) {
            pausedOffset = 0;
        }
        listener.seek(position, resumePlayback, sync);
        // Only asynchronous seeks announce a SEEK event here; synchronous ones send nothing.
        if(!sync)
            listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.SEEK, DashPlayer.this));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSurface(SurfaceView view)
    {
        if(isReleased()) {
            return;
        }
        listener.setSurface(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getPosition()
    {
        if(isReleased()) {
            return 0;
        }
        // Reports 0 until the callback says the player is ready, as well as when released or
        // before the first prepare.
        if(player != null && listener.isReady(true)) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getDuration()
    {
        if(isReleased()) {
            return 0;
        }
        // Zero is returned until ready, for live and on-demand content alike.
        if(player != null && listener.isReady(true)) {
            // For live content, the first read freezes the current position and later reads reuse it.
            if(isLive()){
                // Example: a first read at 60000 ms freezes 60000, and later reads keep it until
                // onSeek replaces it.
                if(frozenPosition == -1) {
                    frozenPosition = player.getCurrentPosition();
                }
                // Paused reads ignore pausedOffset; otherwise it is added, e.g. 60000 + (-3000) =
                // 57000 after a pause at clock 1000 and a play at 4000.
                if(getState() == PlayerState.PAUSED) {
                    return frozenPosition;
                }
                return frozenPosition + pausedOffset;

            } else {
                // For on-demand content the media duration from the player is used and the frozen
                // one is left as is.
                return player.getDuration();
            }
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getBufferedPosition()
    {
        // Read from the callback, not from the ExoPlayer instance.
        return listener.getBufferedPosition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getBufferedDuration()
    {
        // Returns ExoPlayer's buffered percentage, 0 to 100, rather than a time.
        if(player != null && listener.isReady(true)) {
            return player.getBufferedPercentage();
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isProxyRunning()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PlayerState getState()
    {
        return listener.getState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPrepared()
    {
        if(isReleased()) {
            return false;
        }
        return listener.isPrepared();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLive()
    {
        if(player != null) {
            // A dynamic current window counts as live, which also selects the frozen-position
            // branch of getDuration.
            return player.isCurrentWindowDynamic();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPlaying()
    {
        if(isReleased()) {
            return false;
        }
        return listener.isPlaying();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean selectQuality(Resolution selectedQuality)
    {
        // Returns true on every path, including released and not-yet-loaded states.
        if(isReleased()) {
            return true;
        }
        // Stored before the checks below so that a request made before tracks are loaded is
        // applied when the next READY state arrives.
        this.selectedQuality = selectedQuality;
        if(qualities == null || player == null) {
            return true;
        }
        // Auto drops any override so adaptive selection resumes, and reports the format now
        // playing as the resolved quality.
        if (selectedQuality.getLabel().equals("Auto")) {
            trackSelector.clearSelectionOverrides();
            // 1 = video label
            Resolution selectedEnd = new Resolution(FormatUtils.getLabel(player.getVideoFormat(), 1));
            listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.CHANGE_QUALITY, this), new Endpoints(selectedQuality, selectedEnd));
            return true;
        }
        for (Resolution track : qualities) {
            // "240p" selects the first non-Auto track
            if(track.equals(selectedQuality) ||
                    (!track.getLabel().equalsIgnoreCase("Auto") &&
                    selectedQuality.getLabel().equalsIgnoreCase("240p"))
                    ) {
                // The entry's getWidth and getHeight values are passed below as the override's
                // group index and track index.
                SizedResolution sizedResolution = (SizedResolution) track;
                // Falls back to renderer 0 when no video renderer is found.
                int rendererIndex = 0;
                for(int i=0; i<player.getRendererCount(); i++) {
                    // 2 = video renderer
                    if(player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                        rendererIndex = i;
                        break;
                    }
                }
                com.google.android.exoplayer2.source.TrackGroupArray groups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndex);
                com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride factory = new com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride(
                        new com.google.android.exoplayer2.trackselection.FixedTrackSelection.Factory(), sizedResolution.getWidth(), sizedResolution.getHeight());
                // FixedTrackSelection pins the one track, replacing adaptive switching for this
                // renderer until Auto clears the overrides.
                trackSelector.setSelectionOverride(rendererIndex, groups, factory);

                break;
            }
        }
        // Sent even when no entry matched, carrying the requested quality and no resolved end.
        PlaybackEvent event = new PlaybackEvent(PlaybackEvent.PlaybackEventType.CHANGE_QUALITY, this);
        listener.sendEvent(event, new Endpoints(selectedQuality, null));

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resolution getResolution()
    {
        // An empty label stands for no player or no video format yet.
        if(null != player) {
            Format format = player.getVideoFormat();
            if(null != format) {
                return new Resolution(FormatUtils.getLabel(format, 1));
            }
        }
        return new Resolution("");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean selectAudioTrack(Resolution trackEntry)
    {
        // Returns true on every path; the CHANGE_AUDIO event below goes out before any override is
        // applied, whether or not an entry matches.
        if(isReleased()) {
            return true;
        }
        if(qualities == null || player == null) {
            return true;
        }
        PlaybackEvent event = new PlaybackEvent(PlaybackEvent.PlaybackEventType.CHANGE_AUDIO, this);
        listener.sendEvent(event, new Endpoints(trackEntry, trackEntry));

        for (Resolution track : audioTracks) {
            if(track.equals(trackEntry)) {
                SizedResolution sizedResolution = (SizedResolution)track;
                int rendererIndex = 0;
                // Falls back to renderer 0 when no audio renderer is found.
                for(int i=0; i<player.getRendererCount(); i++) {
                    // 1 = audio renderer
                    if(player.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                        rendererIndex = i;
                        break;
                    }
                }
                com.google.android.exoplayer2.source.TrackGroupArray groups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndex);
                com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride factory = new com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride(
                        new com.google.android.exoplayer2.trackselection.FixedTrackSelection.Factory(), sizedResolution.getWidth(), sizedResolution.getHeight());
                // Same override form as for quality: the entry's width and height give the group
                // and track numbers.
                trackSelector.setSelectionOverride(rendererIndex, groups, factory);

                break;
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void prepare()
    {
        // Any failure during setup is printed and reported as an error, leaving the state as set so far.
        try {
            // Clearing both lists makes the next READY state reload tracks and announce them
            // again.
            qualities = null;
            audioTracks = null;
            listener.setVolumeControl();
            listener.requestAudioFocus();

            // The data source and the adaptive selection share the static meter, so bandwidth
            // measured while loading feeds quality switching.
            dataSourceFactory = buildDataSourceFactory(bandwidthMeter);
            trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(trackSelectionFactory);

            // Widevine is the only DRM scheme requested.
            UUID drmSchemeUuid = com.google.android.exoplayer2.C.WIDEVINE_UUID;

            com.google.android.exoplayer2.drm.MediaDrmCallback mediaDrmCallback = null;

            // The provider answers license requests only when it implements MediaDrmCallback;
            // otherwise null is passed.
            if(eventSource instanceof com.google.android.exoplayer2.drm.MediaDrmCallback) {
                mediaDrmCallback = (com.google.android.exoplayer2.drm.MediaDrmCallback)eventSource;
            }

            com.google.android.exoplayer2.drm.DefaultDrmSessionManager drmSessionManager = new com.google.android.exoplayer2.drm.DefaultDrmSessionManager<>(listener.getContext(), drmSchemeUuid, FrameworkMediaDrm
                    .newInstance(drmSchemeUuid), mediaDrmCallback, null, listener.getPlayerHandler(), drmSessionListener, false, 3);
            // The previous player is released before its replacement is created.
            if(player != null) {
                player.release();
            }
            // A new track selector is built on each prepare, so no selection override carries over
            // from an earlier playback.
            player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(listener.getContext(), drmSessionManager, 0), trackSelector);

            // Flags are applied to each new player when a map was supplied.
            if (config != null)
                player.setFlags(config.getValues());
            DefaultDashChunkSource.Factory chunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);

            // The URL is read from the callback on each prepare; manifest and segments load
            // through the same data source factory.
            com.google.android.exoplayer2.source.dash.DashMediaSource mediaSource = new com.google.android.exoplayer2.source.dash.DashMediaSource(Uri.parse(listener.getPlaybackUrl()),
                    dataSourceFactory, chunkSourceFactory, listener.getPlayerHandler(), null);
            // State moves to INITIALIZED and then PREPARING; the player listener turns PREPARING
            // into PREPARED on READY.
            listener.setState(PlayerState.INITIALIZED);

            listener.setState(PlayerState.PREPARING);
            player.addListener(playerListener);
            player.setVideoDebugListener(videoListener);
            // Prepared with position reset and state kept, then held paused; playback begins only
            // through onPlay.
            player.prepare(mediaSource, true, false);
            player.setPlayWhenReady(false);
        }
        catch (Exception e) {
            e.printStackTrace();
            // No event is sent once released, so a failure after a full release is only printed.
            if(!isReleased()) {
                listener.sendEvent(new PlayerError(PlayerError.ErrorCode.DASH_UNEXPECTED_ERROR, DashPlayer.this));
            }
        }
    }

    /**
     * Starts playing.
     */
    @Override
    public void onPlay()
    {
        if(null == player) {
            return;
        }
        // The resume clock is subtracted only after a pause added one: pause at 1000 and play at
        // 4000 leave -3000, and a later play with no pause in between leaves it unchanged.
        if(pausedOffset > 0) {
            pausedOffset -= android.os.SystemClock.elapsedRealtime();
        }

        player.setPlayWhenReady(true);
        // The player is started even when the callback is gone; only the state update needs it.
        if(isReleased()) {
            return;
        }
        listener.setState(PlayerState.STARTED);
    }

    /**
     * Resumes playing. Use this method if video was paused.
     */
    @Override
    public void onResume() { onPlay(); }

    /**
     * Pauses playing; {@link #resume()} continues it.
     */
    @Override
    public void onPause()
    {
        if(null == player) {
            return;
        }
        // Adds the pause clock, e.g. -3000 + 6000 = 3000 when paused again at 6000.
        pausedOffset += android.os.SystemClock.elapsedRealtime();
        player.setPlayWhenReady(false);
        if(isReleased()) {
            return;
        }
        listener.setState(PlayerState.PAUSED);
    }

    /**
     * Stops playing and loading data.
     */
    @Override
    public void onStop()
    {
        if(null == player) {
            return;
        }
        // STOP is announced before the player stops; the event and the state update are skipped
        // once released, but the player is still stopped.
        if(!isReleased()) {
            listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.STOP, DashPlayer.this));
        }
        player.stop();
        if(!isReleased()) {
            listener.setState(PlayerState.STOPPED);
        }
    }

    /**
     * Resets the player and prepares it again.
     */
    @Override
    public void onEnd()
    {
        // Tears the player down before rebuilding; state goes IDLE, then prepare moves it through
        // INITIALIZED and PREPARING.
        if(null != player) {
            player.stop();
            player.release();
        }
        if(!isReleased()) {
            listener.setState(PlayerState.IDLE);
        }
        // Repeats the whole setup, including DRM, data sources and the track reset.
        prepare();
    }

    /**
     * Releases the player.
     *
     * @param holderChanging Whether the callback is destroyed and detached as well
     */
    @Override
    public void release(boolean full)
    {
        // Without a player nothing happens, and the callback is kept even on a full release.
        if(null == player) {
            return;
        }
        player.release();
        if(!isReleased()) {
            // END is set on any release; a partial release keeps the callback, so isReleased stays
            // false.
            listener.setState(PlayerState.END);
            // Only a full release destroys and drops the callback, which marks this instance
            // released.
            if (full) {
                // The callback is destroyed before the reference is dropped; from then on each
                // guarded method returns early.
                listener.release();
                listener = null;
            }
        }
    }

    /**
     * Sets playback position to the given position.
     *
     * @param position Playback position in milliseconds
     */
    @Override
    public void onSeek(long position)
    {
        if(isReleased()) {
            return;
        }
        // Live duration then starts from the seek target, e.g. a seek to 30000 makes getDuration
        // build on 30000.
        if (player != null && listener.isReady(true)) {
            frozenPosition = position;
            player.seekTo(position);
        }
    }

    /**
     * Updates the view whose surface is used for playback. A view without a valid surface
     * detaches the surface; a null view detaches it unless the player has ended.
     *
     * @param holderView View that contain surface used by {@link Player2}
     */
    @Override
    public void onSurfaceChanged(SurfaceView holderView)
    {
        if(null == player) {
            return;
        }
        // A view is applied only when the callback reports ready; a view whose surface is invalid
        // clears the video surface instead.
        if(null != holderView) {
            if(listener.isReady(false)) {
                player.setVideoSurfaceView(holderView.getHolder().getSurface().isValid() ? holderView : null);
            }
        } else {
            // After END the player has been released, so the surface is left untouched.
            if(getState() != PlayerState.END)
                player.setVideoSurfaceView((SurfaceView)null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlayerCreated(PlayerCallback listener)
    {
        // Attaching the callback is what makes the instance usable; until then isReleased reports
        // true.
        this.listener = listener;
    }

    // track types: 1 = video, 0 = audio
    private void loadTracks() {
        collectTracks(1);
        collectTracks(0);
    }

    private void collectTracks(int trackType) {
        // Walks every group the player exposes, across all renderers, keeping formats selectable
        // for the given type.
        com.google.android.exoplayer2.source.TrackGroupArray groups = player.getCurrentTrackGroups();
        List<Resolution> resolutions = new ArrayList<>();
        int temp = 0;
        for(int i=0; i<groups.length; i++) {
            TrackGroup group = groups.get(i);
            for(int j=0; j<group.length; j++) {
                // The first unselectable format ends its group and counts it in temp, so later
                // groups get indexes lowered by the number skipped; formats before it in the same
                // group are kept. Example: with groups [audio, video] and the audio group's first
                // format not selectable for video, the video group gets index 1 - 1 = 0.
                if (!FormatUtils.isSelectable(group.getFormat(j), trackType)) {
                    ++temp;
                    break;
                }
                String displayName = FormatUtils.getLabel(group.getFormat(j), trackType);
                // Entry carries the display label, the adjusted group index and the track index
                // within the group.
                Resolution entry = new SizedResolution(displayName, i-temp, j);

                // Entries equal to one already collected are dropped, keeping the first
                // occurrence.
                if(!resolutions.contains(entry)) {
                    resolutions.add(entry);
                }
            }
        }
        // Sorted by Resolution's natural order before Auto is inserted, so Auto always sits at
        // index 0.
        Collections.sort(resolutions);
        if(trackType == 0) {
            audioTracks = resolutions;
        } else if(trackType == 1) {
            qualities = resolutions;
            // Auto is offered only when there is a choice; a single video entry gets no Auto.
            if(qualities.size() > 1) {
                qualities.add(0, new SizedResolution("Auto", -1, -1));
            }
        }
    }

    private com.google.android.exoplayer2.upstream.DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Wraps an HTTP source using the callback's user agent, with both layers reporting to the
        // given meter; it needs the callback, so it works only after onPlayerCreated.
        return new DefaultDataSourceFactory(listener.getContext(), bandwidthMeter, new DefaultHttpDataSourceFactory(listener.getUserAgent(), bandwidthMeter));
    }

    /**
     * Listener for ExoPlayer playback events.
     */
    private ExoPlayer.EventListener playerListener = new ExoPlayer.EventListener(){

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray tracks, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
        }

        // Each cause class is searched through the whole chain in this order, so an expired key
        // wins over a crypto error found deeper in the same chain.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            //follow structure of exception to find cause
            if(hasCause(error, KeysExpiredException.class)) {
                listener.sendEvent(new PlayerError(PlayerError.ErrorCode.DASH_LICENSE_KEY_EXPIRED_ERROR, DashPlayer.this), error);
            } else if(hasCause(error, MediaCodec.CryptoException.class)) {
                listener.sendEvent(new PlayerError(PlayerError.ErrorCode.DASH_MEDIACODEC_CRYPTO_ERROR, DashPlayer.this), error);
            } else if(hasCause(error, com.google.android.exoplayer2.source.BehindLiveWindowException.class)) {
                listener.sendEvent(new PlayerError(PlayerError.ErrorCode.DASH_BEHIND_LIVE_WINDOW_ERROR, DashPlayer.this), error);
            } else if(hasCause(error, com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException.class)) {
                String errorString;
                // The direct cause's message is joined with the text from
                // FormatUtils.describeAvcCodecs, reported to stats, and the error event goes out
                // without the exception.
                errorString = String.format("%s %s", error.getCause().getMessage(), FormatUtils.describeAvcCodecs());
                StatsManager.getInstance().reportError(error, errorString, true);
                listener.sendEvent(new PlayerError(PlayerError.ErrorCode.DASH_DECODER_INIT_ERROR, DashPlayer.this));

            } else {
                // Error types other than these three send no event.
                switch(error.type) {
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        listener.sendEvent(new PlayerError(PlayerError.ErrorCode.DASH_UNEXPECTED_ERROR, DashPlayer.this), error);
                        break;
                    case ExoPlaybackException.TYPE_RENDERER:
                        listener.sendEvent(new PlayerError(PlayerError.ErrorCode.DASH_RENDERER_ERROR, DashPlayer.this), error);
                        break;
                    case ExoPlaybackException.TYPE_SOURCE:
                        listener.sendEvent(new PlayerError(PlayerError.ErrorCode.DASH_SOURCE_ERROR, DashPlayer.this), error);
                        break;
                }
            }
        }

        // Recurses down the cause chain and stops at a null cause; e.g. an error wrapping an
        // IOException that wraps BehindLiveWindowException matches on the third step.
        private boolean hasCause(Throwable error, Class<?> causeClass) {
            return (error != null && causeClass.isInstance(error)) ||
                   (error != null && hasCause(error.getCause(), causeClass));
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            SimpleExoPlayer currentPlayer = player;
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch(playbackState){
                // Buffering is reported as 0 on entering BUFFERING and as 100 on READY.
                case ExoPlayer.STATE_BUFFERING:
                    listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.BUFFERING, DashPlayer.this), 0);
                    break;
                case ExoPlayer.STATE_ENDED:
                    // COMPLETED is set before the completion event is sent.
                    listener.setState(PlayerState.COMPLETED);
                    listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.PLAYBACK_COMPLETED, DashPlayer.this));
                    break;
                case ExoPlayer.STATE_READY:
                {
                    // Only the first READY after prepare moves PREPARING to PREPARED; later READY
                    // states after buffering leave the state alone.
                    if(listener.getState() == PlayerState.PREPARING) {
                        listener.setState(PlayerState.PREPARED);
                    }
                    // Runs once per prepare, because prepare clears qualities and loadTracks fills
                    // them.
                    if (qualities == null) {
                        loadTracks();
                        SelectionPolicy selectionPolicy = listener.getSelectionPolicy();
                        Resolution default_quality = listener.getSourceResolution();
                        Resolution selectedQuality = default_quality;
                        // BEST takes the last sorted entry; if its label matches the source
                        // resolution, the source object is kept instead.
                        if (selectionPolicy != null && selectionPolicy == SelectionPolicy.BEST) {
                            selectedQuality = qualities.get(qualities.size() - 1);
                            if (selectedQuality.getLabel().equals(default_quality.getLabel())) {
                                selectedQuality = default_quality;
                            }
                        }
                        // A quality already requested through selectQuality takes precedence over
                        // both the source resolution and the policy choice.
                        if (DashPlayer.this.selectedQuality != null) {
                            selectedQuality = DashPlayer.this.selectedQuality;
                        }

                        // The audio track is matched by FormatUtils against the fallback
                        // resolution.
                        Resolution selectedAudioTrack = FormatUtils.findMatchingTrack(listener.getFallbackResolution(), audioTracks);

                        PlaybackEvent event = new PlaybackEvent(PlaybackEvent.PlaybackEventType.QUALITIES_AVAILABLE, DashPlayer.this);
                        // Auto is described by the format ExoPlayer is using at this moment.
                        Resolution autoQuality = new Resolution(FormatUtils.getLabel(player.getVideoFormat(), 1));

                        listener.sendEvent(event, new ChannelGroups(qualities,
                                selectedQuality,
                                autoQuality,
                                audioTracks,
                                selectedAudioTrack));
                        // A non-auto choice is applied at once; Auto needs nothing, because the
                        // fresh track selector has no overrides. selectQuality also stores the
                        // choice in the field.
                        if(!(selectedQuality.getLabel().equalsIgnoreCase("auto"))) {
                            selectQuality(selectedQuality);
                        }
                        // The audio override is applied on each track load.
                        selectAudioTrack(selectedAudioTrack);
                    }
                    listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.BUFFERING, DashPlayer.this), 100);
                    // STARTED follows READY only while play-when-ready is set; a held player keeps
                    // its current state.
                    if(playWhenReady) {
                        listener.setState(PlayerState.STARTED);
                    }
                }
                break;
            }
        }

        @Override
        public void onSeekProcessed() {
               if(isReleased()) {
                   return;
               }
                listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.SEEK_COMPLETED, DashPlayer.this));
        }
    };

    /**
     * Listener for video renderer events.
     */
    private com.google.android.exoplayer2.video.VideoRendererEventListener videoListener = new com.google.android.exoplayer2.video.VideoRendererEventListener(){

        @Override
        public void onVideoInputFormatChanged(Format format) {

            //when the quality is changed to Auto ask player which quality is selected.
            if(selectedQuality != null
                    && selectedQuality.getLabel().equals("Auto")) {
                Resolution selectedEnd = new Resolution(FormatUtils.getLabel(player.getVideoFormat(), 1));
                if(!isReleased()) {
                    listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.CHANGE_QUALITY, DashPlayer.this), new Endpoints(selectedQuality, selectedEnd));
                }
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if(isReleased()) {
                return;
            }
            // Forwards the new width and height; rotation and pixel aspect ratio are not passed
            // on.
            listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.VIDEO_SIZE_CHANGED, DashPlayer.this), width, height, null);
        }

        @Override
        public void onRenderedFirstFrame(Surface surface) {
            if(isReleased()) {
                return;
            }
            listener.sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.FIRST_FRAME_PLAYED, DashPlayer.this));
        }

        @Override
        public void onDroppedFrames(int droppedFrames, long elapsedMs) {

        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

        }

        @Override
        public void onVideoEnabled(com.google.android.exoplayer2.decoder.DecoderCounters counters) {

        }

        @Override
        public void onVideoDisabled(com.google.android.exoplayer2.decoder.DecoderCounters counters) {

        }
    };

    /**
     * Listener for DRM session events; passes the session data on to {@link #drmListener}.
     */
    private com.google.android.exoplayer2.drm.DefaultDrmSessionManager.EventListener drmSessionListener = new com.google.android.exoplayer2.drm.DefaultDrmSessionManager.EventListener() {
        @Override
        public void onDrmKeysRestored() {

        }

        @Override
        public void onDrmKeysLoaded() {
            // Once keys load, the stats session id and access token go to drmListener as key and
            // value and reach the callback as BEGIN_DRM.
            String user = StatsManager.getInstance().getAccessTokenValue();
            String session = StatsManager.getInstance().getSessionId();
            if(drmListener != null) {
                drmListener.onPair(session, user);
            }
        }

        @Override
        public void onDrmSessionManagerError(Exception e) {

        }

        @Override
        public void onDrmKeysRemoved() {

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
        // Queries of this form give false once released.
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
        // Pause changes are routed to the local onPause and onResume, not to the callback.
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
    public boolean isMuted()
    {
        return !isReleased() && listener.isMuted();
    }

    /**
     * True before onPlayerCreated as well as after a full release.
     */
    private boolean isReleased() {
        return listener == null;
    }
}
