/*
 * Stand-in for the Pushwoosh SDK platform module (com.pushwoosh.internal.platform.AndroidPlatformModule),
 * part of the push SDK core that is not served. Gives the application context (the process's
 * current Application) and an AppInfoProvider over it, using the project's own
 * PackageAppInfoProvider.
 */
package com.pushwoosh.internal.platform;

import android.content.Context;

import com.pushwoosh.internal.platform.app.AppInfoProvider;
import com.pushwoosh.internal.platform.app.PackageAppInfoProvider;

public class AndroidPlatformModule {

	private static AppInfoProvider appInfoProvider;

	public static Context getApplicationContext() {
		try {
			// The running Application, as android.app.ActivityThread knows it.
			Object application = Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			return (Context) application;
		} catch (Exception e) {
			return null;
		}
	}

	public static synchronized AppInfoProvider getAppInfoProvider() {
		if (appInfoProvider == null) {
			appInfoProvider = new PackageAppInfoProvider(getApplicationContext());
		}
		return appInfoProvider;
	}
}
