/*
 * Holds the settings a player GUI starts with: whether controls and the full-screen button are
 * shown, the aspect ratio, and click listeners looked up by string key such as FULL_SCREEN_KEY or
 * CLOSE_KEY. Instances are filled through ControlsConfigBuilder and afterwards expose only
 * getters.
 */
package pl.prinodex.flexigui.utils;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ControlsConfig {
    public static final String FULL_SCREEN_KEY = "fullScreen";
    public static final String CLOSE_KEY = "close";
    private boolean showControls;
    private boolean showFullScreen;
    private AspectRatio aspectRatio;

    private Map<String, View.OnClickListener> listeners = new HashMap<>();

    public ControlsConfig(boolean showControls, boolean showFullScreen, Map<String, View.OnClickListener> listeners, AspectRatio aspectRatio) {
        this.showControls = showControls;
        this.showFullScreen = showFullScreen;
        // Keeps the map it is given by reference, so the field's own initial empty map is
        // replaced, and changes made to the passed map later are visible here.
        this.listeners = listeners;
        this.aspectRatio = aspectRatio;
    }
    public boolean getShowControls() {
        return showControls;
    }

    public boolean getShowFullScreen() { return showFullScreen; }

    public View.OnClickListener getListener(String key) {
    	// A key that was never put, or one put with a null listener, both yield null, so callers
    	// must null-check before attaching the listener.
    	if (listeners.containsKey(key)) {
    		return listeners.get(key);
	    }
	    return null;
    }

    @Deprecated
    public View.OnClickListener getCloseListener() { return listeners.get(CLOSE_KEY); }

    public AspectRatio getAspectRatio() { return aspectRatio; }
}
