package com.obteria.media;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Media player that manages the playback engine and the ActiveCloak libraries.
 */
public class ActiveCloakMediaPlayer {
    private static final String TAG = "ActiveCloakMediaPlayer";

    /**
     *  Key to extract "LicenseURL" in the map returned by getContentInfo
     *  @memo   Key to extract "LicenseURL"
     */
    static final String LICENSE_URL_KEY = "LicenseURL";

    /**
     *  Key to extract "Encrypted" in the map returned by getContentInfo
     *  @memo   Key to extract "Encrypted"
     */
    static final String ENCRYPTED_KEY = "Encrypted";

    long handle;
    NativeBridge settings;
    MediaEventListener eventListener;
    boolean displayRestricted;
    PlayerEngine engine;
    Handler handler;
    private ActiveCloakAgent agent;
    private String userAgent = "";
    private String contentId = "";
    private String drmUrl = "";
    private String drmKeyUrl = "";
    private String combinedDrmUrl = "";
    private boolean audioEnabled;
    private boolean looping;
    private SurfaceView surfaceView;
    private FrameLayout frameLayout;
    boolean displayRestrictedState = false;
    private BookmarkManager licenseProvider;
    private Thread bookmarkThread = new Thread();
    boolean joiningThread = false;
    List<TrackInfo> pendingTasks = null;
    long lastTimestamp = 0;
    long lastSeek = 0;
    private String sourceName = "";
    String licenseSourceUrl = "";

    int licenseSourceFlags = 0;

    private boolean released = false;
    private Object stateLock = new Object();
    private Long metadataIndex = 0L;
    private HashMap metadataMap = new HashMap();
    private StreamType streamType = null;
    private String audioTrackName = null;
    private String subtitleTrackName = null;
    private LanguageTag audioTrack = null;
    private LanguageTag subtitleTrack = null;
    private LicenseRequestCallback licenseCallback = null;
    private String contentUrl = null;
    private String contentUrlExtra = null;
    private int lastPositionInt = -1;
    private long offset = -1;
    private String extraInfo = null;
    private PlayerListener listener = new PlayerListener();

    private class PlayerListener implements PlayerEngine.EngineListener {

        private boolean handleManifestError(int type, int error) {
            // The top twelve bits select the manifest error family; anything else is left to the
            // caller as a generic playback error.
            if ((type & 0xfff00000) != 22020096) {
                return false;
            }
            else {
                // Bits 12 to 19 of type carry the reason and the low twelve bits the code,
                // reported separately for HTTP request errors.
                int reason = (type & 0xff000) >> 12;
                int code = type & 4095;

                switch (error) {
                    case 300:
                        eventListener.onEvent(MediaEventType.MANIFEST_PARSE_FAILED_ERROR, type, error, 0L, "");
                        return true;
                    case 301:
                        eventListener.onEvent(MediaEventType.MANIFEST_VERSION_UNSUPPORTED_ERROR, type, error, 0L, "");
                        return true;
                    case 302:
                        eventListener.onEvent(MediaEventType.MANIFEST_INVALID, type, error, 0L, "");
                        return true;
                    case 303:
                        eventListener.onEvent(MediaEventType.MANIFEST_HTTP_INVALID_REQUEST_ERROR, 0, code, reason, "");
                        return true;
                    // Error 700 is swallowed: it counts as handled but no event is raised.
                    case 700:
                        return true;
                    default:
                        return false;
                }
            }
        }

        @Override
        public void onStart() {
            if (ActiveCloakMediaPlayer.this.eventListener != null) {
                ActiveCloakMediaPlayer.this.eventListener.onEvent(MediaEventType.PLAYBACK_STARTED, 0, 0, 0, "");
            }

        }

        @Override
        public void onBitrateChanged(int bitrate) {
            if (ActiveCloakMediaPlayer.this.eventListener != null) {
                ActiveCloakMediaPlayer.this.eventListener.onEvent(MediaEventType.BITRATE_CHANGED, 0, 0, bitrate, "");
            }

        }

        @Override
        public void onPlaybackError(int type, int error) {
            if (ActiveCloakMediaPlayer.this.eventListener != null) {
                if (handleManifestError(type, error)) {
                    return;
                }

                ActiveCloakMediaPlayer.this.eventListener.onEvent(MediaEventType.PLAYBACK_ERROR, type, error, 0, "");
            }

        }

        @Override
        public void onData(Object data) {
            if (ActiveCloakMediaPlayer.this.eventListener != null) {
                // Locks on the listener object, not the player, so it does not serialise with
                // takeMetadata.
                synchronized (this) {
                    if (data instanceof HashMap) {
                        metadataMap.put(metadataIndex, (HashMap) data);
                        eventListener.onEvent(MediaEventType.TIMED_METADATA_UPDATED, metadataIndex, 0, 0, "");

                        // The index wraps after 99, so at most 100 entries are addressable and an
                        // untaken entry is overwritten once the index comes round again.
                        metadataIndex++;
                        metadataIndex = metadataIndex % 100;
                    }
                }
            }
        }

        @Override
        public void onPlaybackCompleted() {
            if (ActiveCloakMediaPlayer.this.eventListener != null) {
                ActiveCloakMediaPlayer.this.eventListener.onEvent(MediaEventType.PLAYBACK_COMPLETED, 0, 0, 0, "");
            }

        }

        @Override
        public void onPositionChanged(int position) {
            if (ActiveCloakMediaPlayer.this.eventListener != null) {
                ActiveCloakMediaPlayer.this.eventListener.onEvent(MediaEventType.POSITION_CHANGED, (long) position, 0, 0, "");
            }

        }

        @Override
        public void onBufferingStarted() {
            if (ActiveCloakMediaPlayer.this.eventListener != null) {
                ActiveCloakMediaPlayer.this.eventListener.onEvent(MediaEventType.BUFFERING_START, 0, 0, 0, "");
            }

        }

        @Override
        public void onBufferingEnded() {
            if (ActiveCloakMediaPlayer.this.eventListener != null) {
                ActiveCloakMediaPlayer.this.eventListener.onEvent(MediaEventType.BUFFERING_END, 0, 0, 0, "");
            }

        }

        @Override
        public void onTimeoutError() {
            if (ActiveCloakMediaPlayer.this.eventListener != null) {
                ActiveCloakMediaPlayer.this.eventListener.onEvent(MediaEventType.PLAYBACK_ERROR, 2000, 0, 0, "");
            }

        }

        @Override
        public void onMultipleAudioStreams() {
            if (ActiveCloakMediaPlayer.this.eventListener != null) {
                ActiveCloakMediaPlayer.this.eventListener.onEvent(MediaEventType.MULTIPLE_AUDIO_STREAMS, 0, 0, 0, "");
            }

        }

        @Override
        public void onMultipleSubtitleStreams() {
            if (ActiveCloakMediaPlayer.this.eventListener != null) {
                ActiveCloakMediaPlayer.this.eventListener.onEvent(MediaEventType.MULTIPLE_SUBTITLE_STREAMS, 0, 0, 0, "");
            }

        }
    }

    ///////////////////////////////
    //                           //
    //       Constructors        //
    //                           //
    ///////////////////////////////
    /**
     *  Initialize an instance of ActiveCloakMediaPlayer.
     *  @memo   Initialize an instance of ActiveCloakMediaPlayer.
     *  @param  agent   The Player Agent configured and initialized by the Player Factory
     */
    public ActiveCloakMediaPlayer(ActiveCloakAgent agent) throws DownloadException {
        this.agent = agent;
        this.settings = new NativeBridge();

        // A result of 2 from DisplayMonitor means the output restriction feature could not be
        // enabled, and construction fails.
        if (DisplayMonitor.init(this, this.agent) == 2) {
            throw new DownloadException("Failed to enable the OPL feature.");
        }

        this.displayRestricted = false;
        this.displayRestrictedState = false;
        this.audioEnabled = true;
        this.looping = false;
    }

    ///////////////////////////////
    //                           //
    //       Public Getters      //
    //                           //
    ///////////////////////////////
    /**
     *  Get the number of pixels in the horizontal direction that will be drawn on the screen for this media.
     *  @memo   Get the number of pixels in the horizontal direction that will be drawn on the screen for this media.
     *  @return Integer value returned is the horizontal pixel count.
     */
    public int getVideoWidth() throws DownloadException {
        // Playback queries need an open handle, a running engine and no active display
        // restriction; otherwise error 4124 is thrown.
        if (this.handle != 0L && this.engine != null && !displayRestricted) {
            return  this.engine.getPlaybackSeconds();
        } else {
            throw new DownloadException(4124);
        }
    }

    /**
     *  Get the number of pixels in the vertical direction that will be drawn on the screen for this media.
     *  @memo   Get the number of pixels in the vertical direction that will be drawn on the screen for this media.
     *  @return Integer value returned is the vertical pixel count.
     */
    public int getVideoHeight() throws DownloadException {
        if (this.handle != 0L && this.engine != null && !displayRestricted) {
            return this.engine.getVideoWidth();
        } else {
            throw new DownloadException(4124);
        }
    }

    /**
     *  Get the stream info object for the current stream.
     *  @memo   Get the stream info object for the current stream.
     *  @return The stream info
     */
    public TrackInfo2 getStreamInfo() throws DownloadException {
        if (this.handle != 0L) {
            return this.settings.getStreamInfo(this.handle);
        } else {
            throw new DownloadException(4124);
        }
    }

    /** Returns the available audio tracks, or null when no engine is running. */
    public List getAudioTracks() throws DownloadException {
        // The engine type decides the track source; the native bridge is used only for engines of
        // other types.
        if (engine instanceof ObteriaPlayerEngine) {
            return engine.getAudioTracks(handle);
        }
        else if (engine == null) {
            return null;
        }
        return this.settings.getListByHandle(this.handle);
    }
    /** Returns the available subtitle tracks, or null when no engine is running. */
    public List getSubtitleTracks() throws DownloadException {
        if (engine instanceof ObteriaPlayerEngine) {
            return engine.getSubtitleTracks(handle);
        }
        else if (engine == null) {
            return null;
        }
        return this.settings.getListForHandle(this.handle);
    }

    public long getDuration() throws DownloadException {
        if (this.handle != 0L && this.engine != null && !displayRestricted) {
            return this.engine.getDuration();
        } else {
            throw new DownloadException(4124);
        }
    }

    public long getCurrentPosition() throws DownloadException {
        if (this.handle != 0L && this.engine != null && !displayRestricted) {
            return this.engine.getCurrentPosition();
        } else {
            throw new DownloadException(4124);
        }
    }

    public int getCurrentBitrate() throws DownloadException {
        if (this.handle != 0L && this.engine != null && !displayRestricted) {
            return this.engine.getBitrate();
        } else {
            throw new DownloadException(4124);
        }
    }

    /**
     *  Get the license URL, the encryption flag and the engine statistics for the current content.
     *  @memo   Get information on the current content.
     *  @return Map keyed by LICENSE_URL_KEY, ENCRYPTED_KEY and the engine's statistics keys.
     */
    public Map getContentInfo() throws DownloadException {
        if (this.handle == 0L || this.engine == null || displayRestricted) {
            throw new DownloadException(4124);
        }

        Map info = new HashMap();
        boolean encrypted = false;
        String licenseUrl;

        try {
            // A failed lookup leaves the content reported as unencrypted with an empty license
            // URL, rather than failing the whole call.
            String[] licenseInfo = this.settings.getLicenseInfo(this.handle);
            boolean parsed = Boolean.parseBoolean(licenseInfo[0]);
            licenseUrl = licenseInfo[1];
            encrypted = parsed;
        }
        catch (DownloadException e) {
            licenseUrl = "";
        }

        info.put(LICENSE_URL_KEY, licenseUrl);
        info.put(ENCRYPTED_KEY, encrypted);
        // Engine statistics are added last, so a statistics key equal to LICENSE_URL_KEY or
        // ENCRYPTED_KEY replaces that entry.
        info.putAll(this.engine.getStatistics());
        return info;
    }

    public boolean isPlaying() throws DownloadException {
        if (this.handle != 0L && this.engine != null && !displayRestricted) {
            return this.engine.isPlaying();
        } else {
            throw new DownloadException(4124);
        }
    }

    public boolean isLive() throws DownloadException {
        if (this.handle != 0L && this.engine != null && !displayRestricted) {
            return this.engine.isLive();
        } else {
            throw new DownloadException(4124);
        }
    }

    public int getBufferedPercent() throws DownloadException {
        if (this.handle != 0L && this.engine != null && !displayRestricted) {
            return this.engine.getBufferedPercent();
        } else {
            throw new DownloadException(4124);
        }
    }

    /** Returns the selected audio track name; without an engine the last requested name. */
    public String getAudioTrackName() throws DownloadException {
        if (engine instanceof ObteriaPlayerEngine) {
            return engine.getAudioTrackName(handle);
        }
        else if (engine == null) {
            return this.audioTrackName;
        }
        return this.settings.getHandleString(this.handle);
    }

    /** Returns the selected audio track; without an engine the last requested track. */
    public LanguageTag getAudioTrack() throws DownloadException {
        if (engine instanceof ObteriaPlayerEngine) {
            return engine.getAudioTrack();
        }
        else if (engine == null) {
            return this.audioTrack;
        }
        return this.findTrack(0, this.settings.getHandleString(this.handle));
    }

    /** Returns the selected subtitle track name; without an engine the last requested name. */
    public String getSubtitleTrackName() throws DownloadException {
        if (engine instanceof ObteriaPlayerEngine) {
            return engine.getSubtitleTrackName(handle);
        }
        else if (engine == null) {
            return this.subtitleTrackName;
        }
        return this.settings.getHandleSubtitle(this.handle);
    }

    /** Returns the selected subtitle track; without an engine the last requested track. */
    public LanguageTag getSubtitleTrack() throws DownloadException {
        if (engine instanceof ObteriaPlayerEngine) {
            return engine.getSubtitleTrack();
        }
        else if (engine == null) {
            return this.subtitleTrack;
        }
        return this.findTrack(1, this.settings.getHandleSubtitle(this.handle));
    }

    /**
     * The current position for the background tasks, or 0 while no stream is open or output is
     * restricted.
     */
    long getPosition() {
        try {
            return this.getCurrentPosition();
        } catch (DownloadException e) {
            return 0L;
        }
    }

    public boolean isLooping() {
        return this.looping;
    }

    /**
     *  Places the video at x, y with the given width and height.
     */
    public int sendCommand(int x, int y, int width, int height) throws DownloadException {
        if (this.handle != 0L && this.engine != null && !displayRestricted) {
            return this.engine.setVideoRect(x, y, width, height);
        } else {
            throw new DownloadException(4124);
        }
    }

    /**
     * Each metadata entry can be taken once; a second call with the same index returns null.
     */
    public HashMap takeMetadata(long index) {
        HashMap value = (HashMap) this.metadataMap.get(index);

        if (value != null) {
            this.metadataMap.remove(index);
        }

        return value;
    }

    ////////////////////////////////
    //                            //
    //          Setters           //
    //                            //
    ////////////////////////////////

    /**
     *  Seek to a new location within the stream. For local files the position is also recorded with the download manager.
     *
     *  @memo   Traverse to a new location within the streams
     *  @param  millis   The position, in milliseconds, relative to the start point.
     */
    public void seekTo(int millis) throws DownloadException {
        if (this.handle != 0L && this.engine != null) {
            if (!displayRestricted) {
                // Only local file URLs record their progress with the download manager.
                if (this.contentUrl.startsWith("file://")) {
                    DownloadManager.getInstance().recordProgress(
                            this.contentUrl, millis
                    );
                }

                this.engine.setPosition(millis);
            } else {
                throw new DownloadException(4124);
            }
        } else {
            throw new DownloadException(4124);
        }
    }

    /**
     *  Set the provider and source handed to the background task started when the stream is opened.
     *  @memo   Set the license source.
     *  @param  provider   The provider used by the background task
     *  @param  source   The source string
     *  @param  expires The value stored alongside the source
     */
    public void setLicenseSource(BookmarkManager provider, String source, int expires) throws DownloadException, IOException {
        synchronized (this.stateLock) {
            this.licenseProvider = provider;
            this.licenseSourceUrl = source;
            this.licenseSourceFlags = expires;
        }
    }
    /**
     *  Apply an external display restriction event to the engine and forward it to the event listener.
     *  If applying it fails, the engine is dropped and EXTERNAL_DISPLAY_RESTRICTION_FAILURE is reported instead.
     *  @memo   Handle an external display restriction event.
     *  @param  which   The display restriction event
     */
    public void onDisplayRestrictionChanged(MediaEventType which) {
        // Any failure while applying the restriction drops the engine, so later playback calls
        // throw 4124 until open is called again.
        try {
            if (which == MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED) {
                this.displayRestricted = true;
                this.displayRestrictedState = true;

                if (this.engine != null) {
                    PlayerEngine.setIntegratedDrm(displayRestrictedState);
                    this.engine.pause();
                }
            } else if (which == MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_CHANGED) {
                this.displayRestricted = false;
                this.displayRestrictedState = false;

                if (this.engine != null) {
                    PlayerEngine.setIntegratedDrm(displayRestrictedState);
                    this.engine.resume();
                }
            }
        }
        catch (Exception e) {
            this.engine = null;
            which = MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_FAILURE;
            // This assumes an event listener is set, which open does.
            this.eventListener.onEvent(which, 0L, 0L, 0L, e.toString());
            return;
        }

        this.eventListener.onEvent(which, 0L, 0L, 0L, " ");
    }

    /** Select the audio track; a track without code or name counts as none. */
    public void setAudioTrack(LanguageTag track) throws DownloadException {
        // A track missing either its code or its name is stored as null, so getters never return a
        // half-filled track.
        if (track != null && (track.getCode() == null || track.getName() == null)) {
            track = null;
        }

        this.audioTrack = track;

        if (engine instanceof ObteriaPlayerEngine) {
            engine.setAudioTrack(track);
            return;
        }
        else if (engine == null) {
            return;
        }

        if (track != null) {
            this.settings.setHandleString(this.handle, track.getCode());
        } else {
            this.settings.setHandleString(this.handle, (String) null);
        }

    }

    /**
     *  Initialize and attach the content stream to the surface view heirarchy.
     *  @memo   Attach the content stream to the surface view heirarchy.
     *  @param  callback   The license request callback
     *  @param  eventCallback   The event callback
     *  @param  type   The stream type
     *  @param  path   The URL of the stream mainfest or entry point
     */
    public void open(LicenseRequestCallback callback, MediaEventListener eventCallback, StreamType type, String path) throws DownloadException, IOException {
        this.open(callback, eventCallback, type, path, null, -1, 0);
    }

    public void open(LicenseRequestCallback callback, MediaEventListener eventCallback, StreamType type, String path, String value, int offset, int extra) throws DownloadException, IOException {
        // The int extra is widened as unsigned, so -1 becomes 4294967295 rather than -1.
        this.open(callback, eventCallback, type, path, value, offset, (long) extra & 0xffffffffL);
    }

    public void open(LicenseRequestCallback callback, MediaEventListener eventCallback, StreamType type, String path, String value, int offset, long extra) throws DownloadException, IOException {
            this.open(callback, eventCallback, type, path, value, offset, extra, null);
    }

    public void open(LicenseRequestCallback callback, MediaEventListener eventCallback, StreamType type, String path, String value, int offset, long extra, String drmConfig) throws DownloadException, IOException {
            this.eventListener = eventCallback;
            this.streamType = type;
            this.licenseCallback = callback;
            this.contentUrl = path;
            this.contentUrlExtra = value;
            this.offset = extra;
            this.extraInfo = drmConfig;

        // Fields from this call are stored before close, so reopen can replay them even if a later
        // step throws.
        settings.configureLong(0, 0L);

        // Any previous stream is closed first, releasing its engine, background tasks and native
        // handle.
        this.close();

        if (DisplayMonitor.getInstance().registerListener() == 2) {
            throw new DownloadException("Failed to enable the OPL feature.");
        }

        this.displayRestricted = false;
        this.displayRestrictedState = false;

        DisplayMonitor.getInstance().markPlaybackStarted();

        if (this.agent.isPassStub()) {
            this.agent.logWarning();
            this.agent.countUrl();
        }

        this.settings.setWordByIndex(14, type.getValue());
        // Native setting 17 is 1 for every stream type currently defined.
        boolean autoselect = (type == StreamType.HLS ||
                type == StreamType.ENVELOPE ||
                type == StreamType.IIS ||
                type == StreamType.DASH);
        this.settings.setWordByIndex(17, autoselect ? 1 : 0);

        // The start position is set before the URL is checked, so a null or empty path still
        // leaves it changed.
        this.setStartPosition(extra);

        if (path == null || "".equals(path)) {
            throw new DownloadException("Player must be given a valid URL, not null or empty.");
        }

        ContentPosition session = this.settings.openSession(path,
                new TimedTelemetryForwarder(this, callback),
                new DisplayRestrictionHandler(this, eventCallback),
                value,
                drmConfig
        );

        // The session position is taken as the handle only when no handle is open; close has just
        // reset it to 0.
        if (this.handle == 0L) {
            this.handle = session.getPosition();
        }

        // Failure here is ignored, so opening works whether or not the engine class has this
        // method.
        try {
            PlayerEngine.createEngine((String) null)
                    .getClass()
                    .getDeclaredMethod("enableIntegratedDrm", boolean.class)
                    .invoke(null, autoselect);
        }
        catch (Exception ignore) {
        }

        if (this.agent.getActivity() != null) {
            this.metadataIndex = 0L;
            this.metadataMap = new HashMap();
            this.engine = PlayerEngine.select(null, this.agent.getActivity(), session.getContentId(), type.getValue(), null, this.surfaceView, this.frameLayout, this.listener);

            if (this.engine != null) {
                drmUrl = this.agent.getStatus();
                drmKeyUrl = this.agent.getVersionInfo();

                if (drmUrl != null || drmKeyUrl != null) {
                    // Either part may be null; when both exist they are joined with no separator.
                    combinedDrmUrl = drmUrl == null ? drmKeyUrl : (drmKeyUrl == null ? drmUrl : drmUrl + drmKeyUrl);
                }

                if (combinedDrmUrl != null && combinedDrmUrl.length() > 0) {
                    this.engine.selectTrack(combinedDrmUrl);
                }

                this.engine.setVolume(0);

                // Requested tracks take priority over names; a name alone is wrapped in a tag with
                // code "None".
                LanguageTag audioTrack = this.audioTrack;
                LanguageTag subtitleTrack = this.subtitleTrack;

                if (audioTrack == null && this.audioTrackName != null) {
                    audioTrack = new LanguageTag("None", this.audioTrackName);
                }

                if (subtitleTrack == null && this.subtitleTrackName != null) {
                    subtitleTrack = new LanguageTag("None", this.subtitleTrackName);
                }

                this.engine.attachSurfaceWithHooks(this.agent.getActivity(), offset, audioTrack, subtitleTrack);
                this.engine.setClosedCaption(this.audioEnabled);
                this.engine.setBackgroundPlayback(this.looping);

                this.pendingTasks = new ArrayList();

                // The sync task is posted 500 ms later and only once per handler; close clears the
                // handler so the next open posts it again.
                if (this.handler == null) {
                    this.handler = new Handler();
                    SourceSyncTask task = new SourceSyncTask(this);
                    this.handler.postAtTime(task, SystemClock.uptimeMillis() + 500L);
                }

                BookmarkManager provider = null;

                // The provider is read under stateLock because setLicenseSource may run on another
                // thread.
                synchronized (this.stateLock) {
                    provider = this.licenseProvider;
                }

                if (provider != null) {
                    BookmarkSaveTask task = new BookmarkSaveTask(this, provider);
                    this.bookmarkThread = new Thread(task);
                    this.bookmarkThread.start();
                }

                if (this.engine != null) {
                    PlayerEngine.setIntegratedDrm(displayRestrictedState);
                }

                if (this.engine != null && displayRestrictedState) {
                    this.engine.pause();
                }

            } else {
                throw new DownloadException("Player engine could not be started.");
            }
        } else {
            throw new DownloadException("Player agent must be associated with an activity.");
        }
    }

    private LanguageTag findTrack(int type, String name) throws DownloadException {
        if (name == null) {
            return null;
        }

        List list = null;

        if (type == 0) {
            list = this.settings.getListByHandle(this.handle);
        }

        if (type == 1) {
            list = this.settings.getListForHandle(this.handle);
        }

        if (list == null) {
            return null;
        }

        int index;

        // Returns the first track whose code equals the name; a null code in the list throws
        // NullPointerException.
        for (index = 0; index < list.size() &&
                !((LanguageTag) list.get(index)).getCode().equals(name); index++) {
        }

        if (index < list.size()) {
            return (LanguageTag) list.get(index);
        }

        return null;
    }

    private void setStartPosition(long position) throws DownloadException {
        this.settings.setLongByIndex(16, position);
    }

    /** Re-encodes an http(s) URL that is not a valid URI. */
    private String normalizeUrl(String url) throws DownloadException {
        // The scheme check ignores case; other schemes are returned unchanged.
        if (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8)) {
            try {
                new URI(url);
            }
            catch (Exception e) {
                try {
                    // Feeding the whole string in as the scheme-specific part makes URI quote
                    // illegal characters.
                    url = new URI(null, url, null).toASCIIString();
                }
                catch (Exception e1) {
                    throw new DownloadException("Invalid URL: " + url);
                }
            }
        }

        return url;
    }

    /** Closes the stream and opens it again at the current position with the last open parameters. */
    private void reopen() {
        try {
            // The position is taken before close, because close drops the engine that reports it.
            this.lastPositionInt = (int) this.getCurrentPosition();
            this.close();
            this.open(this.licenseCallback, this.eventListener, this.streamType, this.contentUrl, this.contentUrlExtra, this.lastPositionInt, this.offset, this.extraInfo);
        }
        catch (Exception e) {
            // Failures are only logged, so a failed reopen leaves the player closed.
            Log.d(TAG, "ActiveCloakMediaPlayer trying to reopen , catch a Exception : " + e.getMessage());
        }
    }

    /**
     *  Select the audio track by name.
     */
    public void setAudioTrackName(String name) throws DownloadException {
        this.audioTrackName = name;

        if (this.engine instanceof ObteriaPlayerEngine) {
            engine.setAudioTrackName(handle, name);
            return;
        }
        else if (this.engine == null) {
            return;
        }

        this.settings.setHandleString(this.handle, name);
    }

    /** Select the subtitle track; a track without code or name counts as none. */
    public void setSubtitleTrack(LanguageTag track) throws DownloadException {
        if (track != null && (track.getCode() == null || track.getName() == null)) {
            track = null;
        }

        this.subtitleTrack = track;

        if (engine instanceof ObteriaPlayerEngine) {
            engine.setSubtitleTrack(track);
            return;
        }
        else if (this.engine == null) {
            return;
        }

        if (track != null) {
            this.settings.setHandleSubtitle(this.handle, track.getCode());
        } else {
            this.settings.setHandleSubtitle(this.handle, (String) null);
        }

    }

    /**
     *  Select the subtitle track by name.
     */
    public void setSubtitleTrackName(String name) throws DownloadException {
        this.subtitleTrackName = name;

        if (this.engine instanceof ObteriaPlayerEngine) {
            engine.setSubtitleTrackName(handle, name);
            return;
        }
        else if (this.engine == null) {
            return;
        }

        this.settings.setHandleSubtitle(this.handle, name);
    }

    /**
     *  Set the views for the player
     *  @memo   Set the views for the player
     *  @param  video   The instance of a surface view on which to display video data
     *  @param  overlay   The instance of a frame layout for displaying other data
     */
    public void setVideoViews(SurfaceView video, FrameLayout overlay) {
        this.surfaceView = video;
        this.frameLayout = overlay;

        if (this.surfaceView != null) {
            // Secure mode is applied whenever a surface is set, before any stream is opened.
            PlayerEngine.enableSecure(this.surfaceView);
        }

    }

    ////////////////////////////////
    //                            //
    //        Public Methods      //
    //                            //
    ////////////////////////////////

    /**
     *  Set a named native option.
     *  @memo   Set a named native option.
     *  @param  key   The string key
     *  @param  value   The integer value
     */
    public void setOption(String key, int value) throws DownloadException, IOException {
        this.settings.setOptionValue(key, value);
    }

    /** Sets native setting 8, raised to at least the value of setting 7. */
    public static void setMaxLimit(int value) throws DownloadException {
        NativeBridge bridge = new NativeBridge();
        int min = bridge.getWordByIndex(7);
        // Keeps setting 8 at or above setting 7; for example value 3 with setting 7 at 5 stores 5.
        bridge.setWordByIndex(8, value < min ? min : value);
    }

    public static void setStartLimit(int value) throws DownloadException {
        new NativeBridge().setWordByIndex(29, value);
    }

    /** Sets native setting 7, lowered to at most the value of setting 8. */
    public static void setMinLimit(int value) throws DownloadException {
        NativeBridge bridge = new NativeBridge();
        int max = bridge.getWordByIndex(8);
        // Keeps setting 7 at or below setting 8; for example value 9 with setting 8 at 6 stores 6.
        bridge.setWordByIndex(7, value > max ? max : value);
    }

    public static int getMaxLimit() throws DownloadException {
        return new NativeBridge().getWordByIndex(8);
    }

    public static int getStartLimit() throws DownloadException {
        return new NativeBridge().getWordByIndex(29);
    }

    public static int getMinLimit() throws DownloadException {
        return new NativeBridge().getWordByIndex(7);
    }

    /**
     *  Set whether the audio should be played.
     *  @memo   Set whether the audio should be played.
     *  @param  audioEnabled   Whether the audio should be played
     */
    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;

        if (this.engine != null) {
            this.engine.setClosedCaption(this.audioEnabled);
        }

    }

    /** Passes the flag to the running engine; it is not kept for later engines. */
    public void setEngineFlag(boolean enabled) {
        if (this.engine != null) {
            this.engine.setFlag(enabled);
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;

        if (this.engine != null) {
            this.engine.setBackgroundPlayback(this.looping);
        }
    }

    /**
     *  Is the player ready for playback operations?
     *  @memo   Is the player ready for playback operations?
     *  @return Is the player ready for playback operations?
     */
    public boolean isOpen() {
        return this.handle != 0L;
    }

    /**
     *  Stop the current content, release the engine, stop the background tasks and release the native handle.
     *
     *  @memo   Stop the current content.
     */
    public void close() throws DownloadException {
        DisplayMonitor.getInstance().unregisterListener();

        DownloadException exception = null;

        // If engine teardown throws, the engine field stays set but the handle is still released;
        // the first error is rethrown at the end.
        if (this.engine != null) {
            try {
                if (pendingTasks != null) {
                    for (TrackInfo track : (List<TrackInfo>) pendingTasks) {
                        this.engine.updateTrackInfo(track);
                    }
                }

                this.engine.setVolume(1);
                this.engine.stop();

                // Release any  frames that may be pending
                PlayerEngine.releaseActive();

                this.engine = null;
            }
            catch (Exception e) {
                exception = new DownloadException(e.getMessage());
            }
        }

        if (this.handle != 0L) {
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }

            // The join blocks the caller until the bookmark task ends; joiningThread is set
            // meanwhile so the task can see the join is under way.
            if (this.bookmarkThread != null) {
                try {
                    this.joiningThread = true;
                    this.bookmarkThread.join();
                    this.joiningThread = false;
                    this.bookmarkThread = null;
                }
                catch (Exception e) {
                    Log.d("ACMP ::", "Exception thrown trying to join the thread for bookmark.");
                }
            }

            this.settings.releaseHandle(this.handle);
            this.handle = 0L;
        }

        if (exception != null) {
            throw exception;
        }
    }

    /**
     *  Resume playback or stream.
     */
    public void play() throws DownloadException {
        if (this.handle != 0L && this.engine != null && !displayRestricted) {
            this.engine.resume();
        } else {
            throw new DownloadException(4124);
        }
    }

    /**
     *  Halt playback or stream
     */
    public void pause() throws DownloadException {
        if (this.handle != 0L && this.engine != null && !displayRestricted) {
            this.engine.pause();
        } else {
            throw new DownloadException(4124);
        }
    }
}
