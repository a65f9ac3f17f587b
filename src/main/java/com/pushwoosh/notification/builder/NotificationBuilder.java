/*
 * Declares a chained notification builder: every setter returns the builder, and build produces
 * the Notification from the values set so far. Both implementations here, one on the platform
 * builder for API 26 and one on the support library, treat a small icon of -1 as a request for a
 * fallback icon and ignore null large icons and colors.
 */
package com.pushwoosh.notification.builder;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;

public interface NotificationBuilder {

	Notification build();

	NotificationBuilder setSmallIcon(int smallIcon);

	NotificationBuilder addAction(int iconResId, CharSequence text, PendingIntent pendingIntent);

	NotificationBuilder setWhen(long when);

	NotificationBuilder setLargeIcon(Bitmap largeIcon);

	NotificationBuilder setBigPicture(@Nullable Bitmap bigPicture, CharSequence bigText);

	NotificationBuilder setContentTitle(CharSequence contentTitle);

	NotificationBuilder setColor(Integer notificationColor);

	NotificationBuilder setPriority(int priority);

	NotificationBuilder setContentText(CharSequence contentText);

	NotificationBuilder setVisibility(int visibility);

	NotificationBuilder setTicker(CharSequence tickerText);
}
