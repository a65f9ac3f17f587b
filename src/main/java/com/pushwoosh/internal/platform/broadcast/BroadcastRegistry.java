/*
 * Declares receiver registration and permission-guarded broadcasting; registerReceiver2 may return
 * null, for example when the implementation has no Context.
 */
package com.pushwoosh.internal.platform.broadcast;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;

public interface BroadcastRegistry {

	@Nullable
	Intent registerReceiver2(BroadcastReceiver receiver, IntentFilter filter);

	void sendBroadcast2(Intent intent, String permission);
}
