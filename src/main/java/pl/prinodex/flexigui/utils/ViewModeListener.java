package pl.prinodex.flexigui.utils;

import pl.prinodex.ads.breaks.Ad;

/**
 * Receives view-mode changes from the player GUI.
 */
public interface ViewModeListener {

    void onEnterFullScreen();

    void onExitFullScreen();

    void onAspectRatioChanged(AspectRatio aspectRatio);

    void onAd(Ad ad);

    void onControlsVisibilityChanged(boolean controlsVisible);
}
