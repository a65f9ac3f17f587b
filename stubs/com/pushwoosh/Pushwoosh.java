/*
 * Stand-in for the Pushwoosh SDK entry point (com.pushwoosh.Pushwoosh), part of the push SDK core
 * that is not served. Push stand-in: there is no push service on this host, so registration
 * answers, on the main thread, with a failed Result, and unregistering does nothing.
 */
package com.pushwoosh;

import android.os.Handler;
import android.os.Looper;

import com.pushwoosh.exception.PushwooshException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

public class Pushwoosh {

	private static final Pushwoosh INSTANCE = new Pushwoosh();

	public static Pushwoosh getInstance() {
		return INSTANCE;
	}

	public void registerForPushNotifications(final Callback<String, PushwooshException> callback) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.process(new Result<String, PushwooshException>(null,
						new PushwooshException("push service is not available (stand-in)")));
			}
		});
	}

	public void unregisterForPushNotifications() {
	}
}
