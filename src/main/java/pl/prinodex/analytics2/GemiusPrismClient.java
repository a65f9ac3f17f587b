package pl.prinodex.analytics2;

import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Prism client of the player: builds playback and advert hits for every account and hands them to
 * the HitManager, which sends them or, when there is no network, stores them for a later flush.
 */
public class GemiusPrismClient {
    public static boolean debug = false;

    private String logTag = "GemiusPrismClient";
    private PrismUtils utils;
    private HitManager manager;

    private String gemiusUrl;
    private String gemiusId;
    private String clientId;
    private String osVersion;
    private String manufacturer;
    private String platform;

    private String sectionName;
    private String playerContext;

    /**
     * @param url       collector address the hits go to
     * @param id        identifier of the Prism script
     * @param playerName name of the player, sent as client
     * @param helpers   shared hit storage; null opens the storage of this client
     * @param tag       platform tag
     */
    public GemiusPrismClient(Context context, String url, String id, String playerName, PrismHelpers helpers, String tag) {
        this.utils = new PrismUtils(context);
        this.gemiusUrl = url;
        this.gemiusId = id;
        this.clientId = playerName;
        this.osVersion = utils.getOsVersion();
        this.manufacturer = utils.getManufacturer();
        // An explicit tag overrides the device's hardware name as the platform.
        this.platform = tag != null ? tag : utils.getHardware();

        if (url != null) utils.setLastUrl(url);
        if (id != null) utils.setLastId(id);

        this.manager = new HitManager(helpers, context);
        this.manager.setEnabled(utils.isEnabled());
        this.manager.setReferrer(playerName);
        this.manager.initSender();
    }

    /**
     * Sends the stored (offline) hits at once, dropping those older than the storage days.
     */
    public void flushHits() {
        // The storage days are read from utils on each call, not fixed when the client is built.
        manager.sendStoredHits(utils.getStorageDays(), 0);
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public void setPlayerContext(String playerContext) {
        this.playerContext = playerContext;
    }

    /**
     * One hit per non-empty account; quality may be null.
     */
    public void sendPlaybackHits(String event, String title, String id, String category, Integer quality, String media, int duration,
                                 int delay, List<String> accounts, String url) {
        // ERROR_INT for position and count, with a null adTag, keeps those keys out of the hit.
        sendHits(event, title, id, category, quality, media, duration, PrismConstants.ERROR_INT, PrismConstants.ERROR_INT, null, delay, accounts, url);
    }

    public void sendAdvertHits(String event, String title, String id, String category, Integer quality, String media, int duration,
                               int position, int count, String adTag, int delay, List<String> accounts, String url) {
        sendHits(event, title, id, category, quality, media, duration, position, count, adTag, delay, accounts, url);
    }

    /**
     * Synchronized, so the hits one call builds for all accounts are added before those of another
     * call on this client.
     */
    private synchronized void sendHits(String event, String title, String id, String category, Integer quality, String media, long duration,
                                       int position, int count, String adTag, long delay, List<String> accounts, String url) {
        if (event == null || accounts == null || accounts.isEmpty()) return;
        // A per-call url overrides the collector address; null or empty falls back to it, and
        // without either nothing is sent.
        String hitUrl = (url == null || url.equals("")) ? this.gemiusUrl : url;
        if (hitUrl == null || hitUrl.equals("")) return;

        // The network state is read once, so every account's hit from this call carries the same
        // offline flag.
        boolean offline = utils.isNetworkUnavailable();
        String myTitle = utils.collapseRepeatedPath(title);
        // Category and media fall back to the section name and player context; if those are null
        // too, PrismHit leaves the key out.
        String myCategory = category != null ? category : this.sectionName;
        String myMedia = media != null ? media : this.playerContext;

        for (int i = 0; i < accounts.size(); i++) {
            String account = accounts.get(i);
            // Empty accounts are skipped one by one, and the rest still get their hit.
            if (account == null || account.equals("")) {
                if (debug) Log.d(logTag, "Prism hit - account null or empty!");
                continue;
            }

            PrismHit hit = new PrismHit(hitUrl, account, this.clientId, this.osVersion, this.manufacturer, this.platform, event, myTitle, id,
                    myCategory, quality != null ? String.valueOf(quality) : null, myMedia, duration, null, position, count, adTag, offline);
            hit.setSendDelay(delay);

            if (hit.getUrl() != null) manager.addHit(hit);
        }
    }
}
