package pl.prinodex.hls.proxy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

/**
 * A Handler on a given looper that passes each message to its callback; release() drops the
 * pending messages and ends the looper's thread (never the main looper).
 */
public class MessageHandler extends Handler {

	private Callback callback;
	private MessageCallback messageCallback;

	public MessageHandler(Looper looper, Callback callback) {
		super(looper);
		this.callback = callback;
	}

	public MessageHandler(Looper looper, MessageCallback callback) {
		super(looper);
		this.messageCallback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		// Each constructor sets only one callback. After release both are null, so any late
		// message is dropped.
		if (callback != null)
			callback.handleMessage(msg);
		else if (messageCallback != null)
			messageCallback.handleMessage(msg);
	}

	public void release() {
		// A null token removes every pending message and runnable posted to this handler.
		removeCallbacksAndMessages(null);
		callback = null;
		messageCallback = null;
		// The main looper may not be quit. Other loopers stop via quitSafely, which ends the loop
		// once messages already due are handled.
		if (getLooper() != Looper.getMainLooper())
			getLooper().quitSafely();
	}

	public interface Callback {

		void handleMessage(Message msg);
	}

	public interface MessageCallback {

		void handleMessage(Message msg);
	}

	/**
	 * Seek target in ms, carried by a seek message.
	 */
	public static class SeekPosition {
		private final long position;

		public SeekPosition(long position) {
			this.position = position;
		}

		public long getPosition() {
			return position;
		}
	}

	/**
	 * Surface carried by a set-surface message.
	 */
	public static class VideoSurfaceHolder {
		private final SurfaceView surface;

		public VideoSurfaceHolder(SurfaceView surface) {
			this.surface = surface;
		}

		public SurfaceView getSurface() {
			return surface;
		}
	}
}
