/*
 * Plays a list of ad and content items one after another, where each item is a SourceLoader that
 * owns a Player2 and only the player at currentIndex is treated as current. setItems builds the
 * list and links items that share a source, and createPlayers starts creation; the creation
 * listener moves to CREATED once every item has reported. Three internal listeners sit between the
 * players and the caller's listeners: state changes drive advancing, resuming and releasing, some
 * Android error codes trigger a restart, and events are given session and track info and rewritten
 * into pre-, mid- and post-roll begin and end events carrying a Range. advanceIfNeeded is polled
 * to credit play time, fire watched-percent events and move past finished items. Most public calls
 * forward to the current player and do nothing when there is none.
 */
package pl.prinodex.hls.proxy;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.prinodex.ads.breaks.AdContainer;
import pl.prinodex.ads.breaks.AdGroup;
import pl.prinodex.ads.breaks.EmptyAdList;
import pl.prinodex.ads.breaks.InteractiveAd;
import pl.prinodex.ads.model.ChannelGroups;
import pl.prinodex.ads.model.Range;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.commonutils.DebugLog;
import pl.prinodex.player.android.PlayerProvider;

public final class PlayerManager {

    private final static String TAG = "PlayerManager";

    /**
     * Extra error code that, like MEDIA_ERROR_IO, 0 and the proxy's error range, makes
     * internalErrorListener restart the current player.
     */
    private static int restartErrorCode = -1008;
    /**
     * Extra error code that never triggers a restart, even where it would otherwise match the
     * restart conditions.
     */
    private static int ignoredErrorCode = -19;

    /**
     * Tracks creation of the players for the whole list, not for one player: IDLE after setItems,
     * CREATING while reports are awaited, CREATED once all are counted, and ERROR for an empty
     * list or a failed creation.
     */
    private enum PlayerState {
        IDLE,
        CREATING,
        CREATED,
        ERROR
    }

    /**
     * Index into playbackItems of the item whose player is current; getCurrentPlayer returns null
     * once it is at or past the end of the list.
     */
    private int currentIndex = 0;
    /**
     * One SourceLoader per AdContainer, kept in play order; replay and dropPassedItems remove
     * entries, and a full release clears the list.
     */
    private List<SourceLoader> playbackItems;

    private PlayerState state = PlayerState.IDLE;

    private SurfaceView surface;

    /**
     * Creation reports counted during CREATING, including the direct calls that createPlayers
     * makes for linked and empty items; CREATED is reached when this equals the list size.
     */
    private int createdCount = 0;
    /**
     * Set by changeQuality when the player has to be rebuilt; while it is set, END callbacks do
     * not advance and advanceIfNeeded returns true without polling.
     */
    private boolean qualityChangePending = false;
    /**
     * Set when an empty item is skipped after SHOW_SWIRLY; the next INIT event carries false as
     * its data, and the flag is then cleared.
     */
    private boolean swirlyPending = false;
    /**
     * While true, END callbacks return without advancing the list.
     */
    private boolean endIgnored;
    /**
     * Set by a full release when the player has not yet reached END, so that the next END callback
     * is swallowed once instead of advancing.
     */
    private boolean endPending = false;
    /**
     * Play time credited by accumulatePlayTime, 500 ms per poll on a non-group item; reset by
     * setItems and reported cast to int.
     */
    private long elapsedMs = 0;
    /**
     * When true, PREPARED does not call play, and the caller has to start playback itself.
     */
    private boolean autoStartDisabled;
    private PlayerProvider playerFactory;
    private Context context;

    /**
     * Playback listener.
     */
    private Player2.StateListener playerListener;
    private Player2.ErrorListener errorListener;
    private Player2.EventListener eventListener;
    /**
     * Passed to every SourceLoader that setItems creates.
     */
    private String userAgent;

    /**
     * The list starts empty, so every forwarding call finds no current player until setItems has
     * run and the players exist.
     */
    public PlayerManager(PlayerProvider playerFactory, Context context, String userAgent) {
        DebugLog.debug(TAG, "constructor");
        this.playerFactory = playerFactory;
        this.context = context;
        this.userAgent = userAgent;
        playbackItems = new ArrayList<>();
    }

    // Listeners

    private Player2.PlayerFactory.CreationListener internalCreationListener = new Player2.PlayerFactory.CreationListener() {
        // Reports arriving in any state other than CREATING are not counted. The null player
        // passed by createPlayers counts the same as a real one.
        @Override
        public synchronized void onCreated(Player2 player) {
            // Each player reports from its own creation thread, so two may count at once; the
            // lock keeps an answer from being lost.
            if (state == PlayerState.CREATING)
                createdCount++;


            // The count must match the list size exactly; with 4 items, only the fourth report
            // switches to CREATED and runs the steps below.
            if (playbackItems == null || createdCount != playbackItems.size()) return;
            state = PlayerState.CREATED;

            // Linked items have no player of their own and take the player of the earlier item
            // with the same source. This has to wait until all players exist, because that earlier
            // player may have been the last to report.
            for (int i = 0; i < playbackItems.size(); i++) {
                SourceLoader sourceLoader = playbackItems.get(i);
                int index = sourceLoader.getIndex();
                if (index == -1) continue;

                sourceLoader.setPlayer(playbackItems.get(index).getPlayer());
            }

            // If a quality change was waiting for new players, playback resumes here. endIgnored
            // is cleared, so later END callbacks advance the list.
            if (qualityChangePending) {
                qualityChangePending = false;
                endIgnored = false;
                playCurrentItem();
            }

            // PLAYERS_CREATED goes straight to the caller's listener, bypassing
            // internalEventListener, so it gets no session or track info.
            if (eventListener != null)
                eventListener.onEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.PLAYERS_CREATED, null),
                        0,
                        0,
                        null);
        }

        // Any creation failure moves the whole list to ERROR. The caller receives
        // PLAYER_CREATION_FAILED; the exception itself is only printed.
        @Override
        public void onError(Exception error) {
            error.printStackTrace();
            state = PlayerState.ERROR;
            errorListener.onError(new PlayerError(PlayerError.ErrorCode.PLAYER_CREATION_FAILED, null),
                    0,
                    0,
                    null);
        }
    };

    /**
     * The caller's state listener hears each change first, together with the session of the
     * current player; the handling below runs after it.
     */
    private Player2.StateListener internalPlayerListener = new Player2.StateListener() {
        @Override
        public void onStateChanged(Player2.PlayerState playerState, AdContainer adContainer) {
            if (playerListener != null)
                playerListener.onStateChanged(playerState, getItemForPlayer(getCurrentPlayer()));

            switch (playerState) {
                // Acts only when the current player was told to play when ready. A stored resume
                // position, which comes from changeQuality, a RESTART event or an overshoot carry,
                // is applied once and then reset to 0 so that a later PREPARED does not seek
                // again.
                case PREPARED: {
                    Player2 player = getCurrentPlayer();
                    if (player != null && player.getPlayWhenReady()) {
                        long seekPosition = playbackItems.get(currentIndex).getPosition();
                        if (seekPosition != 0) {
                            seek(seekPosition, true, true);
                            playbackItems.get(currentIndex).seekTo(0L);
                        }

                        if (!autoStartDisabled)
                            play();
                    }
                    break;
                }
                // The checks run in this order: a pending rebuild first, then endIgnored, then the
                // one-time swallow after a full release, and only then advancing or reporting the
                // end of the list.
                case END:
                    // If the new players already finished creating before this END arrived,
                    // playback resumes here. Otherwise onCreated resumes it when the last report
                    // comes in.
                    if (qualityChangePending) {
                        if (state == PlayerState.CREATED) {
                            qualityChangePending = false;
                            playCurrentItem();
                        }
                        return;
                    }
                    if (endIgnored) return;

                    if (endPending) {
                        endPending = false;
                        return;
                    }

                    // A non-last item advances to the next one. The last item reports
                    // PLAYBACK_COMPLETED_LAST_ELEMENT through internalEventListener, so the event
                    // gets session and track info.
                    if (currentIndex < playbackItems.size() - 1)
                        nextItem();
                    else
                        internalEventListener.onEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.PLAYBACK_COMPLETED_LAST_ELEMENT, getCurrentPlayer()), 0, 0, null);
                    break;
                // For a non-group, non-empty item with an end offset of 0, the start offset is
                // reset to 0. If that item is also last, list completion is reported and nothing
                // is released.
                case COMPLETED:
                    if (playbackItems != null &&
                            currentIndex < playbackItems.size()) {
                        SourceLoader sourceLoader = playbackItems.get(currentIndex);
                        if (sourceLoader != null) {
                            AdContainer session = sourceLoader.getSession();
                            if (session != null && !session.isEmpty()) {
                                if (!session.isGroup() && session.getEndOffset() == 0) {
                                    session.setStartOffset(0);

                                    if (currentIndex + 1 >= playbackItems.size()) {
                                        internalEventListener.onEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.PLAYBACK_COMPLETED_LAST_ELEMENT,
                                                        getCurrentPlayer()),
                                                0,
                                                0,
                                                null);
                                        return;
                                    }
                                }
                                // With end set, only a remaining 100 percent mark fires.
                                checkWatchedPercent(true);
                            }
                        }
                    }
                    // This is not a full release, so the list stays, and the player is released
                    // with true only when its item is a group.
                    releaseCurrent(false);
                    break;
            }
        }
    };

    /**
     * Every error is logged with its arguments before any handling.
     */
    private Player2.ErrorListener internalErrorListener = new Player2.ErrorListener() {
        @Override
        public void onError(PlayerError error, int arg1, int arg2, Object arg3) {
            DebugLog.error(TAG, String.format("mInternalErrorListener - error: %s  arg1: %s arg2: %s  data: %s",
                    error, arg1, arg2, arg3));

            // arg2 selects the restart: MEDIA_ERROR_IO, 0, restartErrorCode or any code in the
            // proxy's range from ERROR_CODE_6660 to ERROR_CODE_EMPTY_RESPONSE qualifies, unless it
            // is MEDIA_ERROR_MALFORMED or ignoredErrorCode.
            if (error.getError() == PlayerError.ErrorCode.ANDROID_INTERNAL_ERROR) {
                if ((arg2 == restartErrorCode
                        || arg2 == MediaPlayer.MEDIA_ERROR_IO
                        || arg2 == 0
                        || (arg2 >= HlsProxy.ERROR_CODE_6660 && arg2 <= HlsProxy.ERROR_CODE_EMPTY_RESPONSE))
                        && arg2 != MediaPlayer.MEDIA_ERROR_MALFORMED // malformed media error is not handled by restart
                        && arg2 != ignoredErrorCode)
                {
                    DebugLog.error(TAG, "mInternalErrorListener - errorType: ANDROID_INTERNAL_ERROR - restarting");
                    // isGroup is read from the current item before the restart is requested.
                    boolean isGroup = false;
                    if (playbackItems != null &&
                            playbackItems.size() > currentIndex) {
                        SourceLoader itm = playbackItems.get(currentIndex);
                        if (itm != null &&
                                itm.getSession() != null) {
                            isGroup = itm.getSession().isGroup();
                        }
                    }
                    restart();

                    // For a group item the restart is the whole handling and the caller is not
                    // told. For any other item the error is still forwarded after the restart.
                    if (isGroup)
                        return;
                }
            } else if (
                    error.getError() == PlayerError.ErrorCode.DASH_RENDERER_ERROR
                            || error.getError() == PlayerError.ErrorCode.DASH_SOURCE_ERROR
                            || error.getError() == PlayerError.ErrorCode.DASH_UNEXPECTED_ERROR
                            || error.getError() == PlayerError.ErrorCode.OBTERIA_CONNECTIVITY_ERROR
                            || error.getError() == PlayerError.ErrorCode.OBTERIA_DRM_ERROR
                            || error.getError() == PlayerError.ErrorCode.OBTERIA_INTERNAL_ERROR
                            || error.getError() == PlayerError.ErrorCode.OBTERIA_LICENSE_UPDATE_ERROR
                            || error.getError() == PlayerError.ErrorCode.OBTERIA_PLAYBACK_ERROR) {

            }

            // The session comes from the player that raised the error; the track info comes from
            // the current player.
            if (errorListener != null) {
                error.setSession(getItemForPlayer(error.getPlayer()));
                error.setInfo(getPlaybackInfo());
                PlayerManager.this.errorListener.onError(error, arg1, arg2, arg3);
            }

        }
    };

    /**
     * Every rewrite below, including storing a RESTART position, happens only while a caller event
     * listener is set; otherwise events are dropped.
     */
    private Player2.EventListener internalEventListener = new Player2.EventListener() {
        @Override
        public void onEvent(PlaybackEvent event, int arg1, int arg2, Object data) {
            if (eventListener != null) {
                event.setSession(getItemForPlayer(event.getPlayer()));
                event.setInfo(getPlaybackInfo());

                // Session types 1, 2 and 3 map to pre-roll, mid-roll and post-roll. For these,
                // FIRST_PLAY is replaced by BEGIN_*_ROLL, with a Range of run length and place as
                // its data.
                if (event.getEvent() == PlaybackEvent.PlaybackEventType.FIRST_PLAY) {
                    if (event.getSession() != null &&
                            (event.getSession().getType() == 1 ||
                                    event.getSession().getType() == 2 ||
                                    event.getSession().getType() == 3)) {

                        // Both counts look only at the run of consecutive group items that holds
                        // the target. runLength is the length of the whole run and place is the
                        // target's 1-based place in it. For items [G1, G2, G3, main] and target
                        // G2, runLength is 3 and place is 2.
                        int runLength = countRunLength(event.getSession());
                        int place = findPlaceInRun(event.getSession());

                        Range range = new Range(runLength, place);

                        PlaybackEvent.PlaybackEventType type;

                        if (event.getSession().getType() == 1)
                            type = PlaybackEvent.PlaybackEventType.BEGIN_PRE_ROLL;
                        else if (event.getSession().getType() == 2)
                            type = PlaybackEvent.PlaybackEventType.BEGIN_MID_ROLL;
                        else
                            type = PlaybackEvent.PlaybackEventType.BEGIN_POST_ROLL;

                        // The first item of a run also gets a BEGIN_*_BLOCK event, sent before the
                        // per-item event and carrying the same Range.
                        if (place == 1) {

                            PlaybackEvent.PlaybackEventType changeSectionType;

                            if (event.getSession().getType() == 1)
                                changeSectionType = PlaybackEvent.PlaybackEventType.BEGIN_PRE_ROLL_BLOCK;
                            else if (event.getSession().getType() == 2)
                                changeSectionType = PlaybackEvent.PlaybackEventType.BEGIN_MID_ROLL_BLOCK;
                            else
                                changeSectionType = PlaybackEvent.PlaybackEventType.BEGIN_POST_ROLL_BLOCK;

                            PlaybackEvent adj = new PlaybackEvent(changeSectionType,
                                    event.getPlayer());

                            adj.setSession(event.getSession());
                            adj.setInfo(event.getInfo());

                            eventListener.onEvent(adj, arg1, arg2, range);
                        }
                        PlaybackEvent adj = new PlaybackEvent(type,
                                event.getPlayer());

                        adj.setSession(event.getSession());
                        adj.setInfo(event.getInfo());

                        // The per-item event replaces FIRST_PLAY and is sent at the end of the
                        // method, so the caller never sees FIRST_PLAY for these ad types.
                        event = adj;
                        data = range;

                    }
                } else if (event.getEvent() == PlaybackEvent.PlaybackEventType.PLAYBACK_COMPLETED) {
                    if (event.getSession() != null &&
                            (event.getSession().getType() == 1 ||
                                    event.getSession().getType() == 2 ||
                                    event.getSession().getType() == 3)) {

                        // Same counts as for FIRST_PLAY. For a run of 3, the item at place 3 is
                        // the one that also ends the block.
                        int runLength = countRunLength(event.getSession());
                        int place = findPlaceInRun(event.getSession());

                        Range range = new Range(runLength, place);

                        PlaybackEvent.PlaybackEventType type;

                        if (event.getSession().getType() == 1)
                            type = PlaybackEvent.PlaybackEventType.END_PRE_ROLL;
                        else if (event.getSession().getType() == 2)
                            type = PlaybackEvent.PlaybackEventType.END_MID_ROLL;
                        else
                            type = PlaybackEvent.PlaybackEventType.END_POST_ROLL;

                        // Only the last item of its run sends END_*_BLOCK, and it is sent before
                        // the per-item END_*_ROLL.
                        if (place == runLength) {
                            PlaybackEvent.PlaybackEventType changeSectionType;

                            if (event.getSession().getType() == 1)
                                changeSectionType = PlaybackEvent.PlaybackEventType.END_PRE_ROLL_BLOCK;
                            else if (event.getSession().getType() == 2)
                                changeSectionType = PlaybackEvent.PlaybackEventType.END_MID_ROLL_BLOCK;
                            else
                                changeSectionType = PlaybackEvent.PlaybackEventType.END_POST_ROLL_BLOCK;

                            PlaybackEvent adj = new PlaybackEvent(changeSectionType,
                                    event.getPlayer());

                            adj.setSession(event.getSession());
                            adj.setInfo(event.getInfo());

                            eventListener.onEvent(adj, arg1, arg2, range);
                        }

                        PlaybackEvent adj = new PlaybackEvent(type,
                                event.getPlayer());

                        adj.setSession(event.getSession());
                        adj.setInfo(event.getInfo());

                        event = adj;
                        data = range;
                    } else if (event.getSession() != null &&
                            event.getSession().getType() == 0) {
                        eventListener.onEvent(event, arg1, arg2, data);
                        return;
                    }
                } else if (event.getEvent() == PlaybackEvent.PlaybackEventType.QUALITIES_AVAILABLE) {
                    // Dropped entirely for group items. For other items with no data, a
                    // ChannelGroups is built from the session's channels and the current item's
                    // descriptor, which is passed as both descriptor arguments.
                    if (event.getSession() != null)
                        if (event.getSession().isGroup()) return;
                        else {
                            if (data == null) {
                                List<Resolution> channels = event.getSession().getChannels();
                                SourceLoader sl = playbackItems.get(currentIndex);
                                if (sl != null)
                                    data = new ChannelGroups(channels, sl.getDescriptor(), sl.getDescriptor());
                            }
                        }

                } else if (event.getEvent() == PlaybackEvent.PlaybackEventType.FIRST_FRAME_PLAYED) {
                    // arg1 becomes currentIndex. The event is forwarded once, for the first
                    // non-empty item whose session equals the event's, and is then replaced by
                    // ON_EMITTED for a group or FIRST_FRAME_PROPER_MATERIAL otherwise, which is
                    // sent at the end. If no item matches, the copy is sent there as
                    // FIRST_FRAME_PLAYED.
                    if (event.getSession() != null) {

                        PlaybackEvent adj = new PlaybackEvent(PlaybackEvent.PlaybackEventType.FIRST_FRAME_PLAYED,
                                event.getPlayer());

                        adj.setSession(event.getSession());
                        adj.setInfo(event.getInfo());
                        arg1 = currentIndex;
                        for (int i = 0; i < playbackItems.size(); i++) {
                            SourceLoader sl = playbackItems.get(i);

                            if (sl.getSession() == null) continue;
                            if (sl.getSession().isEmpty()) continue;
                            if (!sl.getSession().equals(event.getSession())) continue;

                            PlayerManager.this.eventListener.onEvent(adj, arg1, arg2, data);

                            if (sl.getSession().isGroup())
                                adj = new PlaybackEvent(PlaybackEvent.PlaybackEventType.ON_EMITTED,
                                        event.getPlayer());
                            else
                                adj = new PlaybackEvent(PlaybackEvent.PlaybackEventType.FIRST_FRAME_PROPER_MATERIAL,
                                        event.getPlayer());

                            adj.setSession(event.getSession());
                            adj.setInfo(event.getInfo());
                            break;
                        }
                        event = adj;
                    }
                } else if (event.getEvent() ==  PlaybackEvent.PlaybackEventType.RESTART) {
                    // arg1 is stored as the current item's resume position, and the next PREPARED
                    // seeks to it.
                    if (playbackItems != null &&
                            playbackItems.size() > currentIndex)

                        playbackItems.get(currentIndex).seekTo(arg1);
                } else if (event.getEvent() == PlaybackEvent.PlaybackEventType.BEGIN_DRM) {
                    // The current descriptor's label overrides the player's label when the two
                    // differ ignoring case.
                    PlayerEvent.TrackInfo trackInfo = getPlaybackInfo();

                    if (playbackItems != null &&
                            currentIndex < playbackItems.size()) {

                        SourceLoader sourceLoader = playbackItems.get(currentIndex);
                        String label = sourceLoader
                                .getDescriptor()
                                .getLabel();

                        if (!trackInfo.getLabel().equalsIgnoreCase(label)) {
                            trackInfo.setLabel(label);
                        }
                    }

                    event.setInfo(trackInfo);
                }

                // Every path ends here except PLAYBACK_COMPLETED for a type 0 session, which is
                // sent above, and QUALITIES_AVAILABLE for a group, which is dropped.
                eventListener.onEvent(event, arg1, arg2, data);
            }
        }
    };

    /**
     * Replaces the whole list and resets state, counters, index and play time. Every SourceLoader
     * shares the same base source, ftp source and policy. With a null list an error is logged and
     * the list stays empty in IDLE.
     */
    public void setItems(List<AdContainer> ads, Resolution baseSource, Resolution ftpSource, Resolution.SelectionPolicy policy) {
        DebugLog.debug(TAG, "setItems");
        state = PlayerState.IDLE;

        playbackItems.clear();

        createdCount = 0;
        currentIndex = 0;

        elapsedMs = 0;

        if(ads != null) {
            for (AdContainer adContainer : ads) {
                playbackItems.add(new SourceLoader(context,
                        userAgent,
                        adContainer,
                        baseSource,
                        ftpSource,
                        policy));
            }

            // Linking has to happen before createPlayers, because items that are already linked
            // are counted without being started.
            for (int i = 0; i < playbackItems.size(); i++)
                linkDuplicateItem(playbackItems.get(i), i);

            createPlayers();
        } else {
            DebugLog.error(TAG, "sources: null - cannot set playback items.");
        }
    }

    public void setPlayerListener(Player2.StateListener listener) {
        this.playerListener = listener;
    }

    public void setErrorListener(Player2.ErrorListener listener) {
        this.errorListener = listener;
    }

    public void setEventListener(Player2.EventListener listener) {
        this.eventListener = listener;
    }

    /**
     * An empty list moves to ERROR and gives no callback. Linked items and empty items are counted
     * at once through onCreated(null); every other item starts creation with the four internal
     * listeners. With items [main A, G1, main A], the third item is counted directly and the other
     * two report when created.
     */
    private void createPlayers() {
        DebugLog.debug(TAG, "createPlayers");
        if (playbackItems.size() == 0) {
            state = PlayerState.ERROR;
            DebugLog.debug(TAG, "createPlayers - playbackItems.size: 0 - return");
            return;
        }

        state = PlayerState.CREATING;

        for (SourceLoader playbackItem : playbackItems) {
            if (playbackItem.getIndex() != -1 || (playbackItem.getSession() != null && playbackItem.getSession().isEmpty())) {
                internalCreationListener.onCreated(null);
                DebugLog.debug(TAG, "createPlayers - mInternalPlayerCreationListener.onCreationSuccess");
                continue;
            }

            playbackItem.start(playerFactory,
                    internalCreationListener,
                    internalPlayerListener,
                    internalErrorListener,
                    internalEventListener);
            DebugLog.debug(TAG, "createPlayers - playbackItem.createPlayer");
        }
    }

    /**
     * target links to the first earlier item whose session is non-group and non-empty and whose
     * source name matches; for [main A, G1, main A], item 2 gets index 0. Only indexes below bound
     * are searched, so a link always points backward.
     */
    private void linkDuplicateItem(SourceLoader target, int bound) {
        for (int i = 0; i < bound; i++) {
            if (playbackItems.get(i).getSession() != null &&
                    !playbackItems.get(i).getSession().isGroup() &&
                    !playbackItems.get(i).getSession().isEmpty() &&
                    playbackItems.get(i).getSourceName().equals(target.getSourceName())) {
                target.setIndex(i);
                break;
            }
        }
    }

    /**
     * Unlike the internal calls from playCurrentItem, this public path also reapplies the stored
     * surface.
     */
    public void init(boolean playOnPrepared) {
        DebugLog.debug(TAG, "init - playOnPrepared: " + playOnPrepared);
        initInternal(playOnPrepared, true);
    }

    /**
     * With a current player, it sets play-when-ready and sends INIT, whose data is false only
     * right after an empty item was skipped. Without one, an empty current item is skipped through
     * playCurrentItem, which calls back here with the index advanced. For [E1, E2, main],
     * SHOW_SWIRLY fires twice and main then gets play-when-ready false.
     */
    private void initInternal(boolean playOnPrepared, boolean setSurface) {
        DebugLog.debug(TAG, "init - playOnPrepared: " + playOnPrepared +
                " restoreSurfaceIfPossible: " + setSurface);

        Player2 player = getCurrentPlayer();

        if (player != null) {
            player.setPlayWhenReady(playOnPrepared);

            PlaybackEvent event = new PlaybackEvent(PlaybackEvent.PlaybackEventType.INIT, player);
            internalEventListener.onEvent(event, currentIndex, 0, !swirlyPending);
            swirlyPending = false;
        } else {
            if (playbackItems != null &&
                    playbackItems.size() > currentIndex) {
                SourceLoader sourceLoader = playbackItems.get(currentIndex);
                if (sourceLoader != null &&
                        sourceLoader.getSession() != null &&
                        sourceLoader.getSession().isEmpty()) {
                    playCurrentItem();
                }
            }
        }

        // playCurrentItem passes false here and sets the surface itself afterwards.
        if (setSurface && surface != null)
            setSurface(surface);
    }

    /**
     * Play the media.
     */
    public void play() {
        DebugLog.debug(TAG, "play");
        Player2 player = getCurrentPlayer();
        if (player != null)
            player.play();
    }

    private void replayInternal() {
        DebugLog.debug(TAG, "replayInternal");
        Player2 player = getCurrentPlayer();
        if (player != null)
            player.replay();
    }

    /**
     * Pause the player.
     */
    public void pause() {
        DebugLog.debug(TAG, "pause");
        Player2 player = getCurrentPlayer();
        if (player != null)
            player.pause();
    }

    /**
     * Stop playback.
     */
    public void stop() {
        DebugLog.debug(TAG, "stop");
        Player2 player = getCurrentPlayer();
        if (player != null)
            player.stop();
    }

    /**
     * The internal error listener calls this for qualifying Android error codes.
     */
    public void restart() {
        DebugLog.debug(TAG, "restart");
        Player2 player = getCurrentPlayer();
        if (player != null)
            player.restart();
    }

    /**
     * Walks back from the current index, clamped to the last item, removing group and empty items
     * until a content item is found. For [G1, main, G2] at index 2, G2 is removed and main is
     * started through playCurrentItem. If nothing was removed, the current player replays in place
     * from 0. If the walk passes index 0, it stops at 0 and plays nothing.
     */
    public void replay() {
        DebugLog.debug(TAG, "replay");
        if (playbackItems == null || playbackItems.size() == 0)
            return;

        if (currentIndex >= playbackItems.size() - 1)
            currentIndex = playbackItems.size() - 1;

        SourceLoader it = playbackItems.get(currentIndex);

        boolean remove = false;

        boolean sectionFound = false;

        while (currentIndex >= 0) {

            if (it == null) continue;

            AdContainer session = it.getSession();
            if (session == null) continue;

            if (session.isGroup() || session.isEmpty()) {
                remove = true;
                playbackItems.remove(currentIndex);
                currentIndex--;
                if (currentIndex < 0) {
                    currentIndex = 0;
                    break;
                }
                it = playbackItems.get(currentIndex);
                continue;
            }

            sectionFound = true;
            break;
        }

        if (sectionFound) {
            if (remove)
                playCurrentItem();
            else {
                setSurface(surface);
                replayInternal();
                seek(0, true, false);
            }
        }
    }

    /**
     * This only reports STOP, with false as its data, through the internal listener; the player
     * itself is not stopped.
     */
    public void end() {
        DebugLog.debug(TAG, "end");
        internalEventListener.onEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.STOP, getCurrentPlayer()), 0, 0, false);
    }

    /**
     * Release player.
     */
    public void release() {
        DebugLog.debug(TAG, "release");
        // A full release: the current player is released, other players still in IDLE are released
        // too, and the list is cleared, so every forwarding call then does nothing until setItems.
        releaseCurrent(true);
    }

    /**
     * Seek to a position.
     *
     * @param position to seek to
     */
    public void seek(long position, boolean play, boolean ignoreBuffer) {
        DebugLog.debug(TAG, "seek");
        Player2 player = getCurrentPlayer();
        if (player != null)
            player.seek(position, play, ignoreBuffer);
    }

    /**
     * Set the surface for displaying video.
     *
     * @param surface The surface that will be used by player.
     */
    public void setSurface(SurfaceView surface) {
        // The surface is stored even when there is no player, so that init, playCurrentItem and
        // replay can reapply it later.
        this.surface = surface;
        Player2 player = getCurrentPlayer();
        if (player != null)
            player.setSurface(surface);
    }

    /**
     * Get the length of the current item; for an ad group, the summed offsets of its run.
     *
     * @return length.
     */
    public long getLength() {
        // The sum starts at the current group, not at the start of its run: for G2 in [G1, G2, G3,
        // main], the start offsets of G2 and G3 are added.
        Player2 player = getCurrentPlayer();
        if (player != null) {
            AdContainer session = getItemForPlayer(player);
            if (session != null && session.isGroup())
                return getGroupStartOffset((AdGroup) session);
            return player.getDuration();
        }
        return 0;
    }

    /**
     * Get the media duration.
     *
     * @return duration.
     */
    public long getDuration() {
        // Unlike getLength, this always returns the player's own duration, even for a group item.
        Player2 player = getCurrentPlayer();
        if (player != null)
            return player.getDuration();
        return 0;
    }

    /**
     * Get the current playback position.
     *
     * @return current position.
     */
    public long getPosition() {
        Player2 player = getCurrentPlayer();
        if (player != null)
            return player.getPosition();
        return 0;
    }

    /**
     * Get the buffer duration.
     *
     * @return buffer duration.
     */
    public long getBufferedDuration() {
        Player2 player = getCurrentPlayer();
        if (player != null)
            return player.getBufferedDuration();
        return 0;
    }

    /**
     * Check if playback is playing.
     *
     * @return {@code true} if player is playing, {@code false} otherwise.
     */
    public boolean isPlaying() {
        Player2 player = getCurrentPlayer();
        return player != null && player.isPlaying();
    }

    /**
     * Change video quality.
     *
     * @param resolution requested resolution.
     */
    public void changeQuality(Resolution resolution) {
        DebugLog.debug(TAG, "changeQuality: " + (resolution != null ? resolution.getLabel() : "null"));
        // A player that accepts the resolution in place needs nothing more.
        Player2 player = getCurrentPlayer();
        // A player that cannot switch quality in place is rebuilt. The current position is kept
        // as the resume point, the player is released, the descriptor is swapped, and all players
        // are created again. The released player reports END at once, while the new players are
        // still to come.
        if (player != null && !player.selectQuality(resolution)) {
            // BUFFERING goes through the internal listener, so the caller receives it with session
            // and track info.
            internalEventListener.onEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.BUFFERING, player), 0, 0, false);
            qualityChangePending = true;
            // State is set to CREATING before the release, so the END the release reports is
            // absorbed by the pending rebuild, and onCreated counts the new reports.
            state = PlayerState.CREATING;
            player = getCurrentPlayer();
            if (player != null) {
                playbackItems
                        .get(currentIndex)
                        .seekTo(player.getPosition());
                releaseCurrent(false);
            }

            playbackItems
                    .get(currentIndex)
                    .setDescriptor(resolution);

            // The count starts over, so onCreated resumes playback only when the rebuilt list has
            // fully reported again.
            createdCount = 0;
            createPlayers();
        }
    }

    /**
     * Returns the label of the current player's resolution, or an empty string when there is no
     * player.
     */
    private String getSourceId() {
        Player2 player = getCurrentPlayer();
        if (player != null)
            return player.getResolution().getLabel();
        return "";
    }

    public void selectTrack(Resolution resolution) {
        Player2 player = getCurrentPlayer();
        if (player != null)
            player.selectAudioTrack(resolution);
    }

    /**
     * IDLE is reported when there is no current player, for example before creation or after a
     * full release.
     */
    public Player2.PlayerState getPlayerState() {
        if (getCurrentPlayer() != null)
            return getCurrentPlayer().getState();
        return Player2.PlayerState.IDLE;
    }

    /**
     * Lists the nonzero durations of the non-group items from the current index on, with a leading
     * 0 when index 0 is a group. [G1, main 30000, G2, main 60000] at index 0 gives [0, 30000,
     * 60000].
     */
    public List<Long> getWatchPoints() {
        List<Long> points = new ArrayList<>();

        if (playbackItems != null && !playbackItems.isEmpty()) {
            if (currentIndex == 0)
                if (playbackItems.get(0).getSession().isGroup()) points.add(0l);

            for (int i = currentIndex; i < playbackItems.size(); i++) {
                SourceLoader target = playbackItems.get(i);

                if (target.getSession().isGroup()) continue;
                if (target.getDuration() == 0) continue;

                points.add(target.getDuration());
            }
        }

        return points;
    }

    /**
     * Returns true when the current item was released for passing its duration, or while a rebuild
     * is pending. Play time is credited before the percent check, and both run before the advance
     * check, so the final poll of an item still counts.
     */
    public boolean advanceIfNeeded() {
        if (qualityChangePending)
            return true;

        accumulatePlayTime();

        checkWatchedPercent(false);

        return advanceWhenFinished();
    }

    /**
     * Each call credits a fixed 500 ms for a non-group item; no elapsed time is measured.
     */
    private void accumulatePlayTime() {
        AdContainer item = getItemForPlayer(getCurrentPlayer());
        if (item != null && !item.isGroup())
            elapsedMs += 500;
    }

    /**
     * The surface is detached first. The release flag is true for a group item or a full release.
     * In a full release, other players still in IDLE are released, the current player is skipped
     * because it is already released, which also covers linked items that share it, and the list
     * is cleared.
     */
    private void releaseCurrent(boolean full) {
        Player2 player = getCurrentPlayer();
        if (player != null) {
            player.setSurface(null);
            AdContainer itm = getItemForPlayer(player);
            if (full && getPlayerState() != Player2.PlayerState.END)
                endPending = true;
            player.release(itm.isGroup() || full);
        }

        if (full) {
            for (SourceLoader sl : playbackItems) {
                Player2 p = sl.getPlayer();
                if (p == null) continue;
                if (p == player) continue;
                if (p.getState() == Player2.PlayerState.IDLE)
                    p.release(true);
            }

            playbackItems.clear();
        }
    }

    /**
     * Fires WATCHED_PERCENT once per index and then removes it. During playback, the loop stops at
     * the first index not yet reached, and nothing fires while the duration is 0. At the end, only
     * 100 fires.
     */
    private void checkWatchedPercent(boolean end) {
        Player2 player = getCurrentPlayer();
        AdContainer item = getItemForPlayer(player);
        if (player == null || item == null) return;
        List<Integer> indexes = item.getIndexes();
        if (indexes == null) return;

        long duration = 0;
        long position = 0;

        // The percent is 100 * position / duration: 5000 against a duration of 20000 gives 25,
        // which fires every index up to 25.
        if (!end) {
            duration = player.getDuration();
            position = player.getPosition();
        }

        Iterator<Integer> iterator = indexes.iterator();
        while (iterator.hasNext()) {
            Integer index = iterator.next();
            if ((!end && duration > 0 && 100 * position / duration >= index) || (end && index == 100)) {
                InteractiveAd ad = null;
                // The interactive ad is attached only for AdGroup items; other items send null.
                if (item instanceof AdGroup)
                    ad = ((AdGroup) item).getInteractiveAd();
                PlaybackEvent event = new PlaybackEvent(PlaybackEvent.PlaybackEventType.WATCHED_PERCENT, player);
                internalEventListener.onEvent(event, index, 0, ad);

                iterator.remove();
            } else if (!end)
                break;
        }
    }

    /**
     * An item counts as finished once the position reaches its nonzero duration. With duration
     * 30000 and position 31500, the 1500 ms overshoot is stored as the start of the next non-group
     * item; at 30500 nothing is carried.
     */
    private boolean advanceWhenFinished() {
        if (playbackItems == null ||
                currentIndex >= playbackItems.size())
            return false;

        SourceLoader item = playbackItems.get(currentIndex);
        if (item == null || item.getPlayer() == null)
            return false;
        long adjustedPosition = item
                .getPlayer()
                .getPosition();

        if (item != null &&
                item.getDuration() != 0 &&
                adjustedPosition >= item.getDuration()) {

            if (item.getSession() != null && !item.getSession().isGroup()) {
                // Only a content item drops later items that its position already covers.
                dropPassedItems();
            }

            // An overshoot of more than 1000 ms carries the position over as the seek
            // start of the next non-group item.
            if (adjustedPosition - item.getDuration() > 1000) {
                for (int i = currentIndex + 1; i < playbackItems.size(); i++) {
                    SourceLoader it = playbackItems.get(i);
                    if (it.getSession() == null) continue;
                    if (it.getSession().isGroup()) continue;

                    it.seekTo(adjustedPosition);
                    break;
                }
            }
            // The END reported by the released player then advances the list through
            // internalPlayerListener.
            releaseCurrent(false);
            return true;
        }
        return false;
    }

    /**
     * An empty item shows SHOW_SWIRLY with its EmptyAdList ad, is skipped by moving the index on,
     * and the next item is initialised without playing. Any other item is initialised to play when
     * prepared. The surface is set last, once the final current item is known.
     */
    private void playCurrentItem() {
        DebugLog.debug(TAG, "playCurrentItem");

        SourceLoader playbackItem = playbackItems.get(currentIndex);

        if (playbackItem != null &&
                playbackItem.getSession() != null &&
                playbackItem.getSession().isEmpty()) {
            DebugLog.debug(TAG, "playCurrentItem - swirly");
            internalEventListener.onEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.SHOW_SWIRLY, null),
                    0,
                    0,
                    ((EmptyAdList) playbackItem.getSession()).getAd());

            currentIndex++;
            swirlyPending = true;

            initInternal(false, false);
        } else {
            DebugLog.wtf(TAG, "playCurrentItem --?");
            initInternal(true, false);
        }

        setSurface(surface);
    }

    /**
     * Called from END handling when the current item is not the last one.
     */
    private void nextItem() {
        currentIndex++;
        playCurrentItem();
    }

    /**
     * The iterator first passes over entries 0 through currentIndex, then removes later non-group
     * items with a nonzero duration at or below the current position. At 45000 ms, a later 30000
     * ms item is removed and a 60000 ms item stays.
     */
    private void dropPassedItems() {
        long position = playbackItems
                .get(currentIndex)
                .getPlayer()
                .getPosition();

        Iterator<SourceLoader> iterator = playbackItems.iterator();
        for (int i = 0; i <= currentIndex; i++) {
            if (iterator.hasNext())
                iterator.next();
        }

        while (iterator.hasNext()) {
            SourceLoader next = iterator.next();
            // Later non-group items are removed when their nonzero duration is already covered by
            // the current position.
            if (next.getSession().isGroup() ||
                    next.getDuration() == 0 ||
                    next.getDuration() > position)
                continue;
            iterator.remove();
        }
    }

    /**
     * Linked items return the player they share with an earlier item.
     */
    private Player2 getCurrentPlayer() {
        if (playbackItems != null &&
                playbackItems.size() > currentIndex)
            return playbackItems
                    .get(currentIndex)
                    .getPlayer();
        return null;
    }

    /**
     * Returns the session of the first item holding this player. For a shared player, that is the
     * earliest linked item, which may not be the current one.
     */
    private AdContainer getItemForPlayer(Player2 player) {
        for (SourceLoader sl : playbackItems) {
            if (player != null && player.equals(sl.getPlayer()))
                return sl.getSession();
        }

        return null;
    }

    /**
     * Adds getStartOffset2 for each item from the matching group up to the first non-group item; a
     * non-group argument gives 0.
     */
    private long getGroupStartOffset(AdGroup group) {
        if (!group.isGroup()) return 0;

        long start = 0;

        boolean match = false;
        for (int i = 0; i < playbackItems.size(); i++) {
            if (playbackItems.get(i).getSession().equals(group)) match = true;
            if (match) {
                if (!playbackItems.get(i).getSession().isGroup()) break;
                start += ((AdGroup) playbackItems.get(i).getSession()).getStartOffset2();
            }
        }

        return start;
    }

    /**
     * Counts consecutive group items, resetting at each non-group item, and returns the count of
     * the run holding the target. For target G3 in [G1, G2, main, G3], the count resets at main
     * and returns 1. A non-group target gives 0.
     */
    private int countRunLength(AdContainer target) {

        if (target.isGroup()) {
            int inclusive = 0;

            int result = 0;

            for (int i = 0; i < playbackItems.size(); i++) {
                if (playbackItems.get(i).getSession().equals(target))
                    inclusive = 1;

                if (playbackItems.get(i).getSession().isGroup()) {
                    result++;
                } else {
                    if (inclusive == 1) return result;
                    result = 0;
                }
            }

            if (inclusive == 1) return result;
            return 0;
        }

        return 0;
    }

    /**
     * Counts group items since the last non-group item, up to and including the target. For G3 in
     * [G1, main, G2, G3], the count is 1, then 0, then 1, and the match returns 2.
     */
    private int findPlaceInRun(AdContainer target) {
        if (target.isGroup()) {
            int result = 0;
            for (int i = 0; i < playbackItems.size(); i++) {
                if (playbackItems.get(i).getSession().equals(target)) {
                    result++;
                    return result;
                }

                if (playbackItems.get(i).getSession().isGroup()) {
                    result++;
                } else {
                    result = 0;
                }
            }
        }

        return 0;
    }

    /**
     * Returns null when there is no current player; the position and the played time are cast to
     * int.
     */
    private PlayerEvent.TrackInfo getPlaybackInfo() {
        PlayerEvent.TrackInfo trackInfo = null;
        Player2 player = getCurrentPlayer();

        if (player != null) {
            int position = (int) player.getPosition();

            int quantizedTimeFromStart = toHoursCeil(player.getDuration(), position);
            String id = getSourceId();

            trackInfo = new PlayerEvent.TrackInfo(position,
                    (int) elapsedMs,
                    quantizedTimeFromStart,
                    id);
        }

        return trackInfo;
    }

    /**
     * Reports the time credited by advanceIfNeeded, not time measured from the player.
     */
    public int getPlayedMs() {
        return (int) elapsedMs;
    }

    /**
     * Computes the remaining time, duration minus position, rounded up to whole hours after
     * truncating to whole minutes. 5400000 ms at position 0 gives 90 minutes, 1.5 hours, so 2 is
     * returned.
     */
    private int toHoursCeil(long millis, int position) {
        long seconds = (millis - position) / 1000;
        long minutes = seconds / 60;
        double hours = minutes / 60.0;

        return (int) Math.ceil(hours);
    }

    public void setAutoStartDisabled(boolean disableAutoStart) {
        this.autoStartDisabled = disableAutoStart;
    }

    /**
     * True when any group item in the list has session type 3; non-group items are not checked.
     */
    public boolean isLive() {
        for (SourceLoader sl : playbackItems) {
            if (!sl.getSession().isGroup()) continue;

            if (sl.getSession().getType() == 3)
                return true;
        }

        return false;
    }
}
