/*
 * Wraps a PlayerManager and connects it to a GUI playback controller, a video surface, optional
 * PlayerControls plugins and an analytics event publisher. Player state changes, errors and
 * playback events arrive through internal listeners. Each one is handled here first (GUI ranges,
 * the progress timer, analytics items, the stats session) and then forwarded to the listeners set
 * by the caller. GUI gestures and surface callbacks come back through guiListener and
 * surfaceCallback, which act on the player according to its current state. Work that needs a
 * player or surface not yet available is queued in pendingCommands and run when the matching state
 * or the PLAYERS_CREATED event arrives. While playing, a 500 ms timer refreshes progress, keeps
 * the content position apart from ad breaks and polls the volume.
 */
package pl.prinodex.player.controller;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.prinodex.ads.MediaInfo;
import pl.prinodex.ads.breaks.Ad;
import pl.prinodex.ads.breaks.AdContainer;
import pl.prinodex.ads.breaks.AdGroup;
import pl.prinodex.ads.breaks.InteractiveAd;
import pl.prinodex.ads.model.ChannelGroups;
import pl.prinodex.ads.model.Endpoints;
import pl.prinodex.ads.model.NamedValue;
import pl.prinodex.ads.model.Range;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.commonutils.DebugLog;
import pl.prinodex.config.PlayerControls;
import pl.prinodex.flexigui.GuiEventListener;
import pl.prinodex.flexigui.PlaybackController;
import pl.prinodex.flexigui.SurfaceListener;
import pl.prinodex.hls.proxy.Player2;
import pl.prinodex.hls.proxy.PlayerCommand;
import pl.prinodex.hls.proxy.PlayerError;
import pl.prinodex.hls.proxy.PlayerEvent;
import pl.prinodex.hls.proxy.PlayerManager;
import pl.prinodex.hls.proxy.PlaybackEvent;
import pl.prinodex.player.android.PlayerProvider;
import pl.prinodex.player.quality.VolumeObserver;
import pl.prinodex.flexiplayer.PlayerEventPublisher;
import pl.prinodex.report.StatsManager;
import pl.prinodex.i.item.ArticleItem;
import pl.prinodex.i.item.ChannelItem2;
import pl.prinodex.i.item.DocumentaryItem;
import pl.prinodex.i.item.EpgItem;
import pl.prinodex.i.item.ExtendedAdvertItem;
import pl.prinodex.i.item.ExtendedBannerItem;
import pl.prinodex.i.item.ExtendedClipItem;
import pl.prinodex.i.item.ExtendedEpisodeItem;
import pl.prinodex.i.item.ExtendedMusicItem;
import pl.prinodex.i.item.ExtendedNewsItem;
import pl.prinodex.i.item.ExtendedPromoItem;
import pl.prinodex.i.item.ExtendedSeriesItem;
import pl.prinodex.i.item.ExtendedShowItem;
import pl.prinodex.i.item.ExtendedSportItem;
import pl.prinodex.i.item.ExtendedTrailerItem;
import pl.prinodex.i.item.ExtendedVideoItem;
import pl.prinodex.i.item.KidsItem;
import pl.prinodex.i.item.LiveItem;
import pl.prinodex.i.item.MovieItem;
import pl.prinodex.i.item.ProgramItem;
import pl.prinodex.i.item.RadioItem;
import pl.prinodex.i.item.SeriesItem;
import pl.prinodex.i.item.ShowItem;
import pl.prinodex.i.item.SizedItem;
import pl.prinodex.i.item.SizedPairItem;
import pl.prinodex.i.item.TimedItem;
import pl.prinodex.i.item.TitledItem;
import pl.prinodex.i.item.TrailerItem;
import pl.prinodex.i.model.ItemType;

public class PlayerController {
    private static final String TAG = "PlayerController";
    /**
     * Held around every read and change of pendingCommands: in runPendingCommands, in onPlay and
     * in onSurfaceAttached.
     */
    private final Object stateLock = new Object();
    /**
     * Plugins that receive size, position, title, fullscreen and stop notifications; release hides
     * them all and empties the list.
     */
    private List<PlayerControls> extensions = new ArrayList();
    private PlaybackController playerGui;
    private pl.prinodex.flexigui.PlayerController videoSurface;
    private Timer timer;
    private TimerTask timerTask;

    private PlayerManager mediaPlayer;
    /**
     * Set by the PLAYERS_CREATED event and cleared by setMediaSources; while it is false, onPlay
     * queues INIT instead of calling it directly.
     */
    private boolean playersCreated = false;

    /**
     * Commands deferred until the player reaches their target state; a null target means the
     * command runs when PLAYERS_CREATED arrives, not on a state change.
     */
    private List<PlayerCommand> pendingCommands;

    private Player2.StateListener stateListener;
    private Player2.ErrorListener errorListener;
    private Player2.EventListener eventListener;
    private Player2.TrackListener trackListener;

    /**
     * Quality reported to analytics. It is seeded by setTrackListener and then replaced by
     * QUALITIES_AVAILABLE, CHANGE_QUALITY, BEGIN_DRM and FIRST_FRAME_PROPER_MATERIAL. Many
     * handlers call getLabel on it directly, so setTrackListener or setQualityListener must run
     * before playback events arrive.
     */
    private Resolution currentQuality;
    private MediaInfo videoInfo;
    private Player2.AdConfig adConfig;
    private Player2.MediaItem mediaItem;
    /**
     * Source from the latest state change; its isGroup tells ad groups from content for the timer,
     * updateProgressUi and getCurrentAd.
     */
    private AdContainer currentMedia;
    /**
     * Position in ms sampled by the last timer tick, in an ad or in content alike; the play and
     * pause analytics items use it.
     */
    private int playbackPosition;
    private boolean autoplay = false;
    /**
     * contentPosition and contentDuration are updated by the timer only outside ad groups. During
     * a break they therefore keep the content values from before the break, and the ad-break items
     * and the STOP completion check use them.
     */
    private int contentPosition;
    private int contentDuration;
    /**
     * Set when PREPARED reports a length of 0; the next BUFFERING event with extra 100 clears it
     * and fills in the ranges.
     */
    private boolean rangesPending = false;

    /**
     * Turned true by the first FIRST_FRAME_PROPER_MATERIAL event that has a source and a track.
     * Nothing in this class sets it back, so the start items it gates go out once per controller.
     */
    private boolean contentStarted = false;
    private PlayerEventPublisher eventTracker;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Player position in ms just before the last seek request; SEEK and SEEK_COMPLETED report it.
     */
    private int lastSeekPosition;
    private VolumeObserver volumeObserver;
    /**
     * Set by the first BEGIN_DRM event for content and never cleared here, so only one DRM item is
     * sent per controller.
     */
    private boolean drmStarted = false;
    private String contentId;

    /**
     * Set by END_MID_ROLL_BLOCK; the next SEEK event is then dropped and the flag is cleared.
     */
    private boolean midRollBlockEnded;
    /**
     * True between sessions. INIT with extra 0 sends the start item only while idle and clears it.
     * STOP and PLAYBACK_COMPLETED send their end item only while not idle and set it again, so
     * each start is paired with at most one end.
     */
    private boolean idle = true;
    /**
     * Quality label resolved for the latest event; each timer progress report carries it.
     */
    private String currentQualityName;

    /**
     * Field initializers run before this body, so the listener fields passed here are already
     * built. The manager only ever talks to these internal listeners; the caller's listeners are
     * stored separately and are called after internal handling.
     */
    public PlayerController(Context context, String userAgent, PlayerProvider playerProvider) {
        DebugLog.debug(TAG, "constructor");

        mediaPlayer = new PlayerManager(playerProvider, context, userAgent);
        mediaPlayer.setPlayerListener(playerStateListener);
        mediaPlayer.setErrorListener(errorHandler);
        mediaPlayer.setEventListener(eventHandler);

        pendingCommands = new ArrayList<PlayerCommand>();
        volumeObserver = new VolumeObserver(context, volumeListener);
    }

    public void setStateListener(Player2.StateListener stateListener) {
        DebugLog.debug(TAG, "setStateListener");
        this.stateListener = stateListener;
    }

    public void setErrorListener(Player2.ErrorListener errorListener) {
        DebugLog.debug(TAG, "setErrorListener");
        this.errorListener = errorListener;
    }

    public void setEventListener(Player2.EventListener eventListener) {
        DebugLog.debug(TAG, "setEventListener");
        this.eventListener = eventListener;
    }

    /**
     * Releases the current playback before loading the new list and clears playersCreated, so a
     * play request from now on is queued as INIT until PLAYERS_CREATED. Autoplay fires here only
     * if a GUI controller is already attached, and otherwise in setPlaybackController; clearing
     * the flag keeps it from firing twice.
     */
    public void setMediaSources(List<AdContainer> sources, Resolution defaultQuality, Resolution nielsenQuality, Resolution.SelectionPolicy policy) {
        DebugLog.debug(TAG, "setMediaSources");
        DebugLog.debug(TAG, "sources size: " + (sources != null ? sources.size() : "null")+"defaultQuality: "+(defaultQuality != null ? defaultQuality.getLabel() : "null"));
        playersCreated = false;
        mediaPlayer.release();
        mediaPlayer.setItems(sources, defaultQuality, nielsenQuality, policy);

        if (playerGui != null && autoplay) {
            autoplay = false;
            guiListener.onPlay();
        }
    }

    public void pause() {
        DebugLog.debug(TAG, "pause");
        mediaPlayer.pause();
    }

    public void play() {
        DebugLog.debug(TAG, "play");
        mediaPlayer.play();

    }

    /**
     * Ends and releases the player, detaches the analytics listeners and the surface, then hides
     * every plugin and empties the list, so plugins must be added again before any reuse.
     */
    public void release() {
        DebugLog.debug(TAG, "release");
        if (mediaPlayer != null) {
            mediaPlayer.end();
            mediaPlayer.release();
        }

        if (eventTracker != null) {
            eventTracker.unregisterListeners();
            eventTracker.clearListeners();
        }

        if (videoSurface != null)
            videoSurface.release();

        // clear plugins
        if (extensions != null) {
            for (PlayerControls plugin : extensions) {
                plugin.hideControls();
            }

            extensions.clear();
        }
    }

    public void setAutoplay(boolean autoplay) {
        DebugLog.debug(TAG, "setAutoplay: " + autoplay);
        this.autoplay = autoplay;
    }

    /**
     * Truncated percentage of the item, read straight from the manager: position 45000 of length
     * 180000 gives 25.0, returned as 25. Unlike getProgressPercent, it does not use the timer's
     * content-only values.
     */
    public int getCurrentProgress() {
        int result = 0;
        if (mediaPlayer != null) {
            long length = mediaPlayer.getLength();
            long position = mediaPlayer.getPosition();

            double percentage = (double) position / (double) length * 100d;
            result = (int) percentage;
        }
        DebugLog.debug(TAG, "getCurrentProgress: " + result);
        return result;
    }

    public void replay() {
        DebugLog.debug(TAG, "replay");
        if (mediaPlayer != null)
            mediaPlayer.replay();
    }

    /**
     * Runs the pending commands whose target state matches the given state
     */
    private void runPendingCommands(Player2.PlayerState newState) {
        // The iterator's remove drops executed commands while the list is walked; commands whose
        // target does not match stay queued for a later call.
        synchronized (stateLock) {
            Iterator<PlayerCommand> it = pendingCommands.iterator();
            while (it.hasNext()) {
                PlayerCommand command = it.next();
                // execute command for state transition and/or Any state
                if (command.getTarget() == newState || command.getTarget() == null && newState == null) {
                    switch (command.getType()) {
                        case INIT:
                            mediaPlayer.init(true);
                            break;
                        case SET_DISPLAY:
                            // SET_DISPLAY carries the SurfaceView as its only argument.
                            mediaPlayer.setSurface((SurfaceView) command.getArgs()[0]);
                            break;
                    }
                    // remove executed command
                    it.remove();
                }
            }
        }
    }

    /**
     * Handles manager state changes. It runs the queued commands for the new state and remembers
     * the source. It sets the GUI ranges on PREPARED, starts the progress timer on STARTED, stops
     * it on any paused, stopped, completed, ended or error state, and finally forwards the change
     * to the caller.
     */
    private Player2.StateListener playerStateListener = new Player2.StateListener() {
        @Override
        public void onStateChanged(Player2.PlayerState state, AdContainer source) {
            // Queued commands run first, so a surface queued for INITIALIZED is attached before
            // anything else reacts to that state.
            runPendingCommands(state);
            DebugLog.debug(TAG, "Player state changed to " + state);
            currentMedia = source;

            switch (state) {
                case PREPARED:
                    long length = mediaPlayer.getLength();

                    // A length of 0 means it is not known yet. The ranges and ad markers
                    // are then filled in on the BUFFERING event with extra 100, through
                    // rangesPending.
                    if (length > 0) {
                        playerGui.setBufferRange(length, pl.prinodex.flexigui.PlayerController.DEFAULT_OFFSET);
                        List<Long> points = mediaPlayer.getWatchPoints();
                        // Ad break watch points become percentage markers for the GUI; see
                        // computeAdPositions for which points survive.
                        playerGui.setAdPositions(computeAdPositions(length, points));
                    } else {
                        rangesPending = true;
                    }

                    break;
                case STARTED:
                    startTimer();
                    // The GUI's pause call goes with the player being started, here and in onPlay,
                    // while its resume call goes with pausing the player.
                    playerGui.pause();
                    break;
                case PAUSED:
                case STOPPED:
                case COMPLETED:
                case END:
                case ERROR:
                    // With the timer stopped, playbackPosition and contentPosition stay at the
                    // last sample until playback starts again.
                    stopTimer();
                    break;
            }

            if (stateListener != null) {
                stateListener.onStateChanged(state, source);
            }
        }
    };

    /**
     * Called from checkVolume on every timer tick. It publishes the current and maximum volume,
     * with -1 in the two other numeric slots and the current quality label, so eventTracker and
     * currentQuality must already be set.
     */
    private VolumeObserver.VolumeListener volumeListener = new VolumeObserver.VolumeListener() {
        @Override
        public void onVolumeChanged(int current, int max) {
            eventTracker.publishEvent(new SizedItem(current, max, -1, -1, currentQuality.getLabel(), ItemType.VIDEO));
        }
    };


    /**
     * Converts ad break time points to positions in percents of the duration
     *
     * @param duration - player content duration in milliseconds
     * @param points   - list of time points int milliseconds when we want to run AdBreak
     * @return - a list of positions in percents, or null when there are no points
     */
    private List<Integer> computeAdPositions(long duration, List<Long> points) {
        // Example: duration 600000 with points 0, 150000 and 600000 gives 0, 25 and 100; only 25
        // is kept, since markers at the very start or end are dropped. Null or empty points give
        // null rather than an empty list, and duplicate positions are kept.
        List<Integer> result = null;

        if (points != null && points.size() > 0) {
            // convert time points (with milliseconds precision) to percents
            result = new ArrayList<>();

            for (Long point : points) {
                // Multiplying before dividing keeps precision in long arithmetic, and the result
                // truncates: 149999 of 600000 gives 24.
                int position = (int) (point * 100L / duration);

                if (position > 0 && position < 100)
                    result.add(position);
            }
        }

        return result;
    }

    /**
     * Logs the error and passes it on unchanged to the caller's error listener, if one is set.
     */
    private Player2.ErrorListener errorHandler = new Player2.ErrorListener() {
        @Override
        public void onError(PlayerError error, int extra, int extraExtra, Object payload) {
            DebugLog.error(TAG, "Player error " + error.getError());
            if (errorListener != null)
                errorListener.onError(error, extra, extraExtra, payload);
        }
    };

    /**
     * Turns manager events into GUI updates, plugin calls, stats-session changes and analytics
     * items. Most items are typed ADVERT while an ad group plays and VIDEO otherwise. Each case
     * guards on the source and track it reads.
     */
    private Player2.EventListener eventHandler = new Player2.EventListener() {
        @Override
        public void onEvent(final PlaybackEvent event, int extra, int extraExtra, Object payload) {
            // One try covers the whole switch and its catch ignores any exception, so a failing
            // case still reaches the caller's listener below; a return inside the switch skips
            // that listener.
            try {
                DebugLog.debug(TAG, "Player event " + event.getEvent() + " :: " + extra + " " + extraExtra);
                PlayerEvent.TrackInfo track = event.getInfo();
                AdContainer currentSource = event.getSession();
                // Resolved on every event and stored, so the timer's progress reports carry the
                // label of the most recent event.
                String currentQualityLabel = resolveQualityName(track);
                currentQualityName = currentQualityLabel;

                Range range;

                switch (event.getEvent()) {
                    case INIT:
                        // An INIT whose payload is false only shows the surface and controls; it
                        // returns before the loading UI and before the caller's listener is
                        // called.
                        if (payload instanceof Boolean && !(Boolean) payload) {
                            videoSurface.show();
                            videoSurface.setControlsVisibility(mediaPlayer.isPlaying(), currentSource.isGroup());
                            return;
                        }

                        // Extra 0 starts a new session: the stats session is cleared, and the
                        // start item is sent once while idle.
                        if (extra == 0) {
                            StatsManager.getInstance().clearSession();
                            if (idle) {
                                eventTracker.publishEvent(new SizedPairItem(0, 0));
                                idle = false;
                            }
                        }


                        videoSurface.setControlsVisibility(mediaPlayer.isPlaying(), currentSource.isGroup());
                        playerGui.setVideoInfo(videoInfo);
                        playerGui.showLoading();
                        break;
                    case ON_EMITTED:
                        // For an ad group with an interactive ad, the ad is told through onSkip.
                        if (currentSource != null && currentSource.isGroup())
                            if (((AdGroup) currentSource).getInteractiveAd() != null)
                                ((AdGroup) currentSource).getInteractiveAd().onSkip();
                        break;
                    case PLAYBACK_COMPLETED_LAST_ELEMENT:
                        notifyPlaybackStopped();
                        break;
                    case STOP:
                        try {
                            if (currentSource != null && track != null) {
                                // Only a session that has started is reported, once; the idle flag
                                // is set again below.
                                if (!idle) {
                                    // For an ad group the last content position is reported rather
                                    // than the track position.
                                    int pos = currentSource.isGroup() ? contentPosition : track.getPosition();
                                    // Content close to its end counts as finished. With
                                    // contentDuration 600000, contentPosition 599500 and track
                                    // position 599200, the larger position leaves 500 ms, under
                                    // 1000, so the plugins are released and the completion item is
                                    // sent instead of the stop item.
                                    if (!currentSource.isGroup() && !mediaPlayer.isPlaying() && contentDuration - Math.max(contentPosition, track.getPosition()) < 1000) {
                                        notifyPlaybackStopped();
                                        eventTracker.publishEvent(new RadioItem(contentPosition, track.getPlayedMs(), currentQualityLabel, currentSource.isGroup() ? ItemType.ADVERT : ItemType.VIDEO));

                                        // Live streams keep their stats session after completion.
                                        if (!mediaPlayer.isLive())
                                            StatsManager.getInstance().clearSession();
                                    } else {
                                        eventTracker.publishEvent(new TrailerItem(pos, track.getPlayedMs(), currentQualityLabel, currentSource.isGroup() ? ItemType.ADVERT : ItemType.VIDEO));
                                    }
                                    // Back to idle, so the next INIT with extra 0 sends a fresh
                                    // start item.
                                    idle = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case PLAYERS_CREATED:
                        // Runs the commands queued with a null target, such as the INIT queued by
                        // onPlay before the players existed.
                        playersCreated = true;
                        runPendingCommands(null);
                        break;
                    case CHANGE_QUALITY:
                        // Quality changes are ignored before content starts, for a track on Auto
                        // or with an empty label, and when no current quality is known; these
                        // returns also skip the caller's listener.
                        if (!contentStarted) {
                            return;
                        }
                        if (track != null && (track.getLabel().equalsIgnoreCase("Auto") || track.getLabel() == null || track.getLabel().length() == 0)) {
                            return;
                        }
                        if (currentQuality == null || currentQuality.getLabel().length() == 0) {
                            return;
                        }

                        if (currentSource != null && track != null && payload != null && payload instanceof Endpoints) {
                            Endpoints endpoints = (Endpoints) payload;

                            // Only a change to a different label is reported. The item carries the
                            // new fallback label, currentQuality takes it, and the primary label,
                            // if any, goes to the track listener, which setQualityListener turns
                            // into a remembered quality.
                            if (!endpoints.fallback.getLabel().equalsIgnoreCase(currentQuality.getLabel())) {
                                eventTracker.publishEvent(new LiveItem(track.getPosition(), track.getPlayedMs(), endpoints.fallback.getLabel(), currentSource.isGroup() ? ItemType.ADVERT : ItemType.VIDEO));
                                currentQuality = endpoints.fallback;

                                if (endpoints.primary != null)
                                    if (trackListener != null)
                                        trackListener.onTrackChanged(endpoints.primary.getLabel());
                            }
                        }
                        break;
                    case SHOW_SWIRLY:
                        if (payload instanceof Ad) {
                            Ad ad = (Ad) payload;
                            // The ad in the payload is handed to the GUI's showSwirly; other
                            // payloads are ignored.
                            playerGui.showSwirly(ad);
                        }
                        break;
                    case CHANGE_AUDIO:
                        // The primary label of the new audio endpoints goes to the track
                        // listener's onAudioChanged.
                        if (currentSource != null && track != null && payload != null && payload instanceof Endpoints) {
                            Endpoints endpoints = (Endpoints) payload;
                            if (endpoints.primary != null) {
                                if (trackListener != null)
                                    trackListener.onAudioChanged(endpoints.primary.getLabel());
                            }
                        }

                        break;
                    case SEEK_COMPLETED:
                        // Reports the completed seek with the pre-seek position that onSeek or
                        // onSeekPercent recorded.
                        if (currentSource != null && track != null)
                            eventTracker.publishEvent(new SeriesItem(lastSeekPosition, track.getPlayedMs(), currentQualityLabel, currentSource.isGroup() ? ItemType.ADVERT : ItemType.VIDEO));
                        break;
                    case SEEK:
                        // Seeks before content starts are not reported, nor the first seek after a
                        // mid-roll block ends; that skip clears the flag and also bypasses the
                        // caller's listener.
                        if (!contentStarted || midRollBlockEnded) {
                            midRollBlockEnded = false;
                            return;
                        }

                        if (currentSource != null && track != null) {
                            // The seek item carries the pre-seek position; when playing, a second
                            // item gives the track's current position and quality.
                            eventTracker.publishEvent(new MovieItem(lastSeekPosition, track.getPlayedMs(), currentQualityLabel, currentSource.isGroup() ? ItemType.ADVERT : ItemType.VIDEO));
                            if (mediaPlayer.isPlaying()) {
                                eventTracker.publishEvent(new TimedItem(track.getPosition(), track.getPlayedMs(), track.getQuality(), currentQualityLabel, currentSource.isGroup() ? ItemType.ADVERT : ItemType.VIDEO));
                            }
                        }

                        // Refreshes plugin position and the GUI playback range right away instead
                        // of waiting for the next timer tick.
                        updateProgressUi();
                        break;
                    case QUALITIES_AVAILABLE:
                        if (payload != null && payload instanceof ChannelGroups) {
                            ChannelGroups groups = (ChannelGroups) payload;

                            playerGui.setQualities(groups.channels, groups.first);
                            playerGui.setAudioLangs(groups.extraChannels, groups.extra);

                            // Example: a current "720p" with stream default "Auto" keeps 720p. A
                            // current "Auto", or any stream default other than Auto, takes the
                            // stream default.
                            if (groups.first.getLabel().equalsIgnoreCase("Auto") && !currentQuality.getLabel().equalsIgnoreCase("Auto")) {
                                // keep the explicitly chosen quality
                            } else {
                                currentQuality = groups.first;
                            }

                        }
                        break;
                    case BEGIN_DRM:

                        // Needs a source and a track; the payload is then read as a NamedValue of
                        // key and value.
                        if (currentSource == null || track == null) {
                            break;
                        }
                        if (drmStarted) {
                            break;
                        }

                        NamedValue value = (NamedValue) payload;
                        // The stats session is updated even while an ad group plays, but the item
                        // and the drmStarted flag follow only for content.
                        StatsManager.getInstance().updateSession(contentId, value.key, value.value);

                        if (currentSource != null && !currentSource.isGroup()) {
                            eventTracker.publishEvent(new TitledItem(track.getPosition(), track.getPlayedMs(), currentQualityLabel, currentSource.isGroup() ? ItemType.ADVERT : ItemType.VIDEO, value.value, value.key));
                            drmStarted = true;
                            // A fixed quality is replaced by the label resolved for this event;
                            // Auto stays Auto.
                            if (!currentQuality.getLabel().equalsIgnoreCase("Auto")) {
                                currentQuality = new Resolution(currentQualityLabel);
                            }
                        }
                        break;
                    case FIRST_FRAME_PLAYED:
                        // Loading is hidden on any first frame. The start item goes out only for
                        // extra 0 and before content has started, for an ad or for content alike.
                        playerGui.hideLoading();
                        if (currentSource != null && track != null && extra == 0) {
                            if (!contentStarted) {
                                eventTracker.publishEvent(new DocumentaryItem(track.getPosition(), track.getPlayedMs(), currentQualityLabel, currentSource.isGroup() ? ItemType.ADVERT : ItemType.VIDEO));
                            }
                        }
                        break;
                    case BEGIN_PRE_ROLL:
                        if (currentSource != null && track != null) {
                            // Every ad-break event reads its Range payload and sends an ADVERT
                            // item with contentPosition, so the break is tied to the content time
                            // reached rather than to the ad's own position; each begin or end
                            // event has its own item type.
                            range = (Range) payload;
                            eventTracker.publishEvent(new ExtendedEpisodeItem(contentPosition, track.getPlayedMs(), currentQualityLabel, ItemType.ADVERT, 0, range.end, range.start, ""));
                        }
                        break;
                    case END_PRE_ROLL:
                        if (currentSource != null && track != null) {
                            range = (Range) payload;
                            eventTracker.publishEvent(new ExtendedPromoItem(contentPosition, track.getPlayedMs(), currentQualityLabel, ItemType.ADVERT, 0, range.end, range.start, ""));
                        }
                        break;
                    case BEGIN_PRE_ROLL_BLOCK:
                        if (currentSource != null && track != null) {
                            range = (Range) payload;
                            eventTracker.publishEvent(new ExtendedShowItem(contentPosition, track.getPlayedMs(), currentQualityLabel, ItemType.ADVERT, 0, range.end, range.start, ""));
                        }
                        break;
                    case END_PRE_ROLL_BLOCK:
                        if (currentSource != null && track != null) {
                            range = (Range) payload;
                            eventTracker.publishEvent(new ExtendedBannerItem(contentPosition, track.getPlayedMs(), currentQualityLabel, ItemType.ADVERT, 0, range.end, range.start, ""));
                        }
                        break;
                    case BEGIN_MID_ROLL:
                        if (currentSource != null && track != null) {
                            range = (Range) payload;
                            eventTracker.publishEvent(new ExtendedAdvertItem(contentPosition, track.getPlayedMs(), currentQualityLabel, ItemType.ADVERT, 0, range.end, range.start, ""));
                        }
                        break;
                    case END_MID_ROLL:
                        if (currentSource != null && track != null) {
                            range = (Range) payload;
                            // Unlike the other ad-break events, END_MID_ROLL passes range.start
                            // before range.end.
                            eventTracker.publishEvent(new ExtendedTrailerItem(contentPosition, track.getPlayedMs(), currentQualityLabel, ItemType.ADVERT, 0, range.start, range.end, ""));
                        }
                        break;
                    case BEGIN_MID_ROLL_BLOCK:
                        if (currentSource != null && track != null) {
                            range = (Range) payload;
                            eventTracker.publishEvent(new ExtendedVideoItem(contentPosition, track.getPlayedMs(), currentQualityLabel, ItemType.ADVERT, 0, range.end, range.start, ""));
                        }
                        break;
                    case END_MID_ROLL_BLOCK:
                        // Set before the null checks, so the next SEEK is dropped even when this
                        // event carries no source or track.
                        midRollBlockEnded = true;
                        if (currentSource != null && track != null) {
                            range = (Range) payload;
                            eventTracker.publishEvent(new ExtendedMusicItem(contentPosition, track.getPlayedMs(), currentQualityLabel, ItemType.ADVERT, 0, range.end, range.start, ""));
                        }
                        break;
                    case BEGIN_POST_ROLL_BLOCK:
                        if (currentSource != null && track != null) {
                            range = (Range) payload;
                            eventTracker.publishEvent(new ExtendedSeriesItem(contentPosition, track.getPlayedMs(), currentQualityLabel, ItemType.ADVERT, 0, range.end, range.start, ""));
                        }
                        break;
                    case BEGIN_POST_ROLL:
                        if (currentSource != null && track != null) {
                            range = (Range) payload;
                            eventTracker.publishEvent(new ExtendedClipItem(contentPosition, track.getPlayedMs(), currentQualityLabel, ItemType.ADVERT, 0, range.end, range.start, ""));
                        }
                        break;
                    case END_POST_ROLL_BLOCK:
                        if (currentSource != null && track != null) {
                            range = (Range) payload;
                            eventTracker.publishEvent(new ExtendedNewsItem(contentPosition, track.getPlayedMs(), currentQualityLabel, ItemType.ADVERT, 0, range.end, range.start, ""));
                        }
                        // The stats session is cleared whether or not an item was sent.
                        StatsManager.getInstance().clearSession();
                        break;
                    case END_POST_ROLL:
                        if (currentSource != null && track != null) {
                            range = (Range) payload;
                            eventTracker.publishEvent(new ExtendedSportItem(contentPosition, track.getPlayedMs(), currentQualityLabel, ItemType.ADVERT, 0, range.end, range.start, ""));
                        }
                        break;

                    case BUFFERING:
                        if (currentSource != null && track != null) {
                            // A null payload counts as proper; a Boolean false still updates the
                            // loading UI but sends no item.
                            boolean proper = payload == null || (Boolean) payload == true;
                            // Extra 0 marks the start of buffering and extra 100 its end; other
                            // values change nothing here.
                            if (extra == 0) {
                                playerGui.showLoading();
                                if (proper)
                                    eventTracker.publishEvent(new EpgItem(track.getPosition(), track.getPlayedMs(), currentQualityLabel, currentSource.isGroup() ? ItemType.ADVERT : ItemType.VIDEO));
                            } else if (extra == 100) {
                                playerGui.hideLoading();

                                if (rangesPending) {
                                    rangesPending = false;

                                    // update the ranges and ad markers in a background thread
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Same range setup as PREPARED, now that the length
                                            // may be known; a length still at 0 sets nothing.
                                            long length = mediaPlayer.getLength();

                                            if (length > 0) {
                                                playerGui.setBufferRange(length, pl.prinodex.flexigui.PlayerController.DEFAULT_OFFSET);
                                                List<Long> points = mediaPlayer.getWatchPoints();
                                                playerGui.setAdPositions(computeAdPositions(length, points));
                                            }
                                        }
                                    }).start();
                                }

                                if (proper)
                                    eventTracker.publishEvent(new ShowItem(track.getPosition(), track.getPlayedMs(), currentQualityLabel, currentSource.isGroup() ? ItemType.ADVERT : ItemType.VIDEO));
                            }
                        }
                        break;

                    case VIDEO_SIZE_CHANGED:
                        // Sends the event name and its two numbers as text to every plugin's
                        // setTitle.
                        notifyInfo(event.getEvent() + " :: " + extra + " " + extraExtra);
                        break;

                    case WATCHED_PERCENT:
                        // For an interactive ad payload, extra is passed as the selected option.
                        if (payload != null && payload instanceof InteractiveAd) {
                            ((InteractiveAd) payload).onOptionSelected(extra);
                        }
                        break;

                    case PLAYBACK_COMPLETED:
                        // Plugins are released first. The completion item goes out only if the
                        // session has not already ended, and the stats session is kept for live
                        // streams.
                        notifyPlaybackStopped();
                        if (currentSource != null && track != null && !idle) {
                            eventTracker.publishEvent(new RadioItem(contentPosition, track.getPlayedMs(), currentQualityLabel, currentSource.isGroup() ? ItemType.ADVERT : ItemType.VIDEO));
                            idle = true;
                        }
                        if (!mediaPlayer.isLive())
                            StatsManager.getInstance().clearSession();

                        break;
                    case FIRST_FRAME_PROPER_MATERIAL:
                        if (currentSource != null && track != null) {
                            if (!contentStarted) {
                                // A zero track position falls back to the source's start offset, so a
                                // resumed item reports where it began.
                                int offset = track.getPosition() != 0 ? track.getPosition() : (int) currentSource.getStartOffset();
                                if (currentQuality.getLabel().equalsIgnoreCase("Auto")) {
                                    currentQuality = new Resolution(currentQualityLabel);
                                }
                                // The ArticleItem goes out only when videoInfo.selected is set, so
                                // videoInfo must be set before this event; the KidsItem always
                                // follows with the resolved offset.
                                if (videoInfo.selected) eventTracker.publishEvent(new ArticleItem(track.getPosition(), track.getPlayedMs(), currentQuality.getLabel(), currentSource.isGroup() ? ItemType.ADVERT : ItemType.VIDEO));
                                eventTracker.publishEvent(new KidsItem(offset, track.getPlayedMs(), currentQuality.getLabel(), currentSource.isGroup() ? ItemType.ADVERT : ItemType.VIDEO));
                            }
                            // Set even when the current source is an ad group, as long as it has a
                            // track.
                            contentStarted = true;
                        }
                        break;

                }
            } catch (Exception e) {
            }

            // The caller's listener sees every event that did not return early, after internal
            // handling and even after a swallowed exception.
            if (eventListener != null) {
                eventListener.onEvent(event, extra, extraExtra, payload);
            }
        }
    };

    /**
     * Receives GUI gestures and turns them into manager calls chosen by the current player state,
     * sending play and pause analytics items along the way.
     */
    private GuiEventListener guiListener = new GuiEventListener() {
        @Override
        public void onStop() {
            // Goes through onMuteChanged(true), so it acts only in STARTED, where it pauses and
            // sends the pause item.
            onMuteChanged(true);
        }

        @Override
        public InteractiveAd getCurrentAd() {
            return currentMedia != null && currentMedia.isGroup() ? ((AdGroup) currentMedia).getInteractiveAd() : null;
        }

        @Override
        public void onPlay() {
            // Works as a toggle: IDLE starts the player, PREPARED or PAUSED plays, STARTED pauses,
            // and STOPPED, COMPLETED or END replays; any other state does nothing.
            switch (mediaPlayer.getPlayerState()) {
                case IDLE:
                    if (playersCreated) {
                        // register real player instance associated with this surface
                        mediaPlayer.init(true);
                    } else {
                        // player instance not created yet - add to pending commands to be executed in correct moment
                        synchronized (stateLock) {
                            // A null target makes runPendingCommands run this INIT on
                            // PLAYERS_CREATED rather than on a state change.
                            pendingCommands.add(new PlayerCommand(PlayerCommand.CommandType.INIT, null, null));
                        }
                        // show progress UI while player is instantiated
                        playerGui.showLoading();
                    }
                    playerGui.setVideoInfo(videoInfo);
                    break;
                case PREPARED:
                case PAUSED:
                    mediaPlayer.play();
                    playerGui.pause();
                    // playbackPosition comes from the last timer tick, so it can be up to 500 ms
                    // behind the real position.
                    eventTracker.publishEvent(new ProgramItem(playbackPosition, mediaPlayer.getPlayedMs(), currentQuality.getLabel(), ItemType.VIDEO));
                    break;
                case STARTED:
                    mediaPlayer.pause();
                    playerGui.resume();
                    eventTracker.publishEvent(new ChannelItem2(playbackPosition, mediaPlayer.getPlayedMs(), currentQuality.getLabel(), ItemType.VIDEO));
                    break;

                case STOPPED:
                case COMPLETED:
                case END:
                    if (mediaPlayer != null)
                        mediaPlayer.replay();
                    break;

            }

        }

        @Override
        public void onPause() {
            // In PREPARED or PAUSED this starts playback exactly as onPlay does, and in STOPPED or
            // COMPLETED it restarts; in STARTED it does nothing.
            switch (mediaPlayer.getPlayerState()) {
                case PREPARED:
                case PAUSED:
                    mediaPlayer.play();
                    playerGui.pause();

                    eventTracker.publishEvent(new ProgramItem(playbackPosition, mediaPlayer.getPlayedMs(), currentQuality.getLabel(), ItemType.VIDEO));
                    break;

                case STOPPED:
                case COMPLETED:
                    mediaPlayer.restart();
                    break;
            }
        }

        @Override
        public void onMuteChanged(boolean muted) {
            // Acts only in STARTED, where it pauses; the pause item is sent only when muted is
            // true.
            switch (mediaPlayer.getPlayerState()) {
                case STARTED:
                    mediaPlayer.pause();
                    playerGui.resume();
                    if (muted) {
                        eventTracker.publishEvent(new ChannelItem2(playbackPosition, mediaPlayer.getPlayedMs(), currentQuality.getLabel(), ItemType.VIDEO));
                    }
                    break;
            }
        }

        @Override
        public void onSeekPercent(int percent) {
            // Recorded before seeking, so SEEK and SEEK_COMPLETED can report where the jump
            // started.
            lastSeekPosition = (int) mediaPlayer.getPosition();
            // Dividing first truncates: a length of 120050 gives 1200 * 25 = 30000. A length below
            // 100 always gives 0.
            long seek = mediaPlayer.getLength() / 100L * percent;
            mediaPlayer.seek(seek, true, false);
        }

        @Override
        public void onSeek(long time) {
            if (mediaPlayer != null) {
                // Recorded before seeking, like onSeekPercent, for the SEEK and SEEK_COMPLETED
                // items; time is passed on as an absolute position in ms.
                lastSeekPosition = (int) mediaPlayer.getPosition();
                mediaPlayer.seek(time, true, false);
            }
        }

        @Override
        public void onQualityChanged(Resolution quality) {
            mediaPlayer.changeQuality(quality);
        }

        @Override
        public void onAudioLangChanged(Resolution quality) {
            mediaPlayer.selectTrack(quality);
        }

        @Override
        public void onFullScreenChanged(boolean fullScreenEnabled) {
            notifyFullscreen(fullScreenEnabled);
        }

        @Override
        public void onReplay() {
            replay();
        }
    };

    /**
     * Receives surface lifecycle and controller-attach callbacks from the video surface set
     * through setVideoSurface.
     */
    private SurfaceListener surfaceCallback = new SurfaceListener() {
        @Override
        public void onSurfaceAttached(SurfaceView surfaceView) {
            // The frame size is kept so plugins added later through addExtension get the current
            // size.
            surfaceWidth = surfaceView.getHolder().getSurfaceFrame().width();
            surfaceHeight = surfaceView.getHolder().getSurfaceFrame().height();

            Player2.PlayerState state = mediaPlayer.getPlayerState();
            // run pending players operations - switch to INIT state from IDLE
            if (state == Player2.PlayerState.IDLE) {
                // In IDLE there is no player to take the surface yet, so it is queued with target
                // INITIALIZED and the state listener attaches it when the manager reports that
                // state.
                synchronized (stateLock) {
                    pendingCommands.add(new PlayerCommand(PlayerCommand.CommandType.SET_DISPLAY, Player2.PlayerState.INITIALIZED, surfaceView));
                }
            } else {
                mediaPlayer.setSurface(surfaceView);
            }
        }

        @Override
        public void onSurfaceDetached(SurfaceView surfaceView) {
            // On one specific device model at API level 26 or higher, the surface is left attached
            // when it is detached.
            if (android.os.Build.MODEL.equals("SM-G930F") && Build.VERSION.SDK_INT >= 26)
                return;

            mediaPlayer.setSurface((SurfaceView) null);
        }

        @Override
        public void onSurfaceCreated() {
            // Playback is requested whenever a surface is created, whatever the current state.
            mediaPlayer.play();
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
            notifySize(width, height);

            // A size change also refreshes the plugin position and the playback range.
            updateProgressUi();
        }

        @Override
        public void setPlaybackController(PlaybackController controller) {
            // Plugins added before the first controller get their controls and the seek listener
            // here; later controllers do not repeat this.
            if (playerGui == null) {
                attachExtensions();
            }
            playerGui = controller;
            playerGui.setGuiEventListener(guiListener);

            // A pending autoplay is consumed here, once, when it was not already consumed by
            // setMediaSources.
            if (autoplay) {
                autoplay = false;
                guiListener.onPlay();
            }
        }
    };

    /**
     * Runs from STARTED; each tick works on the Timer's own thread, separate from the caller's
     * thread.
     */
    private void startTimer() {
        // Cancels any earlier timer first, so only one progress timer is ever scheduled.
        stopTimer();

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public synchronized void run() {
                try {
                    if (mediaPlayer != null) {
                        // When the manager advances to another item, this timer stops and the next
                        // STARTED state starts a new one.
                        boolean changed = mediaPlayer.advanceIfNeeded();

                        if (changed) {
                            stopTimer();
                        } else {
                            if (currentMedia != null) {
                                notifyPosition(mediaPlayer.getPosition(), currentMedia.isGroup());
                            }

                            if (mediaPlayer.isLive()) {
                                long length = mediaPlayer.getLength();
                                long position = mediaPlayer.getPosition();

                                // Live example: length 60000, buffered 30000, position 59500;
                                // position stays 59500, and since 60000 minus 59500 is 500, under
                                // 1000, position snaps to 60000 and the buffer range's second
                                // value becomes the duration plus 0.
                                if (position < mediaPlayer.getBufferedDuration())
                                    position = mediaPlayer.getBufferedDuration();

                                if (Math.abs(length - position) < 1000)
                                    position = length;

                                long duration = mediaPlayer.getDuration();

                                playerGui.setPlaybackRange(position, duration);
                                // The further the position lags behind the live edge, the more
                                // that gap adds to the duration passed with the buffer range.
                                playerGui.setBufferRange(length, duration + length - position);
                            } else {
                                playerGui.setPlaybackRange(mediaPlayer.getPosition(), pl.prinodex.flexigui.PlayerController.DEFAULT_OFFSET);
                                playerGui.setBufferedProgress(mediaPlayer.getBufferedDuration());
                                playerGui.setBufferRange(mediaPlayer.getLength(), pl.prinodex.flexigui.PlayerController.DEFAULT_OFFSET);
                            }

                            playbackPosition = (int) mediaPlayer.getPosition();
                            // Only content updates these, so getProgressPercent and the completion
                            // check ignore ad time.
                            if (!currentMedia.isGroup()) {
                                contentPosition = playbackPosition;
                                contentDuration = (int) mediaPlayer.getLength();
                            }
                            // Progress is reported with the content position even during an ad
                            // break.
                            eventTracker.publishProgress(contentPosition, mediaPlayer.getPlayedMs(), currentQualityName);
                        }
                    }
                    // The volume is polled on every tick, including the tick that stops the timer.
                    volumeObserver.checkVolume();

                } catch (Exception e) {
                    DebugLog.error(TAG, "PlayerController timerTask ex", e);
                }
            }
        };
        try {
            // First run with no delay, then every 500 ms.
            timer.schedule(timerTask, 0, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call from the timer's own run, since that thread already holds the task's lock.
     */
    private void stopTimer() {
        if (timer != null) {
            try {
                timer.cancel();
                timer.purge();
            } catch (Exception e) {
            }
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            // The empty block waits for a tick in progress to finish before the task is dropped.
            synchronized (timerTask) {
            }
            timerTask = null;
        }
    }


    public void setVideoInfo(MediaInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public void setEventTracker(PlayerEventPublisher eventTracker) {
        this.eventTracker = eventTracker;
    }

    public void setAdConfig(Player2.AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public void setMediaInfo(Player2.MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public void setVideoSurface(pl.prinodex.flexigui.PlayerController video) {
        videoSurface = video;
        videoSurface.setSurfaceListener(surfaceCallback);
    }

    public pl.prinodex.flexigui.PlayerController getVideoSurface() {
        return videoSurface;
    }

    private void notifyInfo(String text) {
        if (extensions == null) return;

        for (PlayerControls plugin : extensions) {
            plugin.setTitle(text);
        }
    }

    /**
     * Releases each plugin when playback ends but keeps it in the list, unlike release, which
     * empties the list.
     */
    private void notifyPlaybackStopped() {
        if (extensions == null) return;

        for (PlayerControls plugin : extensions) {
            plugin.release();
        }
    }

    private void notifyFullscreen(boolean enabled) {
        if (extensions == null) return;

        for (PlayerControls plugin : extensions) {
            plugin.setEnabled(enabled);
        }
    }

    private void notifySize(int width, int height) {
        if (extensions == null) return;

        for (PlayerControls plugin : extensions) {
            plugin.setSize(width, height);
        }
    }

    private void notifyPosition(long pos, boolean advert) {
        // The cast applies to pos before the division, so milliseconds are narrowed to int and
        // then truncated to whole seconds: 125400 gives 125.
        int position = (int) pos / 1000;
        if (extensions == null) return;
        for (PlayerControls plugin : extensions) {
            plugin.onPositionChanged(position, advert);
        }
    }

    /**
     * Lets plugins drive seeks: an int goes to onSeekPercent as a percentage, and a long goes to
     * onSeek as milliseconds.
     */
    PlayerControls.TimeListener seekListener = new PlayerControls.TimeListener() {
        @Override
        public void onTimeChanged(int position) {
            guiListener.onSeekPercent(position);
        }

        @Override
        public void onTimeChanged(long millis) {
            guiListener.onSeek(millis);
        }
    };

    /**
     * Shows the controls and wires the seek listener for plugins added before a GUI controller was
     * attached.
     */
    private void attachExtensions() {
        if (extensions == null) return;


        for (PlayerControls plugin : extensions) {
            plugin.showControls();
            plugin.setTimeListener(seekListener);
        }
    }

    /**
     * Only adds the plugin and, on reset, sends the last known surface size; it neither shows
     * controls nor sets the seek listener, which happens only through attachExtensions when the
     * first controller attaches.
     */
    public void addExtensionWithReset(PlayerControls plugin, boolean reset) {
        if (extensions == null) return;
        extensions.add(plugin);
        if (reset) notifySize(surfaceWidth, surfaceHeight);
    }

    /**
     * Fully wires the plugin at once, with controls shown, the last known surface size and the
     * seek listener, whether or not a GUI controller is attached.
     */
    public void addExtension(PlayerControls plugin) {
        if (extensions == null) return;
        extensions.add(plugin);
        plugin.showControls();
        plugin.setSize(surfaceWidth, surfaceHeight);
        plugin.setTimeListener(seekListener);
    }

    /**
     * Also seeds currentQuality from the listener's default track, or from a null label without a
     * listener; this must happen before playback, since event handlers call getLabel on
     * currentQuality.
     */
    public void setTrackListener(Player2.TrackListener trackListener) {
        this.trackListener = trackListener;
        if (this.trackListener != null)
            currentQuality = new Resolution(trackListener.getDefaultTrack());
        else
            currentQuality = new Resolution(null);
    }

    /**
     * The remembered quality and audio language: the start quality, and where a quality or audio
     * change is kept.
     */
    public void setQualityListener(final Player2.QualityListener qualityListener) {
        // Wraps the quality listener as a track listener, so setTrackListener reads getQuality
        // right away as the start quality.
        setTrackListener(new Player2.TrackListener() {
            @Override
            public void onTrackChanged(String quality) {
                qualityListener.setQuality(quality);
            }

            @Override
            public void onAudioChanged(String audio) {
                qualityListener.setLanguage(audio);
            }

            @Override
            public String getDefaultTrack() {
                return qualityListener.getQuality();
            }
        });
    }

    /**
     * Same ranges as a non-live timer tick for the position, but live streams pass the duration
     * instead of DEFAULT_OFFSET.
     */
    private void updateProgressUi() {
        if (currentMedia != null)
            notifyPosition(mediaPlayer.getPosition(), currentMedia.isGroup());

        if (playerGui != null) {
            long pos = mediaPlayer.isLive() ? mediaPlayer.getDuration() : pl.prinodex.flexigui.PlayerController.DEFAULT_OFFSET;
            playerGui.setPlaybackRange(mediaPlayer.getPosition(), pos);
        }
    }

    /**
     * True only in STARTED; PREPARED or PAUSED count as not playing.
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.getPlayerState() != null && mediaPlayer.getPlayerState() == Player2.PlayerState.STARTED;
    }

    /**
     * Falls back in order: the track's label, then a fixed currentQuality, then "320p". Example: a
     * track on "Auto" with currentQuality "720p" gives "720p", and Auto in both gives "320p".
     */
    private String resolveQualityName(PlayerEvent.TrackInfo track) {
        String quality = null;

        if (track != null)
            quality = track.getLabel();

        if (quality == null || quality.equalsIgnoreCase("") || quality.equalsIgnoreCase("Auto")) {
            if (currentQuality != null && currentQuality.getLabel() != null && !currentQuality.getLabel().equalsIgnoreCase("") && !currentQuality.getLabel().equalsIgnoreCase("Auto"))
                quality = currentQuality.getLabel();
        }
        if (quality == null || quality.equalsIgnoreCase("") || quality.equalsIgnoreCase("Auto")) {
            quality = "320p";
        }

        return quality;
    }


    /**
     * The id is kept for the BEGIN_DRM session update and also given to the stats singleton as its
     * profile id.
     */
    public void setContentId(String contentId) {
        this.contentId = contentId;
        StatsManager.getInstance().setProfileId(contentId);
    }

    public void setAutoStartDisabled(boolean disabled) {
        mediaPlayer.setAutoStartDisabled(disabled);
    }

    /**
     * Uses the timer's content-only values, truncated: 30000 of 120000 gives 25.
     */
    public int getProgressPercent() {
        return (int) ((double) contentPosition / contentDuration * 100d);
    }
}
