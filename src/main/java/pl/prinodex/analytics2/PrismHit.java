package pl.prinodex.analytics2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One Prism hit: the goal (event path) with its title and playback data, built into a GET url for
 * the hit collector when created. The expiry is a System.nanoTime value (0 means send at once), the
 * offline tag is the build date that HitManager stores next to the url.
 */
public class PrismHit {
    /**
     * Last title a hit was built with; keep-alive hits without a title fall back to it.
     */
    public static String currentCategory = null;

    private String goalName;
    private String category;
    private String media;
    private boolean offline;
    private long expiry = 0;
    private String hitUrl;
    private String offlineTag;

    public PrismHit(String gemiusUrl, String gemiusId, String clientId, String osVersion, String manufacturer, String platform, String event, String title,
                    String id, String category, String quality, String media, long duration, String searchString, int position, int count,
                    String adTag, boolean offline) {
        this.goalName = event;
        this.category = category;
        this.media = media;
        this.offline = offline;

        // Static and shared by all hits and threads, so any hit with a title replaces it, even one
        // that is never sent.
        if (title != null) currentCategory = title;

        PlaybackPathHelper path = new PlaybackPathHelper(event == null ? "" : event);
        // The timestamp is taken before the address check, so even an unsendable hit has an
        // offline tag.
        this.offlineTag = path.currentTimestamp();

        // Without a collector address, an identifier or a goal there is nothing to send.
        if (gemiusUrl == null || gemiusUrl.equals("") || gemiusId == null || gemiusId.equals("") || event == null) {
            this.hitUrl = null;
            return;
        }

        // Pairs are key=value joined by '|' in this order, and a null value leaves its key out.
        // Example: a null title makes the list start with id=.
        StringBuilder extra = new StringBuilder();
        append(extra, "title", path.escapeForUrl(title));
        append(extra, "id", id);
        append(extra, "category", category);
        append(extra, "quality", quality);
        append(extra, "media", media);
        // The sentinel leaves duration out; any other value is sent as a bucket, not as the exact
        // length.
        if (duration != PrismConstants.ERROR_LONG) append(extra, "duration", path.durationBucket(duration));
        append(extra, "search", searchString);
        if (position != PrismConstants.ERROR_INT) append(extra, "position", String.valueOf(position));
        if (count != PrismConstants.ERROR_INT) append(extra, "count", String.valueOf(count));
        append(extra, "adtag", adTag);
        append(extra, "client", clientId);
        append(extra, "os", osVersion);
        append(extra, "manufacturer", manufacturer);
        append(extra, "hardware", platform);
        append(extra, "offline", offline ? "1" : "0");
        append(extra, "date", this.offlineTag);

        // gemiusUrl is used as given, so it must end where "id=" can follow. The extra list is
        // URL-encoded once, as a whole.
        this.hitUrl = gemiusUrl + "id=" + encode(gemiusId)
                + "/et=" + (path.isContentView() ? PrismConstants.VIEW_TYPE : PrismConstants.ACTION_TYPE)
                + "/url=" + encode(path.escapeForUrl(event))
                + "/extra=" + encode(extra.toString());
    }

    private static void append(StringBuilder extra, String key, String value) {
        if (value == null) return;
        if (extra.length() > 0) extra.append('|');
        extra.append(key).append('=').append(value);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback to the raw value should not run.
            return value;
        }
    }

    /**
     * Delay in milliseconds before the hit may be sent; 0 or less sends at once.
     */
    public void setSendDelay(long delay) {
        // Milliseconds to nanoseconds, to compare against System.nanoTime rather than wall-clock
        // time. Example: 2000 ms gives now plus 2,000,000,000.
        this.expiry = delay > 0 ? System.nanoTime() + delay * 1000000 : 0;
    }

    public String getUrl() {
        return hitUrl;
    }

    public String getHitUrl() {
        return hitUrl;
    }

    public String getGoalName() {
        return goalName;
    }

    public String getCategory() {
        return category;
    }

    public String getMedia() {
        return media;
    }

    public boolean isOffline() {
        return offline;
    }

    public long getExpiry() {
        return expiry;
    }

    public String getOfflineTag() {
        return offlineTag;
    }
}
