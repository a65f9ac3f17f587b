/*
 * Wraps a native media player for Android. Playback calls go to native methods, and start, stop,
 * pause, reset and release first update the playing flag, the optional wake lock and the surface's
 * keep-screen-on state. postEvent turns an event that carries a weak player reference into a
 * Handler message on the constructor's looper, and EventHandler maps each message code to the
 * matching registered listener. Track selection lists video (type 2) or audio (type 4) tracks
 * through getTrackCount and getTrackInfo, finds the requested index and passes it to selectTrack.
 * A headset receiver registered in the constructor forwards plug state until release unregisters
 * it.
 */
package com.obteria.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ir.app.ApplicationManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ObteriaAndroidPlayerAPI {
    private final Context appContext;
    /**
     * Null only when neither the constructing thread nor the process has a Looper; postEvent then
     * drops every event.
     */
    private EventHandler eventHandler;
    private SurfaceHolder surfaceHolder;
    /**
     * The screen is kept on only while this and playing are both true; see updateScreenOn.
     */
    private boolean screenOnWhilePlaying;
    private boolean playing;
    private PowerManager.WakeLock wakeLock = null;
    private HeadsetReceiver headsetReceiver;
    /**
     * Holds the last value sent with an INFO_VIDEO_ROTATION info message and stays 0 until one
     * arrives; getInfoValue returns it.
     */
    public int selectedInfo = 0;
    private InfoListener infoListener;

    /**
     * EventHandler drops every message while this is 0, its default value.
     */
    private int sessionState;
    /**
     * Static, so it is created at most once per process; a failed attempt leaves it null and the
     * next construction tries again.
     */
    private static ApplicationManager applicationManager = null;
    private static final String TAG = "ObteriaAndroidPlayerAPI";
    /**
     * The message codes EventHandler switches on; they must equal the msgClass values passed to
     * postEvent, otherwise an event falls into the default case and is ignored.
     */
    private static final int MSG_NOOP = 0;
    private static final int MSG_SEEK_COMPLETE = 1;
    private static final int MSG_PREPARED = 2;
    private static final int MSG_ERROR = 3;
    private static final int MSG_START = 4;
    private static final int MSG_VIDEO_SIZE_CHANGED = 5;
    private static final int MSG_INFO = 6;
    private static final int MSG_TIMED_TEXT = 7;
    private static final int MSG_BUFFER_UPDATE = 8;
    private static final int MSG_METADATA = 99;
    private static final int MSG_COMPLETION_CHECK = 100;
    private static final int MSG_INFO_EXTRA = 200;
    private static final int MSG_CUSTOM_EVENT_1 = 8008;
    private static final int MSG_CUSTOM_EVENT_2 = 8010;
    private static final int MSG_CUSTOM_EVENT_3 = 8012;

    public int getInfoValue() {
        return selectedInfo;
    }

    /**
     * Treats a "state" extra of 1 as connected; any other value, including the default 0 used when
     * the extra is missing, counts as disconnected.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        private ObteriaAndroidPlayerAPI player = null;

        public HeadsetReceiver( ObteriaAndroidPlayerAPI exoPlayer) {
            player = exoPlayer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 0);
                boolean isConnected = (state == 1);
                player.setHeadsetState(isConnected);
            }
        }
    }

    /**
     * Each listener stays null until set; EventHandler checks for null before every call, so an
     * unset listener just skips its events.
     */
    private ErrorListener onErrorListener;
    private PreparedListener onPreparedListener;
    private SeekCompleteListener onSeekCompleteListener;
    private ErrorHandler errorHandler;
    private MetadataListener onMetadataListener;
    private StartListener onStartListener;
    private VideoSizeListener onVideoSizeChangedListener;
    private CustomEventListener customEventListener;

    public static final String FORMAT_UNKNOWN = "unknown";

    public void setOnErrorListener(ErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnPreparedListener(PreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setErrorHandler(ErrorHandler listener) {
        errorHandler = listener;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setOnSeekCompleteListener(SeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnStartListener(StartListener listener) {
        onStartListener = listener;
    }

    public void setCustomEventListener(CustomEventListener listener) {
        customEventListener = listener;
    }

    public void setMetadataListener(MetadataListener listener) {
        onMetadataListener = listener;
    }

    public void setVideoSizeChangedListener(VideoSizeListener listener) {
        onVideoSizeChangedListener = listener;
    }

    // setListener sets the listener of the given kind; null removes it.

    public void setListener(PreparedListener listener) {
        setOnPreparedListener(listener);
    }

    public void setListener(ErrorListener listener) {
        setOnErrorListener(listener);
    }

    public void setListener(ErrorHandler listener) {
        setErrorHandler(listener);
    }

    public void setListener(InfoListener listener) {
        setInfoListener(listener);
    }

    public void setListener(SeekCompleteListener listener) {
        setOnSeekCompleteListener(listener);
    }

    public void setListener(StartListener listener) {
        setOnStartListener(listener);
    }

    public void setListener(CustomEventListener listener) {
        setCustomEventListener(listener);
    }

    public void setListener(MetadataListener listener) {
        setMetadataListener(listener);
    }

    public void setListener(VideoSizeListener listener) {
        setVideoSizeChangedListener(listener);
    }

    /**
     * Matches on both label and language and takes the first match in getVideoTracks order.
     * Example: tracks [A/en, B/fr, A/fr] with a request for A/fr give index 2 and selectTrack(2,
     * 2, true). A null request calls selectTrack(2, -1, false).
     */
    public void selectVideoTrack(TrackInfo requestedTrack) {
        List trackList = getVideoTracks();
        int selectedIndex;
        if (requestedTrack == null) {
            selectedIndex = -1;
        } else {
            // Without a match the index ends at trackList.size() and nothing is selected.
            for (selectedIndex = 0; selectedIndex < trackList.size(); selectedIndex++) {
                if ((((TrackInfo) trackList.get(selectedIndex)).getLabel()).equals(requestedTrack.getLabel()) &&
                    (((TrackInfo) trackList.get(selectedIndex)).getLanguage()).equals(requestedTrack.getLanguage())) {
                    break;
                }
            }
        }

        if ((selectedIndex == -1) || ((selectedIndex >= 0) && (selectedIndex < trackList.size()))) {
            // An empty track list skips the native call even for a deselect.
            if (trackList.size() > 0) {
                selectTrack(2, selectedIndex, (selectedIndex != -1));
            }
        }
    }

    /**
     * Like the TrackInfo overload but matches the label alone, so the first track with that label
     * wins whatever its language.
     */
    public void selectVideoTrack(String trackLabel) {
        List trackList = getVideoTracks();
        int selectedIndex;
        if (trackLabel == null) {
            selectedIndex = -1;
        } else {
            for (selectedIndex = 0; selectedIndex < trackList.size(); selectedIndex++) {
                if ((((TrackInfo) trackList.get(selectedIndex)).getLabel()).equals(trackLabel)) {
                    break;
                }
            }
        }

        if ((selectedIndex == -1) || ((selectedIndex >= 0) && (selectedIndex < trackList.size()))) {
            if (trackList.size() > 0) {
                selectTrack(2, selectedIndex, (selectedIndex != -1));
            }
        }
    }

    /**
     * Selects the video track whose label equals the tag's name and whose language equals its
     * code; null deselects.
     */
    public void selectVideoTrack(LanguageTag requestedTrack) {
        selectTaggedTrack(2, getVideoTracks(), requestedTrack);
    }

    /** The audio counterpart of selectVideoTrack(LanguageTag). */
    public void selectAudioTrack(LanguageTag requestedTrack) {
        selectTaggedTrack(4, getAudioTracks(), requestedTrack);
    }

    /** Same rules as selectVideoTrack(TrackInfo): a tag that matches no track selects nothing. */
    private void selectTaggedTrack(int trackType, List trackList, LanguageTag requestedTrack) {
        // Starts at -1 so that a null tag keeps the deselect value; a non-null tag overwrites it
        // with the loop counter.
        int selectedIndex = -1;
        if (requestedTrack != null) {
            for (selectedIndex = 0; selectedIndex < trackList.size(); selectedIndex++) {
                TrackInfo track = (TrackInfo) trackList.get(selectedIndex);
                // Null list entries are skipped, and a null label or language matches only a null
                // name or code.
                if (track != null && equalOrBothNull(track.getLabel(), requestedTrack.getName())
                        && equalOrBothNull(track.getLanguage(), requestedTrack.getCode())) {
                    break;
                }
            }
        }
        // -1 passes the first test because it is below any positive size, so this single condition
        // has the same outcome as the two-step check in the other overloads.
        if (selectedIndex < trackList.size() && trackList.size() > 0) {
            selectTrack(trackType, selectedIndex, (selectedIndex != -1));
        }
    }

    /**
     * Two nulls are equal; a null and a non-null string are not.
     */
    private static boolean equalOrBothNull(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    // The start track is applied when several audio streams are reported and the end track when
    // several subtitle streams are; audio is track type 2 and subtitles type 4 for the engine.

    public void applyStartTrack(LanguageTag track) {
        selectVideoTrack(track);
    }

    /**
     * The id is compared with track labels, not used as an index.
     */
    public void applyStartTrackById(String id) {
        selectVideoTrack(id);
    }

    /**
     * Goes through selectAudioTrack, so it searches getAudioTracks and selects with track type 4.
     */
    public void applyEndTrack(LanguageTag track) {
        selectAudioTrack(track);
    }

    public void applyEndTrackById(String id) {
        selectAudioTrack(id);
    }

    /**
     * Detaches only the native video surface; surfaceHolder and its keep-screen-on flag are left
     * unchanged.
     */
    public void detachSurface() {
        _dettachVideoSurface();
    }

    /**
     * Audio counterpart of selectVideoTrack(TrackInfo): the same label-and-language match over
     * getAudioTracks, with track type 4.
     */
    public void selectAudioTrack(TrackInfo requestedTrack) {
        List trackList = getAudioTracks();
        int selectedIndex;
        if (requestedTrack == null) {
            selectedIndex = -1;
        } else {
            for (selectedIndex = 0; selectedIndex < trackList.size(); selectedIndex++) {
                if ((((TrackInfo) trackList.get(selectedIndex)).getLabel()).equals(requestedTrack.getLabel()) &&
                    (((TrackInfo) trackList.get(selectedIndex)).getLanguage()).equals(requestedTrack.getLanguage())) {
                    break;
                }
            }
        }

        if ((selectedIndex == -1) || ((selectedIndex >= 0) && (selectedIndex < trackList.size()))) {
            if (trackList.size() > 0) {
                selectTrack(4, selectedIndex, (selectedIndex != -1));
            }
        }
    }

    /**
     * Label-only match over the audio tracks where the first hit wins; null deselects, provided at
     * least one audio track exists.
     */
    public void selectAudioTrack(String trackLabel) {
        List trackList = getAudioTracks();
        int selectedIndex;
        if (trackLabel == null) {
            selectedIndex = -1;
        } else {
            for (selectedIndex = 0; selectedIndex < trackList.size(); selectedIndex++) {
                if ((((TrackInfo) trackList.get(selectedIndex)).getLabel()).equals(trackLabel)) {
                    break;
                }
            }
        }

        if ((selectedIndex == -1) || ((selectedIndex >= 0) && (selectedIndex < trackList.size()))) {
            if (trackList.size() > 0) {
                selectTrack(4, selectedIndex, (selectedIndex != -1));
            }
        }
    }

    /**
     * Info codes passed to InfoListener.onInfo; EventHandler also uses INFO_SUBTITLE_TIMEOUT and
     * INFO_UNSUPPORTED as the info type for MSG_INFO and MSG_BUFFER_UPDATE.
     */
    public static final int INFO_BUFFERING_START = 700;
    public static final int INFO_BUFFERING_END = 701;
    public static final int INFO_BANDWIDTH_CHANGED = 702;
    public static final int INFO_BAD_INTERLEAVING = 800;
    public static final int INFO_NOT_SEEKABLE = 801;
    public static final int INFO_METADATA_UPDATE = 802;
    public static final int INFO_VIDEO_ROTATION = 803;
    public static final int INFO_AUDIO_ONLY = 804;
    public static final int INFO_VIDEO_TRACK_LAG = 805;
    public static final int INFO_SUBTITLE_TIMEOUT = 806;
    public static final int INFO_UNSUPPORTED = 807;

    public static final int EVENT_TIMEOUT = 2000;
    public static final int SOURCE_TYPE_FILE = 1;

    public static final int SOURCE_TYPE_STREAM = 2;
    public static final int SOURCE_TYPE_LIVE = 3;

    private int pendingSeek;

    /**
     * A static scratch buffer shared by every getVersion call; its length must stay at least
     * VERSION_BUFFER_SIZE, because that size is what the native call is told it may fill.
     */
    private static byte[] versionBuffer = new byte[2048];
    private static final int VERSION_BUFFER_SIZE = 2048;

    public static final String FORMAT_HLS = "hls";
    public static final String FORMAT_MP4 = "mp4";
    public static final String FORMAT_RTSP = "rtsp";
    public static final String FORMAT_CFF = "cff";
    public static final String FORMAT_SMOOTH = "iisss";
    public static final String FORMAT_TS = "ts";
    public static final String FORMAT_DASH = "dash";
    public static final String FORMAT_ENVELOPE = "envelope";

    public static final int SCALE_FIT = 0;
    public static final int SCALE_CROP = 1;
    public static final int SCALE_STRETCH = 2;

    public static final int STATUS_OK = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_BUSY = 2;
    public static final int STATUS_TIMEOUT = 3;
    public static final int STATUS_CANCELLED = 4;

    public static final int OPTION_AUDIO_DELAY = 7;
    public static final int OPTION_SUBTITLE_DELAY = 8;
    public static final int OPTION_MAX_BITRATE = 29;

    public static final int DISPLAY_MODE_FIT = 1;
    public static final int MIN_BUFFER_MS = 100;
    public static final int MAX_BUFFER_MS = 200;
    public static final int DEFAULT_TIMEOUT_MS = 1000;
    public static final int DEFAULT_PRIORITY = 1;

    static {
        // Runs once when the class loads, so it always precedes native_setup in the constructor.
        native_init();
    }

    /**
     * The event handler is created before native_setup hands out the weak reference, and the
     * headset receiver registered here stays registered until release() removes it.
     */
    public ObteriaAndroidPlayerAPI(Context appContext) {
        this.appContext = appContext;

        Looper looper;
        // Events are delivered on the constructing thread if it has a Looper, otherwise on the
        // main thread, and listeners run on that same thread.
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        Log.d(TAG, "enable JAC");
        // Any exception from ApplicationManager construction is swallowed and the field stays
        // null.
        if (applicationManager == null) {
            try {
                Log.d("JAC", "To start ApplicationManager");
                applicationManager = new ApplicationManager("DALVIKVM", appContext.getApplicationContext(), null);
                Log.d("JAC", "ApplicationManager started");
            } catch (Exception e) {
            }
        }

        // The engine's data path is the app's internal files directory, and it is set again on
        // every construction.
        setAppDataPath(this.appContext.getApplicationContext().getFilesDir().getAbsolutePath());
        headsetReceiver = new HeadsetReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        this.appContext.registerReceiver(headsetReceiver, intentFilter);
        // Passes a WeakReference rather than this, so the reference alone does not keep the player
        // reachable; postEvent resolves it back to the player.
        native_setup(new WeakReference(this));
    }

    /**
     * The event must be a WeakReference to a player. msgClass, arg1, arg2 and arg3 become the
     * message's what, arg1, arg2 and obj, and the message is queued rather than dispatched
     * directly, so listeners run later on the handler's looper thread.
     */
    private static void postEvent(Object event, int msgClass, int arg1, int arg2, Object arg3) {
        ObteriaAndroidPlayerAPI player = (ObteriaAndroidPlayerAPI) ((WeakReference) event).get();
        if (player.eventHandler != null) {
            Message m = player.eventHandler.obtainMessage(msgClass, arg1, arg2, arg3);
            player.eventHandler.sendMessage(m);
        }
    }

    /**
     * The wake lock is acquired only if it is not held and released only if it is, so repeated
     * start or pause calls keep it balanced; the method then records playing and refreshes
     * keep-screen-on.
     */
    private void updatePlaybackState(boolean p) {
        if (wakeLock != null) {
            if (p && !wakeLock.isHeld())
                wakeLock.acquire();
            else if (!p && wakeLock.isHeld())
                wakeLock.release();
        }

        playing = p;
        updateScreenOn();
    }

    public static native void deleteLicenseStore();

    private static native int _getVersionDescription(byte[] buffer, int size);

    /**
     * The native call returns the number of bytes written: 0 or a negative result gives an empty
     * string, otherwise those bytes are decoded with the platform default charset.
     */
    public static String getVersion() {
        int result = _getVersionDescription(versionBuffer, VERSION_BUFFER_SIZE);
        return result > 0 ? new String(versionBuffer, 0, result) : "";
    }

    private static final native void native_init();

    private final native void native_setup(Object o);

    /**
     * Does nothing without a holder; otherwise the screen stays on only while both flags are true.
     */
    private void updateScreenOn() {
        if (surfaceHolder != null)
            surfaceHolder.setKeepScreenOn(screenOnWhilePlaying && playing);
    }

    public native void prepare() throws IOException, IllegalStateException;

    private native void _dettachVideoSurface();

    public native void prepareAsync() throws IllegalStateException;

    public native void seekTo(int msec) throws IllegalStateException;

    public native boolean selectTrack(int trackType, int index, boolean select);

    public native void setAudioCapabilities(int[] deviceCapabilities, int capabilitiesSize);

    public native void setAudioStreamType(int type);

    public native void setBackgroundPlaybackMode(boolean enable);

    public native void setClosedCaption(boolean status);

    public native void setConfigFile(String filename, String config);

    public native void setDataSource(String url, Map headers, String connectMode, int flags, String drmAssetId, String drmServerUrl) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    public static native void setAppDataPath(String appDataPath);

    private native void setHeadsetState(boolean value);

    public native void setLogLevel(int val);

    public native void setMediaDrmCallback(Object value, Object callback);

    public native void setOption(int opt, long val);

    public native void setRemoteDisplayState(int surfaceWidth, int surfaceHeight, boolean secureStatus, boolean engaged);

    private native Map _getInfo();

    public Map getInfo() {
        return _getInfo();
    }

    /**
     * A null holder passes a null surface to the native side; keep-screen-on is then applied to
     * the new holder, and a previous holder keeps whatever flag it last had.
     */
    public void setSurfaceHolder(SurfaceHolder sh) {
        surfaceHolder = sh;
        _setVideoSurface(sh != null ? sh.getSurface() : null);
        updateScreenOn();
    }

    /**
     * surfaceView must not be null; its holder is then used exactly as in setSurfaceHolder.
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        setSurfaceHolder(surfaceView.getHolder());
    }

    private native void _setVideoSurface(Surface surface);

    public void start() throws IllegalStateException {
        // The playing state is set before the native start, so the wake lock and keep-screen-on
        // are already in place when playback begins.
        updatePlaybackState(true);
        _start();
    }

    private native void _start() throws IllegalStateException;

    public void stop() throws IllegalStateException {
        // The playing state is cleared before the native stop, so the wake lock and screen-on flag
        // are released even if _stop throws.
        updatePlaybackState(false);
        _stop();
    }

    private native void _stop() throws IllegalStateException;

    /**
     * Clears the playing state, releases native resources and then unregisters the headset
     * receiver. Nulling the field makes a second release skip unregisterReceiver, which throws
     * IllegalArgumentException for a receiver that is no longer registered.
     */
    public void release() {
        updatePlaybackState(false);
        updateScreenOn();
        _release();
        if (headsetReceiver != null) {
            appContext.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    private native void _release();

    public native int getCurrentPosition();

    public native int getDuration();

    public native long getOption(int opt);

    public native int getSelectedTrack(int trackType);

    public native int getTrackCount(int trackType);

    public native TrackInfo getTrackInfo(int trackType, int trackIndex);

    public native int getVideoHeight();

    public native int getVideoWidth();

    /**
     * Looks up the selected type-2 index and returns that track's label, or null when getTrackInfo
     * returns no track.
     */
    public String getSelectedVideoTrackLabel() {
        TrackInfo selected = getTrackInfo(2, getSelectedTrack(2));
        return selected != null ? selected.getLabel() : null;
    }

    public TrackInfo getSelectedVideoTrack() {
        return getTrackInfo(2, getSelectedTrack(2));
    }

    public native int isLive();

    public native boolean isPlaying();

    /**
     * Builds a fresh list on each call, so list position i is the engine's track index i that
     * selectTrack expects.
     */
    public List getVideoTracks() {
        List trackList = new ArrayList();
        int trackCount = getTrackCount(2);
        for (int i = 0; i < trackCount; i++) {
            trackList.add(getTrackInfo(2, i));
        }
        return trackList;
    }

    public void pause() throws IllegalStateException {
        // Like stop, this clears the playing state before the native call.
        updatePlaybackState(false);
        _pause();
    }

    private native void _pause() throws IllegalStateException;

    public void reset() {
        // Also clears the playing state first, as stop and pause do.
        updatePlaybackState(false);
        _reset();
    }

    private native void _reset();

    public String getSelectedAudioTrackLabel() {
        TrackInfo selected = getTrackInfo(4, getSelectedTrack(4));
        return selected != null ? selected.getLabel() : null;
    }

    public TrackInfo getSelectedAudioTrack() {
        return getTrackInfo(4, getSelectedTrack(4));
    }

    /**
     * Audio counterpart of getVideoTracks using track type 4; the list is rebuilt on each call.
     */
    public List getAudioTracks() {
        List trackList = new ArrayList();
        int trackCount = getTrackCount(4);
        for (int i = 0; i < trackCount; i++) {
            trackList.add(getTrackInfo(4, i));
        }
        return trackList;
    }

    public interface PreparedListener {
        void onPrepared(ObteriaAndroidPlayerAPI player);
    }

    public interface ErrorListener {
        void onError(ObteriaAndroidPlayerAPI player, int errorCode);
    }

    /**
     * For MSG_COMPLETION_CHECK, a true result marks the event as handled and stops
     * PreparedListener from being called.
     */
    public interface ErrorHandler {
        boolean onError(ObteriaAndroidPlayerAPI player, int errorCode, int extra);
    }

    /**
     * EventHandler ignores the value onInfo returns.
     */
    public interface InfoListener {
        boolean onInfo(ObteriaAndroidPlayerAPI player, int infoType, int extra);
    }

    public interface SeekCompleteListener {
        void onSeekComplete(ObteriaAndroidPlayerAPI player);
    }

    public interface VideoSizeListener {
        void onVideoSizeChanged(ObteriaAndroidPlayerAPI player, int width, int height);
    }

    public interface StartListener {
        void onStart(ObteriaAndroidPlayerAPI player);
    }

    public interface MetadataListener {
        void onMetadata(ObteriaAndroidPlayerAPI player, Object metadata);
    }

    /**
     * eventType is 1, 2 or 3 for message codes 8008, 8010 and 8012, and args is the message object
     * cast to Object[].
     */
    public interface CustomEventListener {
        boolean onCustomEvent(int eventType, Object[] args);
    }

    // The listener names the engine uses; each is the listener above of the same kind.

    public interface OnPreparedListener extends PreparedListener {
    }

    public interface OnErrorListener extends ErrorListener {
    }

    public interface OnSeekCompleteListener extends SeekCompleteListener {
    }

    public interface OnVideoSizeChangedListener extends VideoSizeListener {
    }

    public interface OnStartListener extends StartListener {
    }

    public interface OnMetadataListener extends MetadataListener {
    }

    public interface OnCustomEventListener extends CustomEventListener {
    }

    /**
     * Reads the listener fields of the enclosing player when each message is handled, so a
     * listener set after an event was posted still receives that event.
     */
    private class EventHandler extends Handler {
        private ObteriaAndroidPlayerAPI player;

        public EventHandler( ObteriaAndroidPlayerAPI exoPlayer, Looper looper) {
            super(looper);
            player = exoPlayer;
        }

        @Override
        public void handleMessage(Message msg) {
            // Exceptions from any listener or cast are caught and dropped, so one failing callback
            // does not stop later messages.
            try {
                // Every message, whatever its code, is ignored while sessionState is 0.
                if (player.sessionState == 0) {
                    return;
                }
                switch (msg.what) {
                    case MSG_NOOP:
                        return;

                    case MSG_METADATA:
                        if (onMetadataListener != null) {
                            onMetadataListener.onMetadata(player, msg.obj);
                        }
                        return;

                    case MSG_ERROR:
                        if (onErrorListener != null) {
                            onErrorListener.onError(player, msg.arg1);
                        }
                        return;

                    case MSG_PREPARED:
                        if (onPreparedListener != null) {
                            onPreparedListener.onPrepared(player);
                        }
                        // After onPrepared, the playing state is cleared, which releases the wake
                        // lock and the screen-on flag.
                        updatePlaybackState(false);
                        break;

                    // The error handler is consulted first: if it returns true, onPrepared is
                    // skipped, otherwise it runs as for MSG_PREPARED. In both cases the playing
                    // state is cleared.
                    case MSG_COMPLETION_CHECK:
                        boolean errorHandled = false;
                        if (errorHandler != null) {
                            errorHandled = errorHandler.onError(player, msg.arg1, msg.arg2);
                        }
                        if (onPreparedListener != null && !errorHandled) {
                            onPreparedListener.onPrepared(player);
                        }
                        updatePlaybackState(false);
                        return;

                    case MSG_SEEK_COMPLETE:
                        if (onSeekCompleteListener != null) {
                            onSeekCompleteListener.onSeekComplete(player);
                        }
                        return;

                    case MSG_START:
                        if (onStartListener != null) {
                            onStartListener.onStart(player);
                        }
                        return;

                    case MSG_VIDEO_SIZE_CHANGED:
                        if (onVideoSizeChangedListener != null) {
                            onVideoSizeChangedListener.onVideoSizeChanged(player, msg.arg1, msg.arg2);
                        }
                        return;

                    // obj must be an Object[]; any other type throws ClassCastException, which the
                    // outer catch swallows.
                    case MSG_CUSTOM_EVENT_1:
                        if (customEventListener == null) {
                            return;
                        }
                        customEventListener.onCustomEvent(1, (Object[]) msg.obj);
                        return;

                    case MSG_CUSTOM_EVENT_2:
                        if (customEventListener == null) {
                            return;
                        }
                        customEventListener.onCustomEvent(2, (Object[]) msg.obj);
                        return;

                    case MSG_CUSTOM_EVENT_3:
                        if (customEventListener == null) {
                            return;
                        }
                        customEventListener.onCustomEvent(3, (Object[]) msg.obj);
                        return;

                    case MSG_INFO_EXTRA:
                        // The rotation value is stored before the listener runs, so getInfoValue
                        // already returns it inside onInfo.
                        if (msg.arg1 == INFO_VIDEO_ROTATION) {
                            selectedInfo = msg.arg2;
                        }
                        if (infoListener != null) {
                            infoListener.onInfo(player, msg.arg1, msg.arg2);
                        }
                        return;

                    // Buffer updates reach InfoListener as INFO_UNSUPPORTED with the value in
                    // extra.
                    case MSG_BUFFER_UPDATE:
                        if (infoListener != null) {
                            infoListener.onInfo(player, INFO_UNSUPPORTED, msg.arg1);
                        }
                        return;

                    // MSG_INFO reaches InfoListener as INFO_SUBTITLE_TIMEOUT with arg1 in extra.
                    case MSG_INFO:
                        if (infoListener != null) {
                            infoListener.onInfo(player, INFO_SUBTITLE_TIMEOUT, msg.arg1);
                        }
                        return;

                    default:
                        return;
                }
            } catch (Exception e) {
            }
        }
    }
}
