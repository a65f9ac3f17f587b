/*
 * Declares the calls a player makes on its on-screen controls: showing and hiding loading
 * indicators, passing media info, buffered progress and playback or buffer ranges, pausing and
 * resuming, listing qualities, audio languages and ad positions, and registering the
 * GuiEventListener that carries user actions back.
 */
package pl.prinodex.flexigui;

import java.util.List;

import pl.prinodex.ads.MediaInfo;
import pl.prinodex.ads.breaks.Ad;
import pl.prinodex.ads.stream.Resolution;

/**
 * The player's view of its controls: loading, play state, ranges, qualities and languages.
 */
public interface PlaybackController {

	void showSwirly(Ad ad);

	void hideLoading();

	void setVideoInfo(MediaInfo mediaInfo);

	void setBufferedProgress(long buffered);

	void showLoading();

	void pause();

	void resume();

	void setPlaybackRange(long start, long end);

	void setBufferRange(long start, long end);

	void setAudioLangs(List<Resolution> langs, Resolution selectedLang);

	void setAdPositions(List<Integer> adPositions);

	void setQualities(List<Resolution> qualities, Resolution selectedQuality);

	void setGuiEventListener(GuiEventListener guiListener);

	boolean isPlaying();

}
