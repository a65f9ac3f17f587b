/*
 * Carries what playback needs for one item: the media item with its sources and subtitle list, a
 * queue of further MediaIds, reporting data and ad settings. The source and subtitle helpers walk
 * mediaItem directly. They need mediaItem, and its playback or displayInfo, to be set before they
 * are called. Ad placements and demography data live in static fields of Ads. These are shared by
 * all instances and replaced whenever a new Ads is constructed.
 */
package pl.prinodex.cpgo.Media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackItem {
    public MediaItem mediaItem;
    public PlaybackQueue queue;
    public Reporting reporting;
    public Ads ads;

    public static class PlaybackQueue {
        public List<MediaId> mediaIds;
    }

    public boolean offline;

    public static class Ads {
        public static final String VIDEO_TYPE = "video";
        public static final String SWIRLY_TYPE = "swirly";
        public static final String OVERLAY_TYPE = "overlay";

        /**
         * Static, so shared across every PlaybackItem; hasPlacement, getUrl and getDemography all
         * read these.
         */
        public static Map<String, Placement> placements = new HashMap<>();
        public static List<ExtraData> extraData = new ArrayList<>();
        public List<String> urls = new ArrayList<>();

        public String adTag = null;

        public enum ADTYPE {
            VIDEO,
            SWIRLY,
            OVERLAY,
        }

        /**
         * True only when the type's key maps to a non-null Placement; a missing key and a key
         * holding null both give false.
         */
        public static boolean hasPlacement(ADTYPE adtype) {
            switch (adtype) {
                case VIDEO:
                    return placements.get(VIDEO_TYPE) != null;
                case SWIRLY:
                    return placements.get(SWIRLY_TYPE) != null;
                case OVERLAY:
                    return placements.get(OVERLAY_TYPE) != null;
            }
            return false;
        }

        /**
         * Builds a new map from each entry's name to its count. If two entries share a name, the
         * later one's count wins.
         */
        public static HashMap<String, Integer> getDemography() {
            HashMap<String, Integer> demography = new HashMap<>();
            for (ExtraData extraData1 : extraData){
                demography.put(extraData1.name, extraData1.count);
            }
            return demography;
        }

        /**
         * Looks up the placement for the type's key and returns its url, or null when the key is
         * absent.
         */
        public static String getUrl(ADTYPE adtype) {
            String url = null;
            switch (adtype) {
                case VIDEO:
                    if (placements.containsKey(VIDEO_TYPE)) {
                        url = placements.get(VIDEO_TYPE).url;
                    }
                    break;
                case SWIRLY:
                    if (placements.containsKey(SWIRLY_TYPE)) {
                        url = placements.get(SWIRLY_TYPE).url;
                    }
                    break;
                case OVERLAY:
                    if (placements.containsKey(OVERLAY_TYPE)) {
                        url = placements.get(OVERLAY_TYPE).url;
                    }
                    break;
                default:
                    if (placements.containsKey(VIDEO_TYPE)) {
                        url = placements.get(VIDEO_TYPE).url;
                    }
                    break;
            }

            return url;
        }

        /**
         * Replaces the shared static placements and extraData with empty ones, so building any Ads
         * clears what the static lookups see for all items.
         */
        public Ads() {
            placements = new HashMap<>();
            extraData = new ArrayList<>();
            urls = new ArrayList<>();
        }
    }
    byte[] bytes;
    public void setBytes(byte[] b) {
        this.bytes = b;
    }
    public byte[] getBytes() {
        return bytes;
    }

    public boolean started = false;

    /**
     * Returns true on the first source that is both downloadable and encrypted;
     * mediaItem.playback.sources must be non-null.
     */
    public boolean hasEncryptedDownloadSource() {
        for (MediaSource mediaSource : mediaItem.playback.sources) {
            if (mediaSource.downloadable && mediaSource.encrypted) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list on each call, in source order.
     */
    public List<MediaSource> getDownloadableSources()
    {
        List<MediaSource> list = new ArrayList<>();
        for (MediaSource mediaSource : mediaItem.playback.sources)
            if(mediaSource.downloadable)
                list.add(mediaSource);
        return list;
    }

    public static class MediaItem {
        public static class DisplayInfo {
            public String title;
            public int releaseYear;
            public List<Subtitle> subtitles;
        }

        public static class Playback {
            public MediaId mediaId;
            public String url;
            public int bitrate;
            public List<MediaSource> sources;

        }

        public int ageLimit = -1;
        public String type;
        public MediaId mediaId;
        public Playback playback;
        public DisplayInfo displayInfo;
    }

    public List<Subtitle> getSubtitlesData() {
        return mediaItem.displayInfo.subtitles;
    }

    /**
     * Prefers the first subtitle flagged isDefault, then falls back to the first in the list. It
     * returns null only for a null or empty list.
     */
    public Subtitle getDefaultSubtitles() {
        List<Subtitle> subtitles = getSubtitlesData();
        if (subtitles!= null){
            for (Subtitle subtitle : subtitles){
                if (subtitle.isDefault){
                    return subtitle;
                }
            }
            if (!getSubtitlesData().isEmpty()){
                return getSubtitlesData().get(0);
            }
        }
        return null;
    }

    /**
     * Collects each subtitle's url in list order. The result is an empty list, not null, when
     * there are no subtitles.
     */
    public List<String> getSubtitlesNames() {
        List<Subtitle> subtitles = getSubtitlesData();
        List<String> list = new ArrayList<>();
        if (subtitles != null){
            for (Subtitle subtitle : subtitles){
                list.add(subtitle.url);
            }
        }
        return list;
    }

    /**
     * Matches selected against each url ignoring case and returns the first hit, or null. Entries
     * checked before a match need a non-null url.
     */
    public Subtitle findSubtitle(String selected) {
        List<Subtitle> subtitles = getSubtitlesData();
        if (subtitles!= null){
            for (Subtitle subtitle : subtitles){
                if (subtitle.url.equalsIgnoreCase(selected)){
                    return subtitle;
                }
            }
        }
        return null;
    }
    public String preferredLanguage = null;
}
