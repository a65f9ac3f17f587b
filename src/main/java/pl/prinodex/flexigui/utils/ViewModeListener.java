/*
 * Callbacks for aspect-ratio changes, requests to show an ad, and controls visibility changes.
 */
package pl.prinodex.flexigui.utils;

import pl.prinodex.ads.breaks.Ad;

public interface ViewModeListener {

    void onAspectRatioChanged(AspectRatio aspectRatio);

    void showAd(Ad ad);

    void onControlsVisibilityChanged(boolean controlsVisible);
}
