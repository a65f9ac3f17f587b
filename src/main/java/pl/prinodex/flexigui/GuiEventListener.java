package pl.prinodex.flexigui;

import pl.prinodex.ads.breaks.InteractiveAd;
import pl.prinodex.ads.stream.Resolution;

/**
 * Receives user actions from the controls; getCurrentAd lets the GUI query the playing ad back.
 */
public interface GuiEventListener {
	void onPlay();
	void onPause();
	void onFullScreenChanged(boolean fullScreen);
	void onMuteChanged(boolean isMuted);
	void onSeekPercent(int percent);
	/**
	 * The unit of value is not stated here; check callers.
	 */
	void onSeek(long value);
	void onQualityChanged(Resolution quality);
	void onAudioLangChanged(Resolution lang);
	void onStop();
	void onReplay();

	InteractiveAd getCurrentAd();
}
