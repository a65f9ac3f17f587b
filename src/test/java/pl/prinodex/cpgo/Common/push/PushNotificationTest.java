/*
 * Drives push handling inside the app set up by AppTest. setUp unregisters from Pushwoosh so each
 * test starts without a push token. message builds the Bundle the handler reads, with header,
 * title and l as the notification's title, text and link, and onlyNotification demands that
 * exactly one notification was posted. The tap test follows the link from the notification's
 * PendingIntent to WatcherActivity, then to the card MainActivity starts.
 */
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
import android.widget.TextView;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.NotificationServiceExtension;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Activities.WatcherActivity;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.AppTest;
import pl.prinodex.cpgo.R;

/**
 * Push in the running app: MainActivity registers at its start, a message handed to the handler
 * shows the notification, and tapping it opens the screen its cpgo:// link names through
 * WatcherActivity and DeepLinkParser.
 */
public class PushNotificationTest extends AppTest {
    private static final String LINK = "cpgo://cmd-cmd=startvod&id=12345";

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Without unregistering, a token left by an earlier test could satisfy the assertNull in
        // mainActivityRegistersAtItsStart.
        Pushwoosh.getInstance().unregisterForPushNotifications();
    }

    @Test
    public void mainActivityRegistersAtItsStart() throws Exception {
        assertNull(Pushwoosh.getInstance().getPushToken());

        AppDriver.logInToMain("anna", "anna123");

        // Only logging in to MainActivity is done between the two checks, so the token must come
        // from that activity's start.
        assertNotNull(Pushwoosh.getInstance().getPushToken());
    }

    @Test
    public void messageShowsNotificationWithTitleAndText() {
        // handleMessage returns true when it takes the message and posts a notification.
        assertTrue(new NotificationServiceExtension().handleMessage(message(LINK)));

        Notification notification = onlyNotification();
        // The header key becomes the title and the title key the text, as message() fills them.
        assertEquals("Nowy film", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Zobacz teraz", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void tappingTheNotificationOpensTheLinkedScreen() throws Exception {
        // MainActivity must be running first: WatcherActivity hands the link to it, and the card
        // is read from main's started activities.
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        String link = "cpgo://cmd-cmd=gotocat&catid=12&catname=Drama";
        new NotificationServiceExtension().handleMessage(message(link));

        // Sending the content intent does what a tap on the notification would.
        onlyNotification().contentIntent.send();

        // the tap's view intent reaches WatcherActivity, which hands the link to the running app
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Uri.parse(link), started.getData());
        // Resolving through the package manager checks that the manifest routes this view intent
        // to WatcherActivity; setClassName then makes the intent explicit so Robolectric can build
        // that activity.
        String handler = context.getPackageManager().resolveActivity(started, 0).activityInfo.name;
        assertEquals(WatcherActivity.class.getName(), handler);
        Robolectric.buildActivity(WatcherActivity.class, started.setClassName(context, handler)).setup();

        // gotocat opens the card of the category the link names
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaCardActivity.class.getName(), card.getComponent().getClassName());
        MediaCardActivity activity = Robolectric.buildActivity(MediaCardActivity.class, card).setup().get();
        // The card fills in asynchronously; waitFor polls until the title is shown and equals
        // Drama, the catname in the link.
        assertTrue("the category card shows the category", AppDriver.waitFor(() -> {
            TextView title = (TextView) activity.findViewById(R.id.category_card_title);
            return title != null && title.isShown() && "Drama".equals(title.getText().toString());
        }));
    }

    private static Bundle message(String link) {
        Bundle bundle = new Bundle();
        bundle.putString("header", "Nowy film");
        bundle.putString("title", "Zobacz teraz");
        bundle.putString("l", link);
        return bundle;
    }

    private Notification onlyNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification is required, so a duplicate post from a single message fails
        // the tests.
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }
}
