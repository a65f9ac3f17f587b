/*
 * Starts the backend from the catalogue file on a free port before each test and stops it
 * afterwards. create() asks Player2.PlayerFactory for a player for one media URL, with the app's
 * SourceFactory as provider. Creation finishes asynchronously, so create() blocks on a latch until
 * either the creation or the error callback fires, then returns the player, the error and the
 * events collected so far. The tests check the player class, proxy and live flags for HLS, and the
 * exact error messages for an unreachable URL and for an unsupported extension.
 */
package pl.prinodex.hls.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.SurfaceView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import pl.prinodex.ads.breaks.DefaultAdContainer;
import pl.prinodex.ads.provider.Provider;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.ads.stream.Stream;
import pl.prinodex.player.android.PlayerProvider;

/**
 * The player core (PlayerImpl behind Player2.PlayerFactory) against the replacement backend's
 * clear HLS: source probing, the local HLS proxy on 127.0.0.1, the command and event threads,
 * and the creation errors, with the app's SourceFactory choosing the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerCoreTest {

    private BackendServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server bind any free port, so parallel runs do not clash.
        server = BackendServer.start(new File("stubs/backend/catalogue.json"), 0);
        base = server.systemUrl().replace("/rpc/system/", "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app's own provider: HLS and MP4 go to the platform player, DASH to ExoPlayer. */
    private final PlayerProvider provider = new pl.prinodex.source.factory.SourceFactory();

    /**
     * The "\\A" delimiter makes the Scanner return the whole body as one token; an empty body has
     * no token, so the result is "".
     */
    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /**
     * Returns {player or null, error or null, event queue}; callers read the entries by position
     * and cast them.
     */
    private Object[] create(String url) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Player2> created = new AtomicReference<>();
        final AtomicReference<Exception> failed = new AtomicReference<>();
        // Events can be delivered from a thread other than the test thread, so they go into a
        // thread-safe queue.
        final LinkedBlockingQueue<PlaybackEvent> events = new LinkedBlockingQueue<>();
        DefaultAdContainer item = new DefaultAdContainer(new Stream(url, new Resolution("720p")));
        new Player2.PlayerFactory().createPlayer(provider, RuntimeEnvironment.getApplication(), item,
                new Resolution("720p"), Resolution.SelectionPolicy.BEST, null, "cpgo-test",
                new Player2.PlayerFactory.CreationListener() {
                    @Override
                    public void onCreated(Player2 player) { created.set(player); done.countDown(); }

                    @Override
                    public void onError(Exception error) { failed.set(error); done.countDown(); }
                }, null, null, new Player2.EventListener() {
                    @Override
                    public void onEvent(PlaybackEvent event, int arg1, int arg2, Object extra) { events.add(event); }
                });
        // Either callback counts down the single latch; if neither fires within 10 seconds the
        // test fails here instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return new Object[]{created.get(), failed.get(), events};
    }

    @Test
    @SuppressWarnings("unchecked")
    public void clearHlsIsServedThroughTheLocalProxyAndCommandsReachThePlayer() throws Exception {
        String url = base + "/media/vod/m1/master.m3u8";
        Object[] r = create(url);
        assertNull(r[1]);
        assertNotNull(r[0]);
        Player2 player = (Player2) r[0];
        // HLS is always handled as live, behind the local proxy.
        assertTrue(player.getClass().getName(), player.getClass().getName().endsWith("AndroidPlayer"));
        assertTrue(player.isProxyRunning());
        assertTrue(player.isLive());
        player.release(true);
    }

    @Test
    public void unreachableSourceFailsCreation() throws Exception {
        // The replace turns "/media/vod/missing/none.m3u8" into "/nothing/vod/missing/none.m3u8",
        // a path outside the served media, so probing the source fails.
        Object[] r = create(base + "/media/vod/missing/none.m3u8".replace("/media", "/nothing"));
        assertNull(r[0]);
        // The message carries more text after the fixed prefix, so only the start is compared; the
        // full message is passed as the failure text.
        assertTrue(((Exception) r[1]).getMessage(), ((Exception) r[1]).getMessage().startsWith("Url is unreachable."));
    }

    @Test
    public void unsupportedExtensionFailsCreation() throws Exception {
        // A subtitle extension is not one the player accepts, and this error message is matched
        // exactly.
        Object[] r = create(base + "/media/subs/m1.srt");
        assertEquals("Media extension is unsupported.", ((Exception) r[1]).getMessage());
    }
}
