/*
 * Wraps a NotificationCompat.Builder behind NotificationBuilder so callers can set content, icons,
 * style and actions, then call build. Each setter forwards to the wrapped builder and returns this
 * for chaining. Null large icons and colors are ignored rather than forwarded. The small icon
 * falls back to the application icon, and setBigPicture picks a picture style or a text style
 * depending on whether a bitmap is given.
 */
package com.pushwoosh.notification.builder;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.pushwoosh.internal.platform.AndroidPlatformModule;

/**
 * Support-library builder for platforms below API 26; the channel id is not used, as the 25.3.1
 * NotificationCompat.Builder has no channel constructor.
 */
@RequiresApi(api = 14)
class LegacyNotificationBuilder implements NotificationBuilder {

	/**
	 * The single wrapped builder that every setter changes, so values accumulate across calls
	 * until build reads them.
	 */
	private final NotificationCompat.Builder compatBuilder;

	LegacyNotificationBuilder(Context context, String channelId) {
		compatBuilder = new NotificationCompat.Builder(context);
	}

	@Override
	public Notification build() {
		return compatBuilder.build();
	}

	@Override
	public NotificationBuilder setSmallIcon(int smallIcon) {
		// -1 falls back to the application icon
		if (smallIcon == -1) {
			ApplicationInfo appInfo = AndroidPlatformModule.getAppInfoProvider().getApplicationInfo2();
			// An app with no icon has an icon of 0, which passes the next check and is set as is.
			// If getApplicationInfo2 returns null, smallIcon stays -1.
			smallIcon = appInfo == null ? -1 : appInfo.icon;
		}

		if (smallIcon == -1) {
			// Returns without touching the builder, so any small icon set earlier remains.
			return this;
		}

		compatBuilder.setSmallIcon(smallIcon);
		return this;
	}

	@Override
	public NotificationBuilder addAction(int iconResId, CharSequence text, PendingIntent pendingIntent) {
		// Wraps the three values in a NotificationCompat.Action; each call appends one more
		// action.
		compatBuilder.addAction(new NotificationCompat.Action(iconResId, text, pendingIntent));
		return this;
	}

	@Override
	public NotificationBuilder setWhen(long when) {
		compatBuilder.setWhen(when);
		// setShowWhen(true) makes the given timestamp visible.
		compatBuilder.setShowWhen(true);
		return this;
	}

	@Override
	public NotificationBuilder setLargeIcon(Bitmap bitmap) {
		if (bitmap != null) {
			compatBuilder.setLargeIcon(bitmap);
		}

		return this;
	}

	@Override
	public NotificationBuilder setBigPicture(@Nullable Bitmap bigPicture, CharSequence bigText) {
		NotificationCompat.Style style;
		// With a bitmap, the text becomes the summary line under the picture. Without one, the
		// same text is shown as expanded big text, so a null picture still yields an expandable
		// style.
		if (bigPicture != null) {
			style = new NotificationCompat.BigPictureStyle()
					.bigPicture(bigPicture)
					.setSummaryText(bigText);
		} else {
			style = new NotificationCompat.BigTextStyle()
					.bigText(bigText);
		}

		compatBuilder.setStyle(style);
		return this;
	}

	@Override
	public NotificationBuilder setContentTitle(CharSequence contentTitle) {
		compatBuilder.setContentTitle(contentTitle);
		return this;
	}

	@Override
	public NotificationBuilder setColor(Integer notificationColor) {
		if (notificationColor != null) {
			// The Integer is unboxed here; null is skipped, so the builder keeps its default
			// color.
			compatBuilder.setColor(notificationColor);
		}

		return this;
	}

	@Override
	public NotificationBuilder setPriority(int priority) {
		// The value is passed unchecked; NotificationCompat expects a PRIORITY_ constant from -2
		// to 2.
		compatBuilder.setPriority(priority);
		return this;
	}

	@Override
	public NotificationBuilder setContentText(CharSequence contentText) {
		compatBuilder.setContentText(contentText);
		return this;
	}

	@Override
	public NotificationBuilder setVisibility(int visibility) {
		// The value is passed unchecked; NotificationCompat expects one of its VISIBILITY_
		// constants.
		compatBuilder.setVisibility(visibility);
		return this;
	}

	@Override
	public NotificationBuilder setTicker(CharSequence tickerText) {
		compatBuilder.setTicker(tickerText);
		return this;
	}
}
