/*
 * Drives PlayerManager end to end against two local servers: the backend from the catalogue file
 * for HLS and MP4 items, and an in-process HttpServer serving three generated DASH manifests.
 * ShadowMediaPlayer reports every source as 6000 ms long, and the tests advance the main looper by
 * hand so the platform player's callbacks run. Each test builds a manager whose listeners record
 * event types, event payloads, error codes and player states in shared lists. The required order
 * is to wait for PLAYERS_CREATED, then call init(true), then poll the lists or the manager until
 * the expected state appears.
 */
package pl.prinodex.hls.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.BackendServer;
import pl.prinodex.ads.breaks.AdContainer;
import pl.prinodex.ads.breaks.DefaultAdContainer;
import pl.prinodex.ads.model.ChannelGroups;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.ads.stream.Stream;
import pl.prinodex.source.factory.SourceFactory;

/**
 * The app's PlayerManager over the real player path (SourceFactory, PlayerImpl, AndroidPlayer for
 * HLS, DashPlayer for DASH); the platform MediaPlayer and ExoPlayer are renderer stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerManagerTest {

    private BackendServer server;
    private HttpServer media;
    private String base;
    private String local;
    /**
     * Events and their payloads are appended in the same listener call, so a payload sits at the
     * same index as its event; copy-on-write lists let listener threads append while the test
     * reads.
     */
    private final List<PlaybackEvent.PlaybackEventType> events = new CopyOnWriteArrayList<>();
    private final List<Object> eventData = new CopyOnWriteArrayList<>();
    private final List<PlayerError.ErrorCode> errors = new CopyOnWriteArrayList<>();
    private final List<Player2.PlayerState> states = new CopyOnWriteArrayList<>();

    /**
     * The arguments are representation index, bandwidth, width and height; every representation
     * points at the same v.mp4 with a two-byte index range.
     */
    private static final String VIDEO = "<Representation id=\"v%d\" bandwidth=\"%d\" codecs=\"avc1.4d401f\" width=\"%d\" height=\"%d\"><BaseURL>v.mp4</BaseURL><SegmentBase indexRange=\"0-1\"/></Representation>\n";
    /**
     * The language code fills both the lang attribute and the representation id suffix, for
     * example "pl" gives lang "pl" and id "apl".
     */
    private static final String AUDIO = "<AdaptationSet mimeType=\"audio/mp4\" lang=\"%s\"><Representation id=\"a%s\" bandwidth=\"64000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\"><BaseURL>a.mp4</BaseURL><SegmentBase indexRange=\"0-1\"/></Representation></AdaptationSet>\n";

    /**
     * The protection markup goes inside the video adaptation set, and an empty string gives the
     * clear manifest. It is a static 6-second presentation with 640x360 at 400000 bit/s, 1280x720
     * at 1500000 and 1920x1080 at 4000000, plus one audio set each for pl and en.
     */
    private static String mpd(String protection) {
        return "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT6S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n<Period>\n"
                + "<AdaptationSet mimeType=\"video/mp4\">" + protection + "\n"
                + String.format(VIDEO, 1, 400000, 640, 360) + String.format(VIDEO, 2, 1500000, 1280, 720) + String.format(VIDEO, 3, 4000000, 1920, 1080)
                + "</AdaptationSet>\n" + String.format(AUDIO, "pl", "pl") + String.format(AUDIO, "en", "en")
                + "</Period>\n</MPD>\n";
    }

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(new File("stubs/backend/catalogue.json"), 0);
        base = server.systemUrl().replace("/rpc/system/", "");
        // Test media: a DASH source with three video qualities and two audio languages, the same
        // source behind Widevine, and a manifest that is not one.
        media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/clear/manifest.mpd", mpd(""));
        serve("/drm/manifest.mpd", mpd("<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\" value=\"Widevine\"/>"));
        serve("/broken/manifest.mpd", "this is not a manifest");
        media.start();
        // The base URL is built from the port the server actually bound, since it was created on
        // port 0.
        local = "http://127.0.0.1:" + media.getAddress().getPort();
        // The platform decoder stand-in: every source opens as 6 s of media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
    }

    /**
     * Each path always answers 200 with the DASH content type and the fixed body, whatever the
     * request asks for.
     */
    private void serve(String path, final String body) {
        media.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/dash+xml");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // For HEAD, a length of -1 tells HttpExchange that no body follows; any other method
            // gets the exact byte count.
            exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            // Closing ends the exchange on the HEAD path too, where no body stream was opened.
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        server.stop();
        // A delay of 0 stops the media server without waiting for open exchanges.
        media.stop(0);
    }

    /**
     * The first URL is the item that plays, and each extra URL is appended as a later list item;
     * every item asks for 720p. A null audio means no remembered audio language, and BEST is the
     * quality selection policy.
     */
    private PlayerManager manager(String url, Resolution audio, String... next) {
        PlayerManager manager = new PlayerManager(new SourceFactory(), RuntimeEnvironment.getApplication(), "cpgo-test");
        manager.setEventListener((event, arg1, arg2, extra) -> {
            events.add(event.getEvent());
            // A null payload is stored as "" so that eventData keeps one entry per event and the
            // indices stay aligned.
            eventData.add(extra == null ? "" : extra);
        });
        manager.setErrorListener((error, arg1, arg2, extra) -> errors.add(error.getError()));
        manager.setPlayerListener((state, item) -> states.add(state));
        List<AdContainer> items = new ArrayList<>();
        items.add(new DefaultAdContainer(new Stream(url, new Resolution("720p"))));
        for (String u : next) items.add(new DefaultAdContainer(new Stream(u, new Resolution("720p"))));
        manager.setItems(items, new Resolution("720p"), audio, Resolution.SelectionPolicy.BEST);
        return manager;
    }

    /** A manager whose first item is playing. */
    private PlayerManager playing(String url, String... next) throws Exception {
        // init(true) is called only after PLAYERS_CREATED has been recorded, then the helper waits
        // until playback is running.
        PlayerManager manager = manager(url, null, next);
        await(() -> events.contains(PlaybackEvent.PlaybackEventType.PLAYERS_CREATED));
        manager.init(true);
        await(manager::isPlaying);
        return manager;
    }

    /** Runs the main looper (the platform player's callbacks) until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Gives the condition 10 seconds. Each round runs the pending main-looper work, where the
        // platform player's callbacks arrive, then sleeps 20 ms so other threads can make
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void clearHlsIsPreparedAndPlaysThroughTheManager() throws Exception {
        final PlayerManager manager = playing(base + "/media/vod/m1/master.m3u8");
        // containsAll checks that the three states were seen at all, not the order they came in.
        assertTrue(states.containsAll(java.util.Arrays.asList(Player2.PlayerState.PREPARING, Player2.PlayerState.PREPARED, Player2.PlayerState.STARTED)));
        assertEquals(Player2.PlayerState.STARTED, manager.getPlayerState());
        assertTrue(events.contains(PlaybackEvent.PlaybackEventType.FIRST_PLAY));

        manager.pause();
        // Pausing is not immediate, so the test waits for the PAUSED state before checking
        // isPlaying.
        await(() -> manager.getPlayerState() == Player2.PlayerState.PAUSED);
        assertTrue(!manager.isPlaying());
        manager.release();
    }

    @Test
    public void clearFileReportsItsPositionWhilePlaying() throws Exception {
        // An MP4 source plays on the platform player without the proxy; the position is the player's.
        final PlayerManager manager = playing(base + "/media/vod/m1/audio.mp4");
        // Moving the looper clock forward by 1.5 s lets the shadow player's position reach 1500
        // ms; the 6000 ms duration comes from the media info set in setUp.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        await(() -> manager.getPosition() >= 1500);
        assertEquals(6000, manager.getDuration());
        manager.release();
    }

    @Test
    public void listMovesOnAfterAQualityChange() throws Exception {
        // Two files in a list. The platform player cannot switch quality in place, so the manager
        // builds new players; the end of the first file must still lead to the second.
        final PlayerManager manager = playing(base + "/media/vod/m1/audio.mp4", base + "/media/vod/m1/video.mp4");
        // Dropping to 320p rebuilds the players, so the test waits until playback resumes.
        manager.changeQuality(new Resolution("320p"));
        await(manager::isPlaying);
        // 7 seconds is longer than the 6-second item, so the first file ends and the manager
        // should move on to the second.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(7000));
        await(manager::isPlaying);
        // Another 7 seconds ends the second file; as the last item, it must raise
        // PLAYBACK_COMPLETED_LAST_ELEMENT.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(7000));
        await(() -> events.contains(PlaybackEvent.PlaybackEventType.PLAYBACK_COMPLETED_LAST_ELEMENT));
        manager.release();
    }

    @Test
    public void dashReportsItsMediaLengthWhilePlaying() throws Exception {
        // The app reads getLength() as the media length (the seek bar scales by it).
        final PlayerManager manager = playing(local + "/clear/manifest.mpd");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        // 6000 ms matches the manifest's PT6S presentation duration.
        assertEquals(6000, manager.getLength());
        manager.release();
    }

    @Test
    public void dashQualitiesAndAudioFollowTheSelectionRules() throws Exception {
        // The remembered audio language is passed as a Resolution label, so it has to match a
        // track label as the app names it.
        final PlayerManager manager = manager(local + "/clear/manifest.mpd", new Resolution("Angielski"));
        await(() -> events.contains(PlaybackEvent.PlaybackEventType.PLAYERS_CREATED));
        manager.init(true);
        await(() -> events.contains(PlaybackEvent.PlaybackEventType.QUALITIES_AVAILABLE));

        // The QUALITIES_AVAILABLE payload is a ChannelGroups object, found at the index where that
        // event was first recorded.
        ChannelGroups groups = (ChannelGroups) eventData.get(events.indexOf(PlaybackEvent.PlaybackEventType.QUALITIES_AVAILABLE));
        List<String> labels = new ArrayList<>();
        for (Resolution r : groups.channels) labels.add(r.getLabel());
        // Auto leads a list of two or more qualities; heights snap to the app's standard labels
        // (360 lines read "320p"); BEST picks the highest.
        assertEquals(java.util.Arrays.asList("Auto", "320p", "720p", "1080p"), labels);
        assertEquals("1080p", groups.first.getLabel());
        // The remembered audio language wins over the first listed track.
        assertEquals("Polski", groups.extraChannels.get(0).getLabel());
        assertEquals("Angielski", groups.extraChannels.get(1).getLabel());
        // extraChannels keeps the manifest order, pl before en, while extra holds the track that
        // was chosen.
        assertNotNull(groups.extra);
        assertEquals("Angielski", groups.extra.getLabel());

        await(manager::isPlaying);
        manager.release();
    }

    @Test
    public void brokenSourceGivesThePlayerError() throws Exception {
        // The plain-text body is still served with the DASH content type, so it reaches the DASH
        // path.
        PlayerManager manager = manager(local + "/broken/manifest.mpd", null);
        await(() -> events.contains(PlaybackEvent.PlaybackEventType.PLAYERS_CREATED));
        manager.init(true);
        await(() -> !errors.isEmpty());
        // A singleton list means exactly one error, and it is the source error.
        assertEquals(Collections.singletonList(PlayerError.ErrorCode.DASH_SOURCE_ERROR), errors);
    }

    @Test
    public void protectedStreamFailsWhenTheLicenceIsRefused() throws Exception {
        // The same media as the clear manifest, but with a content-protection entry on the video
        // set.
        PlayerManager manager = manager(local + "/drm/manifest.mpd", null);
        await(() -> events.contains(PlaybackEvent.PlaybackEventType.PLAYERS_CREATED));
        manager.init(true);
        await(() -> !errors.isEmpty());
        // The first error reported is a renderer error rather than a source error, and playback
        // never starts.
        assertEquals(PlayerError.ErrorCode.DASH_RENDERER_ERROR, errors.get(0));
        assertTrue(!manager.isPlaying());
    }
}
