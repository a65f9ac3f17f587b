/*
 * Checks that SubtitleOverlay, given one SRT track written to a temporary file, shows the cue
 * whose time span covers the reported position and hides its view between cues. It also checks
 * that repeated text reappears after a gap, that the size setting changes the text size, and that
 * UrlLoader fetches a subtitle file over HTTP after a redirect. setUp writes the file, builds the
 * overlay, registers Host as its listener and waits for the overlay to attach its TextView. Each
 * test then reports positions through playAt, which idles the main looper so the overlay's polling
 * can update the view.
 */
package pl.lordevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.lordevia.parser.UrlLoader;
import pl.prinodex.adapter.advert.SubtitleTrack2;
import pl.prinodex.config.PlayerControls;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubtitleOverlayTest {

    /**
     * Three cues: 1–3 s with two lines, the second in italics; 5–6 s "Bye"; 8–9 s "Bye" again,
     * with a gap at 7 s between the two identical texts.
     */
    private static final String SRT = "1\n00:00:01,000 --> 00:00:03,000\nHello\n<i>world</i>\n\n"
            + "2\n00:00:05,000 --> 00:00:06,000\nBye\n\n"
            + "3\n00:00:08,000 --> 00:00:09,000\nBye\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Host receives the view the overlay attaches and every setting it offers, so the tests read
     * the overlay's output only through it.
     */
    private final Host host = new Host();
    private SubtitleOverlay overlay;

    /**
     * An overlay over one SRT track in full screen, once the track is parsed and the text view
     * attached.
     */
    @Before
    public void setUp() throws Exception {
        File srt = folder.newFile("pl.srt");
        Files.write(srt.toPath(), SRT.getBytes(StandardCharsets.UTF_8));
        SubtitleTrack2 track = new SubtitleTrack2();
        // The path of the written file goes into the track's title, and the extension marks the
        // track as SRT.
        track.title = srt.getPath();
        track.language = "pl";
        track.setExtension("srt");

        overlay = new SubtitleOverlay("Średnie", Collections.singletonList(track), RuntimeEnvironment.getApplication(), true);
        overlay.setListener(host);
        // Parsing runs on its own thread, so the view is attached only after some looper rounds;
        // await fails setUp if that has not happened within about five seconds.
        await(() -> host.view != null);
    }

    @Test
    public void showsTheCueAtThePositionAndNothingBetweenCues() {
        playAt(2);
        // At 2 s the first cue (1–3 s) applies: its italic tags are gone and its line break is
        // kept.
        assertEquals("Hello\nworld", host.view.getText().toString());
        assertEquals(View.VISIBLE, host.view.getVisibility());

        playAt(4);
        // 4 s lies after the first cue ends (3 s) and before the second starts (5 s);
        // assertNotEquals accepts either INVISIBLE or GONE.
        assertNotEquals(View.VISIBLE, host.view.getVisibility());
    }

    @Test
    public void theSameTextAfterAGapIsShownAgain() {
        playAt(5);
        playAt(7);
        assertNotEquals(View.VISIBLE, host.view.getVisibility());

        // At 5 s the second cue shows "Bye" and at 7 s nothing; at 8 s the third cue must make the
        // view visible again even though its text equals the last shown.
        playAt(8);
        assertEquals("Bye", host.view.getText().toString());
        assertEquals(View.VISIBLE, host.view.getVisibility());
    }

    @Test
    public void sizeSettingChangesTheTextSize() {
        overlay.showControls();
        // The overlay reports its settings through onSettingSelected when the controls are shown;
        // the test expects the size setting to be the last one reported.
        PlayerControls.SettingItem size = host.settings.get(host.settings.size() - 1);
        assertEquals("Subtitle size", size.getTitle());

        size.getSettingChanged().onOptionChanged("Duże");
        Context context = RuntimeEnvironment.getApplication();
        // Choosing Duże must give 30 sp converted to pixels with the application's display
        // metrics, within 0.01 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, context.getResources().getDisplayMetrics()),
                host.view.getTextSize(), 0.01f);
    }

    @Test
    public void urlLoaderLoadsTheFileOverHttpAfterRedirects() throws Exception {
        // Port 0 lets the system pick a free port, which the handlers and the loader then read
        // back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/pl.srt");
            // A 302 with a Location header on the same server; -1 tells the server no body
            // follows.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/pl.srt", exchange -> {
            byte[] body = SRT.getBytes(StandardCharsets.UTF_8);
            // HEAD gets the headers only, so the same handler serves a loader that probes the file
            // before fetching it.
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(body);
                }
            }
        });
        server.start();
        try {
            // A one-element array lets the anonymous callback hand its result back to the test
            // thread.
            final String[] path = new String[1];
            UrlLoader loader = new UrlLoader("http://127.0.0.1:" + server.getAddress().getPort() + "/moved");
            loader.setCallback(new UrlLoader.Callback() {
                @Override
                public void onSuccess(String loaded) {
                    path[0] = loaded;
                }

                @Override
                public void onFailure(String url) {
                    path[0] = "failed: " + url;
                }
            });
            loader.load();
            // On failure a "failed: " text stops the wait as well, and the file read below then
            // fails instead of the test hanging.
            await(() -> path[0] != null);

            assertEquals(SRT, new String(Files.readAllBytes(new File(path[0]).toPath()), StandardCharsets.UTF_8));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Reports the position (in seconds) as the player does and lets the 100 ms polling run.
     */
    private void playAt(int seconds) {
        overlay.onPositionChanged(seconds, true);
        // 300 ms of looper time covers several polling rounds, so the view matches the new
        // position before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Runs the main looper until done holds; parsing and loading run on threads of their own.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idling and a 10 ms sleep, about five seconds; the assertTrue below
        // fails the test if the condition never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The minimal listener asks for full screen mode and records the attached view and the
     * settings in the order they arrive.
     */
    private static class Host implements PlayerControls.PlayerListener {
        TextView view;
        final List<PlayerControls.SettingItem> settings = new ArrayList<PlayerControls.SettingItem>();

        @Override
        public void onPlayerReady(PlayerControls playerControls) {
        }

        @Override
        public PlayerControls.PlayerConfig getConfig() {
            PlayerControls.PlayerConfig config = new PlayerControls.PlayerConfig();
            config.screenMode = PlayerControls.ScreenMode.FULL;
            return config;
        }

        @Override
        public void onSettingSelected(PlayerControls.SettingItem settingItem) {
            settings.add(settingItem);
        }

        @Override
        public void onSettingChanged(PlayerControls.SettingItem settingItem) {
        }

        @Override
        public void attachView(View view) {
            // The cast expects the overlay to attach a TextView; any other view would fail here
            // with a ClassCastException.
            this.view = (TextView) view;
        }

        @Override
        public void detachView(View view) {
        }
    }
}
