/*
 * Mutable state the overlays read and write directly. Package-private fields stay within this
 * package, while the public ones are open to others.
 */
package pl.prinodex.cpgogui.guis;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.ads.MediaInfo;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.config.PlayerControls;
import pl.prinodex.flexigui.utils.AspectRatio;
import pl.prinodex.flexigui.utils.ControlsConfig;

public class GuiState {
    public List<Resolution> selectableQualities;
    public Resolution defaultQuality;
    /**
     * Starts empty rather than null, so the settings dialogs can iterate it without a check.
     */
    public List<PlayerControls.SettingItem> settingItems = new ArrayList<>();

    /**
     * The stored position is the cap for elapsed progress and the threshold for on-air display.
     */
    long position;
    public long duration;
    Resolution selectedQuality;
    List<Resolution> availableLangs;
    Resolution currentLang;
    List<Resolution> qualities;
    public boolean playing;
    public AspectRatio aspectRatio;
    MediaInfo videoInfo;
    ControlsConfig controlsConfig;
    public String imageUrl;
    List<Integer> adPositions;
}
