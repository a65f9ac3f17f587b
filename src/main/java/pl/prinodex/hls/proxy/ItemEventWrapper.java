package pl.prinodex.hls.proxy;

/**
 * A PlaybackEvent with its arguments, carried from sendEvent to the event thread.
 */
class ItemEventWrapper {
	/**
	 * The fields are final, so a wrapper can't change once it is built.
	 */
	final PlaybackEvent event;
	final int arg1;
	final int arg2;
	final Object extra;

	ItemEventWrapper(PlaybackEvent event, int arg1, int arg2, Object extra) {
		this.event = event;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.extra = extra;
	}
}
