/*
 * Re-lays out the engine's overlays whenever the device orientation changes; as with any
 * OrientationEventListener, callbacks arrive only after enable() is called on it.
 */
package com.obteria.media;

import android.content.Context;
import android.view.OrientationEventListener;

class OrientationListener extends OrientationEventListener {

	final ObteriaPlayerEngine engine;
	
	OrientationListener(ObteriaPlayerEngine engine, Context context) {
		super(context);
		this.engine = engine;
	}
	
	@Override
	public void onOrientationChanged(int orientation) {
		//Reevaluate overlay layout in light of new orientation
		engine.layoutOverlays();
	}
	
}
