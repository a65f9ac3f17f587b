package com.obteria.media;

/**
 * Passes the player's errors to the engine listener; the error code goes first and no extra value
 * is given.
 */
class PlayerStartListener implements ObteriaAndroidPlayerAPI.OnErrorListener {

	final ObteriaPlayerEngine engine;

	PlayerStartListener(ObteriaPlayerEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onError(ObteriaAndroidPlayerAPI player, int errorCode) {
		engine.eventListener.onError(errorCode, 0);
	}
}
