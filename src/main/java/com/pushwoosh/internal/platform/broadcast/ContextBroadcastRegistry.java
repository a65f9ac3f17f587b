/*
 * Forwards receiver registration and broadcasts to a weakly held Context, and does nothing once
 * that reference has been cleared.
 */
package com.pushwoosh.internal.platform.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

public class ContextBroadcastRegistry implements BroadcastRegistry {

	private final WeakReference<Context> contextRef;

	public ContextBroadcastRegistry(@Nullable Context context) {
		this.contextRef = new WeakReference<>(context);
	}

	@Nullable
	private Context getContext() {
		return contextRef.get();
	}

	@Override
	public Intent registerReceiver2(BroadcastReceiver receiver, IntentFilter filter) {
		if (getContext() == null) {
			// Context.registerReceiver also returns null when no sticky broadcast matches, so a
			// null result does not by itself show that the Context was missing.
			return null;
		}

		return getContext().registerReceiver(receiver, filter);
	}

	@Override
	public void sendBroadcast2(Intent intent, String permission) {
		if (getContext() == null) {
			// Without a Context the broadcast is dropped, and nothing reports this to the caller.
			return;
		}

		getContext().sendBroadcast(intent, permission);
	}
}
