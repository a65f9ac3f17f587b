/*
 * Stand-in for the native ActiveCloak DRM/player library of the Obteria SDK (libcws_ps_* / libcws_*,
 * loaded by NativeSettings through ReLinker and by com.ir.app's NativeLoader/ApplicationManager):
 * a device this machine lacks. Plain stand-in: it keeps what it is given, per handle where the SDK
 * passes one, and reports states, so that the SDK's own Java logic runs.
 *
 * How the SDK reaches it:
 * - The SDK calls this class directly (new NativeBridge(), ActiveCloakAgent.nativeBridge). Its
 *   state is process-wide, as the library's is.
 * - The native methods that NativeSettings, ObteriaAndroidPlayerAPI and MediaXDataSource declare
 *   have no library to bind to here (the real ones are Android ARM/x86 builds, and none is shipped).
 *   Under Robolectric the package com.obteria.media is instrumented
 *   (src/test/resources/com/obteria/robolectric.properties) and each of those natives is bound to a
 *   shadow (src/test/java/com/obteria/media/Shadow*.java) that calls this class; that works the same
 *   on Arm and x86 hosts and needs no JNI build. NativeSettings' loader is routed here too: ReLinker
 *   is tried first, and when no library is found the stand-in is used.
 *
 * What it does:
 * - Clear content opens, prepares and plays on a clock (SystemClock), with the tracks and the
 *   duration read from the HLS playlist (http(s) or file URL); HLS playlists are also split into
 *   files for the download manager.
 * - Protected content (a playlist with an EXT-X-KEY/ContentProtection/ProtectionHeader, or a DRM
 *   asset/config given with the source) needs a licence: the request goes to the app's
 *   LicenseRequestCallback first and then to the licence server, and the licence server stand-in
 *   refuses every request. No key is ever made, so protected content never plays or downloads.
 * - Licence responses handed in through ActiveCloakAgent.process() ("ContentId=..." and
 *   "NotAfter=<seconds since 1970>" lines) are kept for their dates only: there is no key to verify
 *   them with, so none is ever valid. readLicense reports them as an ExpiryInfo.
 * - Root check: a device with an su binary or a test-keys build counts as rooted; protected content
 *   is then refused before any licence request.
 * - Output protection of an open stream (getStreamInfo) comes from the named options set before it
 *   was opened (ActiveCloakMediaPlayer.setOption, the OPTION_* names below); unset levels are 0.
 */
package com.obteria.media;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class NativeBridge {

    /** Results carried by the PlayerExceptions of the stand-in ("Result: n ErrorCode: m"). */
    static final int RESULT_LICENSE_REFUSED = MediaEventType.LICENSE_UPDATE_FAILED.getCode();
    static final int RESULT_LICENSE_NOT_FOUND = MediaEventType.DRM_LICENSE_NOT_FOUND.getCode();
    static final int RESULT_INVALID_LICENSE = MediaEventType.DRM_INVALID_LICENSE.getCode();
    static final int RESULT_ROOT_DETECTED = MediaEventType.ROOT_DETECTED.getCode();
    static final int RESULT_NOT_OPEN = 4124;
    static final int RESULT_OPEN_FAILED = MediaEventType.HTTP_OPEN_FAILED_ERROR.getCode();
    /** The licence server stand-in's answer to every request. */
    static final int LICENSE_SERVER_REFUSED = 403;

    /** Event levels; option 18 sets the lowest level passed to event listeners. */
    static final int LEVEL_INFO = 1;
    static final int LEVEL_ERROR = 3;

    /** Named options giving the output protection levels of the next stream opened. */
    static final String OPTION_COMPRESSED_VIDEO = "MinimumCompressedDigitalVideoProtectionLevel";
    static final String OPTION_VIDEO = "MinimumUncompressedDigitalVideoProtectionLevel";
    static final String OPTION_ANALOG_VIDEO = "MinimumAnalogVideoProtectionLevel";
    static final String OPTION_AUDIO = "MinimumUncompressedDigitalAudioProtectionLevel";
    static final String OPTION_RESTRICTIONS = "VideoOutputRestrictions";
    /** 0 turns the level check for wired displays off; it is on unless set. */
    static final String OPTION_LEVEL_CHECK = "OutputLevelCheck";

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/system/app/Superuser.apk"};

    private static Context appContext;
    private static boolean initialized;
    private static boolean stopped;
    private static CallbackInvoker telemetry;
    private static String telemetryConfig;
    private static String[] deviceInfo;
    private static String userData;
    private static byte[] systemData;
    private static String lastError = "";
    private static String appDataPath;
    private static long nextHandle = 1;

    private static final Map<Integer, Long> words = Collections.synchronizedMap(new HashMap<Integer, Long>());
    private static final Map<String, Integer> namedOptions = Collections.synchronizedMap(new HashMap<String, Integer>());
    private static final Map<Long, Session> sessions = Collections.synchronizedMap(new HashMap<Long, Session>());
    private static final Map<String, Licence> licences = Collections.synchronizedMap(new HashMap<String, Licence>());
    private static final Map<Integer, Map<String, long[]>> bookmarks = Collections.synchronizedMap(new HashMap<Integer, Map<String, long[]>>());
    private static final Map<Integer, Downloader> downloaders = Collections.synchronizedMap(new HashMap<Integer, Downloader>());
    private static final List<ReadCallbackBase> eventListeners = Collections.synchronizedList(new ArrayList<ReadCallbackBase>());
    private static final Map<Object, Player> players = Collections.synchronizedMap(new WeakHashMap<Object, Player>());

    static {
        words.put(8, (long) Integer.MAX_VALUE);
    }

    NativeBridge() {
    }

    /** Drops every state, as a process restart would. */
    static void reset() {
        appContext = null;
        initialized = false;
        stopped = false;
        telemetry = null;
        telemetryConfig = null;
        deviceInfo = null;
        userData = null;
        systemData = null;
        lastError = "";
        words.clear();
        words.put(8, (long) Integer.MAX_VALUE);
        namedOptions.clear();
        sessions.clear();
        licences.clear();
        bookmarks.clear();
        downloaders.clear();
        eventListeners.clear();
        players.clear();
    }

    private static synchronized long newHandle() {
        return nextHandle++;
    }

    private static PlayerException fail(int result, int errorCode, String message) {
        lastError = message;
        return new PlayerException(message + " Result: " + result + " ErrorCode: " + errorCode);
    }

    ///////////////////////////////
    //   Agent                   //
    ///////////////////////////////

    static Context getAppContext() {
        return appContext;
    }

    void initWithContext(Context context) throws PlayerException, IOException {
        if (context == null) {
            throw fail(MediaEventType.DRM_INIT_ERROR.getCode(), 0, "No context for the agent.");
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        initialized = true;
        stopped = false;
        telemetry = null;
    }

    void initWithTelemetry(Context context, CallbackInvoker telemetryCallback, String config) throws PlayerException, IOException {
        initWithContext(context);
        telemetry = telemetryCallback;
        telemetryConfig = config;
    }

    void initializeNative(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** Starts with "CWS:" and the SDK version, which ActiveCloakAgent checks. */
    String getStatusText() {
        return "CWS:" + SdkInfo.VERSION + " (Java stand-in, no native library)";
    }

    String getVersionText() {
        return !initialized ? "not initialized" : stopped ? "stopped" : "running";
    }

    String getVersionName() {
        return "cws stand-in " + SdkInfo.VERSION;
    }

    String getLastError() {
        return lastError;
    }

    void setDeviceInfo(String device, String model, String os, boolean phone) {
        deviceInfo = new String[] {device, model, os, Boolean.toString(phone)};
    }

    void setUserData(String data) throws PlayerException {
        userData = data;
    }

    /** Null clears the data. */
    void loadData(byte[] data) throws PlayerException {
        systemData = data == null ? null : data.clone();
    }

    void setFlag(int index, int value) throws PlayerException {
        words.put(index, (long) value);
    }

    boolean isFlagSet(int index) throws PlayerException {
        Long value = words.get(index);
        return value != null && value != 0;
    }

    void setSkeNative(boolean enabled) throws PlayerException {
        words.put(28, enabled ? 1L : 0L);
    }

    void clearNative() throws PlayerException {
        lastError = "";
        systemData = null;
        stopped = false;
    }

    void stopNative() throws PlayerException {
        stopped = true;
    }

    /** Closes every open stream. */
    void shutdown() throws PlayerException {
        sessions.clear();
        stopped = true;
    }

    /** "IR" and, for 13 Build fields, each length modulo 10, as the library computes it. */
    static String deviceFingerprint() {
        StringBuilder fingerprint = new StringBuilder("IR");
        String[] fields = {Build.BOARD, Build.BRAND, Build.CPU_ABI, Build.DEVICE, Build.DISPLAY, Build.HOST, Build.ID,
                Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.TAGS, Build.TYPE, Build.USER};
        for (String field : fields) {
            fingerprint.append((field == null ? 0 : field.length()) % 10);
        }
        return fingerprint.toString();
    }

    static boolean isDeviceRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    /** Whether the device is rooted. */
    boolean isReady() throws PlayerException {
        return isDeviceRooted();
    }

    /** Throws on a rooted device. */
    void resetNative() throws PlayerException {
        if (isDeviceRooted()) {
            throw fail(RESULT_ROOT_DETECTED, 0, "Rooting detected.");
        }
    }

    /** The device id, also passed to the command as its message, with "0" as the status. */
    String queryDeviceId(SessionCommand command, CommandArguments arguments) throws PlayerException {
        String id = deviceFingerprint() + Integer.toHexString((Build.MANUFACTURER + Build.MODEL + Build.SERIAL).hashCode());
        if (command != null) {
            try {
                command.executeQuietly(new SessionHandle(), "0", id);
            } catch (RuntimeException e) {
                // A notifier without a listener has nobody to tell.
            }
        }
        return id;
    }

    ///////////////////////////////
    //   Options                 //
    ///////////////////////////////

    int getWordByIndex(int index) throws PlayerException {
        Long value = words.get(index);
        return value == null ? 0 : (int) (long) value;
    }

    void setWordByIndex(int index, int value) throws PlayerException {
        words.put(index, (long) value);
    }

    long getLongByIndex(int index) throws PlayerException {
        Long value = words.get(index);
        return value == null ? 0 : value;
    }

    void setLongByIndex(int index, long value) throws PlayerException {
        words.put(index, value);
    }

    void configureLong(int index, long value) throws PlayerException {
        words.put(index, value);
    }

    void setOption(int index, int value) throws PlayerException {
        words.put(index, (long) value);
    }

    void setOptionValue(String key, int value) throws PlayerException {
        if (key == null) {
            throw fail(MediaEventType.INTERNAL_ERROR.getCode(), 0, "Option name missing.");
        }
        namedOptions.put(key, value);
    }

    private static int namedOption(String key, int defaultValue) {
        Integer value = namedOptions.get(key);
        return value == null ? defaultValue : value;
    }

    ///////////////////////////////
    //   Licences                //
    ///////////////////////////////

    private static final class Licence {
        final String contentId;
        final long notBefore;
        final long notAfter;

        Licence(String contentId, long notBefore, long notAfter) {
            this.contentId = contentId;
            this.notBefore = notBefore;
            this.notAfter = notAfter;
        }
    }

    /** The licence server stand-in: every request is refused. */
    private static PlayerException licenceServerRefusal(String url) {
        return fail(RESULT_LICENSE_REFUSED, LICENSE_SERVER_REFUSED, "License server refused the request"
                + (url == null || url.length() == 0 ? "." : " (" + url + ")."));
    }

    /** A licence or telemetry message sent on behalf of the app goes to the licence server. */
    void sendNative(long handle, String header, String url, byte[] body) throws PlayerException {
        throw licenceServerRefusal(url);
    }

    void invoke(long handle, String licenseUrl, String contentId, byte[] challenge) throws PlayerException {
        throw licenceServerRefusal(licenseUrl);
    }

    /**
     * Takes a licence response. It is kept for its dates; it cannot be verified, so it never makes
     * content playable.
     */
    void processNative(int handle, byte[] data) throws PlayerException {
        if (data == null || data.length == 0) {
            throw fail(RESULT_INVALID_LICENSE, 0, "DRM invalid license: empty response.");
        }
        String contentId = null;
        long notBefore = -1;
        long notAfter = -1;
        for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            try {
                if (key.equalsIgnoreCase("ContentId")) {
                    contentId = value;
                } else if (key.equalsIgnoreCase("NotBefore")) {
                    notBefore = Long.parseLong(value);
                } else if (key.equalsIgnoreCase("NotAfter")) {
                    notAfter = Long.parseLong(value);
                }
            } catch (NumberFormatException e) {
                throw fail(RESULT_INVALID_LICENSE, 0, "DRM invalid license: bad " + key + ".");
            }
        }
        if (contentId == null || notAfter < 0) {
            throw fail(RESULT_INVALID_LICENSE, 0, "DRM invalid license: no content id or end date.");
        }
        licences.put(contentId, new Licence(contentId, notBefore, notAfter));
    }

    void deleteContent(String contentId) throws PlayerException {
        licences.remove(contentId);
    }

    static void deleteLicenseStore() {
        licences.clear();
    }

    private static Licence licenceFor(String url) throws PlayerException {
        Licence licence = url == null ? null : licences.get(url);
        if (licence == null) {
            throw fail(RESULT_LICENSE_NOT_FOUND, 0, "DRM license not found.");
        }
        return licence;
    }

    /** No licence is verified, so none is valid, whatever its dates. */
    ExpiryInfo readLicense(String url) throws PlayerException {
        Licence licence = licenceFor(url);
        return new ExpiryInfo(false, (int) licence.notAfter);
    }

    /** The licence end in seconds since 1970, 0 without a licence. */
    long getSizeByName(String url) throws PlayerException {
        Licence licence = url == null ? null : licences.get(url);
        return licence == null ? 0 : licence.notAfter;
    }

    /** Dates are given in 100 ns ticks from 1601, as the licence store keeps them. */
    LicenseInfo openResource(String url, int purpose) throws PlayerException {
        Licence licence = licenceFor(url);
        long epochTicks = 116444736000000000L;
        long notBefore = licence.notBefore < 0 ? -1 : licence.notBefore * 10000000L + epochTicks;
        long notAfter = licence.notAfter * 10000000L + epochTicks;
        return new LicenseInfo(false, 0, 0, notBefore, notAfter, 0, null, false, true, true, false);
    }

    /**
     * Asks for a licence for protected content: the app's callback gets the request first, then
     * the licence server, which refuses. Reports the refusal and throws.
     */
    private static PlayerException requestLicence(long handle, CallbackInvoker hook, ReadCallbackBase events,
            String licenceUrl, String contentId) {
        if (isDeviceRooted()) {
            report(events, handle, MediaEventType.ROOT_DETECTED, LEVEL_ERROR, RESULT_ROOT_DETECTED, 0, "Rooting detected.");
            return fail(RESULT_ROOT_DETECTED, 0, "Protected content refused on a rooted device.");
        }
        byte[] challenge = ("<Challenge><ContentId>" + contentId + "</ContentId><Device>"
                + deviceFingerprint() + "</Device></Challenge>").getBytes(StandardCharsets.UTF_8);
        int result = RESULT_LICENSE_REFUSED;
        if (hook == null) {
            licenceServerRefusal(licenceUrl);
        } else {
            int answer = hook.invokeSafely(handle, null, licenceUrl == null ? "" : licenceUrl, contentId, challenge, 0, 0);
            // 0: the app answered the request itself; its answer still has to come with a key.
            result = answer == 0 ? RESULT_LICENSE_NOT_FOUND : answer;
        }
        report(events, handle, MediaEventType.LICENSE_UPDATE_FAILED, LEVEL_ERROR, LICENSE_SERVER_REFUSED, result,
                "License server refused the request.");
        return fail(RESULT_LICENSE_NOT_FOUND, LICENSE_SERVER_REFUSED, "DRM license not found for " + contentId + ".");
    }

    private static void report(ReadCallbackBase sink, long handle, MediaEventType type, int level, int first, int second, String message) {
        PlaybackStatus status = new PlaybackStatus(first, second, 0, level, message);
        if (sink != null) {
            sink.dispatchRead(handle, type.getCode(), new MediaContext(), status);
        }
        Long minimum = words.get(18);
        if (minimum != null && minimum > 0 && level >= minimum) {
            for (ReadCallbackBase listener : new ArrayList<ReadCallbackBase>(eventListeners)) {
                if (listener != sink) {
                    listener.dispatchRead(handle, type.getCode(), new MediaContext(), status);
                }
            }
        }
    }

    void addListener(ReadCallbackBase listener) throws PlayerException {
        eventListeners.add(listener);
    }

    ///////////////////////////////
    //   Streams (media player)  //
    ///////////////////////////////

    private static final class Session {
        final String url;
        final boolean protectedContent;
        final String licenceUrl;
        final ReadCallbackBase events;
        final TrackInfo2 output;
        final List<LanguageTag> audioTracks = new ArrayList<LanguageTag>();
        final List<LanguageTag> subtitleTracks = new ArrayList<LanguageTag>();
        String audio;
        String subtitle;

        Session(String url, boolean protectedContent, String licenceUrl, ReadCallbackBase events, TrackInfo2 output) {
            this.url = url;
            this.protectedContent = protectedContent;
            this.licenceUrl = licenceUrl;
            this.events = events;
            this.output = output;
        }
    }

    private static Session session(long handle) throws PlayerException {
        Session session = sessions.get(handle);
        if (session == null) {
            throw fail(RESULT_NOT_OPEN, 0, "No open stream for handle " + handle + ".");
        }
        return session;
    }

    /**
     * Opens a stream. The position of the result is the stream handle and its content id the URL
     * the engine plays. Protected content is refused at the licence.
     */
    ContentPosition openSession(String url, CallbackInvoker licenceHook, ReadCallbackBase events,
            String value, String drmConfig) throws PlayerException {
        if (url == null || url.length() == 0) {
            throw fail(RESULT_OPEN_FAILED, 0, "No stream URL.");
        }
        long handle = newHandle();
        Playlist playlist = Playlist.load(url);
        boolean protectedContent = (drmConfig != null && drmConfig.length() > 0)
                || (playlist != null && playlist.protectedContent);
        if (protectedContent) {
            String licenceUrl = drmConfig != null && drmConfig.length() > 0 ? drmConfig : playlist.keyUri;
            throw requestLicence(handle, licenceHook, events, licenceUrl, url);
        }
        TrackInfo2 output = new TrackInfo2(namedOption(OPTION_COMPRESSED_VIDEO, 0), namedOption(OPTION_VIDEO, 0),
                namedOption(OPTION_ANALOG_VIDEO, 0), namedOption(OPTION_AUDIO, 0),
                namedOption(OPTION_RESTRICTIONS, 0), namedOption(OPTION_LEVEL_CHECK, 1) != 0);
        Session session = new Session(url, false, null, events, output);
        if (playlist != null) {
            for (Playlist.Rendition r : playlist.renditions) {
                (r.subtitles ? session.subtitleTracks : session.audioTracks).add(new LanguageTag(r.name, r.language));
            }
        }
        sessions.put(handle, session);
        return new ContentPosition(url, handle);
    }

    void releaseHandle(long handle) throws PlayerException {
        sessions.remove(handle);
    }

    /** Releases a bookmark handle. */
    void releaseHandle(int handle) throws PlayerException {
        bookmarks.remove(handle);
    }

    TrackInfo2 getStreamInfo(long handle) throws PlayerException {
        return session(handle).output;
    }

    /** Whether the stream is encrypted, and its licence URL. */
    String[] getLicenseInfo(long handle) throws PlayerException {
        Session session = session(handle);
        return new String[] {Boolean.toString(session.protectedContent), session.licenceUrl == null ? "" : session.licenceUrl};
    }

    List getListByHandle(long handle) throws PlayerException {
        return new ArrayList<LanguageTag>(session(handle).audioTracks);
    }

    List getListForHandle(long handle) throws PlayerException {
        return new ArrayList<LanguageTag>(session(handle).subtitleTracks);
    }

    String getHandleString(long handle) throws PlayerException {
        return session(handle).audio;
    }

    void setHandleString(long handle, String code) throws PlayerException {
        session(handle).audio = code;
    }

    String getHandleSubtitle(long handle) throws PlayerException {
        return session(handle).subtitle;
    }

    void setHandleSubtitle(long handle, String code) throws PlayerException {
        session(handle).subtitle = code;
    }

    /** Image overlay tracks active at the position; the stand-in's streams carry none. */
    List<TrackInfo> getActiveTracks(long handle, long position) throws PlayerException {
        session(handle);
        return new ArrayList<TrackInfo>();
    }

    ///////////////////////////////
    //   Bookmarks               //
    ///////////////////////////////

    /** Opens the bookmark store of a user; an empty name gives 0, no store. */
    int getIntByName(String name) throws PlayerException {
        if (name == null || name.length() == 0) {
            return 0;
        }
        int handle = (int) newHandle();
        bookmarks.put(handle, Collections.synchronizedMap(new LinkedHashMap<String, long[]>()));
        return handle;
    }

    private static Map<String, long[]> store(int handle) throws PlayerException {
        Map<String, long[]> store = bookmarks.get(handle);
        if (store == null) {
            throw fail(MediaEventType.SET_BOOKMARK_ERROR.getCode(), 0, "No bookmark store for handle " + handle + ".");
        }
        return store;
    }

    void writeBookmark(String contentId, long position, long duration, int handle) throws PlayerException {
        store(handle).put(contentId, new long[] {position, duration});
    }

    private static String bookmarkText(String contentId, long[] value) {
        return "{\"ContentId\":" + contentId + ",\"Duration\":" + value[1] + ",\"Position\":" + value[0] + "}";
    }

    /** One bookmark as {"ContentId":id,"Duration":d,"Position":p}, or null. */
    String getStringByIndex(String contentId, int handle) throws PlayerException {
        long[] value = store(handle).get(contentId);
        return value == null ? null : bookmarkText(contentId, value);
    }

    /** All bookmarks, comma separated, or null when there are none. */
    String getErrorText(int handle) throws PlayerException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, long[]> entry : new ArrayList<Map.Entry<String, long[]>>(store(handle).entrySet())) {
            text.append(text.length() > 0 ? "," : "").append(bookmarkText(entry.getKey(), entry.getValue()));
        }
        return text.length() == 0 ? null : text.toString();
    }

    void deleteAllBookmarks(int handle) throws PlayerException {
        store(handle).clear();
    }

    void deleteBookmark(String contentId, int handle) throws PlayerException {
        store(handle).remove(contentId);
    }

    ///////////////////////////////
    //   Downloads               //
    ///////////////////////////////

    private static final class Download {
        final String url;
        final StreamType type;
        final String path;
        volatile int state = DownloadItem2.DownloadState.QUEUED.getCode();
        volatile long received;
        volatile long total = -1;

        Download(String url, StreamType type, String path) {
            this.url = url;
            this.type = type;
            this.path = path;
        }

        float progress() {
            return total > 0 ? Math.min(1f, (float) received / total) : 0f;
        }
    }

    private static final class Downloader {
        final String directory;
        final EventSink sink;
        final Map<String, Download> items = Collections.synchronizedMap(new LinkedHashMap<String, Download>());

        Downloader(String directory, EventSink sink) {
            this.directory = directory;
            this.sink = sink;
        }

        void report(Download d) {
            if (sink != null) {
                sink.report(d.url, d.type.getValue(), d.url, d.path, d.state, d.progress(), d.received,
                        d.total, 0, 0);
            }
        }
    }

    private static Downloader downloader(int id) throws PlayerException {
        Downloader downloader = downloaders.get(id);
        if (downloader == null) {
            throw fail(MediaEventType.INTERNAL_ERROR.getCode(), 0, "No downloader with id " + id + ".");
        }
        return downloader;
    }

    /** Starts a download engine for the directory; the holder carries its id. */
    IntHolder startEngine(String directory, EventSink sink) throws PlayerException {
        int id = (int) newHandle();
        downloaders.put(id, new Downloader(directory, sink));
        return new IntHolder(id);
    }

    /** Stops the engine. */
    void setMode(int id) throws PlayerException {
        Downloader downloader = downloaders.remove(id);
        if (downloader != null) {
            for (Download d : new ArrayList<Download>(downloader.items.values())) {
                if (d.state != DownloadItem2.DownloadState.COMPLETED.getCode()) {
                    d.state = DownloadItem2.DownloadState.CANCELLED.getCode();
                }
            }
        }
    }

    /** Cancels every download of the engine. */
    void setLevel(int id) throws PlayerException {
        for (Download d : new ArrayList<Download>(downloader(id).items.values())) {
            cancel(downloader(id), d);
        }
    }

    void startNative() throws PlayerException {
        // Releasing the engine has nothing to free in the stand-in.
    }

    /**
     * Queues a single-file download. Protected content and content with custom DRM data are
     * refused at the licence; the rest is fetched in the background, reporting QUEUED, STARTED,
     * DOWNLOADING and COMPLETED (or ERROR) through the engine's sink.
     */
    boolean queueContent(int id, String url, int type, String fileName, long bitrate, String customData) throws PlayerException {
        final Downloader downloader = downloader(id);
        StreamType streamType = StreamType.values()[Math.max(0, Math.min(type, StreamType.values().length - 1))];
        if ((customData != null && customData.length() > 0) || streamType == StreamType.ENVELOPE) {
            throw requestLicence(0, null, null, customData, url);
        }
        String name = fileName != null && fileName.length() > 0 ? fileName : url.substring(url.lastIndexOf('/') + 1);
        final Download d = new Download(url, streamType, new File(downloader.directory, name).getAbsolutePath());
        downloader.items.put(url, d);
        downloader.report(d);
        Thread worker = new Thread("cws-download") {
            @Override
            public void run() {
                fetch(downloader, d);
            }
        };
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    private static void fetch(Downloader downloader, Download d) {
        InputStream in = null;
        OutputStream out = null;
        try {
            d.state = DownloadItem2.DownloadState.STARTED.getCode();
            downloader.report(d);
            HttpURLConnection connection = new HttpConnector().openConnection(d.url);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            d.total = connection.getContentLength();
            in = connection.getInputStream();
            new File(d.path).getParentFile().mkdirs();
            out = new FileOutputStream(d.path);
            byte[] buffer = new byte[8192];
            int read;
            d.state = DownloadItem2.DownloadState.DOWNLOADING.getCode();
            while ((read = in.read(buffer)) != -1) {
                while (d.state == DownloadItem2.DownloadState.PAUSED.getCode()) {
                    Thread.sleep(100);
                }
                if (d.state == DownloadItem2.DownloadState.CANCELLED.getCode()) {
                    return;
                }
                out.write(buffer, 0, read);
                d.received += read;
                downloader.report(d);
            }
            d.total = d.received;
            d.state = DownloadItem2.DownloadState.COMPLETED.getCode();
            downloader.report(d);
        } catch (Exception e) {
            d.state = DownloadItem2.DownloadState.ERROR.getCode();
            downloader.report(d);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    private static void cancel(Downloader downloader, Download d) {
        if (d.state != DownloadItem2.DownloadState.COMPLETED.getCode()) {
            d.state = DownloadItem2.DownloadState.CANCELLED.getCode();
            downloader.report(d);
        }
    }

    void cancelContent(int id, String url) throws PlayerException {
        Downloader downloader = downloader(id);
        Download d = downloader.items.get(url);
        if (d != null) {
            cancel(downloader, d);
        }
    }

    void pauseContent(int id, String url) throws PlayerException {
        Downloader downloader = downloader(id);
        Download d = downloader.items.get(url);
        if (d != null && d.state != DownloadItem2.DownloadState.COMPLETED.getCode()) {
            d.state = DownloadItem2.DownloadState.PAUSED.getCode();
            downloader.report(d);
        }
    }

    void resumeContent(int id, String url) throws PlayerException {
        Downloader downloader = downloader(id);
        Download d = downloader.items.get(url);
        if (d != null && d.state == DownloadItem2.DownloadState.PAUSED.getCode()) {
            d.state = DownloadItem2.DownloadState.DOWNLOADING.getCode();
            downloader.report(d);
        }
    }

    private static Download findDownload(String url) {
        for (Downloader downloader : new ArrayList<Downloader>(downloaders.values())) {
            Download d = downloader.items.get(url);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    DownloadRecord getDownloadRecord(String url, int type) throws PlayerException {
        Download d = findDownload(url);
        if (d == null) {
            throw fail(MediaEventType.INTERNAL_ERROR.getCode(), 0, "Not in the download queue: " + url);
        }
        return new DownloadRecord(d.url, d.type, d.path, DownloadItem2.DownloadState.fromCode(d.state),
                d.progress(), d.received, d.total);
    }

    /** Progress in percent. */
    int validateHandle(String url) throws PlayerException {
        Download d = findDownload(url);
        return d == null ? 0 : (int) (d.progress() * 100);
    }

    int getBoolFlagCount(String url) throws PlayerException {
        Download d = findDownload(url);
        return d == null ? 0 : (int) d.received;
    }

    /** The local file URL of a finished download, else the URL itself. */
    String getStringForKey(String url, int type) throws PlayerException {
        Download d = findDownload(url);
        return d != null && d.state == DownloadItem2.DownloadState.COMPLETED.getCode() ? "file://" + d.path : url;
    }

    /** Stream details of a downloaded file; the stand-in only ever stores clear content. */
    DownloadInfo openStream(String path) throws PlayerException {
        File file = new File(path.startsWith("file://") ? path.substring(7) : path);
        if (!file.exists()) {
            throw fail(MediaEventType.INTERNAL_ERROR.getCode(), 0, "No downloaded stream at " + path);
        }
        String name = file.getName().toLowerCase();
        StreamType type = name.endsWith(".mpd") ? StreamType.DASH : name.contains(".ism") ? StreamType.IIS : StreamType.HLS;
        List audio = new ArrayList();
        List subtitles = new ArrayList();
        Playlist playlist = Playlist.load(file.getAbsolutePath());
        if (playlist != null) {
            for (Playlist.Rendition r : playlist.renditions) {
                (r.subtitles ? subtitles : audio).add(new LanguageTag(r.name, r.language));
            }
        }
        return new DownloadInfo(type, -1, audio, subtitles, new ArrayList());
    }

    /**
     * Prepares an HLS download: picks the variant for the bitrate (the highest not above it, the
     * lowest if none is; the highest for no limit), writes the local playlist to
     * "directory/fileName" with its segments under "&lt;name&gt;_files/", and adds one MediaItem per
     * segment to segmentsOut (progress: the segment's end in milliseconds). audioOut gets the audio
     * renditions in the wanted languages. Encrypted playlists are refused at the licence.
     */
    void queueStreams(String playlistUrl, String directory, String fileName, long bitrate, List audioLanguages,
            List subtitleLanguages, List audioOut, List segmentsOut) throws PlayerException {
        Playlist playlist = Playlist.load(playlistUrl);
        if (playlist == null) {
            throw fail(RESULT_OPEN_FAILED, 0, "Cannot read the playlist " + playlistUrl);
        }
        Playlist media = playlist;
        String mediaUrl = playlistUrl;
        if (!playlist.variants.isEmpty()) {
            Playlist.Variant chosen = null;
            for (Playlist.Variant v : playlist.variants) {
                boolean fits = bitrate <= 0 || v.bandwidth <= bitrate;
                boolean chosenFits = chosen != null && (bitrate <= 0 || chosen.bandwidth <= bitrate);
                if (chosen == null || (fits && (!chosenFits || v.bandwidth > chosen.bandwidth))
                        || (!fits && !chosenFits && v.bandwidth < chosen.bandwidth)) {
                    chosen = v;
                }
            }
            mediaUrl = chosen.uri;
            media = Playlist.load(mediaUrl);
            if (media == null) {
                throw fail(RESULT_OPEN_FAILED, 0, "Cannot read the playlist " + mediaUrl);
            }
        }
        if (playlist.protectedContent || media.protectedContent) {
            throw requestLicence(0, null, null, media.keyUri != null ? media.keyUri : playlist.keyUri, playlistUrl);
        }
        String base = fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        File local = new File(directory, fileName);
        local.getParentFile().mkdirs();
        Writer out = null;
        try {
            out = new java.io.OutputStreamWriter(new FileOutputStream(local), StandardCharsets.UTF_8);
            out.write("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + media.targetDuration + "\n");
            long end = 0;
            for (Playlist.Segment s : media.segments) {
                String name = s.uri.substring(s.uri.lastIndexOf('/') + 1);
                end += s.durationMs;
                out.write("#EXTINF:" + (s.durationMs / 1000.0) + ",\n" + base + "_files/" + name + "\n");
                segmentsOut.add(new MediaItem(name, StreamType.HLS, s.uri, (float) end));
            }
            out.write("#EXT-X-ENDLIST\n");
        } catch (IOException e) {
            throw fail(MediaEventType.INTERNAL_ERROR.getCode(), 0, "Cannot write " + local + ": " + e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignore) {
            }
        }
        List<String> wanted = audioLanguages == null ? new ArrayList<String>() : LanguageTag.toCodes(audioLanguages);
        for (Playlist.Rendition r : playlist.renditions) {
            if (!r.subtitles && wanted.contains(r.language)) {
                audioOut.add(new LanguageTag(r.name, r.language));
            }
        }
    }

    /** DRM downloads: they start with a licence request, which the licence server refuses. */
    void queue(String url, CallbackInvoker licenceHook, ReadCallbackBase events, String customData) throws PlayerException {
        throw requestLicence(0, licenceHook, events, customData, url);
    }

    void queueWithUrls(String url, String licenseUrl, String licenseData, CallbackInvoker licenceHook,
            ReadCallbackBase events, String customData) throws PlayerException {
        throw requestLicence(0, licenceHook, events, licenseUrl, url);
    }

    void queueAsync(String url, CallbackInvoker licenceHook, ReadCallbackBase events, String customData) throws PlayerException {
        throw requestLicence(0, licenceHook, events, customData, url);
    }

    void queueWithCallbacks(String url, CallbackInvoker licenceHook, ReadCallbackBase events, String customData) throws PlayerException {
        throw requestLicence(0, licenceHook, events, customData, url);
    }

    ///////////////////////////////
    //   Playlist reading        //
    ///////////////////////////////

    /** The parts of an HLS playlist (or the protection markers of a DASH/Smooth manifest). */
    static final class Playlist {
        static final class Variant {
            long bandwidth;
            int width;
            int height;
            String uri;
        }

        static final class Rendition {
            boolean subtitles;
            String name;
            String language;
        }

        static final class Segment {
            long durationMs;
            String uri;
        }

        final List<Variant> variants = new ArrayList<Variant>();
        final List<Rendition> renditions = new ArrayList<Rendition>();
        final List<Segment> segments = new ArrayList<Segment>();
        boolean protectedContent;
        boolean endList;
        String keyUri;
        int targetDuration = 10;

        long durationMs() {
            long total = 0;
            for (Segment s : segments) {
                total += s.durationMs;
            }
            return total;
        }

        /** Reads an http(s) or file URL or a plain path; null when it cannot be read. */
        static String read(String url) {
            InputStream in = null;
            try {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    if (connection.getResponseCode() >= 400) {
                        return null;
                    }
                    in = connection.getInputStream();
                } else {
                    in = new FileInputStream(url.startsWith("file:") ? new File(URI.create(url)) : new File(url));
                }
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
                return text.toString();
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignore) {
                }
            }
        }

        static Playlist load(String url) {
            String text = url == null ? null : read(url);
            return text == null ? null : parse(url, text);
        }

        private static String resolve(String base, String uri) {
            try {
                return base.startsWith("http") || base.startsWith("file:") ? new URI(base).resolve(uri).toString()
                        : new File(new File(base).getParentFile(), uri).getPath();
            } catch (Exception e) {
                return uri;
            }
        }

        private static String attribute(String line, String name) {
            int at = line.indexOf(name + "=");
            if (at < 0 || (at > 0 && Character.isLetterOrDigit(line.charAt(at - 1)))) {
                return null;
            }
            int start = at + name.length() + 1;
            if (start < line.length() && line.charAt(start) == '"') {
                int end = line.indexOf('"', start + 1);
                return end < 0 ? line.substring(start + 1) : line.substring(start + 1, end);
            }
            int end = line.indexOf(',', start);
            return end < 0 ? line.substring(start) : line.substring(start, end);
        }

        static Playlist parse(String url, String text) {
            Playlist p = new Playlist();
            if (text.contains("<ContentProtection") || text.contains("<ProtectionHeader")) {
                p.protectedContent = true;
            }
            String[] lines = text.split("\n");
            long pendingDuration = -1;
            Variant pendingVariant = null;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-SESSION-KEY:")) {
                    String method = attribute(line, "METHOD");
                    if (method != null && !method.equals("NONE")) {
                        p.protectedContent = true;
                        String uri = attribute(line, "URI");
                        p.keyUri = uri == null ? null : resolve(url, uri);
                    }
                } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    pendingVariant = new Variant();
                    String bandwidth = attribute(line, "BANDWIDTH");
                    pendingVariant.bandwidth = bandwidth == null ? 0 : Long.parseLong(bandwidth.trim());
                    String resolution = attribute(line, "RESOLUTION");
                    if (resolution != null && resolution.indexOf('x') > 0) {
                        pendingVariant.width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
                        pendingVariant.height = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
                    }
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    String type = attribute(line, "TYPE");
                    if ("AUDIO".equals(type) || "SUBTITLES".equals(type)) {
                        Rendition r = new Rendition();
                        r.subtitles = "SUBTITLES".equals(type);
                        r.name = attribute(line, "NAME");
                        r.language = attribute(line, "LANGUAGE");
                        p.renditions.add(r);
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    String value = line.substring(8);
                    value = value.indexOf(',') >= 0 ? value.substring(0, value.indexOf(',')) : value;
                    pendingDuration = (long) (Double.parseDouble(value.trim()) * 1000);
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    p.targetDuration = Integer.parseInt(line.substring(22).trim());
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    p.endList = true;
                } else if (!line.startsWith("#")) {
                    if (pendingVariant != null) {
                        pendingVariant.uri = resolve(url, line);
                        p.variants.add(pendingVariant);
                        pendingVariant = null;
                    } else if (pendingDuration >= 0) {
                        Segment s = new Segment();
                        s.durationMs = pendingDuration;
                        s.uri = resolve(url, line);
                        p.segments.add(s);
                        pendingDuration = -1;
                    }
                }
            }
            return p;
        }
    }

    ///////////////////////////////
    //   ObteriaAndroidPlayerAPI //
    ///////////////////////////////

    static Player player(Object api) {
        synchronized (players) {
            Player player = players.get(api);
            if (player == null) {
                player = new Player(api);
                players.put(api, player);
            }
            return player;
        }
    }

    static void setAppDataPath(String path) {
        appDataPath = path;
    }

    /** Writes the version text into the buffer and returns its length. */
    static int getVersionDescription(byte[] buffer, int size) {
        byte[] text = ("IMPA stand-in " + SdkInfo.VERSION).getBytes(StandardCharsets.UTF_8);
        int length = Math.min(Math.min(size, buffer.length), text.length);
        System.arraycopy(text, 0, buffer, 0, length);
        return length;
    }

    /**
     * The player behind one ObteriaAndroidPlayerAPI. Events go to the API's postEvent, as the
     * library posts them. Track type 1 is video, 2 audio and 4 subtitles.
     */
    static final class Player {
        static final int IDLE = 0;
        static final int INITIALIZED = 1;
        static final int PREPARED = 2;
        static final int STARTED = 3;
        static final int PAUSED = 4;
        static final int STOPPED = 5;
        static final int ERROR = 6;
        static final int RELEASED = 7;

        /** Error codes reported with MSG_ERROR. */
        static final int ERROR_LICENSE = RESULT_LICENSE_NOT_FOUND;
        static final int ERROR_OPEN = RESULT_OPEN_FAILED;

        private final WeakReference<Object> api;
        private Object eventTarget;
        int state = IDLE;
        String url;
        String drmAssetId;
        String drmServerUrl;
        private long positionMs;
        private long startedAt;
        long durationMs;
        boolean live;
        int videoWidth;
        int videoHeight;
        int startPosition = -1;
        final Map<Integer, List<TrackInfo>> tracks = new HashMap<Integer, List<TrackInfo>>();
        final Map<Integer, Integer> selected = new HashMap<Integer, Integer>();
        final Map<Integer, Long> options = new HashMap<Integer, Long>();
        int[] audioCapabilities;
        boolean closedCaption;
        boolean background;
        Object surface;

        Player(Object api) {
            this.api = new WeakReference<Object>(api);
        }

        /** Keeps the reference events are posted with and marks the player's session as live. */
        void setup(Object weakThis) {
            eventTarget = weakThis;
            setSessionState(1);
        }

        private void setSessionState(int value) {
            Object target = api.get();
            if (target == null) {
                return;
            }
            try {
                Field field = target.getClass().getDeclaredField("sessionState");
                field.setAccessible(true);
                field.setInt(target, value);
            } catch (Exception e) {
                // Without the field no event reaches the listeners.
            }
        }

        private void post(int what, int arg1, int arg2, Object obj) {
            Object target = api.get();
            if (target == null || eventTarget == null) {
                return;
            }
            try {
                Method postEvent = target.getClass().getDeclaredMethod("postEvent", Object.class, int.class, int.class,
                        int.class, Object.class);
                postEvent.setAccessible(true);
                postEvent.invoke(null, eventTarget, what, arg1, arg2, obj);
            } catch (Exception e) {
                // The player is gone.
            }
        }

        void setDataSource(String url, Map headers, String connectMode, int flags, String drmAssetId,
                String drmServerUrl) throws IOException {
            if (state != IDLE) {
                throw new IllegalStateException("setDataSource in state " + state);
            }
            if (url == null || url.length() == 0) {
                throw new IllegalArgumentException("No source URL.");
            }
            this.url = url;
            this.drmAssetId = drmAssetId;
            this.drmServerUrl = drmServerUrl;
            this.startPosition = flags;
            state = INITIALIZED;
        }

        /** Null when prepared; else the error code. */
        private Integer load() {
            if (state != INITIALIZED && state != STOPPED) {
                throw new IllegalStateException("prepare in state " + state);
            }
            Playlist playlist = Playlist.load(url);
            boolean protectedContent = drmAssetId != null || drmServerUrl != null
                    || (playlist != null && playlist.protectedContent);
            if (protectedContent) {
                // The licence server stand-in refuses, so there is never a key.
                licenceServerRefusal(drmServerUrl != null ? drmServerUrl : playlist != null ? playlist.keyUri : null);
                state = ERROR;
                return ERROR_LICENSE;
            }
            if (playlist == null) {
                lastError = "Cannot open " + url;
                state = ERROR;
                return ERROR_OPEN;
            }
            Playlist media = playlist;
            tracks.clear();
            selected.clear();
            List<TrackInfo> video = new ArrayList<TrackInfo>();
            for (Playlist.Variant v : playlist.variants) {
                video.add(track(v.width + "x" + v.height + " " + v.bandwidth, null, video.size()));
                if (videoWidth == 0 && v.width > 0) {
                    videoWidth = v.width;
                    videoHeight = v.height;
                }
            }
            List<TrackInfo> audio = new ArrayList<TrackInfo>();
            List<TrackInfo> subtitles = new ArrayList<TrackInfo>();
            for (Playlist.Rendition r : playlist.renditions) {
                List<TrackInfo> list = r.subtitles ? subtitles : audio;
                list.add(track(r.name, r.language, list.size()));
            }
            tracks.put(1, video);
            tracks.put(2, audio);
            tracks.put(4, subtitles);
            selected.put(1, video.isEmpty() ? -1 : 0);
            selected.put(2, audio.isEmpty() ? -1 : 0);
            selected.put(4, -1);
            if (!playlist.variants.isEmpty()) {
                Playlist loaded = Playlist.load(playlist.variants.get(0).uri);
                media = loaded != null ? loaded : playlist;
            }
            durationMs = media.durationMs();
            live = !media.endList;
            positionMs = startPosition > 0 ? Math.min(startPosition, durationMs) : 0;
            state = PREPARED;
            return null;
        }

        private static TrackInfo track(String label, String language, int index) {
            TrackInfo track = new TrackInfo();
            track.setLabel(label);
            track.setLanguage(language);
            track.setIndex(index);
            return track;
        }

        /** Reports MSG_PREPARED (2), after the video size (5) when it is known. */
        private void reportPrepared() {
            if (videoWidth > 0) {
                post(5, videoWidth, videoHeight, null);
            }
            post(2, 0, 0, null);
        }

        void prepare() throws IOException {
            Integer error = load();
            if (error != null) {
                throw new IOException(lastError + " (error " + error + ")");
            }
            reportPrepared();
        }

        /** Errors are reported with MSG_ERROR (3). */
        void prepareAsync() {
            Integer error = load();
            if (error != null) {
                post(3, error, 0, null);
            } else {
                reportPrepared();
            }
        }

        private long now() {
            return SystemClock.uptimeMillis();
        }

        int getCurrentPosition() {
            long position = positionMs + (state == STARTED ? now() - startedAt : 0);
            return (int) (live ? position : Math.min(position, durationMs));
        }

        int getDuration() {
            return live ? 0 : (int) durationMs;
        }

        boolean isPlaying() {
            return state == STARTED && (live || getCurrentPosition() < durationMs);
        }

        int isLive() {
            return live ? 1 : 0;
        }

        /** Reports MSG_START (4). */
        void start() {
            if (state != PREPARED && state != PAUSED && state != STARTED) {
                throw new IllegalStateException("start in state " + state);
            }
            if (state != STARTED) {
                startedAt = now();
                state = STARTED;
            }
            post(4, 0, 0, null);
        }

        void pause() {
            if (state != STARTED && state != PAUSED) {
                throw new IllegalStateException("pause in state " + state);
            }
            positionMs = getCurrentPosition();
            state = PAUSED;
        }

        void stop() {
            if (state == IDLE || state == INITIALIZED || state == ERROR || state == RELEASED) {
                throw new IllegalStateException("stop in state " + state);
            }
            positionMs = getCurrentPosition();
            state = STOPPED;
        }

        void reset() {
            state = IDLE;
            url = null;
            drmAssetId = null;
            drmServerUrl = null;
            positionMs = 0;
            durationMs = 0;
            tracks.clear();
            selected.clear();
        }

        void release() {
            reset();
            state = RELEASED;
            setSessionState(0);
        }

        /** Reports MSG_SEEK_COMPLETE (1). */
        void seekTo(int msec) {
            if (state != PREPARED && state != STARTED && state != PAUSED) {
                throw new IllegalStateException("seekTo in state " + state);
            }
            positionMs = Math.max(0, live ? msec : Math.min(msec, durationMs));
            startedAt = now();
            post(1, 0, 0, null);
        }

        int getTrackCount(int type) {
            List<TrackInfo> list = tracks.get(type);
            return list == null ? 0 : list.size();
        }

        TrackInfo getTrackInfo(int type, int index) {
            List<TrackInfo> list = tracks.get(type);
            return list == null || index < 0 || index >= list.size() ? null : list.get(index);
        }

        int getSelectedTrack(int type) {
            Integer index = selected.get(type);
            return index == null ? -1 : index;
        }

        /** Selects (or, with select false, deselects) a track; false for an index not in the list. */
        boolean selectTrack(int type, int index, boolean select) {
            if (!select) {
                selected.put(type, -1);
                return true;
            }
            if (index < 0 || index >= getTrackCount(type)) {
                return false;
            }
            selected.put(type, index);
            return true;
        }

        /** The statistics: size, bit rate, duration and buffered share. */
        Map getInfo() {
            Map info = new HashMap();
            info.put(PlayerEngine.videoWidthKey, videoWidth);
            info.put(PlayerEngine.videoHeightKey, videoHeight);
            info.put(PlayerEngine.mediaDurationKey, getDuration());
            int video = getSelectedTrack(1);
            String label = video >= 0 ? getTrackInfo(1, video).getLabel() : null;
            info.put(PlayerEngine.videoBitRateKey, label == null ? 0 : Long.parseLong(label.substring(label.indexOf(' ') + 1)));
            info.put(PlayerEngine.bufferedPercentKey, state == PREPARED || state == STARTED || state == PAUSED ? 100 : 0);
            return info;
        }

        long getOption(int option) {
            Long value = options.get(option);
            return value == null ? 0 : value;
        }

        void setOption(int option, long value) {
            options.put(option, value);
        }
    }

    private static final Map<Object, String> dataSources = Collections.synchronizedMap(new WeakHashMap<Object, String>());

    /** Opens the data source of a MediaXDataSource: the stream it reads from. */
    static void openDataSource(Object source, String uri, String type) {
        dataSources.put(source, uri);
    }

    static void closeDataSource(Object source) {
        dataSources.remove(source);
    }

    /** Whether an open stream has the handle. */
    boolean isHandleOpen(long handle) {
        return sessions.containsKey(handle);
    }
}
