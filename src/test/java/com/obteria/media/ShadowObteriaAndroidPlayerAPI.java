/*
 * Robolectric shadow that sends ObteriaAndroidPlayerAPI's natives to NativeBridge. Instance
 * methods act on the NativeBridge.Player that NativeBridge.player returns for the real API object.
 * They either delegate the call to it or read or set one of its fields: video size, audio
 * capabilities, captions, background mode or surface. The static methods go to NativeBridge's
 * static helpers, except native_init, which does nothing.
 */
package com.obteria.media;

import android.view.Surface;

import java.io.IOException;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Binds ObteriaAndroidPlayerAPI's native methods to the native library stand-in; see NativeBridge. */
@Implements(ObteriaAndroidPlayerAPI.class)
public class ShadowObteriaAndroidPlayerAPI {
    @RealObject
    private ObteriaAndroidPlayerAPI api;

    /**
     * Looked up on every call and never cached, so the shadow itself keeps no player state.
     */
    private NativeBridge.Player player() {
        return NativeBridge.player(api);
    }

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object weakThis) {
        // weakThis is handed on exactly as the real object passes it.
        player().setup(weakThis);
    }

    @Implementation
    protected static void deleteLicenseStore() {
        NativeBridge.deleteLicenseStore();
    }

    @Implementation
    protected static int _getVersionDescription(byte[] buffer, int size) {
        return NativeBridge.getVersionDescription(buffer, size);
    }

    @Implementation
    protected static void setAppDataPath(String path) {
        NativeBridge.setAppDataPath(path);
    }

    @Implementation
    protected void setDataSource(String url, Map headers, String connectMode, int flags, String drmAssetId,
            String drmServerUrl) throws IOException {
        // The headers map and the DRM asset id and server URL are passed through untouched, nulls
        // included.
        player().setDataSource(url, headers, connectMode, flags, drmAssetId, drmServerUrl);
    }

    @Implementation
    protected void prepare() throws IOException {
        player().prepare();
    }

    @Implementation
    protected void prepareAsync() {
        player().prepareAsync();
    }

    @Implementation
    protected void _start() {
        player().start();
    }

    @Implementation
    protected void _pause() {
        player().pause();
    }

    @Implementation
    protected void _stop() {
        player().stop();
    }

    @Implementation
    protected void _reset() {
        player().reset();
    }

    @Implementation
    protected void _release() {
        player().release();
    }

    @Implementation
    protected void seekTo(int msec) {
        player().seekTo(msec);
    }

    @Implementation
    protected int getCurrentPosition() {
        return player().getCurrentPosition();
    }

    @Implementation
    protected int getDuration() {
        return player().getDuration();
    }

    @Implementation
    protected boolean isPlaying() {
        return player().isPlaying();
    }

    @Implementation
    protected int isLive() {
        return player().isLive();
    }

    @Implementation
    protected int getTrackCount(int trackType) {
        return player().getTrackCount(trackType);
    }

    @Implementation
    protected TrackInfo getTrackInfo(int trackType, int trackIndex) {
        return player().getTrackInfo(trackType, trackIndex);
    }

    @Implementation
    protected int getSelectedTrack(int trackType) {
        return player().getSelectedTrack(trackType);
    }

    @Implementation
    protected boolean selectTrack(int trackType, int index, boolean select) {
        return player().selectTrack(trackType, index, select);
    }

    @Implementation
    protected int getVideoWidth() {
        // Width and height are read straight from the Player's fields, so they report whatever the
        // Player last stored there.
        return player().videoWidth;
    }

    @Implementation
    protected int getVideoHeight() {
        return player().videoHeight;
    }

    @Implementation
    protected Map _getInfo() {
        return player().getInfo();
    }

    @Implementation
    protected long getOption(int opt) {
        return player().getOption(opt);
    }

    @Implementation
    protected void setOption(int opt, long val) {
        player().setOption(opt, val);
    }

    @Implementation
    protected void setAudioCapabilities(int[] deviceCapabilities, int capabilitiesSize) {
        // The array is cloned, so later changes by the caller do not reach the Player, and null
        // clears the setting. capabilitiesSize is ignored, so the whole array is kept even when
        // the size is smaller.
        player().audioCapabilities = deviceCapabilities == null ? null : deviceCapabilities.clone();
    }

    @Implementation
    protected void setClosedCaption(boolean status) {
        player().closedCaption = status;
    }

    @Implementation
    protected void setBackgroundPlaybackMode(boolean enable) {
        player().background = enable;
    }

    @Implementation
    protected void _setVideoSurface(Surface surface) {
        player().surface = surface;
    }

    @Implementation
    protected void _dettachVideoSurface() {
        // Detaching only clears the surface field, which leaves the same state as
        // _setVideoSurface(null).
        player().surface = null;
    }
}
