package pl.prinodex.flexigui;

import android.support.v4.app.Fragment;

import pl.prinodex.config.PlayerControls;
import pl.prinodex.flexigui.utils.ControlsConfig;

public interface PlayerController {

	/**
	 * Passed as the end of a range that has none; the GUIs then show the position as a duration.
	 */
	long DEFAULT_OFFSET = -80;

	void show();

	/**
	 * Both flags are passed together so an implementation can choose the layout from the
	 * combination.
	 */
	void setControlsVisibility(boolean overlayControls, boolean fullScreen);

	void onPlayerReady(ControlsConfig controlsConfig);

	void hide();

	void release();

	Fragment getFragment();

	void setExternalEventListener(PlayerControls.TextChangeListener listener);

	void setSurfaceListener(SurfaceListener surfaceListener);

}
