package pl.prinodex.cpgo.Common.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.NotificationServiceExtension;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushNotificationTest {
    private static final String LINK = "cpgo://cmd-cmd=startvod&id=12345";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Pushwoosh.getInstance().unregisterForPushNotifications();
    }

    @Test
    public void registrationReachesThePushService() {
        assertNull(Pushwoosh.getInstance().getPushToken());

        PushManager.getInstance().register();
        ShadowLooper.idleMainLooper();

        assertNotNull(Pushwoosh.getInstance().getPushToken());
    }

    @Test
    public void messageShowsNotificationWithTitleAndText() {
        assertTrue(new NotificationServiceExtension().handleMessage(message()));

        Notification notification = onlyNotification();
        assertEquals("Nowy film", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Zobacz teraz", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void tappingTheNotificationOpensTheLinkedScreen() throws Exception {
        new NotificationServiceExtension().handleMessage(message());

        onlyNotification().contentIntent.send();

        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(LINK), started.getData());
        assertEquals(context.getPackageName(), started.getPackage());
    }

    private static Bundle message() {
        Bundle bundle = new Bundle();
        bundle.putString("header", "Nowy film");
        bundle.putString("title", "Zobacz teraz");
        bundle.putString("l", LINK);
        return bundle;
    }

    private Notification onlyNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }
}
