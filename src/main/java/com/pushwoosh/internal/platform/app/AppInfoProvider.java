/*
 * Declares the app-identity and package queries that other code reads through one interface.
 * Getters marked @Nullable may return null; the Context-based implementation below returns 0 or an
 * empty value from the others when its Context is gone.
 */
package com.pushwoosh.internal.platform.app;

import android.content.pm.ApplicationInfo;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;

public interface AppInfoProvider {

	@Nullable
	ApplicationInfo getApplicationInfo2();

	String getPackageName2();

	String getAndroidId();

	@Nullable
	String getAdvertisingId();

	@Nullable
	String getVersionName();

	@Nullable
	String getInstallerPackageName2();

	int getVersionCode();

	List<ApplicationInfo> getInstalledApplications2();

	@Nullable
	File getExternalCacheDir2();

	@Nullable
	CharSequence getApplicationLabel2();
}
