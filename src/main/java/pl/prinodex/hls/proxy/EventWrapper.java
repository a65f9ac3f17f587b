package pl.prinodex.hls.proxy;

/**
 * A PlayerError with its arguments, carried from sendEvent to the event thread.
 */
class EventWrapper {
	/**
	 * The fields are final, so a wrapper can't change once built.
	 */
	final PlayerError error;
	final int arg1;
	final int arg2;
	final Object extra;

	EventWrapper(PlayerError error, int arg1, int arg2, Object extra) {
		this.error = error;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.extra = extra;
	}
}
