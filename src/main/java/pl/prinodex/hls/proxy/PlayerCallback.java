/*
 * Extends the public player contract with the calls the backend uses to drive its wrapper:
 * recording state, posting events in several argument shapes, checking readiness, setting up
 * audio, and reading the playback URL, user agent, resolutions and selection policy.
 */
package pl.prinodex.hls.proxy;

import android.content.Context;

import pl.prinodex.ads.stream.Resolution;

public interface PlayerCallback extends Player2 {

    Resolution.SelectionPolicy getSelectionPolicy();

    void setState(PlayerState state);

    void sendEvent(PlayerEvent event);

    void sendEvent(PlayerEvent event, int arg1);

    void sendEvent(PlayerEvent event, int arg1, int arg2, Object extra);

    void sendEvent(PlayerEvent event, int arg1, Object extra);

    void sendEvent(PlayerEvent event, Object extra);

    boolean isReady(boolean preparing);

    void setVolumeControl();

    void requestAudioFocus();

    MessageHandler getPlayerHandler();

    Context getContext();

    String getPlaybackUrl();

    String getUserAgent();

    void release();

    Resolution getSourceResolution();

    Resolution getFallbackResolution();
}
