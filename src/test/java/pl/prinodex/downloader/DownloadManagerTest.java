/*
 * Drives the download manager end to end: it fetches a medium's playback data from the local
 * backend over JSON-RPC, checks its licence, enqueues it, then pumps the main looper and hands the
 * service each start intent until the item finishes or time runs out. A finished file is compared
 * byte for byte with the served file after unscrambling a copy of it. setUp prepares storage
 * state, free space, the backend, the bound service and the manager before each test; tearDown
 * stops only the backend.
 */
package pl.prinodex.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import pl.prinodex.adapter.advert.MediaSource3;
import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.advert.response.PlaybackItemParser;
import pl.prinodex.downloader.Service.DownloaderService;
import pl.prinodex.downloader.storage.FileStorage;
import pl.prinodex.downloader.storage.LicenseManager;
import pl.prinodex.license.BaseLicense;
import pl.prinodex.player.quality.StreamSelector;

/**
 * The downloader as the app drives it (CpGoProcess creates the manager and scans storage, the main
 * activity marks the app active, the card checks the licence and enqueues the medium), against the
 * replacement backend: its data gives a clear medium (m3) and a protected one (m8) whose licence
 * is always refused. The foreground service is the app's DownloaderService; Robolectric neither
 * connects bindService nor runs start commands by itself, so the test registers the service's
 * binder and hands it the start intent the manager sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadManagerTest {

    private BackendServer server;
    private Application app;
    private DownloadManager manager;
    private ServiceController<DownloaderService> service;
    /**
     * Start id for onStartCommand, raised before each call so the first command gets 1 and each
     * later one a new id.
     */
    private int startId = 0;

    /**
     * Fixed credentials and device id; getDownloadInfo builds a new DownloadInfo for the key on
     * every call.
     */
    private final DownloadManager.Callback callback = new DownloadManager.Callback() {
        @Override public String getUserAgent() { return "cpgo-test"; }
        @Override public String getLogin() { return "anna"; }
        @Override public String getPassword() { return "anna123"; }
        @Override public String getMachineId() { return "test-machine"; }
        @Override public DownloadInfo getDownloadInfo(String key) { return new DownloadInfo(app, key, 1); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A mounted state lets the downloader treat external storage as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // StatFs reports the machine's real free space, as on a device (Robolectric's reports none).
        int available = (int) Math.min(Integer.MAX_VALUE, new File(".").getUsableSpace() / 4096);
        // The same block counts go to every path the downloader may query; the usable bytes are
        // divided by 4096 and capped at Integer.MAX_VALUE because the counts are ints.
        for (String path : new String[] {"/", "/sdcard/", app.getFilesDir().getAbsolutePath(), String.valueOf(app.getExternalFilesDir(null))}) {
            org.robolectric.shadows.ShadowStatFs.registerStats(path, available, available, available);
        }
        // The second argument is 0 and nothing fixes the port here; every later call reads the
        // address back from server.url().
        server = BackendServer.start(new File("stubs/backend/catalogue.json"), 0);

        // The service is only created, not started; its binder is registered so the manager's
        // bindService reaches this instance.
        service = Robolectric.buildService(DownloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloaderService.class), service.get().onBind(null));

        // As CpGoProcess.getDownloadManager and MainActivity.onCreate do.
        manager = new DownloadManager(app, "cpgo-test", callback);
        // scanStorage runs between the increment and the decrement of the task count, in the order
        // the app uses.
        manager.incrementTaskCount();
        manager.scanStorage();
        manager.decrementTaskCount();
        manager.setAppActive(true);
        assertNotNull(manager.getAllDownloads());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The player's data of a medium, the navigation service's prePlayData result (the session-less call). */
    private PlaybackData playbackData(String mediaId) throws Exception {
        // A plain JSON-RPC 2.0 POST, with no session, to the navigation endpoint.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(server.url() + "/rpc/navigation/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"prePlayData\",\"params\":{\"mediaId\":\"" + mediaId
                + "\",\"cpid\":1}}").getBytes("UTF-8"));
        String reply = new String(fetch(c.getInputStream()), "UTF-8");
        // Only the reply's "result" member is kept and turned back into a string for the playback
        // parser.
        return PlaybackItemParser.parseString(new com.google.gson.JsonParser().parse(reply).getAsJsonObject().get("result").toString());
    }

    /** The licence step before a download: null when the check passed, else what failed. */
    private Object checkLicence(PlaybackData data) throws Exception {
        // The licence callback may come on another thread, so the outcome goes through an atomic
        // reference and a latch.
        final AtomicReference<Object> failure = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        LicenseManager.checkLicense(callback, app, data, true, new LicenseManager.LicenseCallback() {
            // A null exception is stored as the text "no licence", so any error still yields a
            // non-null failure.
            @Override public void onError(Exception e) { failure.set(e == null ? "no licence" : e); done.countDown(); }
            @Override public void onValidLicense(BaseLicense license) { done.countDown(); }
            @Override public void onInvalidLicense(BaseLicense license) { failure.set(license); done.countDown(); }
        });
        // Fails the test if no callback arrives within 30 s.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return failure.get();
    }

    /** The file the clear medium's download source names (the DASH manifest's media file). */
    private String fileUrl(PlaybackData data) {
        MediaSource3 source = StreamSelector.selectStream(data, "320p");
        // Keeps the source URL up to and including its last slash and appends the file name, e.g.
        // ".../m3/manifest.mpd" becomes ".../m3/audio.mp4".
        return source.url.substring(0, source.url.lastIndexOf('/') + 1) + "audio.mp4";
    }

    private static byte[] fetch(String url) throws Exception {
        return fetch(new URL(url).openStream());
    }

    private static byte[] fetch(InputStream stream) throws Exception {
        // try-with-resources closes the stream even when a read throws.
        try (InputStream in = stream) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Copies in 8 KB chunks until read returns no more bytes.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /** Delivers the service connection and runs each start command the manager sends. */
    private void runService(long untilMs, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The condition is checked before each pass, so the loop returns at once when it already
        // holds.
        long end = System.currentTimeMillis() + untilMs;
        while (System.currentTimeMillis() < end && !done.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            // At most one started intent is taken per pass; intents with any other action are
            // dropped without running.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && DownloaderService.ACTION_START_DOWNLOADS.equals(started.getAction())) {
                service.get().onStartCommand(started, 0, ++startId);
            }
            // The pause gives the download threads time to work between passes.
            Thread.sleep(50);
        }
    }

    /**
     * Finished means the media id is in the manager's finished list; the item's own state is not
     * read.
     */
    private boolean finished(String id) {
        List<DownloadItem> list = manager.getFinishedDownloads();
        for (DownloadItem item : list) {
            if (item.getMediaId().equals(id)) return true;
        }
        return false;
    }

    private File movieFile(DownloadItem item) {
        // getFolderPath is used as the path of the movie file itself, unlike getFolder, its
        // directory.
        return new File(item.getFolderPath());
    }

    /**
     * Works on a temporary copy so the stored file stays as it is; scrambling the copy again must
     * give back the served bytes.
     */
    private byte[] unscrambled(File f) throws Exception {
        File copy = File.createTempFile("movie", ".bin");
        Files.write(copy.toPath(), Files.readAllBytes(f.toPath()));
        FileStorage.scrambleFile(copy.getAbsolutePath());
        return Files.readAllBytes(copy.toPath());
    }

    @Test
    public void clearItemDownloadsToTheEndIsListedAndDeleteRemovesIt() throws Exception {
        PlaybackData data = playbackData("m3");
        // Null means the clear medium's licence check passed.
        assertNull(checkLicence(data));
        String url = fileUrl(data);
        manager.enqueueDownload("m3", new Resolution("sd"), url, data, "{\"id\":\"m3\",\"cpid\":1}".getBytes(), new ArrayList<DownloadEntry>(), null);

        // Pumps the service for up to 30 s until m3 shows as finished.
        runService(30000, () -> finished("m3"));
        assertTrue("m3 listed as finished", finished("m3"));
        DownloadItem item = manager.getDownload("m3");
        assertTrue(manager.isDownloadComplete("m3"));
        assertEquals(100, item.getProgress());
        assertArrayEquals(fetch(url), unscrambled(movieFile(item)));

        // The folder is taken before removal, since the item is gone afterwards.
        File folder = new File(item.getFolder());
        manager.removeDownload("m3");
        assertFalse(finished("m3"));
        assertNull(manager.getDownload("m3"));
        // Removal deletes the folder from disk, not only the manager's record.
        assertFalse(folder.exists());
    }

    @Test
    public void pausedItemWaitsAndResumeContinuesItsFile() throws Exception {
        PlaybackData data = playbackData("m3");
        String url = fileUrl(data);
        byte[] body = fetch(url);
        // A copy-on-write list, as the listener may be called from a download thread while the
        // test reads the list.
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        manager.addListener(new DownloadListener() {
            @Override public void onNoDiskSpace(Object event) { }
            @Override public void onPackageCanNotStart(String event, Object d) { }
            @Override public void onPackageStateChanged(DownloadItem item) { }
            @Override public void onPackageProgressUpdated(DownloadItem item, int percent) { progress.add(percent); }
            @Override public void onPackageAdded(DownloadItem item) { }
            @Override public void onPackageStartDownloading(DownloadItem item) { }
        });
        manager.enqueueDownload("m3", new Resolution("sd"), url, data, "{\"id\":\"m3\",\"cpid\":1}".getBytes(), new ArrayList<DownloadEntry>(), null);
        DownloadItem item = manager.getDownload("m3");
        // Paused straight after enqueueing, before the service has had a pass to start it.
        manager.pauseDownload("m3");
        // What an interrupted earlier run left: the first half of the file.
        try (FileOutputStream out = new FileOutputStream(movieFile(item))) {
            // Integer division: a 1001-byte body leaves 500 bytes.
            out.write(body, 0, body.length / 2);
        }

        // The condition never holds, so the service runs for the full 3 s; the paused item must
        // neither finish nor grow.
        runService(3000, () -> false);
        assertFalse(finished("m3"));
        assertEquals(body.length / 2, movieFile(item).length());

        manager.stopDownload("m3");  // the manager's resume: back into the queue, service started
        runService(30000, () -> finished("m3"));
        assertTrue("m3 finished after resuming", finished("m3"));
        assertArrayEquals(body, unscrambled(movieFile(item)));
        // Continued from the half: no progress past 100 % as a fresh copy appended would give.
        for (int p : progress) assertTrue("progress " + progress, p <= 100);
    }

    @Test
    public void protectedItemStopsAtTheLicence() throws Exception {
        PlaybackData data = playbackData("m8");
        MediaSource3 source = StreamSelector.selectStream(data, "320p");
        // The protected source carries a licence token, so the licence step has a server to ask.
        assertNotNull("the protected source names its licence server", source.drm.pseudoInfo.token);
        assertNotNull("the stand-in licence server refuses", checkLicence(data));
        // The test never enqueues m8, so the manager holds no record of it.
        assertNull(manager.getDownload("m8"));
    }
}
