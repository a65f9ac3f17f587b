package com.obteria.media;

/**
 * The info listener the engine registers as its progress listener: buffering, bandwidth, track and
 * playback progress reports, handled as in {@link InfoForwarder}.
 */
class ProgressListener extends InfoForwarder {

	ProgressListener(ObteriaPlayerEngine engine) {
		super(engine);
	}
}
