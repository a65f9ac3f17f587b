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
			// A pending start track is applied once and then cleared. The name "None" selects by
			// id instead of by track.
			if ( engine.startTrack != null ) {
				if ( engine.startTrack.getName().equals("None") ) {
					engine.player.applyStartTrackById(engine.startTrack.getId());
				} else {
					engine.player.applyStartTrack(engine.startTrack);
				}
				engine.startTrack = null;	
			}
		} else if ( what == 805 ) {
			engine.eventListener.onSubtitleStreamsFound();
			// The end track follows the same apply-once rule after a 805 event.
			if ( engine.endTrack != null ) {
				if ( engine.endTrack.getName().equals("None") ) {
					engine.player.applyEndTrackById(engine.endTrack.getId());
				} else {
					engine.player.applyEndTrack(engine.endTrack);
				}
				engine.endTrack = null;	
			}
		} else if ( what == 806 ) {
			engine.eventListener.onPlaybackProgress(extra);
			// The listener is told first, then the engine's own playback seconds are updated.
			engine.updatePlaybackSeconds(extra);	
		}
		return false;
	}
	
}
