/*
 * Decides whether a piece of content can be played. It first checks, once per process, that a
 * Widevine MediaDrm can be created. It then scans the playback data's media sources for a Widevine
 * tag or the DASH protocol. The probe result is cached in a static field that both methods share.
 */
package pl.prinodex.cpgo.Utils;

import android.media.MediaDrm;
import android.os.Build;

import com.google.android.exoplayer2.C;

import pl.prinodex.adapter.advert.MediaSource3;
import pl.prinodex.adapter.advert.PlaybackData;

public class DrmSupport {

    /**
     * Three states: null until the first probe, then whether constructing a MediaDrm succeeded.
     */
    private static Boolean widevineAvailable;

    public static boolean canPlayMedia(PlaybackData playbackData) {
        if (!isWidevineSupported()) {
            return false;
        }
        if (playbackData != null) {
            for (MediaSource3 mediaSource : playbackData.metadata.stats.mediaSources) {
                if (mediaSource.tags.contains("widevine") ||
                        mediaSource.protocol.equals("dash")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isWidevineSupported() {
        if (widevineAvailable == null) {
            // Starts optimistic, and only an exception from the MediaDrm constructor turns it
            // false.
            widevineAvailable = true;
            try {
                MediaDrm drm = new MediaDrm(C.WIDEVINE_UUID);
            } catch (Exception e) {
                widevineAvailable = false;
            }
        }
        // The device model check runs on every call, outside the cache, so a model containing the
        // excluded string is always reported as unsupported.
        return widevineAvailable && (Build.MODEL == null || !Build.MODEL.contains("Nexus 10"));
    }
}
