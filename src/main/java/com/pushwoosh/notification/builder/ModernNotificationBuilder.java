/*
 * Wraps the platform Notification.Builder, created with a channel id, and offers the same chained
 * setters as the support-library builder. Each setter forwards to the native builder and returns
 * this, and null bitmaps and colors are skipped. A small icon of -1 is replaced with the result of
 * IconResolver.resolveIcon for the application package, which is taken from AndroidPlatformModule.
 */
package com.pushwoosh.notification.builder;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.pushwoosh.internal.platform.AndroidPlatformModule;

@RequiresApi(api = 26)
class ModernNotificationBuilder implements NotificationBuilder {

	private final Notification.Builder nativeBuilder;

	ModernNotificationBuilder(Context context, String channelId) {
		// From API 26 the platform does not display a notification whose channel id names no
		// created channel.
		nativeBuilder = new Notification.Builder(context, channelId);
	}

	@Override
	public Notification build() {
		return nativeBuilder.build();
	}

	@Override
	public NotificationBuilder setSmallIcon(int smallIcon) {
		// -1 is first passed through and then overwritten below, so the resolved icon is the one
		// that stays.
		nativeBuilder.setSmallIcon(smallIcon);

		// -1 is replaced by an icon resolved for the application package
		if (smallIcon == -1) {
			Context context = AndroidPlatformModule.getApplicationContext();
			String packageName = AndroidPlatformModule.getAppInfoProvider().getPackageName2();
			// The Context and package name come from AndroidPlatformModule, not from the
			// constructor's Context, which is not stored.
			nativeBuilder.setSmallIcon(IconResolver.resolveIcon(context, packageName));
		}

		return this;
	}

	@Override
	public NotificationBuilder addAction(int iconResId, CharSequence text, PendingIntent pendingIntent) {
		// Uses the int-icon Notification.Action constructor; each call appends one more action.
		nativeBuilder.addAction(new Notification.Action(iconResId, text, pendingIntent));
		return this;
	}

	@Override
	public NotificationBuilder setWhen(long when) {
		nativeBuilder.setWhen(when);
		// setShowWhen(true) makes the given timestamp visible.
		nativeBuilder.setShowWhen(true);
		return this;
	}

	@Override
	public NotificationBuilder setLargeIcon(Bitmap bitmap) {
		if (bitmap != null) {
			nativeBuilder.setLargeIcon(bitmap);
		}

		return this;
	}

	@Override
	public NotificationBuilder setBigPicture(@Nullable Bitmap bigPicture, CharSequence bigText) {
		Notification.Style style;
		if (bigPicture != null) {
			// With a bitmap, the text is the picture's summary line; without one, it becomes
			// expanded big text, so a null picture still gives an expandable style.
			style = new Notification.BigPictureStyle()
					.bigPicture(bigPicture)
					.setSummaryText(bigText);
		} else {
			style = new Notification.BigTextStyle()
					.bigText(bigText);
		}

		nativeBuilder.setStyle(style);
		return this;
	}

	@Override
	public NotificationBuilder setContentTitle(CharSequence contentTitle) {
		nativeBuilder.setContentTitle(contentTitle);
		return this;
	}

	@Override
	public NotificationBuilder setColor(Integer notificationColor) {
		if (notificationColor != null) {
			// Null is skipped, so the builder keeps its default color.
			nativeBuilder.setColor(notificationColor);
		}

		return this;
	}

	@Override
	public NotificationBuilder setPriority(int priority) {
		// On API 26 and later, importance comes from the channel and
		// Notification.Builder.setPriority is deprecated; the value is still set here.
		nativeBuilder.setPriority(priority);
		return this;
	}

	@Override
	public NotificationBuilder setContentText(CharSequence contentText) {
		nativeBuilder.setContentText(contentText);
		return this;
	}

	@Override
	public NotificationBuilder setVisibility(int visibility) {
		// The value is passed unchecked; it is expected to be a Notification.VISIBILITY_ constant.
		nativeBuilder.setVisibility(visibility);
		return this;
	}

	@Override
	public NotificationBuilder setTicker(CharSequence tickerText) {
		nativeBuilder.setTicker(tickerText);
		return this;
	}
}
