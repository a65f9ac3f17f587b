/*
 * Wraps the inner player controller from pl.prinodex.player.controller and collects playback setup
 * until start() hands it over. The setters for source, playlists, ad configuration, media item and
 * error listener only store their values. Auto-play, the quality listener, auto-start and the
 * value given to setUserAgent go to the inner player at once. After start(), the private event
 * listener swaps in nextPlaylist when the last playlist element finishes, or hides the video
 * surface when no next playlist is queued.
 */
package pl.prinodex.flexiplayer;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.prinodex.ads.MediaInfo;
import pl.prinodex.ads.breaks.AdContainer;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.config.PlayerControls;
import pl.prinodex.hls.proxy.Player2;
import pl.prinodex.hls.proxy.PlaybackEvent;
import pl.prinodex.player.android.PlayerProvider;
import pl.prinodex.report.BaseReporter;

public class PlayerController {

	/**
	 * Reporters added through addListener. start() passes this same set object to the event
	 * publisher, which registers each reporter on the event bus.
	 */
	private Set<BaseReporter> listeners = new HashSet<>();

	private List<AdContainer> playlist, nextPlaylist;
	private Player2.AdConfig adConfig;
	private Player2.ErrorListener listener;
	private MediaInfo source;
	private Player2.MediaItem mediaInfo;

	/**
	 * Defaults to true, and is applied to the inner player again in start() and each time the next
	 * playlist is swapped in.
	 */
	private boolean autoPlay = true;

	private pl.prinodex.player.controller.PlayerController player;

	/**
	 * Stays false until start() runs, so an extension added with reset before start is passed
	 * false.
	 */
	boolean autoStart;

	public PlayerController(Context context, pl.prinodex.flexigui.PlayerController playerView, String exoUserAgent, PlayerProvider provider) {
		player = new pl.prinodex.player.controller.PlayerController(context, exoUserAgent, provider);

		player.setVideoSurface(playerView);
	}

	public void addListener(BaseReporter reporter) {
		if(reporter != null) {
			listeners.add(reporter);
		}
	}

	public void addExtensionWithReset(PlayerControls extension) {
		if(extension != null) {
			player.addExtensionWithReset(extension, autoStart);
		}
	}

	public void addExtension(PlayerControls extension) {
		if(extension != null) {
			player.addExtension(extension);
		}
	}

	public void setSource(MediaInfo source) {
		this.source = source;
	}

	public void setPlaylist(List<AdContainer> playlist) {
		this.playlist = playlist;
	}

	public void setNextPlaylist(List<AdContainer> nextPlaylist) {
		this.nextPlaylist = nextPlaylist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
		player.setAutoplay(this.autoPlay);
	}

	/**
	 * Reads playlist, mediaInfo, adConfig, listener and source as they are at this moment, so the
	 * setters must run first. When mediaInfo is null, the preferred Resolution is built from null,
	 * and no maximum resolution or playback options are passed.
	 */
	public void start() {
		autoStart = true;

		PlayerEventPublisher publisher = new PlayerEventPublisher();
        publisher.replaceListeners(listeners);

		player.setEventListener(playbackListener);

		player.setMediaSources(playlist, mediaInfo != null ? new Resolution(mediaInfo.getResolution()) : new Resolution(null),
				mediaInfo != null && mediaInfo.getMaxResolution() != null ? new Resolution(mediaInfo.getMaxResolution()) : null, mediaInfo != null ? mediaInfo.getPlaybackOptions() : null);

		player.setAdConfig(adConfig);
		player.setErrorListener(listener);
		player.setVideoInfo(source);
		player.setEventTracker(publisher);
		player.setMediaInfo(mediaInfo);
		player.setAutoplay(autoPlay);
	}

    public void pause() {
        player.pause();
    }

    public void resume() {
        player.play();
    }

    /**
     * The lists are cleared in place, so the list objects given to setPlaylist and setNextPlaylist
     * are emptied for their callers too.
     */
    public void reset() {
        if(player != null) {
			player.release();
		}

		if(playlist != null) {
			playlist.clear();
		}

		if(nextPlaylist != null) {
			nextPlaylist.clear();
		}
	}

	public int getCurrentProgress() {
		if(player != null) {
			return player.getCurrentProgress();
		}

		return 0;
	}

	public int getProgressPercent() {
		if(player != null) {
			return player.getProgressPercent();
		}

		return 0;
	}

	public void setAdConfig(Player2.AdConfig adConfig) {
		this.adConfig = adConfig;
	}

	public void setMediaInfo(Player2.MediaItem mediaInfo) {
		this.mediaInfo = mediaInfo;
	}

	public void setListener(Player2.ErrorListener listener) {
		this.listener = listener;
	}

	public void setQualityListener(Player2.QualityListener qualityListener) {
		player.setQualityListener(qualityListener);
	}

	public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

	/**
	 * Passes the given value to the inner player's setContentId.
	 */
	public void setUserAgent(String userAgent) {
		if(player != null)
			player.setContentId(userAgent);
	}

	public void setAutoStartDisabled(boolean disabled) {
		player.setAutoStartDisabled(disabled);
	}

	private Player2.EventListener playbackListener = new Player2.EventListener() {
		@Override
		public void onEvent(PlaybackEvent playbackEvent, int arg1, int arg2, Object extra) {
			// Only completion of the last playlist element is handled; every other event is
			// ignored.
			if(playbackEvent.getEvent() == PlaybackEvent.PlaybackEventType.PLAYBACK_COMPLETED_LAST_ELEMENT) {
				if(nextPlaylist != null) {
					player.setAutoplay(autoPlay);

					// nextPlaylist is used once. After the swap it is null, so the next completion
					// hides the surface unless a new next playlist has been set.
					playlist = nextPlaylist;
					nextPlaylist = null;

					// Here a null mediaInfo falls back to a 320p preferred resolution, whereas
					// start() passes null in that case.
					player.setMediaSources(playlist, new Resolution(mediaInfo != null ? mediaInfo.getResolution() : "320p"), mediaInfo != null && mediaInfo.getMaxResolution() != null ? new Resolution(mediaInfo.getMaxResolution()) : null, mediaInfo != null ? mediaInfo.getPlaybackOptions() : null);
				} else {
					// hide the view...
					pl.prinodex.flexigui.PlayerController controller = player.getVideoSurface();

					if(controller != null) {
						controller.hide();
					}
				}
			}
		}
	};
}
