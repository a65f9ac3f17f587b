/*
 * Chooses, builds and caches playback engines, and holds the statistics keys and optional track
 * hooks that engines share. findEngineClasses turns four fixed suffixes into class names, filters
 * them by engineOverride, loads each one and keeps those whose getEngineName matches. createEngine
 * instantiates the first match, and select caches the engine made by createEngineInstance under
 * the requested name and makes it activeEngine. A cache hit reuses the stored engine and only
 * calls createSubEngine on it. engineOverride, engineCache, activeEngine and the flags are static,
 * so every caller shares one selection.
 */
package com.obteria.media;

import android.app.Activity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for pluggable playback engines, found by class name under the prefix
 * com.obteria.media.PlayerEngine_ and cached by engine name.
 */
public abstract class PlayerEngine {

	/**
	 * Keys into engine maps such as the one from getStatistics. idKey and attrIdKey are both ID,
	 * typeKey and streamTypeKey are both Type, and nameKey and attrNameKey are both Name, so each
	 * pair names the same entry.
	 */
	static String seekableKey = "IsSeekable";
	static String pausableKey = "IsPausable";
	static String id3TagKey = "ID3Tag";
	static String currVideoStreamKey = "CurrVideoStreamID";
	static String currAudioStreamKey = "CurrAudioStreamID";
	static String currTextStreamKey = "CurrTextStreamID";
	static String streamNumKey = "StreamNum";
	static String streamInfoKey = "ArrStreamInformation";
	static String captionLanguagesKey = "CaptionLanguages";
	static String originalChannelCountKey = "OriginalChannelCount";
	static String audioDownMixedKey = "AudioDownMixed";
	static String encodingTypeKey = "EncodingType";
	static String textDataKey = "TextData";
	static String pictureDataKey = "PictureData";
	static String mimeTypeKey = "MimeType";
	static String titleKey = "Title";
	static String albumKey = "Album";
	static String artistKey = "Artist";
	static String dateKey = "Date";
	static String genreKey = "Genre";
	static String sessionInfoKey = "SessionInfo";
	static String trackNameKey = "TrackName";
	static String yearKey = "Year";
	static String pictureKey = "Picture";
	static String lyricKey = "Lyric";
	static String privateFrameKey = "PrivateFrame";
	/**
	 * Set by select to 1 when its flag argument is 1 and to 0 otherwise; -1 means select has not
	 * run yet.
	 */
	protected static int playerFlag = -1;
	static String audioPassThroughKey = "AudioPassThrough";
	static String audioMimeTypeKey = "AudioMimeType";
	/**
	 * Created on the first select and keyed by the name passed to it. Entries are added but never
	 * removed, so a released engine stays cached.
	 */
	static Map engineCache = null;
	private static String engineTag = "PlayerEngine";
	/**
	 * The engine last returned by select; releaseActive releases it but keeps the reference.
	 */
	private static PlayerEngine activeEngine;
	static String commentKey = "Comment";
	static String textKey = "Text";
	static String idKey = "ID";
	static String attrCountKey = "AttrCount";
	static String currCustomAttrKey = "CurrCustomAttrID";
	static String iframeTrackKey = "IsIframeTrack";
	static String disabledKey = "IsDisabled";
	static String customAttrInfoKey = "CustomAttrInfo";
	static String customAttribIdKey = "CustomAttribID";
	static String validKey = "Valid";
	static String attrIdKey = "ID";
	static String attrNameKey = "Name";
	static String attrValueKey = "Value";

	/**
	 * Receives the engine's playback events. The player implements the first eleven methods; the
	 * engines report through the default methods, which map each engine event onto one of them.
	 */
	public interface EngineListener {
		public void onStart();

		public void onData(Object obj);

		public void onBitrateChanged(int bitrate);

		public void onPlaybackError(int type, int error);

		public void onPlaybackCompleted();

		public void onPositionChanged(int position);

		public void onBufferingStarted();

		public void onBufferingEnded();

		public void onTimeoutError();

		public void onMultipleAudioStreams();

		public void onMultipleSubtitleStreams();

		/** Playback state changes are not reported as events. */
		public default void onStateChanged(int state) {
		}

		public default void onMetadata(Object metadata) {
			onData(metadata);
		}

		public default void onError(int what, int extra) {
			onPlaybackError(what, extra);
		}

		public default void onPlaybackProgress(int position) {
			onPositionChanged(position);
		}

		public default void onBufferingStart() {
			onBufferingStarted();
		}

		public default void onBufferingEnd() {
			onBufferingEnded();
		}

		public default void onTimeout() {
			onTimeoutError();
		}

		/** Several audio streams were found; the audio track is applied. */
		public default void onAudioStreamsFound() {
			onMultipleAudioStreams();
		}

		/** Several subtitle streams were found; the subtitle track is applied. */
		public default void onSubtitleStreamsFound() {
			onMultipleSubtitleStreams();
		}
	}
	
	public static void releaseActive() {
		if (activeEngine != null)
			activeEngine.release();
	}
	
	/**
	 * Only setIntegratedDrm and isIntegratedDrm use this flag, and it is separate from the
	 * engine-class methods that applyIntegratedDrm and isIntegratedDrmEnabled call.
	 */
	static boolean integratedDrmFlag = false;
	
	public static boolean isIntegratedDrm() {
		return integratedDrmFlag;
	}

	public static PlayerEngine create(final Activity act, final String dataUri,
			final int playerFlag, final VideoView vv, final SurfaceView sv,
			final FrameLayout fl, final PlayerEngine.EngineListener listener) {
		// Uses the override when one is set, and Native otherwise.
		return select(PlayerEngine.currentEngineName(), act,
				dataUri, playerFlag, vv, sv, fl, listener);
	}

	/**
	 * Calls the first public constructor with no arguments. A null class, a constructor that needs
	 * arguments or a constructor that throws gives null.
	 */
	public static PlayerEngine instantiate(final Class rtClass) {
		try {
			if (rtClass != null) {
				return (PlayerEngine) rtClass.getConstructors()[0]
						.newInstance();
			}
		} catch (IllegalArgumentException | SecurityException
				| InstantiationException | IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return null;
	}

	public static PlayerEngine select(final String engineName,
			final Activity act, final String dataUri, final int playerFlag,
			final VideoView vv, final SurfaceView sv,
			final FrameLayout fl, final PlayerEngine.EngineListener listener) {
		// The parameter hides the static playerFlag, which is why the class-qualified names are
		// used. engineType keeps the raw value, while playerFlag is reduced to 1 or 0, so a value
		// of 5 becomes 0.
		PlayerEngine.engineType = playerFlag;
		if (playerFlag == 1) {
			PlayerEngine.playerFlag = 1;
		} else {
			PlayerEngine.playerFlag = 0;
		}
		if (PlayerEngine.engineCache == null) {
			PlayerEngine.engineCache = new HashMap();
		}
		if (PlayerEngine.engineCache.containsKey(engineName)) {
			PlayerEngine.activeEngine = (PlayerEngine) PlayerEngine.engineCache
					.get(engineName);
			// The return value of createSubEngine is not used; the cached object itself stays
			// active.
			PlayerEngine.activeEngine.createSubEngine(act, dataUri, vv, sv, fl,
					listener);
		} else {
			final PlayerEngine newEngine = PlayerEngine
					.createEngine(engineName);
			if (newEngine != null) {
				// The instance from createEngine only acts as a factory. The result of
				// createEngineInstance is cached, but a null result is not.
				PlayerEngine.activeEngine = newEngine.createEngineInstance(act,
						dataUri, vv, sv, fl, listener);
				if (PlayerEngine.activeEngine != null) {
					PlayerEngine.engineCache.put(engineName,
							PlayerEngine.activeEngine);
				}
			}
		}
		return PlayerEngine.activeEngine;
	}

	public abstract void stop();

	public abstract void setPosition(final int p0);

	public abstract void attachSurface(final Activity p0, final int p1);

	/**
	 * By default the audio and subtitle tracks are ignored and only the surface is attached.
	 */
	public void attachSurfaceWithHooks(final Activity act, final int id,
			final LanguageTag audioTrack, final LanguageTag subtitleTrack) {
		this.attachSurface(act, id);
	}

	public abstract void applyTrackInfo(final TrackInfo p0);

	static String videoPassThroughKey = "VideoPassThrough";
	static String videoMimeTypeKey = "VideoMimeType";

	static String typeKey = "Type";
	static String nameKey = "Name";
	static String languageKey = "Language";

	static String trackCountKey = "TrackCount";
	static String currTrackKey = "CurrTrackID";

	static String trackInfoKey = "TrackInfo";

	static String trackIdKey = "TrackID";
	static String bandWidthKey = "BandWidth";

	static String streamTypeKey = "Type";
	static String codecTypeKey = "CodecType";

	static String reasonKey = "Reason";

	public void setAudioTrack(final LanguageTag track) {
	}

	public abstract void setDataSource(final String p0);

	public abstract void setVisible(final boolean p0);

	public abstract PlayerEngine createSubEngine(final Activity p0,
			final String p1, final VideoView p2, final SurfaceView p3,
			final FrameLayout p4, final PlayerEngine.EngineListener p5);

	public abstract String getEngineName();

	public abstract void setVolume(final int p0);

	public abstract void updateTrackInfo(final TrackInfo p0);

	public abstract void setClosedCaption(final boolean p0);

	public abstract String getVersion();

	public abstract void setLooping(final boolean p0);

	public abstract void pause();

	public abstract void resume();

	public abstract int getDuration();

	public void setBackgroundPlayback(final boolean enabled) {
	}

	public abstract int getPosition();

	public abstract int getPlaybackSeconds();

	public abstract boolean isPlaying();

	public abstract boolean isBuffering();

	public abstract boolean isPaused();

	public abstract boolean isStopped();

	public abstract String[] getAvailableTracks();

	public abstract void release();

	public abstract int getVideoHeight();

	public abstract int getVideoWidth();

	public abstract boolean isReady();

	public abstract void play();

	public abstract int setVideoRect(final int x, final int y, final int width,
			final int height);

	public String getSelectedAudioTrackName(final long handle) {
		return null;
	}

	public List getAudioTracks(final long handle) {
		return null;
	}

	public void setAudioTrackName(final long handle, final String name) {
	}

	public void setSubtitleTrackName(final long handle, final String name) {
	}

	public String getSelectedSubtitleTrackName(final long handle) {
		return null;
	}

	public List getSubtitleTracks(final long handle) {
		return null;
	}

	/**
	 * Always fails with code 4100 unless a subclass overrides it.
	 */
	public void selectTrack(final String trackId) throws DownloadException {
		throw new DownloadException(4100,
				"Result: 4100");
	}

	public abstract int getVideoCodecId();

	public abstract Map getStatistics();

	static String audioBitRateKey = "AudioBitRate";
	static String videoCodecClassKey = "VideoCodecClass";
	static String videoCodecKey = "VideoCodec";
	static String videoFourCcKey = "VideoFourCC";
	static String videoProfileKey = "VideoProfile";
	static String videoLevelKey = "VideoLevel";
	static String videoCodecErrorKey = "VideoCodecError";
	static String videoWidthKey = "VideoWidth";

	static String videoHeightKey = "VideoHeight";
	static String videoFrameRateKey = "VideoFrameRate";
	static String videoBitRateKey = "VideoBitRate";
	static String audioCodecKey = "AudioCodec";
	static String audioFourCcKey = "AudioFourCC";
	static String audioSamplingRateKey = "AudioSamplingRate";
	static String audioChannelCountKey = "AudioNumOfChannel";
	static String aveDecodedFpsKey = "AveDecodedFPS";
	static String aveDisplayedFpsKey = "AveDisplayedFPS";
	static String decodedFramesKey = "DecodedFrames";
	static String displayedFramesKey = "DisplayedFrames";
	static String totalDecodedFramesKey = "TotalDecodedFrames";
	static String totalDisplayedFramesKey = "TotalDisplayedFrames";
	static String mediaTypeKey = "MediaType";
	static String mediaDurationKey = "MediaDuration";

	public LanguageTag getSelectedAudioTrack() {
		return null;
	}

	public LanguageTag getSelectedSubtitleTrack() {
		return null;
	}

	public void setSubtitleTrack(final LanguageTag track) {
	}

	/** Shows an overlay track that has become active. */
	public void addTrack(final TrackInfo track) {
		this.applyTrackInfo(track);
	}

	/** Removes an overlay track that is no longer active. */
	public void removeTrack(final TrackInfo track) {
		this.updateTrackInfo(track);
	}

	/** The selected audio track, as set through setAudioTrack. */
	public LanguageTag getAudioTrack() {
		return this.getSelectedAudioTrack();
	}

	/** The selected subtitle track, as set through setSubtitleTrack. */
	public LanguageTag getSubtitleTrack() {
		return this.getSelectedSubtitleTrack();
	}

	public String getAudioTrackName(final long handle) {
		return this.getSelectedAudioTrackName(handle);
	}

	public String getSubtitleTrackName(final long handle) {
		return this.getSelectedSubtitleTrackName(handle);
	}

	/**
	 * Widens the int position from getPosition to long.
	 */
	public long getCurrentPosition() {
		return this.getPosition();
	}

	public boolean isLive() {
		return false;
	}

	/** Engines without such a flag ignore it. */
	public void setFlag(final boolean enabled) {
	}

	/**
	 * The sum of the video and audio bit rates in the engine statistics; a missing or unreadable
	 * value counts as 0.
	 */
	public int getBitrate() {
		// Calls getStatistics once for each key. Video 1200000 and audio 128000 give 1328000.
		return PlayerEngine.readStatistic(this.getStatistics(), videoBitRateKey)
				+ PlayerEngine.readStatistic(this.getStatistics(), audioBitRateKey);
	}

	/** The buffered share from the engine statistics, 0 when the engine does not report it. */
	public int getBufferedPercent() {
		return PlayerEngine.readStatistic(this.getStatistics(), bufferedPercentKey);
	}

	static String bufferedPercentKey = "BufferedPercent";

	/**
	 * Accepts any value whose trimmed text is a plain integer: an Integer 800 and the string " 800
	 * " both give 800, while "1.5" or a number beyond the int range gives 0.
	 */
	private static int readStatistic(final Map statistics, final String key) {
		if (statistics == null || statistics.get(key) == null) {
			return 0;
		}
		try {
			return Integer.parseInt(String.valueOf(statistics.get(key)).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * An empty or null override means no filter. findEngineClasses sets it to null when a
	 * candidate class is missing, so later calls fall back to the default name.
	 */
	static String engineOverride = "";
	protected static int engineType = -1;

	public static void setEngineOverride(final String engineName) {
		PlayerEngine.engineOverride = engineName;
	}

	/**
	 * Takes the first match in candidate order: External01, External02, Native, Obteria.
	 */
	public static PlayerEngine createEngine(final String engineName) {
		final ArrayList classList = PlayerEngine
				.findEngineClasses(engineName);
		final Class eClass = (classList.size() > 0) ? (Class) classList.get(0) : null;
		return PlayerEngine.instantiate(eClass);
	}

	protected abstract PlayerEngine createEngineInstance(final Activity act,
			final String dataUri, final VideoView vv, final SurfaceView sv,
			final FrameLayout ca, final PlayerEngine.EngineListener listener);

	/**
	 * The override is matched case-insensitively as a substring of each suffix, so ext keeps
	 * External01 and External02, and native keeps only Native. Every remaining class is
	 * instantiated once to read its name, and with a non-null engineName only exact matches are
	 * kept. So an override used through currentEngineName must also equal an engine's own name.
	 */
	private static ArrayList findEngineClasses(final String engineName) {
		final ArrayList<String> candidates = new ArrayList<String>();
		final String[] p = { "External01", "External02", "Native", "Obteria" };
		final String engineClassPrefix = "com.obteria.media.PlayerEngine_";
		for (int i = 0; i < p.length; ++i) {
			if (PlayerEngine.engineOverride == null
					|| PlayerEngine.engineOverride.length() == 0
					|| p[i].toLowerCase().contains(
							PlayerEngine.engineOverride.toLowerCase())) {
				candidates.add(engineClassPrefix + p[i]);
			}
		}

		final ArrayList engineClassList = new ArrayList();
		for (final String engineClassPath : candidates) {
			try {
				final Class engineClass = Class.forName(engineClassPath);
				final PlayerEngine engine = PlayerEngine.instantiate(engineClass);
				if (engine != null && (engineName == null
						|| engine.getEngineName().equals(engineName))) {
					engineClassList.add(engineClass);
				}
			} catch (ClassNotFoundException ex) {
				// The candidate list is already built, so this only affects later calls. For
				// example, with an override of ext and External01 missing, the next
				// currentEngineName call returns Native.
				PlayerEngine.engineOverride = null;
			}
		}
		return engineClassList;
	}

	/**
	 * Same search as createEngine, but it returns the class without building an engine from it.
	 */
	private static Class findFirstEngine(final String engineName) {
		final ArrayList classList = PlayerEngine
				.findEngineClasses(engineName);
		return (classList.size() > 0) ? (Class) classList.get(0) : null;
	}

	public static boolean hasIntegratedDrmSupport() {
		final Class eClass = PlayerEngine.findFirstEngine(PlayerEngine.currentEngineName());
		if (eClass != null) {
			try {
				// getDeclaredMethod finds only a method declared on that class itself, and
				// invoking it with a null target works only for a static method. The failures
				// caught below give false.
				final Method m = eClass.getDeclaredMethod("supportsIntegratedDrm",
						(Class[]) null);
				return (boolean) m.invoke(null, (Object[]) null);
			} catch (SecurityException e1) {
			} catch (NoSuchMethodException e2) {
			} catch (IllegalArgumentException e3) {
			} catch (IllegalAccessException e4) {
			} catch (InvocationTargetException e5) {
			}
		}
		return false;
	}

	public static boolean isIntegratedDrmEnabled() {
		final Class eClass = PlayerEngine.findFirstEngine(PlayerEngine.currentEngineName());
		if (eClass != null) {
			try {
				// Same lookup as hasIntegratedDrmSupport, but for the static integratedDrmEnabled
				// method.
				final Method m = eClass.getDeclaredMethod("integratedDrmEnabled",
						(Class[]) null);
				return (boolean) m.invoke(null, (Object[]) null);
			} catch (SecurityException e1) {
			} catch (NoSuchMethodException e2) {
			} catch (IllegalArgumentException e3) {
			} catch (IllegalAccessException e4) {
			} catch (InvocationTargetException e5) {
			}
		}
		return false;
	}

	/**
	 * Calls SurfaceView.setSecure(true) through reflection, which marks the surface content as
	 * secure; any failure is silently ignored.
	 */
	public static void enableSecure(final SurfaceView surfaceView) {
		final Class surfaceViewClass = surfaceView.getClass();
		try {
			final Method m = surfaceViewClass.getMethod("setSecure",
					Boolean.TYPE);
			m.invoke(surfaceView, true);
		} catch (Exception ex) {
		}
	}

	public static void applyIntegratedDrm(final boolean enableFlag) {
		final Class eClass = PlayerEngine.findFirstEngine(PlayerEngine.currentEngineName());
		if (eClass != null) {
			try {
				// Failures are ignored, including an engine class that has no static method by
				// this name.
				final Method m = eClass.getDeclaredMethod(
						"enableIntegratedDrm", Boolean.TYPE);
				m.invoke(null, enableFlag);
			} catch (SecurityException e1) {
			} catch (NoSuchMethodException e2) {
			} catch (IllegalArgumentException e3) {
			} catch (IllegalAccessException e4) {
			} catch (InvocationTargetException e5) {
			}
		}
	}

	/**
	 * Puts the name in place as the override for the search and restores the earlier value
	 * afterwards, which also undoes any reset to null by findEngineClasses. For example, Native
	 * counts as available only if PlayerEngine_Native loads, can be constructed and names itself
	 * Native.
	 */
	public static boolean isEngineAvailable(final String engineName) {
		boolean result = false;
		final String priorEngineOverride = PlayerEngine.engineOverride;
		PlayerEngine.engineOverride = engineName;
		final ArrayList classList = PlayerEngine
				.findEngineClasses(engineName);
		result = (classList.size() > 0);
		PlayerEngine.engineOverride = priorEngineOverride;
		return result;
	}

	public static void setIntegratedDrm(final boolean enable) {
		PlayerEngine.integratedDrmFlag = enable;
	}

	public static String defaultEngineName() {
		return "Native";
	}

	/**
	 * An override of ext returns ext, not a full engine name; only a null or empty override falls
	 * back to Native.
	 */
	public static String currentEngineName() {
		return (PlayerEngine.engineOverride != null && PlayerEngine.engineOverride
				.length() != 0) ? PlayerEngine.engineOverride : PlayerEngine
				.defaultEngineName();
	}
}
