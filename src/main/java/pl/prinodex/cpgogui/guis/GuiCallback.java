/*
 * Host-facing callbacks from an overlay: progress percent, playing state, media info, and
 * material-info and loading visibility.
 */
package pl.prinodex.cpgogui.guis;

import pl.prinodex.ads.MediaInfo;
import pl.prinodex.flexigui.utils.ViewModeListener;

public interface GuiCallback extends ViewModeListener {
    void onProgressChanged(int percent);

    void setMediaInfo(MediaInfo info);

    void showMaterialInfo();

    void hideMaterialInfo();

    void showLoading();

    void hideLoading();

    void onPlayingChanged(boolean playing);
}
