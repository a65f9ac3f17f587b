/*
 * Answers app-identity and package queries from a Context held through a WeakReference, so the
 * provider does not keep that Context alive. Most methods first check whether the reference still
 * yields a Context and, if not, return a fallback: null, an empty string, 0 or an empty list. Some
 * package-manager lookups catch their exceptions and end in the same fallbacks instead of
 * throwing.
 */
package com.pushwoosh.internal.platform.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.pushwoosh.internal.utils.PWLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class PackageAppInfoProvider implements AppInfoProvider {

	/**
	 * A cleared reference makes getContext return null, and each caller of getContext must handle
	 * that case.
	 */
	private final WeakReference<Context> contextRef;

	public PackageAppInfoProvider(@Nullable Context context) {
		this.contextRef = new WeakReference<>(context);
	}

	@Nullable
	private Context getContext() {
		return contextRef.get();
	}

	@Override
	@Nullable
	public ApplicationInfo getApplicationInfo2() {
		try {
			if (getContext() == null) {
				return null;
			}

			// GET_META_DATA fills ApplicationInfo.metaData, so callers can read the manifest
			// meta-data entries from the result.
			return getContext().getPackageManager().getApplicationInfo(
					getContext().getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception e) {
			// Any exception, including NameNotFoundException, is passed to PWLog.exception and the
			// method returns null.
			PWLog.exception(e);
			return null;
		}
	}

	@Override
	public String getPackageName2() {
		if (getContext() == null) {
			// Returns an empty string rather than null; the interface does not mark this method
			// @Nullable.
			return "";
		}

		return getContext().getPackageName();
	}

	@Override
	public String getAndroidId() {
		if (getContext() == null) {
			return "";
		}

		// Settings.Secure.getString returns null when the setting is absent, so a present Context
		// still does not guarantee a value.
		return Settings.Secure.getString(getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	@Nullable
	@Override
	public String getAdvertisingId() {
		try {
			// getAdvertisingIdInfo blocks on a service connection and throws IllegalStateException
			// on the main thread. Throwable is caught, so Errors as well as exceptions from the
			// client end in null.
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
			return info.getId();
		} catch (Throwable e) {
			PWLog.noise("Failed to get advertising id: " + e.getMessage());
			return null;
		}
	}

	@Override
	@Nullable
	public String getVersionName() {
		try {
			if (getContext() != null) {
				// Flag 0 requests no extra package details; only versionName is read.
				return getContext().getPackageManager().getPackageInfo(getPackageName2(), 0).versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			PWLog.exception(e);
		}

		return null;
	}

	@Override
	public String getInstallerPackageName2() {
		if (getContext() == null) {
			return null;
		}

		return getContext().getPackageManager().getInstallerPackageName(getPackageName2());
	}

	@Override
	public int getVersionCode() {
		try {
			if (getContext() != null) {
				// A missing Context and a NameNotFoundException both end in the 0 returned below.
				return getContext().getPackageManager().getPackageInfo(getPackageName2(), 0).versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			PWLog.exception(e);
		}

		return 0;
	}

	@Override
	public List<ApplicationInfo> getInstalledApplications2() {
		if (getContext() == null) {
			// The list from Collections.emptyList is immutable, so callers must not add to it.
			return Collections.emptyList();
		}

		return getContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
	}

	@Override
	public File getExternalCacheDir2() {
		if (getContext() == null) {
			return null;
		}

		return getContext().getExternalCacheDir();
	}

	@Override
	public CharSequence getApplicationLabel2() {
		if (getContext() == null) {
			return null;
		}

		// The label comes from the Context's own ApplicationInfo rather than from
		// getApplicationInfo2, so no package lookup by name takes place.
		return getContext().getPackageManager().getApplicationLabel(getContext().getApplicationInfo());
	}
}
