/*
 * Reports state 0 to the engine's event listener each time the player signals a start.
 */
package com.obteria.media;

class StateListener implements ObteriaAndroidPlayerAPI.StartListener {

	final ObteriaPlayerEngine engine;
	
	StateListener(ObteriaPlayerEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onStart(ObteriaAndroidPlayerAPI player) {
		engine.eventListener.onStateChanged(0);
	}
	
}
