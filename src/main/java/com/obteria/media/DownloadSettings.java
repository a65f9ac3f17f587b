package com.obteria.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides options for the Download Manager.
 * <p>
 * The settings in use are returned by the
 * {@link DownloadManager2#getSettings()} method.
 * 
 *
 */
public class DownloadSettings {

	/**
	 * Value for {@link #setBitrateLimit(long) BitrateLimit}: no bitrate limit
	 */
	public static final long BITRATE_UNLIMITED = -1;

	/**
	 * Default value for {@link #setBitrateLimit(long) BitrateLimit}
	 */
	public static final long BITRATE_DEFAULT = -2;

	/**
	 * Value for {@link #setBitrateLimit(long) BitrateLimit}: no video.
	 * See {@link #setAudioLanguages(List)}
	 */
	public static final long BITRATE_NONE = 0;

	private int retryCount = 3;

	private List audioLanguageObjects = null;
	private List subtitleLanguageObjects = null;
	private boolean keepEncrypted = false;
	/**
	 * Negative values are sentinels. -2 means the default and -1 means unlimited.
	 */
	private long bitrateLimit = BITRATE_DEFAULT;

	/**
	 * The retry count for failed downloads. The default is 3.
	 * 
	 * @param retryCount 
	 * 		the number of retry attempts.
	 */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * Get the number of retries to download the content.
	 * 
	 * @return the number of retries.
	 */
	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Set the limit on the bitrate of downloaded streams. The default is
	 * {@link #BITRATE_DEFAULT}.
	 * 
	 * @param bitrateLimit
	 * 		  the bitrate limit.
	 */
	public void setBitrateLimit(long bitrateLimit) {
		this.bitrateLimit = bitrateLimit;
	}

	/**
	 * Retrieve the limit already set on the bitrate of media streams.
	 * 
	 * @return the value of the limit.
	 */
	public long getBitrateLimit() {
		return bitrateLimit;
	}

	/**
	 * Set the languages of the audio track to download.
	 * 
	 * @param audioLanguages
	 * 		the language codes. Default is {"en"}.
	 */
	public void setAudioLanguages(List audioLanguages) {
		LanguageTag lt;

		// Calling getAudioLanguageObjects makes sure the list exists before it is cleared. Note
		// that this clears the default "en" entry, or the list set through
		// setAudioLanguageObjects, in place.
		getAudioLanguageObjects().clear();

		// Every code is wrapped in a LanguageTag with no name. A null list throws.
		for (String c : (List<String>)audioLanguages) {
			lt = new LanguageTag(null, c);
			this.audioLanguageObjects.add(lt);
		}
	}

	/**
	 * Whether to keep downloaded segmented files encrypted. The default is false.
	 * 
	 */
	public void setKeepEncrypted(boolean keepEncrypted) {
		this.keepEncrypted = keepEncrypted;
	}

	/**
	 * Get the codes of the desired audio languages.
	 * 
	 * @return
	 * 		the audio languages codes list.
	 */
	public List getAudioLanguages() {
		return LanguageTag.toCodes(getAudioLanguageObjects());
	}

	/**
	 * Replace the list of audio language {@link LanguageTag LanguageTags}.
	 * 
	 * @param languages
	 * 		See {@link #getAudioLanguageObjects()}.
	 */
	public void setAudioLanguageObjects(List languages) {
		audioLanguageObjects = languages;
	}

	/**
	 * Get the {@link LanguageTag LanguageTags} of the currently selected audio
	 * languages for downloads.
	 * 
	 * @return the audio languages.
	 * 
	 */
	public List getAudioLanguageObjects() {
		if (audioLanguageObjects == null) {
			// Default is to download only the English audio language
			audioLanguageObjects = new ArrayList();
			audioLanguageObjects.add(new LanguageTag(null, "en"));
		}
		return audioLanguageObjects;
	}

	/**
	 * Set the languages of the subtitles to download.
	 * 
	 * @param languages
	 * 		the language codes. The default is an empty list.
	 */
	public void setSubtitleLanguages(List languages) {
		LanguageTag lt;

		// The list is cleared in place, so a list handed in through setSubtitleLanguageObjects is
		// changed as well.
		getSubtitleLanguageObjects().clear();

		for (String c : (List<String>)languages) {
			lt = new LanguageTag(null, c);

			subtitleLanguageObjects.add(lt);
		}
	}

	/**
	 * Retrieve the language codes currently selected for subtitles to be
	 * downloaded. Use {@link #setSubtitleLanguages(List)} to set
	 * the languages.
	 * 
	 * @return A list containing the subtitle language codes currently set for
	 * downloads.
	 */
	public List getSubtitleLanguages() {
		return LanguageTag.toCodes(getSubtitleLanguageObjects());
	}

	/**
	 * Set the list of {@link LanguageTag LanguageTags} that
	 * represent the subtitles to download.
	 * 
	 * @param languages
	 * 		the subtitle language tags.
	 */
	public void setSubtitleLanguageObjects(List languages) {
		subtitleLanguageObjects = languages;
	}

	/**
	 * Get the {@link LanguageTag LanguageTags} of the currently selected
	 * subtitle languages for downloads.
	 * 
	 * @return the subtitle languages.
	 * 
	 */
	public List getSubtitleLanguageObjects() {
		if (subtitleLanguageObjects == null) {
			subtitleLanguageObjects = new ArrayList();
		}
		return subtitleLanguageObjects;
	}

	/**
	 * Retrieve the configuration value for keeping the incoming stream
	 * encrypted.
	 * 
	 * @return whether the incoming stream file will be encrypted.
	 * 
	 */
	public boolean isKeepEncrypted() {
		return keepEncrypted;
	}



}
