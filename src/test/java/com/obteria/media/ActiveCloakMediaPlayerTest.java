/*
 * Robolectric tests of ActiveCloakMediaPlayer, run against small HLS playlists written into the
 * activity's cache directory. setUp builds a fresh activity and player for each test. The app
 * callback records every licence request and declines it, and the event listener passed to open
 * records each media event type. One test expects a playlist with a key tag to fail at licence
 * acquisition. One drives the surface callbacks by hand to check play and pause. One adds an
 * external display to check that a protection-level option stops output.
 */
package com.obteria.media;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import static android.os.Looper.getMainLooper;
import static com.obteria.media.ObteriaAndroidPlayerAPITest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActiveCloakMediaPlayerTest {
    private final List<MediaEventType> events = new ArrayList<>();
    private final List<String> licenceRequests = new ArrayList<>();
    /**
     * Logs each request as "type url" and returns false. In the refusal test that false ends in
     * LICENSE_UPDATE_FAILED and a DownloadException carrying DRM_LICENSE_NOT_FOUND's code.
     */
    private final LicenseRequestCallback app = (type, url, contentId, challenge) -> {
        licenceRequests.add(type + " " + url);
        return false;
    };
    private Activity activity;
    private ActiveCloakMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new ActiveCloakMediaPlayer(new ActiveCloakAgent(activity, null));
    }

    private String source(String name, String key) throws Exception {
        File file = write(activity.getCacheDir(), name, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n" + key
                + "#EXTINF:10,\na.ts\n#EXT-X-ENDLIST\n");
        return "file://" + file.getPath();
    }

    @Test
    public void aProtectedSourceIsRefusedAtTheLicence() throws Exception {
        String source = source("protected.m3u8", "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"https://licence.example/rightsmanager\"\n");

        DownloadException refused = assertThrows(DownloadException.class,
                () -> player.open(app, (type, a, b, c, text) -> events.add(type), StreamType.HLS, source));

        // Exactly one request is made before the failure, and its URL is the URI taken from the
        // key tag.
        assertEquals(List.of("LicenseAcquisition https://licence.example/rightsmanager"), licenceRequests);
        assertEquals(List.of(MediaEventType.LICENSE_UPDATE_FAILED), events);
        assertEquals(MediaEventType.DRM_LICENSE_NOT_FOUND.getCode(), refused.getResult());
    }

    @Test
    public void playStartsAndPauseStopsOutput() throws Exception {
        player.setVideoViews(null, new FrameLayout(activity));
        player.open(app, (type, a, b, c, text) -> events.add(type), StreamType.HLS, source("clear.m3u8", ""));
        // The device creates the engine's surface; the engine then builds and prepares its player.
        FakeSurfaceHolder holder = shadowOf(((ObteriaPlayerEngine) player.engine).surfaceView).getFakeSurfaceHolder();
        // Robolectric does not create the surface on its own, so every registered callback is told
        // by hand. Idling the main looper then runs the work those callbacks post.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(getMainLooper()).idle();

        player.play();
        boolean playing = player.isPlaying();
        player.pause();

        // playing is captured before pause, so one player is checked in both states.
        assertTrue(playing);
        assertFalse(player.isPlaying());
    }

    @Test
    public void aDisplayRestrictionStopsOutput() throws Exception {
        FrameLayout views = new FrameLayout(activity);
        activity.setContentView(views);
        player.setVideoViews(null, views);
        player.setOption("MinimumUncompressedDigitalVideoProtectionLevel", 300);
        player.open(app, (type, a, b, c, text) -> events.add(type), StreamType.HLS, source("clear.m3u8", ""));
        player.play();

        // Adding a display and idling the main looper delivers the display-added notice. The
        // player answers with EXTERNAL_DISPLAY_RESTRICTION_ENFORCED as the only event.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        shadowOf(getMainLooper()).idle();

        assertEquals(List.of(MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED), events);
        assertTrue(PlayerEngine.isIntegratedDrm());
        // Once restricted, play throws with result 4124. The source is clear, so no licence
        // request is ever made.
        assertEquals(4124, assertThrows(DownloadException.class, player::play).getResult());
        assertTrue(licenceRequests.isEmpty());
    }
}
