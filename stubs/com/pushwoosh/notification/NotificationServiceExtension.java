/*
 * Stand-in for the Pushwoosh SDK message handler (com.pushwoosh.notification.NotificationServiceExtension
 * with the SDK's default notification factory), part of the push SDK core that is not served. The
 * push service hands each message's data to handleMessage, as the service would: "header" is the
 * title, "title" the text and "l" the link (a cpgo:// deep link naming the screen to open). The
 * notification is built with the project's own NotificationBuilder and shown through its
 * SystemServices; tapping it opens the link with an ACTION_VIEW intent for the app's package (the
 * deep-link path), or the app's launcher activity when the message has no link.
 */
package com.pushwoosh.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.pushwoosh.internal.platform.services.ContextSystemServices;
import com.pushwoosh.notification.builder.NotificationBuilderManager;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationServiceExtension {

	private static final String CHANNEL_ID = "pushwoosh";

	private static final AtomicInteger lastId = new AtomicInteger();

	/**
	 * No onMessageReceived hook: unlike the SDK, a subclass cannot intercept a message, so it is
	 * always shown.
	 */
	public final boolean handleMessage(Bundle pushBundle) {
		Context context = AndroidPlatformModule.getApplicationContext();
		if (context == null || pushBundle == null) {
			return false;
		}
		NotificationManager manager = new ContextSystemServices(context).getNotificationManager();
		if (manager == null) {
			return false;
		}

		CharSequence appLabel = context.getApplicationInfo().loadLabel(context.getPackageManager());
		String header = pushBundle.getString("header");
		String message = pushBundle.getString("title");
		if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appLabel,
					NotificationManager.IMPORTANCE_DEFAULT));
		}

		Notification notification = NotificationBuilderManager.createNotificationBuilder(context, CHANNEL_ID)
				.setSmallIcon(-1)
				.setContentTitle(header != null ? header : appLabel)
				.setContentText(message)
				.setTicker(message)
				.setBigPicture(null, message)
				.setWhen(System.currentTimeMillis())
				.build();

		int id = lastId.incrementAndGet();
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		notification.contentIntent = PendingIntent.getActivity(context, id,
				openIntent(context, pushBundle.getString("l")), flags);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		manager.notify(id, notification);
		return true;
	}

	private static Intent openIntent(Context context, String link) {
		Intent intent;
		if (link != null && !link.isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			intent.setPackage(context.getPackageName());
		} else {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (intent == null) {
				intent = new Intent().setPackage(context.getPackageName());
			}
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
