/*
 * Records the player's new video width and height on the engine, then asks the surface view to
 * re-measure and redraw, and re-lays out the overlays.
 */
package com.obteria.media;

class VideoSizeListener implements ObteriaAndroidPlayerAPI.OnVideoSizeChangedListener {

	final ObteriaPlayerEngine engine;
	
	VideoSizeListener(ObteriaPlayerEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public void onVideoSizeChanged(ObteriaAndroidPlayerAPI player, int width, int height) {
		engine.videoWidth = width;
		engine.videoHeight = height;
		engine.surfaceView.requestLayout();
		engine.surfaceView.invalidate();
		engine.layoutOverlays();
	}
	
}
