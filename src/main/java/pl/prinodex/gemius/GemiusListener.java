/*
 * Turns player events posted on a greenrobot EventBus into Gemius Prism hits. The constructor
 * casts the report params to TrackingConfig and creates a GemiusPrismClient only when a URL and at
 * least one tag are present; otherwise every handler returns at once. Each subscriber logs its
 * event class and calls sendPlaybackHits or sendAdvertHits with a fixed label plus title, material
 * title, token, language and timeout from the config. Position updates are the one stateful path:
 * they trigger the 90 percent hit at most once per instance.
 */
package pl.prinodex.gemius;

import android.content.Context;

import org.greenrobot.eventbus.Subscribe;

import pl.prinodex.analytics2.GemiusPrismClient;
import pl.prinodex.analytics2.PrismConstants;
import pl.prinodex.analytics2.PrismHelpers;
import pl.prinodex.report.BaseReporter;
import pl.prinodex.report.ReportParams;
import pl.prinodex.report.StatsManager;
import pl.prinodex.i.item.ArticleItem;
import pl.prinodex.i.item.ChannelItem2;
import pl.prinodex.i.item.DocumentaryItem;
import pl.prinodex.i.item.ExtendedAdvertItem;
import pl.prinodex.i.item.ExtendedBannerItem;
import pl.prinodex.i.item.ExtendedClipItem;
import pl.prinodex.i.item.ExtendedEpisodeItem;
import pl.prinodex.i.item.ExtendedMusicItem;
import pl.prinodex.i.item.ExtendedNewsItem;
import pl.prinodex.i.item.ExtendedSeriesItem;
import pl.prinodex.i.item.ExtendedShowItem;
import pl.prinodex.i.item.ExtendedVideoItem;
import pl.prinodex.i.item.KidsItem;
import pl.prinodex.i.item.LiveItem;
import pl.prinodex.i.item.MovieItem;
import pl.prinodex.i.item.NewsItem;
import pl.prinodex.i.item.ProgramItem;
import pl.prinodex.i.item.RadioItem;
import pl.prinodex.i.item.SizedItem;
import pl.prinodex.i.item.SizedPairItem;
import pl.prinodex.i.item.SportItem;
import pl.prinodex.i.item.TimedItem;
import pl.prinodex.i.item.TrailerItem;

public class GemiusListener extends BaseReporter {

    /**
     * Same object as the params given to the superclass; params of another ReportParams subclass
     * make the constructors throw ClassCastException.
     */
    private TrackingConfig config;
    /**
     * Stays null when the config lacks a URL or tags; every handler checks this first and then
     * does nothing.
     */
    private GemiusPrismClient tracker;
    /**
     * Set when the 90 percent threshold is first crossed and never cleared, so position updates
     * send that hit at most once per listener.
     */
    private boolean watched90Sent;

    /**
     * Creates the client with the first tag and the StatsManager player name and no PrismHelpers,
     * calls flushHits, then sets the section name from the series id and the player context from
     * the video id.
     */
    public GemiusListener(Context context, ReportParams reportParams) {
        super(reportParams);
        this.config = (TrackingConfig) reportParams;
        if (isConfigured()) {
            // get(0) cannot fail here because isConfigured has already required a non-empty tag
            // list.
            tracker = new GemiusPrismClient(context, reportParams.getUrl(), reportParams.getTags().get(0),
                    StatsManager.getInstance().getPlayerName(), null, reportParams.getTag());
            tracker.flushHits();
            tracker.setSectionName(this.config.getSeriesId());
            tracker.setPlayerContext(this.config.getVideoId());
        }
    }

    /**
     * Same setup as the other constructor, except the given PrismHelpers is handed to the client
     * instead of null.
     */
    public GemiusListener(Context context, PrismHelpers prismHelpers, ReportParams reportParams) {
        super(reportParams);
        this.config = (TrackingConfig) reportParams;
        if (isConfigured()) {
            tracker = new GemiusPrismClient(context, reportParams.getUrl(), reportParams.getTags().get(0),
                    StatsManager.getInstance().getPlayerName(), prismHelpers, reportParams.getTag());
            tracker.flushHits();
            tracker.setSectionName(this.config.getSeriesId());
            tracker.setPlayerContext(this.config.getVideoId());
        }
    }

    /**
     * An empty URL string or an empty tag list counts as unconfigured, just like null.
     */
    private boolean isConfigured() {
        return config != null
                && config.getUrl() != null
                && !config.getUrl().isEmpty()
                && config.getTags() != null
                && !config.getTags().isEmpty();
    }

    private boolean isTrackerNull() {
        return tracker == null;
    }

    /**
     * EventBus routes by parameter type, so each handler's event class, not its method name,
     * decides which posts reach it; changing a parameter type reroutes that hit.
     */
    @Subscribe
    public void init(SizedPairItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendPlaybackHits("Odtwarzanie/Nowy_Materia\u0142", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), 0, config.getTags(), config.getUrl());
    }

    /**
     * One of only two playback handlers that forward the event's quality instead of null.
     */
    @Subscribe
    public void playingMainMaterial(KidsItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendPlaybackHits("Odtwarzanie/Start_Materia\u0142u_G\u0142\u00f3wnego", config.getMaterialTitle(), config.getTitle(), config.getToken(), event.getQuality(), config.getLang(), config.getTimeout(), 0, config.getTags(), config.getUrl());
    }

    @Subscribe
    public void start(ProgramItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendPlaybackHits("Odtwarzanie/Start", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), 0, config.getTags(), config.getUrl());
    }

    /**
     * The threshold is 90 percent of the config timeout: a timeout of 600 gives 540.0, so a
     * position of 540 or more sends the hit. It fires only when the nested config's count is
     * exactly 1, and nothing is logged here because watched90Percent does the logging.
     */
    @Subscribe
    public void updatePositionEvent(NewsItem positionEvent) {
        if (isTrackerNull()) return;
        // Division is done in double, so a timeout of 55 gives 49.5 instead of a truncated value.
        double ninetyPercent = ((double) config.getTimeout() / 100) * 90;
        if (!watched90Sent && positionEvent.getPosition() >= ninetyPercent &&
                config.getConfig().getCount() == 1) {
            watched90Sent = true;
            // Calls the handler directly with a new SportItem instead of posting to the bus, so no
            // other SportItem subscriber sees this event.
            watched90Percent(new SportItem(positionEvent.getPosition(), positionEvent.getDuration(), positionEvent.getName(), positionEvent.getPayload()));
        }
    }

    /**
     * As a bus subscriber this sends a hit for every SportItem posted, without checking or setting
     * watched90Sent.
     */
    @Subscribe
    public void watched90Percent(SportItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendPlaybackHits("Odtwarzanie/90_Procent", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), 0, config.getTags(), config.getUrl());
    }

    /**
     * Single-ad hits add the event's ad position and break size to the common config fields.
     */
    @Subscribe
    public void beginPreRoll(ExtendedEpisodeItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendAdvertHits("Odtwarzanie/PreRoll", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), event.getAdPosition(), event.getBreakSize(), null, 0, config.getTags(), config.getUrl());

    }

    @Subscribe
    public void endPreRollBlock(ExtendedBannerItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        // Block start and end hits pass ERROR_INT, which PrismHit leaves out of the hit, where
        // single-ad hits pass the ad index. Keep the same value in every block handler.
        tracker.sendAdvertHits("Odtwarzanie/PreRoll_KoniecBloku", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), event.getAdPosition(), PrismConstants.ERROR_INT, null, 0, config.getTags(), config.getUrl());
    }

    /**
     * Block end hit; same argument layout as the pre-roll block end above.
     */
    @Subscribe
    public void endPostRollBlock(ExtendedNewsItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendAdvertHits("Odtwarzanie/PostRoll_KoniecBloku", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), event.getAdPosition(), PrismConstants.ERROR_INT, null, 0, config.getTags(), config.getUrl());
    }

    /**
     * Only the label differs from the other plain playback hits; the event supplies nothing but
     * its class for the log.
     */
    @Subscribe
    public void nextMaterialEvent(ArticleItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendPlaybackHits("Odtwarzanie/Nast\u0119pny_Materia\u0142", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), 0, config.getTags(), config.getUrl());

    }

    /**
     * Same single-ad layout as the pre-roll hit, with the event's own position and break size.
     */
    @Subscribe
    public void playingMidroll(ExtendedAdvertItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendAdvertHits("Odtwarzanie/MidRoll", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), event.getAdPosition(), event.getBreakSize(), null, 0, config.getTags(), config.getUrl());
    }

    @Subscribe
    public void playingPostRoll(ExtendedClipItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendAdvertHits("Odtwarzanie/PostRoll", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), event.getAdPosition(), event.getBreakSize(), null, 0, config.getTags(), config.getUrl());
    }

    @Subscribe
    public void playingEndMaterial(RadioItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendPlaybackHits("Odtwarzanie/Koniec_Materia\u0142u", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), 0, config.getTags(), config.getUrl());
    }

    @Subscribe
    public void playingStop(TrailerItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendPlaybackHits("Odtwarzanie/Stop", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), 0, config.getTags(), config.getUrl());
    }

    /**
     * Plain playback hit with null quality; the event data is not forwarded.
     */
    @Subscribe
    public void contact(DocumentaryItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendPlaybackHits("Odtwarzanie/Kontakt_Gemius_Stream", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), 0, config.getTags(), config.getUrl());
    }

    /**
     * The new volume is not sent; only the fixed label and config fields go out, and the event is
     * used just for logging.
     */
    @Subscribe
    public void volumeChange(SizedItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendPlaybackHits("Odtwarzanie/Zmiana_G\u0142o\u015bno\u015bci", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), 0, config.getTags(), config.getUrl());
    }

    /**
     * Forwards the event's quality, so a quality change carries the new value in the hit.
     */
    @Subscribe
    public void changeQuality(LiveItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendPlaybackHits("Odtwarzanie/Zmiana_Jako\u015bci", config.getMaterialTitle(), config.getTitle(), config.getToken(), event.getQuality(), config.getLang(), config.getTimeout(), 0, config.getTags(), config.getUrl());
    }

    @Subscribe
    public void seek(MovieItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendPlaybackHits("Odtwarzanie/Przewijanie", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), 0, config.getTags(), config.getUrl());

    }

    /**
     * The label is the fixed prefix plus "/" and the event's getDuration2 value; a value of 30
     * ends the label in "/30", so each offset becomes a distinct label.
     */
    @Subscribe
    public void seekOffset(TimedItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendPlaybackHits("Odtwarzanie/Przewijanie/" + event.getDuration2(), config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), 0, config.getTags(), config.getUrl());
    }

    /**
     * Block start hits keep the ERROR_INT convention used by the block end handlers.
     */
    @Subscribe
    public void beginPreRollBlock(ExtendedShowItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendAdvertHits("Odtwarzanie/PreRoll_StartBloku", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), event.getAdPosition(), PrismConstants.ERROR_INT, null, 0, config.getTags(), config.getUrl());
    }

    @Subscribe
    public void beginPostRollBlock(ExtendedSeriesItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendAdvertHits("Odtwarzanie/PostRoll_StartBloku", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), event.getAdPosition(), PrismConstants.ERROR_INT, null, 0, config.getTags(), config.getUrl());

    }

    @Subscribe
    public void beginMidRollBlock(ExtendedVideoItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendAdvertHits("Odtwarzanie/MidRoll_StartBloku", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), event.getAdPosition(), PrismConstants.ERROR_INT, null, 0, config.getTags(), config.getUrl());

    }

    /**
     * Plain playback hit; the paused position is not forwarded.
     */
    @Subscribe
    public void pause(ChannelItem2 event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendPlaybackHits("Odtwarzanie/Pauza", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), 0, config.getTags(), config.getUrl());
    }

    /**
     * Last of six block handlers, all passing ERROR_INT where single-ad handlers pass break size.
     */
    @Subscribe
    public void endMidRollBlock(ExtendedMusicItem event) {
        if (isTrackerNull()) return;
        logClassEvent(event.getClass(), config.getTitle());
        tracker.sendAdvertHits("Odtwarzanie/MidRoll_KoniecBloku", config.getMaterialTitle(), config.getTitle(), config.getToken(), null, config.getLang(), config.getTimeout(), event.getAdPosition(), PrismConstants.ERROR_INT, null, 0, config.getTags(), config.getUrl());

    }
}
