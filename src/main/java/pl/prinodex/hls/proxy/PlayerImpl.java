/*
 * Wraps a player backend that implements Player2.Listener. Public control calls post numbered
 * messages to a dedicated looper thread, which forwards each one to the backend, while sendEvent
 * posts playback events and errors to a second looper thread that hands them to the event and
 * error listeners. PlayerCreator builds the wrapper on a background thread after resolving and
 * probing the stream URL, and reports success only once both loopers have created their handlers.
 * For HLS sources a local HlsProxy runs; the playback URL is rewritten to point at it, and
 * duration, position and live seeks are computed from the proxy's live-window dates.
 */
package pl.prinodex.hls.proxy;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.SurfaceView;

import java.util.Date;

import pl.prinodex.ads.breaks.AdContainer;
import pl.prinodex.ads.breaks.LinkedAdContainer;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.ads.stream.Stream;
import pl.prinodex.commonutils.AppLog;
import pl.prinodex.commonutils.SystemInfo;
import pl.prinodex.player.android.DrmRequestSource;
import pl.prinodex.player.android.PlayerProvider;

final class PlayerImpl implements PlayerCallback {

    /**
     * Upper bound on how long createPlayerInBackground spins waiting for loopersReady, measured
     * from creationTimeMillis, which the constructor sets.
     */
    private static final long CREATION_TIMEOUT_MS = 5000;
    /**
     * The backend that receives every command on the player thread; release() sets it to null.
     */
    private Player2.Listener player;
    /**
     * Set by whichever looper thread creates its handler second, when it finds the other handler
     * already present; the creator's wait loop polls it.
     */
    private boolean loopersReady = false;
    private Context context;
    private String url;
    private String userAgent;
    private Player2.StateListener stateListener;
    private Player2.ItemEventListener itemEventListener;
    private Player2.EventListener eventListener;
    /**
     * Starts at IDLE and changes only through setState; isReady and isPlaying read it.
     */
    private Player2.PlayerState state;
    private long creationTimeMillis;
    private boolean muted = false;
    /**
     * Set by the creator from probe.isDynamic(); it chooses between proxy-based live seeking and a
     * plain seek on the backend, and gates getCurrentTime.
     */
    private boolean live = false;
    private Thread playerThread = null;
    private Thread eventThread = null;
    /**
     * Both handlers are created on their own looper threads, so they stay null briefly after
     * construction and become null again after release().
     */
    private MessageHandler eventHandler = null;
    private MessageHandler playerHandler = null;
    /**
     * Non-null only after an HLS proxy started without an exception; getPlaybackUrl, duration,
     * position and seeking all branch on it.
     */
    private HlsProxy proxy = null;
    private Resolution source;
    /**
     * Fallback resolution given at construction; selectAudioTrack also overwrites it.
     */
    private Resolution sourceBackup;
    private Resolution.SelectionPolicy sourceType;
    /**
     * Cleared by the first play or pause message, so FIRST_PLAY is sent just once per instance.
     */
    private boolean firstPlay = true;
    private boolean playWhenReady = false;
    private HlsProxy.ErrorListener proxyErrorListener = new HlsProxy.ErrorListener() {
        @Override
        public void onError(HlsProxy.ProxyError error, Object... arguments) {
            // A proxy timeout replaces the proxy with a freshly started one; every other proxy
            // error is ignored.
            if (error == HlsProxy.ProxyError.TIMEOUT_EXCEEDED) {
                stopProxy();
                startProxy();
            }
        }
    };

    private HlsProxy.PlaylistListener proxyPlaylistListener = new HlsProxy.PlaylistListener() {

        @Override
        public void onPlaylistUpdated() {

        }
    };

    /**
     * Runs on the player thread and maps the command codes posted by the public methods to backend
     * calls: 0 volume, 1 play, 2 pause, 3 resume, 4 stop, 5 end, 6 paused flag, 7 seek, 8 surface,
     * 9 prepare.
     */
    private MessageHandler.MessageCallback playerCallback = new MessageHandler.MessageCallback() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:
                    player.onVolumeControl();
                    break;

                case 1:
                case 2:

                    // Both play and pause clear the proxy's paused flag, undoing pausePlayback()
                    // before the backend is told.
                    if (proxy != null)
                        proxy.setPaused(false);

                    if (msg.what == 1)
                        player.onPlay();
                    else
                        player.onPause();

                    // Whichever of play or pause arrives first triggers FIRST_PLAY; the backend is
                    // passed as the event's player only when it also implements Player2.
                    if (firstPlay) {

                        firstPlay = false;

                        if (player instanceof Player2) {
                            sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.FIRST_PLAY, (Player2) player));
                        } else {
                            sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.FIRST_PLAY, null));
                        }
                    }
                    break;

                case 3:

                    // Resume also clears the proxy's paused flag before the backend resumes.
                    if (proxy != null) {
                        proxy.setPaused(false);
                    }

                    player.onResume();
                    break;

                case 4:
                    player.onStop();
                    break;

                case 5:
                    player.onEnd();
                    break;

                case 6:
                    // msg.obj is the Boolean boxed by setPaused.
                    player.onPausedChanged((Boolean) msg.obj);
                    break;

                case 7:
                    // seek() packs a SeekPosition and a Boolean into an Object array; the flag
                    // becomes the forced argument of seekInternal.
                    Object[] objects = (Object[]) msg.obj;
                    MessageHandler.SeekPosition position = (MessageHandler.SeekPosition) objects[0];
                    boolean notify = (Boolean) objects[1];

                    // Live streams behind a proxy seek by moving the proxy anchor; everything else
                    // goes straight to the backend's onSeek.
                    if (isLive() && proxy != null)
                        seekInternal(position.getPosition(), notify);
                    else
                        player.onSeek(position.getPosition());

                    break;

                case 8:
                    // setSurface wraps the SurfaceView in a VideoSurfaceHolder, which is unwrapped
                    // here.
                    MessageHandler.VideoSurfaceHolder surfaceHolder = (MessageHandler.VideoSurfaceHolder) msg.obj;
                    player.onSurfaceChanged(surfaceHolder.getSurface());
                    break;

                case 9:
                    player.prepare();
                    break;
            }
        }
    };

    /**
     * Starts both looper threads before the source fields are stored. Handlers appear
     * asynchronously, so commands can only be posted once loopersReady is set, and the creator
     * waits for that.
     */
    private PlayerImpl(Player2.Listener player, Context context, String url, String userAgent, Player2.StateListener stateListener, Player2.ItemEventListener itemEventListener, Player2.EventListener eventListener, Resolution source, Resolution sourceBackup, Resolution.SelectionPolicy sourceType) {
        this.player = player;
        this.context = context;
        this.url = url;
        this.userAgent = userAgent;
        this.stateListener = stateListener;
        this.itemEventListener = itemEventListener;
        this.eventListener = eventListener;
        this.state = Player2.PlayerState.IDLE;
        // Start of the creation timeout window that the creator checks.
        this.creationTimeMillis = System.currentTimeMillis();
        startPlayerThread();
        startEventThread();
        this.source = source;
        this.sourceBackup = sourceBackup;
        this.sourceType = sourceType;
    }

    @Override
    public boolean setFallbackResolution(Resolution resolution) {
        // Does not store the value and always reports false.
        return false;
    }

    @Override
    public void setMuted(boolean muted) {

        this.muted = muted;
        // The flag is stored at once, so isMuted reflects it immediately, while the backend learns
        // of it later through message 0.
        playerHandler.sendMessage(playerHandler.obtainMessage(0));
    }

    @Override
    public void play() {
        // Like most commands, this needs playerHandler, which exists only after the player thread
        // has run and is nulled by release().
        playerHandler.sendMessage(playerHandler.obtainMessage(1));
    }

    @Override
    public void pause() {
        playerHandler.sendMessage(playerHandler.obtainMessage(2));
    }

    @Override
    public void resume() {
        playerHandler.sendMessage(playerHandler.obtainMessage(3));
    }

    @Override
    public void stop() {
        playerHandler.sendMessage(playerHandler.obtainMessage(4));
    }

    @Override
    public void end() {

        // Unlike the other commands, end() does nothing after release() because it checks the
        // handler first.
        if (playerHandler != null)
            playerHandler.sendMessage(playerHandler.obtainMessage(5));
    }

    @Override
    public void setPaused(boolean paused) {
        playerHandler.sendMessage(playerHandler.obtainMessage(6, Boolean.valueOf(paused)));
    }

    @Override
    public void seek(long position, boolean notify, boolean resume) {
        // The second argument travels with the position as the seek flag; the third is not read.
        playerHandler.sendMessage(playerHandler.obtainMessage(7, new Object[]{new MessageHandler.SeekPosition(position), Boolean.valueOf(notify)}));
    }

    @Override
    public void setSurface(SurfaceView surface) {
        playerHandler.sendMessage(playerHandler.obtainMessage(8, new MessageHandler.VideoSurfaceHolder(surface)));
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Kept for the owner, which starts playback on PREPARED; the source opens on the player
        // thread.
        this.playWhenReady = playWhenReady;
        playerHandler.sendMessage(playerHandler.obtainMessage(9));
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void replay() {
        // Replay re-posts the prepare message with playWhenReady set.
        setPlayWhenReady(true);
    }

    @Override
    public void restart() {
        // Restart only posts the end command to the backend.
        end();
    }

    @Override
    public long getBufferedPosition() {
        // The position playback would resume at: the offset inside the live window.
        return getPosition();
    }

    @Override
    public boolean isPlaying() {
        // Only STARTED counts; PAUSED, PREPARED and every other state return false.
        return state == Player2.PlayerState.STARTED;
    }

    @Override
    public boolean selectQuality(Resolution quality) {
        // The proxy serves one rendition, so a new quality needs a new player.
        setSourceResolution(quality);
        return false;
    }

    @Override
    public boolean selectAudioTrack(Resolution track) {
        // Stores the track as the fallback resolution returned by getFallbackResolution, and
        // reports false.
        sourceBackup = track;
        return false;
    }

    @Override
    public void release(boolean full) {
        // A partial release does nothing; only a full one tears down the loopers.
        if (full)
            release();
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public long getDuration() {

        try {

            // With a proxy, the duration is the seekable live window, seekableTo minus
            // liveStartDate, e.g. 61000 - 1000 = 60000 ms. Without a proxy, live streams ask the
            // backend and anything else is 0. Any exception, such as a missing date or a backend
            // that is not a Player2, also yields 0.
            if (proxy != null) {

                long startDate = proxy.liveStartDate.getTime();
                long endDate = proxy.seekableTo.getTime();
                return endDate - startDate;

            } else if (isLive()) {

                return ((Player2) player).getDuration();
            }

            return 0;

        } catch (Exception e) {

            return 0;
        }
    }

    @Override
    public long getPosition() {

        try {

            if (proxy != null) {

                long startDate = proxy.liveStartDate.getTime();
                long anchor = (proxy.anchorDate != null) ? proxy.anchorDate.getTime() : 0;

                // No anchor means playback sits at the live edge, so the position equals the
                // window length (61000 - 1000 = 60000). An anchor before the window start gives 0.
                // Otherwise the position is anchor minus start plus the proxy's timeOffset, e.g.
                // 31000 - 1000 + 500 = 30500.
                if (anchor == 0)
                    return proxy.seekableTo.getTime() - startDate;

                else if (startDate > anchor)
                    return 0;

                else
                    return (anchor - startDate) + proxy.timeOffset;

            } else if (isLive()) {

                return ((Player2) player).getPosition();
            }

            return 0;

        } catch (Exception e) {

            return 0;
        }
    }

    @Override
    public long getBufferedDuration() {
        return 0;
    }

    @Override
    public boolean isPrepared() {
        return false;
    }

    @Override
    public long getCurrentTime() {

        if (isLive()) {

            // Converts the window offset to wall-clock time as live edge minus duration plus
            // position, e.g. 100000 - 60000 + 30500 = 70500; at the live edge, position equals
            // duration and the result is liveEdge itself.
            long liveEdge = System.currentTimeMillis() - SystemInfo.getUtcOffset();
            long duration = getDuration();
            long offset = getPosition();

            Date date = new Date(liveEdge - duration + offset);
            return date.getTime();

        } else {

            return 0;
        }
    }

    @Override
    public Player2.PlayerState getState() {
        return state;
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public boolean isLive() {
        return live;
    }

    @Override
    public boolean isProxyRunning() {
        // Any existing proxy object counts as running.
        return proxy != null;
    }

    @Override
    public void stopProxy() {

        // stop(false) leaves the proxy field set, so isProxyRunning still returns true afterwards.
        if (isProxyRunning())
            proxy.stop(false);
    }

    @Override
    public void pausePlayback() {

        // Pauses only the proxy; the next play, pause or resume message clears the flag again.
        if (isProxyRunning())
            proxy.setPaused(true);
    }

    @Override
    public boolean setSourceResolution(Resolution resolution) {
        // Only stores the resolution for getSourceResolution and getResolution, and reports false.
        source = resolution;
        return false;
    }

    @NonNull
    @Override
    public Resolution getResolution() {
        // Never returns null: an unset source yields a new Resolution instead.
        return source != null ? source : new Resolution("");
    }

    @Override
    public void setState(Player2.PlayerState state) {

        // Records the state before notifying, so a listener calling getState sees the new value;
        // no container is passed.
        this.state = state;

        if (stateListener != null)
            stateListener.onStateChanged(state, null);
    }

    @Override
    public void setVolumeControl() {

        // Only an Activity can route the hardware volume keys to the music stream; other contexts
        // are ignored.
        if (context != null && context instanceof Activity)
            ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void requestAudioFocus() {

        // The request is posted to the Activity's UI thread; non-Activity contexts skip it.
        if (context instanceof Activity) {

            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {

                        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                        if (am != null) {

                            // Asks for lasting focus on the music stream without a focus-change
                            // listener; any failure is swallowed.
                            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        }

                    } catch (Throwable ignored) {

                    }
                }
            });
        }
    }

    @Override
    public void sendEvent(PlayerEvent event) {
        sendEvent(event, 0, 0, null);
    }

    @Override
    public void sendEvent(PlayerEvent event, Object extra) {
        sendEvent(event, 0, 0, extra);
    }

    @Override
    public void sendEvent(PlayerEvent event, int arg1) {
        sendEvent(event, arg1, 0, null);
    }

    @Override
    public void sendEvent(PlayerEvent event, int arg1, Object extra) {
        sendEvent(event, arg1, 0, extra);
    }

    @Override
    public void sendEvent(PlayerEvent event, int arg1, int arg2, Object extra) {

        // Events go to the event thread: a PlaybackEvent as code 201 for eventListener, a
        // PlayerError as code 200 for itemEventListener. Other event types, and calls made before
        // the event looper starts or after release(), are dropped.
        if (eventHandler != null) {

            if (event instanceof PlaybackEvent)
                eventHandler.sendMessage(eventHandler.obtainMessage(201, new ItemEventWrapper((PlaybackEvent) event, arg1, arg2, extra)));
            else if (event instanceof PlayerError)
                eventHandler.sendMessage(eventHandler.obtainMessage(200, new EventWrapper((PlayerError) event, arg1, arg2, extra)));
        }
    }

    @Override
    public MessageHandler getPlayerHandler() {
        return playerHandler;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getPlaybackUrl() {

        // Only a running proxy changes the URL; otherwise the original stream URL is returned.
        if (proxy != null)
            return rewriteUrl(url);

        return url;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public void release() {

        // Releases the handlers before dropping every reference. Afterwards only end() and
        // sendEvent check for the missing handlers, so this should run once.
        playerHandler.release();
        eventHandler.release();
        playerHandler = null;
        eventHandler = null;
        playerThread = null;
        eventThread = null;
        player = null;
        context = null;
    }

    @Override
    public boolean isReady(boolean preparing) {

        // Not ready in IDLE, COMPLETED, END or ERROR; with preparing set, INITIALIZED and
        // PREPARING also count as not ready. For example, PREPARING gives true for isReady(false)
        // and false for isReady(true).
        return !(state == Player2.PlayerState.IDLE
                || state == Player2.PlayerState.COMPLETED
                || state == Player2.PlayerState.END
                || state == Player2.PlayerState.ERROR
                || (preparing && (
                state == Player2.PlayerState.INITIALIZED
                        || state == Player2.PlayerState.PREPARING)));
    }

    @Override
    public Resolution getSourceResolution() {
        return source;
    }

    @Override
    public Resolution getFallbackResolution() {
        return sourceBackup;
    }

    @Override
    public Resolution.SelectionPolicy getSelectionPolicy() {
        return sourceType;
    }

    // points the stream url at the local proxy
    private String rewriteUrl(String url) {

        String rewritten = null;

        if (proxy != null) {

            rewritten = url.replace("http:/", "http://127.0.0.1:" + proxy.getLocalPort());
        }

        return rewritten;
    }

    private void startProxy() {

        try {

            // The user agent is set before initialize and start, and the listeners are attached
            // after the proxy has started.
            proxy = new HlsProxy();
            proxy.setUserAgent(userAgent);
            proxy.initialize();
            proxy.start();
            proxy.setErrorListener(proxyErrorListener);
            proxy.setUpdateListener(proxyPlaylistListener);

        } catch (Exception e) {

            // On any failure the proxy is dropped, so getPlaybackUrl returns the original URL.
            AppLog.error(PlayerImpl.class, String.valueOf(e));
            proxy = null;
        }
    }

    private void seekInternal(final long requestedPosition, final boolean forced) {

        // Nothing happens while the backend reports zero duration.
        if (((Player2) player).getDuration() == 0) {

            return;
        }

        if (proxy != null) {

            long epoch = proxy.liveStartDate.getTime();
            // Turns the window offset into an absolute date and clamps it to the seekable end;
            // e.g. start 1000 plus 70000 gives 71000, clamped to 61000.
            long position = epoch + requestedPosition;
            long seekableTo = proxy.seekableTo.getTime();

            if (position > seekableTo)
                position = seekableTo;

            // getPosition reads this anchor back.
            proxy.setAnchor(new Date(position));

            // Every anchored seek sends BUFFERING with arg1 0.
            sendEvent(new PlaybackEvent(PlaybackEvent.PlaybackEventType.BUFFERING, (Player2) player), 0);

            // A forced seek also ends the backend's current playback.
            if (forced)
                ((Player2) player).end();
        }
    }

    private void startPlayerThread() {

        playerThread = new Thread(new Runnable() {

            @Override
            public void run() {

                Looper.prepare();
                // The handler is bound to this thread's looper, so playerCallback runs only on
                // this thread.
                playerHandler = new MessageHandler(Looper.myLooper(), playerCallback);

                // Whichever thread finishes second sees the other handler and sets loopersReady.
                if (eventHandler != null) {
                    loopersReady = true;
                }

                Looper.loop();
            }
        });

        // The command thread gets maximum priority; the event thread keeps the default.
        playerThread.setPriority(Thread.MAX_PRIORITY);
        playerThread.start();
    }

    private void startEventThread() {

        eventThread = new Thread(new Runnable() {

            @Override
            public void run() {

                Looper.prepare();
                eventHandler = new MessageHandler(Looper.myLooper(), eventCallback);

                if (playerHandler != null) {
                    loopersReady = true;
                }

                Looper.loop();
            }
        });

        eventThread.start();
    }

    /**
     * Runs on the event thread, so listeners are called there rather than on the sender's thread;
     * a missing listener or payload skips the message.
     */
    private MessageHandler.MessageCallback eventCallback = new MessageHandler.MessageCallback() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 201:

                    ItemEventWrapper eventWrapper = (ItemEventWrapper) msg.obj;

                    if (eventListener != null && eventWrapper != null) {

                        eventListener.onEvent(eventWrapper.event, eventWrapper.arg1, eventWrapper.arg2, eventWrapper.extra);
                    }
                    break;

                case 200:

                    EventWrapper wrapper = (EventWrapper) msg.obj;

                    if (itemEventListener != null && wrapper != null) {

                        itemEventListener.onError(wrapper.error, wrapper.arg1, wrapper.arg2, wrapper.extra);
                    }
                    break;
            }
        }
    };

    static class PlayerCreator {

        void createPlayer(final PlayerProvider provider, final Context context, final AdContainer container, final Resolution source, final Resolution.SelectionPolicy sourceType, final Resolution sourceBackup, final String userAgent, final Player2.PlayerFactory.CreationListener listener, final Player2.StateListener stateListener, final Player2.ItemEventListener itemEventListener, final EventListener eventListener) {

            // Without a listener nothing can be reported, so the request is only logged.
            if (listener == null) {

                AppLog.error(PlayerImpl.class, ErrorMessages.NO_CREATION_LISTENER);
                return;
            }

            // Fails through the listener when the source's label has no channel or the channel has
            // no source.
            if (container.findChannel(source.getLabel()) == null
                    || !container.findChannel(source.getLabel()).hasSource()) {

                listener.onError(new Exception(ErrorMessages.URL_NULL));
                return;
            }

            // A null user agent fails before any thread starts.
            if (userAgent == null) {

                listener.onError(new Exception(ErrorMessages.USER_AGENT_NULL));
                return;
            }

            // The rest of the work, including URL resolution, probing and the handler wait, runs
            // off the calling thread.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    createPlayerInBackground(provider, context, container, source, sourceType, sourceBackup, userAgent, listener, stateListener, itemEventListener, eventListener);
                }
            }).start();
        }

        private void createPlayerInBackground(final PlayerProvider provider, final Context context, final AdContainer container, final Resolution source, final Resolution.SelectionPolicy sourceType, final Resolution sourceBackup, final String userAgent, final Player2.PlayerFactory.CreationListener listener, final Player2.StateListener stateListener, final Player2.ItemEventListener itemEventListener, final EventListener eventListener) {

            // Repeats the channel lookup; the channel's source is the URL unless the container is
            // a playlist.
            Stream channel = container.findChannel(source.getLabel());
            String url = channel.getSource();

            if (container.isPlaylist()) {

                LinkedAdContainer linkedAdContainer = (LinkedAdContainer) container;
                // For playlist containers the URL comes from the linked provider, given a DRM
                // request built from the channel's resolver, and it is written back to the channel
                // even when null.
                url = (String) linkedAdContainer.getLinkedProvider().provide(new DrmRequestSource(channel.getResolver()));
                channel.setUrl(url);

                if (url == null) {

                    // The provider's getKey2 text, when present, becomes the error message.
                    String message = linkedAdContainer.getLinkedProvider().getKey2();

                    if (message != null) {
                        listener.onError(new Exception(message));
                    } else {
                        listener.onError(new Exception(ErrorMessages.URL_NULL));
                    }

                    return;
                }
            }

            // The probe checks format, reachability and mode in that order and stops at the first
            // failure; the last two messages append the probe's error.
            SourceProbe probe = new SourceProbe(url, userAgent);
            SourceProbe.MediaFormat format = probe.detectFormat();

            if (format == SourceProbe.MediaFormat.UNSUPPORTED) {

                listener.onError(new Exception(ErrorMessages.UNSUPPORTED_EXTENSION));
                return;
            }

            if (!probe.isReachable()) {

                listener.onError(new Exception(ErrorMessages.URL_UNREACHABLE + " " + probe.getError()));
                return;
            }

            SourceProbe.PlaybackMode mode = probe.detectMode();

            if (mode == SourceProbe.PlaybackMode.UNSUPPORTED) {

                listener.onError(new Exception(ErrorMessages.UNSUPPORTED_MEDIA + " " + probe.getError()));
                return;
            }

            // Group containers and dynamic sources are created without automatic playback.
            boolean autoPlayback = !container.isGroup() && !probe.isDynamic();
            Player2 internalPlayer = provider.createPlayer(container.getProvider(), probe, autoPlayback);
            PlayerImpl client = null;

            // Only a backend that is also a Listener gets the PlayerImpl wrapper, and with it the
            // command loopers and the HLS proxy.
            if (internalPlayer instanceof Player2.Listener) {

                Player2.Listener infoListener = (Player2.Listener) internalPlayer;
                client = new PlayerImpl(infoListener, context, url, userAgent, stateListener, itemEventListener, eventListener, source, sourceBackup, sourceType);
                // The live flag and the proxy are set before onPlayerCreated hands the wrapper to
                // the backend.
                client.live = probe.isDynamic();

                if (probe.detectFormat() == SourceProbe.MediaFormat.HLS) {
                    client.startProxy();
                }

                infoListener.onPlayerCreated(client);
            }

            if (internalPlayer != null) {

                // When the backend is not a Listener, client stays null and the creation listener
                // receives neither onCreated nor onError.
                if (client != null) {

                    // wait until both looper threads have created their handlers
                    while (!client.loopersReady) {

                        // Busy-polls loopersReady; elapsed time counts from the wrapper's
                        // construction, so the 5000 ms also cover the proxy start.
                        long elapsed = System.currentTimeMillis() - client.creationTimeMillis;

                        if (elapsed > CREATION_TIMEOUT_MS) {

                            // After the timeout, creation still succeeds if both handlers exist by
                            // now; only a missing handler fails it.
                            if (client.eventHandler == null || client.playerHandler == null) {

                                listener.onError(new Exception(ErrorMessages.CREATION_TIMEOUT));
                                return;
                            }

                            break;
                        }
                    }

                    // The listener receives the backend itself, not the PlayerImpl wrapper.
                    listener.onCreated(internalPlayer);
                }

            } else {

                // A null backend from the provider is reported as unsupported media.
                listener.onError(new Exception(ErrorMessages.UNSUPPORTED_MEDIA));
            }
        }
    }

    /**
     * Texts passed to the creation listener's onError or written to the log.
     */
    private class ErrorMessages {

        private static final String NO_CREATION_LISTENER = "No creation listener provided. Aborting.";
        private static final String URL_NULL = "Url is null.";
        private static final String USER_AGENT_NULL = "User-Agent is null.";
        private static final String UNSUPPORTED_EXTENSION = "Media extension is unsupported.";
        private static final String URL_UNREACHABLE = "Url is unreachable.";
        private static final String UNSUPPORTED_MEDIA = "This type of media content is unsupported.";
        private static final String CREATION_TIMEOUT = "Creation timeout. Unable to create loopers.";
    }
}
