package com.obteria.media;

class InfoForwarder implements ObteriaAndroidPlayerAPI.InfoListener {
	
	final ObteriaPlayerEngine engine;
	
	InfoForwarder(ObteriaPlayerEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public boolean onInfo(ObteriaAndroidPlayerAPI player, int what, int extra) {
		// 701 and 702 are the platform MediaPlayer codes for buffering start and end.
		if ( what == 701 ) {
			engine.eventListener.onBufferingStart();
		} else if ( what == 702 ) {
			engine.eventListener.onBufferingEnd();
		} else if ( what == 2000 ) {
			engine.eventListener.onTimeout();
		} else if ( what == 804 ) {
			engine.eventListener.onAudioStreamsFound();
			// A pending audio track is applied once and then cleared. The name "None" selects by
			// id instead of by track.
			if ( engine.audioTrack != null ) {
				if ( engine.audioTrack.getName().equals("None") ) {
					engine.player.applyStartTrackById(engine.audioTrack.getId());
				} else {
					engine.player.applyStartTrack(engine.audioTrack);
				}
				engine.audioTrack = null;	
			}
		} else if ( what == 805 ) {
			engine.eventListener.onSubtitleStreamsFound();
			// The subtitle track follows the same apply-once rule after a 805 event.
			if ( engine.subtitleTrack != null ) {
				if ( engine.subtitleTrack.getName().equals("None") ) {
					engine.player.applyEndTrackById(engine.subtitleTrack.getId());
				} else {
					engine.player.applyEndTrack(engine.subtitleTrack);
				}
				engine.subtitleTrack = null;	
			}
		} else if ( what == 806 ) {
			engine.eventListener.onPlaybackProgress(extra);
			// The listener is told first, then the engine's own playback seconds are updated.
			engine.updatePlaybackSeconds(extra);	
		}
		return false;
	}
	
}
