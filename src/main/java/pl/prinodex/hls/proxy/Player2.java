package pl.prinodex.hls.proxy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.SurfaceView;

import pl.prinodex.ads.breaks.AdContainer;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.player.android.PlayerProvider;

/**
 * Public control surface of a player; commands may run asynchronously on a player thread.
 */
public interface Player2 {

    void setMuted(boolean muted);

    void play();

    void pause();

    void resume();

    void stop();

    void end();

    void setPaused(boolean paused);

    void seek(long position, boolean accurate, boolean allowDynamic);

    void setSurface(SurfaceView view);

    long getDuration();

    long getPosition();

    long getCurrentTime();

    long getBufferedDuration();

    PlayerState getState();

    boolean isMuted();

    boolean isPrepared();

    boolean isLive();

    boolean isProxyRunning();

    void stopProxy();

    void pausePlayback();

    boolean setSourceResolution(Resolution resolution);

    boolean setFallbackResolution(Resolution fallbackResolution);

    @NonNull
    Resolution getResolution();

    /**
     * Opens the source on the player thread; with playWhenReady the owner starts playback once the
     * state reaches PREPARED (see getPlayWhenReady).
     */
    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    /** Plays the finished item again from the start. */
    void replay();

    /** Opens the source again after an error, keeping the settings. */
    void restart();

    long getBufferedPosition();

    boolean isPlaying();

    /**
     * Returns false when the player cannot switch in place; the owner then rebuilds the player
     * with the new quality.
     */
    boolean selectQuality(Resolution quality);

    boolean selectAudioTrack(Resolution track);

    /**
     * @param full also drops the callback, so the player is done for good
     */
    void release(boolean full);

    /** The player's view was attached to / detached from its window. */
    void onAttach();

    void onDetach();

    /**
     * isReady treats IDLE, COMPLETED, END and ERROR as never ready.
     */
    enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        COMPLETED,
        END,
        ERROR,
        RESTART
    }

    /**
     * Receives PlaybackEvent instances from PlayerImpl.sendEvent.
     */
    interface EventListener {

        void onEvent(PlaybackEvent event, int arg1, int arg2, Object extra);
    }

    /**
     * Receives PlayerError instances from PlayerImpl.sendEvent.
     */
    interface ItemEventListener {

        void onError(PlayerError error, int arg1, int arg2, Object extra);
    }

    /**
     * The ItemEventListener under the name the controllers and the player manager use.
     */
    interface ErrorListener extends ItemEventListener {
    }

    /**
     * Quality and audio language remembered between playbacks; the selection policy says how the
     * remembered quality is matched against the stream's qualities.
     */
    interface QualityListener {

        void setQuality(String quality);

        String getQuality();

        Resolution.SelectionPolicy getSelectionPolicy();

        String getLanguage();

        void setLanguage(String language);
    }

    /**
     * Told when the quality or the audio track changes; gives the quality to start with.
     */
    interface TrackListener {

        void onTrackChanged(String quality);

        void onAudioChanged(String audio);

        String getDefaultTrack();
    }

    /**
     * Start quality, maximum quality and selection policy of a played item.
     */
    interface MediaItem {

        String getResolution();

        String getMaxResolution();

        Resolution.SelectionPolicy getPlaybackOptions();
    }

    /**
     * Advert settings handed to the player.
     */
    class AdConfig {
    }

    interface Listener {

        void onPlay();

        void onPause();

        void onResume();

        void onStop();

        void onEnd();

        void onSeek(long position);

        void onSurfaceChanged(SurfaceView view);

        void onVolumeControl();

        void onPausedChanged(boolean paused);

        void onPlayerCreated(PlayerCallback player);

        /** Opens the source (posted by setPlayWhenReady). */
        void prepare();
    }

    class PlayerFactory {

        PlayerFactory() {
        }

        /**
         * Returns before the player exists; the result arrives through playerCreationListener,
         * usually from a background thread.
         */
        void createPlayer(PlayerProvider provider, Context context, AdContainer adContainer, Resolution source, Resolution.SelectionPolicy sourceType, Resolution fallbackSource, String userAgent, CreationListener playerCreationListener, StateListener stateListener, ItemEventListener itemEventListener, EventListener eventListener) {
            PlayerImpl.PlayerCreator playerCreator = new PlayerImpl.PlayerCreator();
            playerCreator.createPlayer(provider, context, adContainer, source, sourceType, fallbackSource, userAgent, playerCreationListener, stateListener, itemEventListener, eventListener);
        }

        /**
         * At most one of these is called per createPlayer request. Early validation errors call
         * onError on the caller's thread. If the provider's player is not also a Listener, neither
         * is called.
         */
        interface CreationListener {

            void onCreated(Player2 player);

            void onError(Exception error);
        }
    }

    interface StateListener {

        void onStateChanged(PlayerState state, AdContainer container);
    }

    interface MediaSourceInfo {

        String getUrl();

        void setUrl(String url);

        String getUserAgent();

        void setUserAgent(String userAgent);

        Resolution.SelectionPolicy getSelectionPolicy();
    }
}
