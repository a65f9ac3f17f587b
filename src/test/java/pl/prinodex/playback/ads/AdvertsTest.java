/*
 * Tests the advert pipeline in three stages: parsing an advert server's XML reply into Advert
 * objects, building an advert request URL from the ads section of the playback data, and fetching
 * through AdRequester against a local HTTP server. The VAST constant is shared: the parser test
 * reads it directly, and the fetch test serves it over HTTP. The helper fetch blocks on a latch
 * until AdRequester calls back, so each fetch test runs synchronously.
 */
package pl.prinodex.playback.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.prinodex.adapter.advert.Advert;
import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.advert.response.AdvertParser;
import pl.prinodex.advert.response.PlaybackItemParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ShadowXml.class)
public class AdvertsTest {

    /**
     * Three advert definitions: a pre-roll at offset 0 with one source and two progress hits (one
     * with the non-numeric pos "x"), a mid-roll at offset 600, and one with a percentage offset
     * and no source element.
     */
    static final String VAST = "<resp>"
            + "<ado_videoadv_def offset=\"0\" block=\"0\" dur=\"15\" on_emitted=\"http://127.0.0.1/emit\">"
            + "<srcreq type=\"1\" bitrate=\"318\" format=\"6\" quality=\"1\" url=\"http://127.0.0.1/pre roll.mp4\"/>"
            + "<progress_hits><hit pos=\"5\" url=\"http://127.0.0.1/hit5\"/><hit pos=\"x\" url=\"http://127.0.0.1/bad\"/></progress_hits>"
            + "</ado_videoadv_def>"
            + "<ado_videoadv_def offset=\"600\" block=\"1\" dur=\"30\">"
            + "<srcreq url=\"http://127.0.0.1/mid.mp4\"/>"
            + "</ado_videoadv_def>"
            + "<ado_videoadv_def offset=\"50%\" block=\"1\" dur=\"30\"/>"
            + "</resp>";

    private HttpServer server;

    @After
    public void stop() {
        // The parser and URL tests never create a server, and failedRequestLetsTheContentGoOn
        // nulls it after stopping it itself.
        if (server != null) server.stop(0);
    }

    @Test
    public void parserReadsPreAndMidRoll() {
        AdvertParser parser = new AdvertParser();
        assertTrue(parser.parse(VAST));
        List<Advert> adverts = parser.getAdverts();
        // the third advert has nothing playable and is dropped
        assertEquals(2, adverts.size());
        Advert pre = adverts.get(0);
        assertEquals(0, pre.delay);
        // The asserted kind follows the block attribute, which is 0 for the pre-roll and 1 for the
        // mid-roll.
        assertEquals(0, pre.kind);
        assertEquals(15, pre.timeout);
        // The space in the source URL comes back percent-encoded as %20.
        assertEquals("http://127.0.0.1/pre%20roll.mp4", pre.events.get(0).url);
        assertEquals(318, pre.events.get(0).bitrate);
        // Only the hit with a numeric pos is kept; the one with pos "x" is not among the progress
        // hits.
        assertEquals(1, pre.progressHits.size());
        assertEquals(5, pre.progressHits.get(0).time);
        Advert mid = adverts.get(1);
        assertEquals(600, mid.delay);
        assertEquals(1, mid.kind);
    }

    @Test
    public void noAdsGivesAnEmptyList() {
        AdvertParser parser = new AdvertParser();
        assertTrue(parser.parse("<resp><noads/></resp>"));
        assertTrue(parser.getAdverts().isEmpty());
    }

    @Test
    public void adsSectionOfThePlaybackDataBuildsTheRequestUrl() throws Exception {
        PlaybackData data = PlaybackItemParser.parseString("{\"ads\":{\"adserver\":\"http://127.0.0.1:1/\","
                + "\"placements\":[{\"id\":\"vod/pre\",\"position\":\"video\"}],\"tags\":[\"k1\",\"k2\"],"
                + "\"extraData\":[{\"name\":\"age\",\"value\":\"30\"}]}}");
        assertTrue(data.ads.hasSource(PlaybackData.AdConfig.Slot.VIDEO));
        String url = AdRequester.buildUrl(5, data.ads, PlaybackData.AdConfig.Slot.VIDEO,
                new AdRequester.UrlParams("ua", new int[]{1920, 1080}, 0));
        // The expected URL is the adserver, the placement id, the tags joined as key=k1,k2, and
        // fixed fields. screenx and screeny come from the int array, time=5 from the first
        // argument, and the extraData pair is appended last as age=30.
        assertEquals("http://127.0.0.1:1/vod/pre/key=k1,k2/aocodetype=1/fmajor=0/fminor=0/screenx=1920/screeny=1080/time=5/plb_offset=0/age=30", url);
        // The ads section has only a "video" placement, so the overlay slot yields no URL.
        assertNull(data.ads.getUrl(PlaybackData.AdConfig.Slot.OVERLAY));
    }

    @Test
    public void fetchedAdvertsAreSortedBySlot() throws Exception {
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = VAST.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        Result result = fetch(new AdItem(PlaybackData.AdConfig.Slot.VIDEO, base + "video"));
        assertEquals(2, result.video.size());
        // Each returned advert carries the slot of the AdItem it was fetched for.
        assertEquals(PlaybackData.AdConfig.Slot.VIDEO, result.video.get(0).placement);
        assertTrue(result.overlay.isEmpty());
    }

    @Test
    public void failedRequestLetsTheContentGoOn() throws Exception {
        // A port is bound and released at once, which gives a port that nothing listens on. The
        // field is cleared so that @After does not stop the server a second time.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = server.getAddress().getPort();
        // nothing listens any more: the request fails
        server.stop(0);
        server = null;

        Result result = fetch(new AdItem(PlaybackData.AdConfig.Slot.VIDEO, "http://127.0.0.1:" + port + "/video"));
        assertTrue(result.video.isEmpty());
        assertTrue(result.overlay.isEmpty());
        // When the request fails, the callback still fires, with empty lists and no swirly advert.
        assertNull(result.swirly);
    }

    /**
     * Holds the three arguments of the ResultCallback so the test thread can assert on them after
     * the latch opens.
     */
    static class Result {
        List<Advert> video;
        List<Advert> overlay;
        Advert swirly;
    }

    /**
     * Runs fetchAll for a single item and waits up to 20 s for the callback. If the callback never
     * arrives, the test fails on the assertion instead of hanging. The count-down happens after
     * the fields are written, so the read after await sees them.
     */
    private Result fetch(AdItem item) throws InterruptedException {
        final Result result = new Result();
        final CountDownLatch done = new CountDownLatch(1);
        new AdRequester().fetchAll(Collections.singletonList(item), new AdRequester.UrlParams("ua", new int[]{1, 1}, 0),
                new AdRequester.ResultCallback() {
                    @Override
                    public void onResult(List<Advert> video, List<Advert> overlay, Advert swirly) {
                        result.video = video;
                        result.overlay = overlay;
                        result.swirly = swirly;
                        done.countDown();
                    }
                });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result;
    }
}
