/*
 * Checks that the Prism tracker sends an event as a GET hit to a local hit collector, and that an
 * event raised while the device has no active network is kept in the hit database and sent later,
 * marked offline, once the network is back. Each test gets a fresh tracker aimed at the
 * collector's address with a fixed id, and tearDown destroys the tracker and stops the collector.
 * Requests are read as the raw request line and URL-decoded twice before matching, so the Polish
 * characters and slashes in the event are compared as plain UTF-8 text.
 */
package pl.prinodex.cpgo.gemius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.util.List;

import pl.prinodex.report.HitCollector;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GemiusPrismManagerTest {
    private HitCollector collector;
    private GemiusPrismManager tracker;
    private Context context;

    /**
     * Runs before each test, so every test starts with its own collector and a tracker bound to
     * it.
     */
    @Before
    public void setUp() throws Exception {
        // the hit date comes from android.text.format.Time, which reads Robolectric's clock
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        context = RuntimeEnvironment.getApplication();
        collector = new HitCollector();
        // as CpGoProcess.restartTracker: collector address and id from the configuration
        tracker = new GemiusPrismManager(context, collector.url("/redot.gif?l=41/"), "prism-id");
        tracker.setHttpClient(null);
    }

    @After
    public void tearDown() {
        tracker.destroy();
        collector.stop();
    }

    @Test
    public void screenViewIsReported() throws Exception {
        // The title argument has three segments; the assertions below expect only the first two in
        // the hit.
        tracker.trackEvent("Interfejs/Przeglądanie", "Strona_Główna/Filmy/Filmy", 1L);

        // Blocks until the collector has one request or gives up, then the size check confirms
        // exactly one arrived.
        List<String> requests = collector.await(1);
        assertEquals(1, requests.size());
        String hit = URLDecoder.decode(URLDecoder.decode(requests.get(0), "UTF-8"), "UTF-8");
        assertTrue(hit, hit.startsWith("GET /redot.gif?l=41/id=prism-id/et=view/url=Interfejs/Przeglądanie"));
        assertTrue(hit, hit.contains("title=Strona_Główna/Filmy"));
        // The doubled last segment must not appear, so the tracker is shown to drop the repeated
        // "Filmy" from the title.
        assertTrue(hit, !hit.contains("Filmy/Filmy"));
    }

    @Test
    public void hitThatCannotBeSentIsStoredAndSentLater() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the tracker cannot send, so the event must go to storage instead.
        shadowOf(cm).setActiveNetworkInfo(null);

        tracker.trackEvent("Interfejs/Ulubione/Usunięcie", "Serial_1", 1L);
        // Gives the tracker time to try and store the hit; the next two checks then see no request
        // and one stored row.
        Thread.sleep(300);
        assertEquals(0, collector.requests().size());
        assertEquals(1, new GemiusPrismHitDatabase(context).countHits());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is restored first, so that when dispatch is allowed at once the stored hit
        // can actually go out.
        tracker.setDispatchInterval(0L);

        List<String> requests = collector.await(1);
        assertEquals(1, requests.size());
        String hit = URLDecoder.decode(URLDecoder.decode(requests.get(0), "UTF-8"), "UTF-8");
        assertTrue(hit, hit.contains("url=Interfejs/Ulubione/Usunięcie"));
        assertTrue(hit, hit.contains("title=Serial_1"));
        assertTrue(hit, hit.contains("offline=1"));
        // Sending the stored hit also removes it, leaving the database empty.
        assertEquals(0, new GemiusPrismHitDatabase(context).countHits());
    }
}
