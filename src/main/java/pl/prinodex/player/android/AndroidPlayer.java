/*
 * Adapts an Android MediaPlayer to the Player2 interface: most control calls go to a
 * PlayerCallback, and the on* callbacks drive the MediaPlayer itself. The callback is attached by
 * onPlayerCreated and dropped by release(true). While it is null the player counts as detached,
 * and most methods return early or return zero or false. setPlayWhenReady must run before prepare,
 * because it creates the MediaPlayer that prepare resets, points at the callback's playback URL
 * and prepares asynchronously. The MediaPlayer listener fields turn buffering, info, completion
 * and error callbacks into PlaybackEvent or PlayerError messages, and they route some I/O errors
 * and early completions into a restart.
 */
package pl.prinodex.player.android;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceView;

import java.io.IOException;

import pl.prinodex.ads.model.Endpoints;
import pl.prinodex.ads.model.NamedValue;
import pl.prinodex.ads.provider.StringPairListener;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.commonutils.AppLog;
import pl.prinodex.hls.proxy.Player2;
import pl.prinodex.hls.proxy.PlayerCallback;
import pl.prinodex.hls.proxy.PlayerError;
import pl.prinodex.hls.proxy.PlaybackEvent;
import pl.prinodex.hls.proxy.PlaybackEvent.PlaybackEventType;
import pl.prinodex.report.StatsManager;

final class AndroidPlayer implements Player2, Player2.Listener {
    /**
     * A made-up "what" code that handleRestartError accepts along with MEDIA_ERROR_UNKNOWN when
     * extra is MEDIA_ERROR_IO. isNearEnd raises it when playback completes early.
     */
    private final static int RESTART_CODE = 805;

    private MediaPlayer player;
    private pl.prinodex.ads.provider.Provider drmManager;
    private PlayerCallback listener;
    
    /**
     * Duration and position in milliseconds, cached by getDuration and getPosition only when the
     * proxy is not running. isNearEnd reads these cached values.
     */
    private int duration;
    private int position;
    private Resolution quality;

    /**
     * Ensures BEGIN_DRM and FIRST_FRAME_PLAYED fire once per preparation. It is reset by prepare,
     * onStop, onEnd and on completion near the end.
     */
    private boolean drmStarted = false;
    private long bufferedPosition = 0;
    /**
     * Holds DRM info that arrived from the provider while no callback was attached. The first
     * rendered frame sends it.
     */
    private NamedValue pendingDrmInfo;
    /**
     * When true, pause() pauses the MediaPlayer here. When false, pause() delegates to the
     * callback.
     */
    private boolean pausesLocally = false;

    /**
     * No callback is attached yet, so the player starts detached until onPlayerCreated runs.
     */
    AndroidPlayer(boolean pausesLocally, pl.prinodex.ads.provider.Provider drmManager) {
        AppLog.info(getClass(), "Creating Android player");
        this.pausesLocally = pausesLocally;
        this.drmManager = drmManager;
        if (this.drmManager != null) {
            // Provider pairs arrive in drmCallback, which sends BEGIN_DRM at once or stores the
            // pair for later.
            this.drmManager.setListener(drmCallback);
        }
    }

    @Override
    public void setPlayWhenReady(final boolean enabled) {
        final boolean[] created = {false};
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Here "this" is the Runnable, the same monitor the caller waits on below, so
                // notifyAll wakes that wait.
                synchronized (this) {
                    if (player != null) {
                        player.release();
                    }
                    player = new MediaPlayer();
                    if(!isDetached()){
                        listener.setPlayWhenReady(enabled);
                    }
                    created[0] = true;
                    this.notifyAll();
                }
            }
        };
        new Thread(runnable).start();
        // Block until the worker thread has created the MediaPlayer.
        synchronized (runnable) {
            try {
                // The loop re-checks the flag so that a spurious wakeup does not return before the
                // player exists.
                while (!created[0]) {
                    runnable.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void onAttach() {
        if (isDetached())
            return;

        listener.onAttach();
    }

    @Override
    public void onDetach() {
        if (isDetached())
            return;

        listener.onDetach();
    }


    @Override
    public void pause() {
        // In local mode the MediaPlayer is paused only when the callback reports it ready. The
        // callback is then told both the new state and to pause its own playback.
        if (pausesLocally) {
            if ((player != null) && listener.isReady(true)) {
                if (player.isPlaying()) {
                    player.pause();
                }
                if (listener != null) {
                    listener.setState(PlayerState.PAUSED);
                    listener.pausePlayback();
                }
            }
        } else {
            if (listener != null) {
                listener.pause();
            }
        }
    }

    @Override
    public void restart() {
        if (isDetached())
            return;

        listener.restart();
    }

    @Override
    public void end() {
        if (isDetached())
            return;

        listener.end();
    }

    @Override
    public void setMuted(boolean mute) {
        if (isDetached())
            return;

        listener.setMuted(mute);
    }

    @Override
    public void seek(long milliseconds, boolean reverse, boolean muteSound) {
        if (isDetached())
            return;

        listener.seek(milliseconds, reverse, muteSound);
        // A seek with muteSound set produces no SEEK event.
        if (!muteSound) {
        	listener.sendEvent(new PlaybackEvent(PlaybackEventType.SEEK, this));
            
        }
    }

    @Override
    public void setSurface(SurfaceView view) {
        if (isDetached())
            return;

        listener.setSurface(view);
    }

    @Override
    public long getDuration() {
        if (isDetached())
            return 0;

        if (player != null && listener.isReady(true)) {

            // While the proxy runs, its duration wins and the cached field is left unchanged,
            // which isNearEnd then relies on.
            if (isProxyRunning()) {
                return listener.getDuration();
            }

            duration = player.getDuration();
            return duration;
        } else {
            return 0;
        }
    }

    @Override
    public long getPosition() {
        if (isDetached())
            return 0;

        if (player != null && listener.isReady(true)) {

            // Same proxy rule as getDuration: the cached position updates only when the
            // MediaPlayer answers.
            if (isProxyRunning()) {
                return listener.getPosition();
            }

            position = player.getCurrentPosition();
            return position;
        } else {
            return 0;
        }
    }

    @Override
    public long getCurrentTime() {
        if (isDetached())
            return 0;

        return listener.getCurrentTime();
    }

    @Override
    public long getBufferedPosition() {
        return bufferedPosition;
    }

    @Override
    public PlayerState getState() {
        return listener != null ? listener.getState() : PlayerState.END;
    }

    @Override
    public boolean isLive() {
        if (isDetached())
            return false;

        return listener.isLive();
    }

    @Override
    public boolean isPlaying() {
        return (player != null && player.isPlaying());
    }

    @Override
    public boolean isProxyRunning() {
        if (isDetached())
            return false;

        return listener.isProxyRunning();
    }

    @Override
    public boolean isMuted() {
        if (isDetached())
            return false;

        return listener.isMuted();
    }

    @Override
    public void stop() {
        if (isDetached())
            return;

        listener.stop();
    }

    @Override
    public void pausePlayback() {
        if (isDetached())
            return;

        listener.pausePlayback();
    }

    @Override
    public boolean selectQuality(Resolution resolution) {
        this.quality = resolution;
        if (!isDetached()) {
            listener.sendEvent(new PlaybackEvent(PlaybackEventType.CHANGE_QUALITY, this), new Endpoints(resolution, null));
        }
        // Always reports false; the change goes out only as a CHANGE_QUALITY event carrying the
        // resolution.
        return false;
    }

    @Override
    public Resolution getResolution() {
        return quality != null ? quality : new Resolution("");
    }

    @Override
    public void prepare() {
        drmStarted = false;
        if (!isDetached()) {
            listener.setVolumeControl();
        }
        try {
            player.reset();
            player.setDataSource(listener.getContext(), Uri.parse(listener.getPlaybackUrl()));
            listener.setState(PlayerState.INITIALIZED);
            listener.sendEvent(new PlaybackEvent(PlaybackEventType.QUALITIES_AVAILABLE, this));
        } catch (IOException e) {
            e.printStackTrace();
            // A bad URL or I/O failure is reported as an internal error, not sent through
            // handleRestartError, and preparation stops.
            listener.sendEvent(new PlayerError(PlayerError.ErrorCode.ANDROID_INTERNAL_ERROR, this), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, null);
            return;
        }
        if (!isDetached()) {
            listener.requestAudioFocus();
            listener.setState(PlayerState.PREPARING);
        }
        // The listeners are attached before prepareAsync so that onPrepared and any early errors
        // or info reach them.
        player.setOnBufferingUpdateListener(bufferingListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setOnInfoListener(infoListener);
        player.setOnPreparedListener(preparedListener);
        player.setOnSeekCompleteListener(seekCompleteListener);
        player.setOnVideoSizeChangedListener(videoSizeListener);
        try {
            // Preparation completes asynchronously; preparedListener then moves the state to
            // PREPARED.
            player.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlay() {
        if (isDetached())
            return;

        if (player != null && listener.isReady(true)) {
            player.start();
            listener.setState(PlayerState.STARTED);
        }
    }

    @Override
    public void onResume() {
        if (isDetached())
            return;

        // The state becomes PREPARED before onPlay so the callback can report ready, which lets
        // start() run.
        listener.setState(PlayerState.PREPARED);
        onPlay();
    }

    @Override
    public void onPause() {
        if (isDetached())
            return;

        if (player != null && (listener.isReady(true))) {
            if (player.isPlaying()) {
                player.pause();
            }
            listener.setState(PlayerState.PAUSED);
        }
    }

    @Override
    public void onStop() {
        if (isDetached())
            return;

        drmStarted = false;
        if (player != null && listener.isReady(true)) {
            listener.sendEvent(new PlaybackEvent(PlaybackEventType.STOP, this));
            player.stop();
            listener.setState(PlayerState.STOPPED);
        }
    }

    @Override
    public void onEnd() {
        if (isDetached())
            return;

        // Restarts the same stream from scratch: reset, set the URL again and prepare
        // asynchronously. If any step throws, the player is released and rebuilt through
        // setPlayWhenReady, with the live flag as the play-when-ready value.
        drmStarted = false;
        listener.setState(PlayerState.IDLE);
        if (player != null) {
            player.reset();
            try {
                player.setDataSource(listener.getContext(), Uri.parse(listener.getPlaybackUrl()));
                listener.setState(PlayerState.INITIALIZED);
                listener.sendEvent(new PlaybackEvent(PlaybackEventType.QUALITIES_AVAILABLE, this));
                listener.setState(PlayerState.PREPARING);
                player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                player.reset();
                player.release();
                player = null;
                setPlayWhenReady(listener.isLive());
            }
        } else {
            setPlayWhenReady(listener.isLive());
        }
    }
    
    @Override
    public void release(boolean fin) {
        if (player != null) {
            player.reset();
            if (fin) {
                player.release();
                player = null;
            }
        }
        // isMuted reads the callback, so this check runs before the callback is set to null below.
        if (isMuted()) {
            listener.stop();
        }
        if (fin) {
            listener.release();
        }
        // The state moves to END unless it is IDLE, and this happens before the callback is
        // dropped so the callback still receives it.
        if (listener.getState() != PlayerState.IDLE) {
            listener.setState(PlayerState.END);
        }
        if (fin) {
            listener = null;
        }
    }

    @Override
    public void onSeek(long milliseconds) {
        if (player != null && (listener.isReady(true))) {
            // Positions past Integer.MAX_VALUE milliseconds (about 24.8 days) do not fit this int
            // cast.
            player.seekTo((int) milliseconds);
        }
    }

    @Override
    public void onSurfaceChanged(SurfaceView holder) {
        if (player != null) {
            if (holder != null) {
                if (listener.isReady(false)) {
                    // An invalid surface is passed as null, which detaches the display instead of
                    // binding a dead surface.
                    player.setDisplay(holder.getHolder().getSurface().isValid() ? holder.getHolder() : null);
                }
            } else if (getState() != PlayerState.END) {
                player.setDisplay(null);
            }
        }
    }

    @Override
    public void onPlayerCreated(PlayerCallback listener) {
        this.listener = listener;
        this.listener.setState(PlayerState.IDLE);
    }

    /**
     * Converts the buffered percentage into milliseconds and keeps it within 0 to the duration.
     * Example: 40 percent of 120000 ms gives 48000 ms.
     */
    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            long dp = getDuration();

            bufferedPosition = (percent * dp) / 100;

            if (bufferedPosition < 0) {
                bufferedPosition = 0;
            } else if (bufferedPosition > dp) {
                bufferedPosition = dp;
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (isNearEnd()) {
                drmStarted = false;
                try {
                    listener.setState(PlayerState.COMPLETED);
                    listener.sendEvent(new PlaybackEvent(PlaybackEventType.PLAYBACK_COMPLETED, AndroidPlayer.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (handleRestartError(what, extra)) {
                return true;
            }

            listener.sendEvent(new PlayerError(PlayerError.ErrorCode.ANDROID_INTERNAL_ERROR, AndroidPlayer.this), what, extra, null);
            return false;
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                if (!isDetached()) {
                    listener.sendEvent(new PlaybackEvent(PlaybackEventType.BUFFERING, AndroidPlayer.this), 0);
                }
                return false;
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                if (!isDetached()) {
                    listener.sendEvent(new PlaybackEvent(PlaybackEventType.BUFFERING, AndroidPlayer.this), 100);
                }
                return false;
            } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && drmStarted == false) {
                drmStarted = true;
                if (drmManager == null || pendingDrmInfo != null) {
                    String sessionId = StatsManager.getInstance().getSessionId();
                    String accessToken = StatsManager.getInstance().getAccessTokenValue();
                    if (!isDetached()) {
                        listener.sendEvent(new PlaybackEvent(PlaybackEventType.BEGIN_DRM, AndroidPlayer.this),
                                pendingDrmInfo != null ? pendingDrmInfo : new NamedValue(sessionId, accessToken));
                    }
                }
                if (!isDetached()) {
                    listener.sendEvent(new PlaybackEvent(PlaybackEventType.FIRST_FRAME_PLAYED, AndroidPlayer.this));
                }
                return false;
            } else if (handleRestartError(what, extra)) {
                return true;
            }

            if (!isDetached()) {
                listener.sendEvent(new PlaybackEvent(PlaybackEventType.MEDIA_PLAYER_INFO, AndroidPlayer.this), what, extra, null);
            }

            return false;
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            listener.setState(PlayerState.PREPARED);
        }
    };

    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            listener.sendEvent(new PlaybackEvent(PlaybackEventType.SEEK_COMPLETED, AndroidPlayer.this));
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            listener.sendEvent(new PlaybackEvent(PlaybackEventType.VIDEO_SIZE_CHANGED, AndroidPlayer.this), width, height, null);
        }
    };

    private boolean isNearEnd() {
        // Compares whole seconds against a 10-second margin. Example: duration 600000 ms gives 600
        // s; position 580000 ms gives 580 s, which is below 590, so a restart is raised and false
        // is returned. A position of 595 s returns true.
        final int durationSeconds = duration / 1000;
        final int positionSeconds = position / 1000;
        final int marginSeconds = 10;
        if (positionSeconds < durationSeconds - marginSeconds) {
            // Playback stopped more than 10 seconds before the end: treat it as a restartable error.
            handleRestartError(RESTART_CODE, MediaPlayer.MEDIA_ERROR_IO);
            return false;
        }
        return true;
    }

    private boolean handleRestartError(int what, int extra) {
        // Accepts an I/O extra with either an unknown "what" or RESTART_CODE. It reports RESTART
        // with the current MediaPlayer position (0 without a player), ends playback through the
        // callback, and returns true so that callers stop further handling.
        if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO) || (what == RESTART_CODE && extra == MediaPlayer.MEDIA_ERROR_IO)) {
            if (!isDetached()) {
                listener.sendEvent(new PlaybackEvent(PlaybackEventType.RESTART, this), player != null ? player.getCurrentPosition() : 0);
            }

            // end() does nothing when detached, but true is still returned.
            end();
            return true;
        }
        return false;
    }

    private boolean isDetached() {
        // The callback is null before onPlayerCreated and after release(true).
        return listener == null;
    }

    private StringPairListener drmCallback = new StringPairListener() {
        @Override
        public void onPair(String first, String second) {
            if (listener != null) {
                listener.sendEvent(new PlaybackEvent(PlaybackEventType.BEGIN_DRM, AndroidPlayer.this), new NamedValue(first, second));
            } else {
                // No listener attached yet; keep the info until the first frame is rendered.
                pendingDrmInfo = new NamedValue(first, second);
            }
        }
    };

	@Override
	public boolean setFallbackResolution(Resolution r) {
		return false;
	}

    @Override
    public void play() {
        if (isDetached())
            return;

        listener.play();
    }

    @Override
    public void resume() {
        if (isDetached())
            return;

        listener.resume();
    }

    @Override
    public void replay() {
        if (isDetached())
            return;

        listener.replay();
    }

    @Override
    public void setPaused(boolean paused) {
        if (isDetached())
            return;

        listener.setPaused(paused);
    }

    @Override
    public boolean getPlayWhenReady() {
        return !isDetached() && listener.getPlayWhenReady();
    }

    @Override
    public long getBufferedDuration() {
        // The buffered stretch ahead of the playhead.
        return Math.max(0, bufferedPosition - getPosition());
    }

    @Override
    public boolean isPrepared() {
        return player != null && !isDetached() && listener.isReady(true);
    }

    @Override
    public void stopProxy() {
        if (isDetached())
            return;

        listener.stopProxy();
    }

    @Override
    public boolean setSourceResolution(Resolution resolution) {
        return !isDetached() && listener.setSourceResolution(resolution);
    }

    @Override
    public boolean selectAudioTrack(Resolution track) {
        // The platform player plays the stream's default audio only.
        return false;
    }

    @Override
    public void onVolumeControl() {
        if (isDetached())
            return;

        listener.setVolumeControl();
        if (player != null) {
            float volume = listener.isMuted() ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    @Override
    public void onPausedChanged(boolean paused) {
        if (paused)
            onPause();
        else
            onResume();
    }
}
