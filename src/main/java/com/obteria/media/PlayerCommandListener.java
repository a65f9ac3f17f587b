/*
 * Routes custom player commands to the engine by number: 1 for subtitle tracks, 2 for audio
 * tracks, 3 for alternate audio tracks.
 */
package com.obteria.media;

class PlayerCommandListener implements ObteriaAndroidPlayerAPI.CustomEventListener {

	final ObteriaPlayerEngine engine;
	
	PlayerCommandListener(ObteriaPlayerEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public boolean onCustomEvent(int command, Object[] parameters) {
		if ( command == 1 ) {
			engine.onSubtitleTrackCommand(parameters);				
		} else if ( command == 2 ) {
			engine.onAudioTrackCommand(parameters);				
		} else if ( command == 3 ) {
			engine.onAlternateAudioTrackCommand(parameters);				
		}
		// Other numbers are ignored, and false is returned in every case.
		return false;
	}
}
