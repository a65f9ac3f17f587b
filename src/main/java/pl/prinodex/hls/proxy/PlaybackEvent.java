package pl.prinodex.hls.proxy;

public class PlaybackEvent extends PlayerEvent {

	private PlaybackEventType event;
	public PlaybackEvent(PlaybackEventType event, Player2 p) {
		super();
		this.event = event;
		this.player = p;
	}

	public PlaybackEventType getEvent() { return event; }

	/**
	 * BEGIN_ and END_ values come in pairs around each ad block and each ad within it.
	 */
	public enum PlaybackEventType {
		BEGIN_DRM,
		BEGIN_MID_ROLL,		// Starting midroll
		BEGIN_MID_ROLL_BLOCK,	// Starting midroll block
		BEGIN_POST_ROLL_BLOCK, // Starting post roll block
		BEGIN_POST_ROLL,		// Starting postroll
		BEGIN_PRE_ROLL_BLOCK, // Starting preroll block
		BEGIN_PRE_ROLL, 		// Starting preroll
		BUFFERING,			// Player is buffering
		CHANGE_QUALITY,		// Quality has changed
		CHANGE_AUDIO,		// Audio has changed
		CONTACT,
		CYCLE,
		END_MID_ROLL,		// Finished midroll
		END_MID_ROLL_BLOCK,	// Finished midroll block
		END_POST_ROLL_BLOCK, // Finished post roll block
		END_POST_ROLL,	// Finished postroll
		END_PRE_ROLL_BLOCK,	// Finished preroll block
		END_PRE_ROLL,	// Finished preroll
		FIRST_FRAME_PLAYED, // First video frame has been played
		FIRST_FRAME_PROPER_MATERIAL, // First video frame of the proper material has been played
		FIRST_PLAY,
		INIT,		// Player has been initialized
		MEDIA_PLAYER_INFO,
		NEXT_MATERIAL,
		ON_EMITTED,
		PAUSE,		// Play paused
		PLAY,		// Play began
		/**
		 * PLAYBACK_COMPLETED is raised for any finished stream, while
		 * PLAYBACK_COMPLETED_LAST_ELEMENT is raised only for the final one.
		 */
		PLAYBACK_COMPLETED,	// Some stream is finished playing
		PLAYBACK_COMPLETED_LAST_ELEMENT, // The last element is finished playing
		PLAYERS_CREATED,		// Players created
		QUALITIES_AVAILABLE,	// Available quality list
		RESTART,
		SEEK,
		SEEK_COMPLETED,
		SHOW_SWIRLY,
		STOP,	// Playing stopped
		UPDATE_POSITION,
		VIDEO_SIZE_CHANGED,	// Video resolution has changed
		WATCHED_PERCENT
	}


}
