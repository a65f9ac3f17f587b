package pl.prinodex.flexigui;

import android.support.v4.app.Fragment;

import pl.prinodex.config.PlayerControls;
import pl.prinodex.flexigui.utils.ControlsConfig;

public interface PlayerController {

	/**
	 * Shared default offset for implementers; the unit is not defined here.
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
