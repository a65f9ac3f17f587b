/*
 * Picks one media source for a requested quality label. Dash sources win: the first dash source
 * whose label matches is returned, and failing that the first dash source of any label. Only when
 * the list holds no dash source is a non-dash source with a matching label chosen, skipping alt
 * urls "flv" and "rflv". A requested 320p also accepts a source labelled 384p.
 */
package pl.prinodex.player.quality;

import java.util.List;

import pl.prinodex.adapter.advert.MediaSource3;
import pl.prinodex.adapter.advert.PlaybackData;

public class StreamSelector {

    public static final int DELAY_MS = 500;
    public static final String QUALITY_240P = "240p";
    public static final String QUALITY_320P = "320p";
    public static final String QUALITY_384P = "384p";
    public static final String QUALITY_576P = "576p";
    public static final String QUALITY_720P = "720p";
    public static final String QUALITY_1080P = "1080p";
    public static final String QUALITY_AUTO = "Auto";

    public static final String EMPTY = "";

    public static final String DRM_WIDEVINE = "widevine";
    public static final String FORMAT_DASH = "dash";


    /**
     * Execution for same labels in playlist
     *
     * @param item
     * @return MediaSource3
     */
    public static MediaSource3 selectStream(PlaybackData item, String quality) {

        // A null item, metadata or stats yields null instead of throwing.
        if (item != null && item.metadata != null && item.metadata.stats != null) {
            return selectStreamFromList(item.metadata.stats.mediaSources, quality);
        }

        return null;
    }

    /**
     * Execution for same labels in list
     *
     * @param items
     * @return MediaSource3
     */
    public static MediaSource3 selectStreamFromList(List<MediaSource3> items, String quality) {

        if (items != null) {
            MediaSource3 manifest = null;
            MediaSource3 out = null;

            for (MediaSource3 source : items) {
                if (isDashStream(source)) {
                    // get first manifest
                    if (manifest == null) {
                        manifest = source;
                    }
                    // Example: quality "320p" with dash labels 576p then 384p returns the 384p
                    // source; with 576p then 720p nothing matches, and the 576p source, the first
                    // dash one, is returned below.
                    if (source.label.equals(quality) || (source.label.equals(QUALITY_384P) && quality.equals(QUALITY_320P))) {
                        return source;
                    }
                }
            }

            // no dash stream with this quality, return first manifest
            if (manifest != null){
                return manifest;
            }

            // return stream with specific quality
            for (MediaSource3 source : items) {
                // Reached only when no dash source exists; the first match is kept and later
                // matches are ignored, so an empty list or no match returns null.
                if ((source.label.equals(quality) || (source.label.equals(QUALITY_384P) && quality.equals(QUALITY_320P)))
                        && !source.altUrl.equals("flv") && !source.altUrl.equals("rflv")) {
                    if (out == null) {
                        out = source;
                    }
                }
            }
            return out;
        }
        return null;
    }


    private static boolean isDashStream(MediaSource3 source) {
        // A null entry counts as non-dash; a non-null entry with a null protocol throws.
        return source != null && source.protocol.equals(FORMAT_DASH);
    }
}
