/*
 * Hands out Android system services from a Context held through a WeakReference. Every getter
 * first checks the reference and returns null once the Context has been collected. Otherwise it
 * calls getSystemService with the matching Context constant and casts the result; for assets and
 * the package manager it calls the Context's own getter. Nothing is cached, so each call asks the
 * Context again.
 */
package com.pushwoosh.internal.platform.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class ContextSystemServices implements SystemServices {

	/**
	 * Held weakly so this object does not keep its Context from being garbage collected.
	 */
	private final WeakReference<Context> contextRef;

	public ContextSystemServices(@Nullable Context context) {
		this.contextRef = new WeakReference<>(context);
	}

	@Nullable
	private Context getContext() {
		return contextRef.get();
	}

	@Override
	public TelephonyManager getTelephonyManager() {
		if (getContext() == null) {
			return null;
		}

		// getSystemService returns null for a service the platform does not supply, so callers
		// still need a null check even when a Context exists.
		return (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	public AssetManager getAssets2() {
		if (getContext() == null) {
			return null;
		}

		// Assets and the package manager are not system-service lookups, so they come from the
		// Context's direct getters.
		return getContext().getAssets();
	}

	@Override
	public ConnectivityManager getConnectivityManager() {
		if (getContext() == null) {
			return null;
		}

		return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public WindowManager getWindowManager() {
		if (getContext() == null) {
			return null;
		}

		return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	@TargetApi(19)
	public AppOpsManager getAppOpsManager() {
		if (getContext() == null) {
			return null;
		}

		return (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
	}

	@Override
	public NotificationManager getNotificationManager() {
		if (getContext() == null) {
			return null;
		}

		return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public PackageManager getPackageManager2() {
		if (getContext() == null) {
			return null;
		}

		return getContext().getPackageManager();
	}

	@Override
	public PowerManager getPowerManager() {
		if (getContext() == null) {
			return null;
		}

		return (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
	}

	@Override
	public KeyguardManager getKeyguardManager() {
		if (getContext() == null) {
			return null;
		}

		return (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
	}

	@Override
	public ActivityManager getActivityManager() {
		if (getContext() == null) {
			return null;
		}

		return (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
	}

	@Override
	public AudioManager getAudioManager() {
		if (getContext() == null) {
			return null;
		}

		return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public AlarmManager getAlarmManager() {
		if (getContext() == null) {
			return null;
		}

		return (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
	}

}
