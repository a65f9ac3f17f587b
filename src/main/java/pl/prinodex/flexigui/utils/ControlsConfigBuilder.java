/*
 * Collects controls settings through chained setters, each returning the builder, and turns them
 * into a ControlsConfig with build(). Flags left unset stay false and an unset aspect ratio stays
 * null.
 */
package pl.prinodex.flexigui.utils;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ControlsConfigBuilder {
    private boolean showControls;
    private boolean showFullScreen;
    private AspectRatio aspectRatio;

    private Map<String, View.OnClickListener> listeners = new HashMap<>();

    public ControlsConfigBuilder setShowControls(boolean showControls) {
        this.showControls = showControls;
        return this;
    }

    public ControlsConfigBuilder setShowFullScreen(boolean showFullScreen) {
        this.showFullScreen = showFullScreen;
        return this;
    }

    public ControlsConfigBuilder setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
        return this;
    }

    /**
     * Shortcut for putListener with ControlsConfig.CLOSE_KEY; as with any key, a later call
     * replaces the earlier listener.
     */
    public ControlsConfigBuilder setCloseListener(View.OnClickListener listener) {
        this.putListener(ControlsConfig.CLOSE_KEY, listener);
        return this;
    }

	public ControlsConfigBuilder putListener(String key, View.OnClickListener listener) {
		listeners.put(key, listener);
		return this;
	}

    public ControlsConfig build() {
        // Hands over this builder's own listeners map, so every config built here shares it, and a
        // putListener call after build() also changes configs already built.
        return new ControlsConfig(showControls, showFullScreen, listeners, aspectRatio);
    }
}
