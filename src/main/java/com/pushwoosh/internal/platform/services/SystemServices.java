/*
 * Declares twelve @Nullable getters for platform managers, the package manager and the asset
 * manager, so callers reach these services without passing a Context. The Context-based
 * implementation returns null from each of them once its Context is gone, so callers must check
 * every result before using it.
 */
package com.pushwoosh.internal.platform.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

public interface SystemServices {

	@Nullable
	TelephonyManager getTelephonyManager();

	@Nullable
	AssetManager getAssets2();

	@Nullable
	ConnectivityManager getConnectivityManager();

	@Nullable
	WindowManager getWindowManager();

	/**
	 * AppOpsManager exists on the platform only from API 19.
	 */
	@Nullable
	AppOpsManager getAppOpsManager();

	@Nullable
	NotificationManager getNotificationManager();

	@Nullable
	PackageManager getPackageManager2();

	@Nullable
	PowerManager getPowerManager();

	@Nullable
	KeyguardManager getKeyguardManager();

	@Nullable
	ActivityManager getActivityManager();

	@Nullable
	AudioManager getAudioManager();

	@Nullable
	AlarmManager getAlarmManager();
}
