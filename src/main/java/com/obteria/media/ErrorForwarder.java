/*
 * Passes the what and extra codes of each player error to the engine's event listener.
 */
package com.obteria.media;

class ErrorForwarder implements ObteriaAndroidPlayerAPI.ErrorHandler {

	final ObteriaPlayerEngine engine;
	
	ErrorForwarder(ObteriaPlayerEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public boolean onError(ObteriaAndroidPlayerAPI player, int what, int extra) {
		engine.eventListener.onError(what, extra);
		// Always returns false, whatever the listener does.
		return false;
	}
	
}
