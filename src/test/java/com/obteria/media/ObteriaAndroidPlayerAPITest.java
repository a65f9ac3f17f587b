/*
 * Drives ObteriaAndroidPlayerAPI through prepare, start, track selection and stop under
 * Robolectric, using playlists written to the app cache, and checks what reaches its listeners.
 * The static write helper is shared with ActiveCloakMediaPlayerTest.
 */
package com.obteria.media;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObteriaAndroidPlayerAPITest {

    /**
     * Replaces any file of that name. The writer is closed by try-with-resources before the file
     * is returned, so the text is on disk when the player reads it.
     */
    static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    /** The README example: a clear HLS source with two audio renditions, 3 x 10 s long. */
    @Test
    public void prepareAndStartReportThroughTheListeners() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getCacheDir();
        write(dir, "video.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\na.ts\n#EXTINF:10,\nb.ts\n#EXTINF:10,\nc.ts\n#EXT-X-ENDLIST\n");
        // The master lists two audio renditions in group "a" and one 640x360 variant. The
        // variant's three 10 s segments give the 30000 ms duration that the prepared listener
        // records.
        String source = "file://" + write(dir, "master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Polski\",LANGUAGE=\"pl\",URI=\"pl.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"a\"\nvideo.m3u8\n").getPath();
        List<String> events = new ArrayList<>();

        ObteriaAndroidPlayerAPI player = new ObteriaAndroidPlayerAPI(context);
        player.setOnPreparedListener(p -> events.add("prepared " + p.getDuration()));
        player.setOnStartListener(p -> events.add("started"));
        player.setOnErrorListener((p, code) -> events.add("error " + code));
        player.setDataSource(source, null, ObteriaAndroidPlayerAPI.FORMAT_HLS, -1, null, null);
        player.prepare();
        player.start();
        // Advancing the main looper's clock by 4 s moves the position to 4000 ms. The position is
        // read before selectTrack and stop.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        int position = player.getCurrentPosition();
        // Index 1 of track type 2 is the second rendition in the order the master lists them; the
        // later label check confirms it is Polski.
        player.selectTrack(2, 1, true);
        player.stop();

        // No error entry is expected; the error listener would have added "error <code>".
        assertEquals(List.of("prepared 30000", "started"), events);
        assertEquals(4000, position);
        assertEquals("Polski", player.getTrackInfo(2, player.getSelectedTrack(2)).getLabel());
        assertFalse(player.isPlaying());
        player.release();
    }
}
