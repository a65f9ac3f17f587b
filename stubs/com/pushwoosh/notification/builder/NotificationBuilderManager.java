/*
 * Stand-in for the Pushwoosh SDK builder factory (com.pushwoosh.notification.builder.NotificationBuilderManager),
 * part of the push SDK core that is not served. Picks the project's own builder for the platform:
 * ModernNotificationBuilder (channels) from API 26, LegacyNotificationBuilder below it.
 */
package com.pushwoosh.notification.builder;

import android.content.Context;
import android.os.Build;

public class NotificationBuilderManager {

	public static NotificationBuilder createNotificationBuilder(Context context, String channelId) {
		if (Build.VERSION.SDK_INT >= 26) {
			return new ModernNotificationBuilder(context, channelId);
		}
		return new LegacyNotificationBuilder(context, channelId);
	}
}
