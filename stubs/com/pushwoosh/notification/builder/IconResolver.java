/*
 * Stand-in for the Pushwoosh SDK icon resolver (com.pushwoosh.notification.builder.IconResolver),
 * part of the push SDK core that is not served (the other classes of this package are the
 * project's own, under src/main/java). Resolves the notification icon as the package's
 * application icon, or the platform's default application icon.
 */
package com.pushwoosh.notification.builder;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class IconResolver {

	public static int resolveIcon(Context context, String packageName) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
			if (info.icon != 0) {
				return info.icon;
			}
		} catch (Exception e) {
			// falls back to the platform icon below
		}
		return android.R.drawable.sym_def_app_icon;
	}
}
