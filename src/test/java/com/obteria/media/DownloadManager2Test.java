/*
 * Exercises DownloadManager2 and DownloadController under Robolectric against a real local HTTP
 * server. serveShow publishes an HLS master playlist, one variant playlist and three tiny
 * segments. Its two latches let a test learn when the middle segment is requested and decide when
 * that answer is sent. Tests register a listener or poll the file system, and the later checks run
 * after the downloader and server have been stopped. downloadDirectory gives the shadowed
 * ActivityManager a memory figure and returns an app-private folder for the files.
 */
package com.obteria.media;

import android.app.ActivityManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.prinodex.cpgo.General.AppDriver;

import static com.obteria.media.DownloadItem2.DownloadState.COMPLETED;
import static com.obteria.media.DownloadItem2.DownloadState.DOWNLOADING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManager2Test {

    @Test
    public void anExpiredLicenceIsReportedByExpiryInfo() throws Exception {
        ActiveCloakAgent agent = new ActiveCloakAgent(RuntimeEnvironment.getApplication(), null);
        // The test expects NotAfter to be read as seconds: 1700000000 becomes the asserted
        // 1700000000000 ms, an instant already past, so the licence must read as invalid.
        agent.process("ContentId=https://cdn.example/film.m3u8\nNotAfter=1700000000\n".getBytes(StandardCharsets.UTF_8));
        // The manager answers licence questions through this agent, keyed by the same content URL
        // that was given as ContentId.
        DownloadManager2 downloads = new DownloadManager2(agent);

        ExpiryInfo expiry = downloads.getLicenseInfo("https://cdn.example/film.m3u8");

        assertFalse(expiry.getValid());
        assertEquals(1700000000000L, expiry.getExpiry().getTime());
        assertTrue(expiry.getExpiry().before(new Date()));
        // getExpiryDate must agree with the date carried inside getLicenseInfo.
        assertEquals(expiry.getExpiry(), downloads.getExpiryDate("https://cdn.example/film.m3u8"));
    }

    @Test
    public void aDownloadReportsProgressAndCompletion() throws Exception {
        // Both latches start at zero, so the handler's await for the middle segment returns at
        // once and nothing is held back.
        HttpServer server = serveShow(new CountDownLatch(0), new CountDownLatch(0));
        File directory = downloadDirectory();
        // The listener and the test thread both use this list, so it is synchronized.
        List<String> updates = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch completed = new CountDownLatch(1);

        DownloadManager2 downloads = new DownloadManager2(null);
        // Every update is recorded, and COMPLETED releases the latch the test waits on.
        downloads.startDownload(directory.getPath(), item -> {
            updates.add(item.getState() + " " + item.getProgress());
            if (item.getState() == COMPLETED) {
                completed.countDown();
            }
        });
        // The server picked a free port, so the URL is built from the address it actually bound.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/show/master.m3u8";
        assertTrue(downloads.queueContentDownload(url, StreamType.HLS, "show.m3u8", 1000000, null));
        assertTrue(completed.await(30, TimeUnit.SECONDS));
        downloads.stopDownloader();
        server.stop(0);

        // With three segments, the first finished one gives progress 1f/3 (0.33333334 as a float),
        // formatted the same way the listener formats it.
        assertTrue(updates.toString(), updates.contains(DOWNLOADING + " " + (1f / 3)));
        // Completion must be the final update, at progress 1.0.
        assertEquals(COMPLETED + " 1.0", updates.get(updates.size() - 1));
        // Segments land in a folder named after the output file without its extension (show.m3u8
        // gives show_files), each file holding the body the server sent.
        assertEquals("segment 2", new String(Files.readAllBytes(new File(directory, "show_files/s2.ts").toPath())));
        // The saved playlist refers to the local segment paths rather than the server's.
        assertTrue(new String(Files.readAllBytes(new File(directory, "show.m3u8").toPath())).contains("show_files/s0.ts"));
    }

    @Test
    public void theControllerPausesAndResumesADownloadByItsName() throws Exception {
        // requested drops to zero when the middle segment is asked for; the handler then holds
        // that answer until release drops.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = serveShow(requested, release);
        File directory = downloadDirectory();
        DownloadController controller = new DownloadController(null);
        controller.addItem(directory.getPath());
        // starting again stops the running downloader and starts a new one
        controller.addItem(directory.getPath());
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/show/master.m3u8";
        assertTrue(controller.addDownload(url, StreamType.HLS, "show.m3u8", 1000000, null));
        // From here the download is stuck inside the middle segment, so the pause lands on a
        // transfer in progress.
        assertTrue("the second segment is on its way", requested.await(30, TimeUnit.SECONDS));

        // Downloads are addressed by the output file name given when they were queued.
        controller.pauseItem("show.m3u8");
        assertTrue("paused, not cancelled", controller.isPaused("show.m3u8"));
        controller.resumeItem("show.m3u8");
        // Releasing only after resume lets the held answer finish; without it the handler would
        // block for up to 30 seconds.
        release.countDown();
        File last = new File(directory, "show_files/s2.ts");
        // The last segment's file appearing is the sign that the download went on past the pause.
        boolean arrived = AppDriver.waitFor(() -> last.exists());
        // Cleanup runs before the assertion, so a failure still stops the controller and frees the
        // port.
        controller.stopAll();
        server.stop(0);
        assertTrue("the resumed download goes on to the last segment", arrived);
    }

    /** A master playlist with three segments; the second segment's answer waits for release. */
    private static HttpServer serveShow(CountDownLatch requested, CountDownLatch release) throws Exception {
        // Only the low variant has a playlist here; a request for high.m3u8 or any other unlisted
        // path gets a 404.
        Map<String, String> files = Map.of(
                "/show/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000\nhigh.m3u8\n",
                "/show/low.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\ns0.ts\n#EXTINF:4,\ns1.ts\n#EXTINF:4,\ns2.ts\n#EXT-X-ENDLIST\n",
                "/show/s0.ts", "segment 0", "/show/s1.ts", "segment 1", "/show/s2.ts", "segment 2");
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the middle segment is gated: it signals requested, then waits up to 30 seconds
            // for release before answering.
            if (exchange.getRequestURI().getPath().endsWith("/s1.ts")) {
                requested.countDown();
                try {
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the server thread; the answer is still
                    // sent.
                    Thread.currentThread().interrupt();
                }
            }
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // declared.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** The download folder, on a device with memory to spare. */
    private static File downloadDirectory() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512L << 20 is 536870912 bytes, that is 512 MiB.
        memory.availMem = 512L << 20;
        // The shadowed ActivityManager reports this figure to any code that asks for memory info.
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // The folder sits under the app's private files directory; mkdirs does nothing when it
        // already exists.
        File directory = new File(context.getFilesDir(), "downloads");
        directory.mkdirs();
        return directory;
    }
}
