/*
 * Checks the manifest and a live launch for the app's links. handlerOf builds a browsable view
 * intent limited to the app's own package, asks the package manager for matching activities and
 * requires exactly one, returning its class name. The first test runs it over command links in
 * both forms and over the payment success and fail returns. The second starts a backend, logs in,
 * opens a startvod link in WatcherActivity and follows the card MainActivity starts.
 */
package pl.prinodex.cpgo.GUI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import backend.BackendServer;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.TestCpGoProcess;
import pl.prinodex.cpgo.R;

/**
 * The links the app hands out reach WatcherActivity through the manifest: the cpgo:// commands of
 * the push messages and the browser's return from the payment page (as PaymentOnlineFragment
 * builds it); a command link, opened while the app runs, shows the screen it names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WatcherActivityLinksTest {

    private static String handlerOf(String link) {
        Context context = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(context.getPackageName());
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(view, 0);
        // The link is the assertion message, so a failure names the link that resolved to no
        // activity or to several.
        assertEquals(link, 1, handlers.size());
        return handlers.get(0).activityInfo.name;
    }

    @Test
    public void commandAndPaymentReturnLinksOpenWatcherActivity() {
        String watcher = "pl.prinodex.cpgo.GUI.Activities.WatcherActivity";
        assertEquals(watcher, handlerOf("cpgo://cmd-cmd=startvod&id=12345"));
        assertEquals(watcher, handlerOf("cpgo://cmd-cmd=gotopack&packid=premium&packtype=packet"));
        // The legacy cmd-arg|arg form must resolve to the same activity as the key=value form.
        assertEquals(watcher, handlerOf("cpgo://startchan-x|42"));
        // The payment return links share the cpgo scheme but carry a host and path; the success
        // and fail forms are both checked.
        assertEquals(watcher, handlerOf("cpgo://app.example/success?orderId=5001&id=premium&type=packet&subType=packet"));
        assertEquals(watcher, handlerOf("cpgo://app.example/fail?orderId=5001&id=premium&type=packet&subType=packet"));
    }

    @Test
    @Config(application = TestCpGoProcess.class)
    @LooperMode(LooperMode.Mode.PAUSED)
    public void commandLinkOpensTheScreenItNames() throws Exception {
        // The backend must stop in finally, or its server would outlive a failing test.
        BackendServer server = AppDriver.startBackend();
        try {
            MainActivity main = AppDriver.logInToMain("anna", "anna123");
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cpgo://cmd-cmd=startvod&id=m1"));
            // setup takes WatcherActivity through its lifecycle; the link's effect is then read
            // from MainActivity.
            Robolectric.buildActivity(WatcherActivity.class, link).setup();

            // DeepLinkParser hands startvod to the media card of that item
            Intent card = shadowOf(main).getNextStartedActivity();
            assertEquals(MediaCardActivity.class.getName(), card.getComponent().getClassName());
            MediaCardActivity activity = Robolectric.buildActivity(MediaCardActivity.class, card).setup().get();
            assertTrue("the card shows the item", AppDriver.waitFor(() -> {
                TextView title = (TextView) activity.findViewById(R.id.material_card_title);
                // The card loads from the backend, so the test polls; startsWith allows more text
                // after the item's title.
                return title != null && title.getText().toString().startsWith("The Quiet Harbour");
            }));
        } finally {
            server.stop();
        }
    }
}
