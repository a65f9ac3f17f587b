/*
 * Stand-in for the Pushwoosh SDK logger (com.pushwoosh.internal.utils.PWLog), part of the push SDK
 * core that is not served. Writes to the Android log.
 */
package com.pushwoosh.internal.utils;

import android.util.Log;

public class PWLog {

	private static final String TAG = "Pushwoosh";

	public static void exception(Throwable e) {
		Log.e(TAG, "", e);
	}

	public static void noise(String message) {
		Log.v(TAG, message);
	}
}
