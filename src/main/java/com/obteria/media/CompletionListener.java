/*
 * On prepare completion, reports buffering ended to the engine's listener, then calls the engine's
 * prepared handling.
 */
package com.obteria.media;

class CompletionListener implements ObteriaAndroidPlayerAPI.PreparedListener {

	final ObteriaPlayerEngine engine;
	
	CompletionListener(ObteriaPlayerEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onPrepared(ObteriaAndroidPlayerAPI player) {
		engine.eventListener.onBufferingEnded();
		
		engine.handlePrepared();
	}
}
