package com.obteria.media;

/**
 * The video size listener the engine registers with the player, handled as in
 * {@link VideoSizeListener}.
 */
class PlayerEventListener extends VideoSizeListener {

	PlayerEventListener(ObteriaPlayerEngine engine) {
		super(engine);
	}
}
