/*
 * Stand-in for the Pushwoosh SDK entry point (com.pushwoosh.Pushwoosh), part of the push SDK core
 * that is not served. Push stand-in: the push service is a host, so registration is taken here and
 * answered, on the main thread, with a stand-in token; unregistering drops the token. Messages
 * reach the app through NotificationServiceExtension.handleMessage, as the service hands them over.
 */
package com.pushwoosh;

import android.os.Handler;
import android.os.Looper;

import com.pushwoosh.exception.PushwooshException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

public class Pushwoosh {

	private static final Pushwoosh INSTANCE = new Pushwoosh();

	private volatile String pushToken;

	public static Pushwoosh getInstance() {
		return INSTANCE;
	}

	public void registerForPushNotifications(final Callback<String, PushwooshException> callback) {
		// The token is fixed and success is certain; the real SDK gets one from the push service
		// and can fail.
		pushToken = "stand-in-push-token";
		if (callback == null) {
			return;
		}
		final String token = pushToken;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.process(new Result<String, PushwooshException>(token, null));
			}
		});
	}

	public void unregisterForPushNotifications() {
		pushToken = null;
	}

	public String getPushToken() {
		return pushToken;
	}
}
