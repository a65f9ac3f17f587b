/*
 * Turns playback events from an EventBus into calls on the stream SDK's Player. The constructor
 * keeps the report parameters as a ProgramInfo. A SizedPairItem event then builds the Player on
 * the main thread and announces the program with newProgram. Later handlers, most of them guarded
 * against a still-null player, build EventProgramData or EventAdData and send one event type at
 * the event's position converted from milliseconds to seconds. Every program and ad event uses the
 * media key rebuilt from data.getConfig(), the same key passed to newProgram. Ads are registered
 * through newAd before their PLAY event.
 */
package pl.prinodex.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gemius.sdk.stream.AdData;
import com.gemius.sdk.stream.EventAdData;
import com.gemius.sdk.stream.EventProgramData;
import com.gemius.sdk.stream.Player;
import com.gemius.sdk.stream.PlayerData;
import com.gemius.sdk.stream.ProgramData;

import org.greenrobot.eventbus.Subscribe;

import pl.prinodex.device.PlayerUtils;
import pl.prinodex.device.UserAgent;
import pl.prinodex.report.item.AdvertCompleteItem;
import pl.prinodex.i.item.ArticleItem;
import pl.prinodex.i.item.ExtendedArticleItem;
import pl.prinodex.i.item.ChannelItem2;
import pl.prinodex.report.item.CompleteItem;
import pl.prinodex.report.item.MidRollItem;
import pl.prinodex.report.item.PreRollEndItem;
import pl.prinodex.report.item.PreRollItem;
import pl.prinodex.i.item.ProgramItem;
import pl.prinodex.i.item.ExtendedProgramItem;
import pl.prinodex.i.item.MovieItem;
import pl.prinodex.report.item.SeekItem;
import pl.prinodex.i.item.TrailerItem;
import pl.prinodex.i.item.NewsItem;
import pl.prinodex.i.item.ExtendedVideoItem;
import pl.prinodex.i.item.ShowItem;
import pl.prinodex.i.item.EpgItem;
import pl.prinodex.i.item.LiveItem;
import pl.prinodex.i.item.SizedItem;
import pl.prinodex.i.item.ExtendedMusicItem;
import pl.prinodex.i.item.DocumentaryItem;
import pl.prinodex.i.item.KidsItem;
import pl.prinodex.i.item.SizedPairItem;
import pl.prinodex.report.BaseReporter;
import pl.prinodex.report.ReportEvent;
import pl.prinodex.report.ReportParams;

public class GemiusReporter extends BaseReporter {

    /**
     * Assigned only inside init's main-thread runnable; it stays null until that runs, which is
     * what isPlayerMissing tests.
     */
    private Player player;
    /**
     * The same object as the constructor's reportParams, viewed as ProgramInfo so its extra fields
     * can fill ProgramData and the custom parameters.
     */
    private ProgramInfo data;
    /**
     * Handed to the Player and used to read the device volume percent.
     */
    private Context context;

    public GemiusReporter(Context context, ReportParams reportParams) {
        super(reportParams);
        // The cast makes construction throw ClassCastException unless reportParams is a
        // ProgramInfo.
        data = (ProgramInfo) reportParams;
        this.context = context;
    }

    /**
     * EventBus's default thread mode runs this on the posting thread, but the work is deferred to
     * the main looper, so the player exists only after that runnable runs; guarded events arriving
     * before then are dropped.
     */
    @Subscribe
    public void init(final SizedPairItem item) {
        // Only the Handler creation and post are inside this try; the runnable body runs later on
        // the main thread, outside it.
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    PlayerData playerData = new PlayerData();
                    // Resolution comes from the item's width and height; volume is read once,
                    // here, as a percent.
                    playerData.setResolution(PlayerUtils.formatResolution(item.getWidth4(), item.getHeight4()));
                    playerData.setVolume(PlayerUtils.getVolumePercent(context));

                    // Only the first tag is passed, so getTags() must hold at least one entry or
                    // get(0) throws.
                    player = new Player(data.getTag(), data.getUrl(), data.getTags().get(0), playerData);
                    player.setContext(context);

                    ProgramData programData = new ProgramData();
                    programData.setName(data.getTitle());
                    // The timeout field is sent as the program duration.
                    programData.setDuration(data.getTimeout());
                    programData.setProgramType(ProgramData.ProgramType.VIDEO);
                    programData.setSeries(data.getSeries());
                    // An int typology becomes its decimal string, e.g. 3 becomes "3"; an unset
                    // value sends "0".
                    programData.setTypology(String.valueOf(data.getTypology()));
                    programData.setPremiereDate(data.getPremiereDate());
                    // Quality is the name of the same SizedPairItem that supplied the resolution.
                    programData.setQuality(item.getName());
                    programData.addCustomParameter("BRN", data.getRegion());
                    programData.addCustomParameter("KAF", data.getKaf());
                    programData.addCustomParameter("cat", data.getCategory());
                    programData.addCustomParameter("d", data.getLang());
                    programData.addCustomParameter("mt", data.getToken());
                    // Segment id and key are combined into one user-agent string sent under
                    // parameter c.
                    programData.addCustomParameter("c", UserAgent.buildUserAgent(data.getSegmentId(), data.getSegmentKey()));

                    // Later programEvent and adEvent calls rebuild this same key from
                    // data.getConfig(), which ties them to the program announced here.
                    player.newProgram(PlayerUtils.formatMediaKey(data.getConfig()), programData);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Received and ignored; EpgItem produces no measurement event.
     */
    @Subscribe
    public void buffer(final EpgItem buffer) {

    }

    /**
     * Sends a PLAY program event with autoPlay false at the item's position. There is no payload
     * switch, so it is always reported as program playback.
     */
    @Subscribe
    public void play(DocumentaryItem trailer) {
        if (isPlayerMissing())
            return;

        try {
            EventProgramData eventProgramData = new EventProgramData();
            eventProgramData.setAutoPlay(false);
            eventProgramData.setPartID(getPartId());
            // Positions arrive in milliseconds and are converted to seconds before sending.
            player.programEvent(PlayerUtils.formatMediaKey(data.getConfig()), PlayerUtils.millisToSeconds(trailer.getPosition()),
                    Player.EventType.PLAY, eventProgramData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribed but empty, so ShowItem events are received without any report.
     */
    @Subscribe
    public void play(ShowItem seek) {

    }

    /**
     * Routes by payload: VIDEO sends a program PLAY, ADVERT sends an ad PLAY, and any other value
     * sends nothing. The switch is outside any try, so the payload must not be null.
     */
    @Subscribe
    public void play(KidsItem event) {
        if (isPlayerMissing())
            return;

        switch (event.getPayload()) {
            case VIDEO:
                sendProgramPlay(event);
                break;

            case ADVERT:
                sendAdPlay(event);
                break;
        }
    }

    /**
     * Both this method and close subscribe to TrailerItem, so each TrailerItem reaches both; this
     * one does nothing and close does the reporting.
     */
    @Subscribe
    public void stop(TrailerItem event) {
    }

    /**
     * Same effect as the DocumentaryItem overload: a PLAY program event with autoPlay false at the
     * item's position.
     */
    @Subscribe
    public void play(MovieItem item) {
        if (isPlayerMissing())
            return;

        try {
            EventProgramData eventProgramData = new EventProgramData();
            eventProgramData.setAutoPlay(false);
            eventProgramData.setPartID(getPartId());
            player.programEvent(PlayerUtils.formatMediaKey(data.getConfig()), PlayerUtils.millisToSeconds(item.getPosition()),
                    Player.EventType.PLAY, eventProgramData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty, so NewsItem events produce no report.
     */
    @Subscribe
    public void updatePosition(NewsItem ad) {

    }

    /**
     * This handler has no isPlayerMissing check; before init's runnable has run, the null player
     * throws inside the try and the exception is only printed.
     */
    @Subscribe
    public void seek(SeekItem seek) {
        try {
            EventProgramData eventProgramData = new EventProgramData();
            // Seek, like every program event other than PLAY, is sent with autoPlay true.
            eventProgramData.setAutoPlay(true);
            eventProgramData.setPartID(getPartId());
            player.programEvent(PlayerUtils.formatMediaKey(data.getConfig()), PlayerUtils.millisToSeconds(seek.getPosition()),
                    Player.EventType.SEEK, eventProgramData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends CHANGE_QUAL; only the position is taken from the item.
     */
    @Subscribe
    public void changeQuality(LiveItem quality) {
        if (isPlayerMissing())
            return;

        try {
            EventProgramData eventProgramData = new EventProgramData();
            eventProgramData.setAutoPlay(true);
            eventProgramData.setPartID(getPartId());
            player.programEvent(PlayerUtils.formatMediaKey(data.getConfig()), PlayerUtils.millisToSeconds(quality.getPosition()),
                    Player.EventType.CHANGE_QUAL, eventProgramData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends CHANGE_VOL with only the event's position; the volume level itself was read once, into
     * init's PlayerData.
     */
    @Subscribe
    public void volumeChange(SizedItem choosePosition) {
        if (isPlayerMissing())
            return;

        try {
            EventProgramData eventProgramData = new EventProgramData();
            eventProgramData.setAutoPlay(true);
            eventProgramData.setPartID(getPartId());
            player.programEvent(PlayerUtils.formatMediaKey(data.getConfig()), PlayerUtils.millisToSeconds(choosePosition.getPosition()),
                    Player.EventType.CHANGE_VOL, eventProgramData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ending a mid-roll block is reported as a program PLAY. There is no player check here, so
     * before init completes the call throws inside sendProgramPlay's try and is printed.
     */
    @Subscribe
    public void endMidRollBlock(ExtendedMusicItem importantData) {
        sendProgramPlay(importantData);
    }

    /**
     * Sends a BREAK program event at the item's position.
     */
    @Subscribe
    public void breakAudience(ExtendedVideoItem important) {

        if (isPlayerMissing())
            return;

        try {
            EventProgramData eventProgramData = new EventProgramData();
            eventProgramData.setAutoPlay(true);
            eventProgramData.setPartID(getPartId());
            player.programEvent(PlayerUtils.formatMediaKey(data.getConfig()), PlayerUtils.millisToSeconds(important.getPosition()),
                    Player.EventType.BREAK, eventProgramData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends COMPLETE for the program; ad completion goes through adEvent in preRollEnd and
     * advertCompleteAudience instead.
     */
    @Subscribe
    public void complete(CompleteItem important) {

        if (isPlayerMissing())
            return;

        try {
            EventProgramData eventProgramData = new EventProgramData();
            eventProgramData.setAutoPlay(true);
            eventProgramData.setPartID(getPartId());
            player.programEvent(PlayerUtils.formatMediaKey(data.getConfig()), PlayerUtils.millisToSeconds(important.getPosition()),
                    Player.EventType.COMPLETE, eventProgramData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The guard covers both steps below: sendNewAd registers the ad id and duration, and then the
     * ad PLAY event names that same id.
     */
    @Subscribe
    public void preRoll(PreRollItem advert) {
        if (isPlayerMissing())
            return;

        sendNewAd(advert.getAdId(), advert.getAdDuration());
        try {
            EventAdData eventAdData = new EventAdData();
            eventAdData.setAdPosition(advert.getAdPosition());
            eventAdData.setBreakSize(advert.getBreakSize());
            player.adEvent(PlayerUtils.formatMediaKey(data.getConfig()), advert.getAdId(), PlayerUtils.millisToSeconds(advert.getPosition()),
                    Player.EventType.PLAY, eventAdData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as preRoll but with no player check; with a null player, sendNewAd and adEvent
     * each throw inside their own try, both exceptions are printed, and nothing is sent.
     */
    @Subscribe
    public void midRoll(MidRollItem advert) {
        sendNewAd(advert.getAdId(), advert.getAdDuration());
        try {
            EventAdData eventAdData = new EventAdData();
            eventAdData.setAdPosition(advert.getAdPosition());
            eventAdData.setBreakSize(advert.getBreakSize());
            player.adEvent(PlayerUtils.formatMediaKey(data.getConfig()), advert.getAdId(), PlayerUtils.millisToSeconds(advert.getPosition()),
                    Player.EventType.PLAY, eventAdData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the pre-roll with an ad COMPLETE event at the advert's position.
     */
    @Subscribe
    public void preRollEnd(PreRollEndItem advert) {
        if (isPlayerMissing())
            return;

        try {
            EventAdData eventAdData = new EventAdData();
            eventAdData.setAdPosition(advert.getAdPosition());
            eventAdData.setBreakSize(advert.getBreakSize());
            player.adEvent(PlayerUtils.formatMediaKey(data.getConfig()), advert.getAdId(), PlayerUtils.millisToSeconds(advert.getPosition()),
                    Player.EventType.COMPLETE, eventAdData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same ad COMPLETE call as preRollEnd, fed from an AdvertCompleteItem.
     */
    @Subscribe
    public void advertCompleteAudience(AdvertCompleteItem advert) {
        if (isPlayerMissing())
            return;

        try {
            EventAdData eventAdData = new EventAdData();
            eventAdData.setAdPosition(advert.getAdPosition());
            eventAdData.setBreakSize(advert.getBreakSize());
            player.adEvent(PlayerUtils.formatMediaKey(data.getConfig()), advert.getAdId(), PlayerUtils.millisToSeconds(advert.getPosition()),
                    Player.EventType.COMPLETE, eventAdData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes a pause by payload to the program or ad PAUSE sender; the default case ignores any
     * other payload, as the other switches do implicitly.
     */
    @Subscribe
    public void pause(ChannelItem2 important) {
        if (isPlayerMissing())
            return;

        switch (important.getPayload()) {
            case VIDEO:
                sendProgramPause(important);
                break;
            case ADVERT:
                sendAdPause(important);
                break;

            default:
                break;
        }
    }

    /**
     * Sends CLOSE for the program or for the ad, depending on the payload.
     */
    @Subscribe
    public void close(TrailerItem vod) {
        if (isPlayerMissing())
            return;

        switch (vod.getPayload()) {
            case VIDEO:
                sendProgramClose(vod);
                break;

            case ADVERT:
                sendAdClose(vod);
                break;
        }
    }

    public void dispatchPause(ChannelItem2 important) {
        if (isPlayerMissing())
            return;

        switch (important.getPayload()) {
            case VIDEO:
                sendProgramPause(important);
                break;

            case ADVERT:
                sendAdPause(important);
                break;
        }
    }

    /**
     * Resuming the activity sends PLAY for whichever content the payload names, program or ad.
     */
    @Subscribe
    public void activityResumed(ExtendedProgramItem important) {
        if (isPlayerMissing())
            return;

        switch (important.getPayload()) {
            case VIDEO:
                sendProgramPlay(important);
                break;

            case ADVERT:
                sendAdPlay(important);
                break;
        }
    }

    /**
     * Mirrors activityResumed, with PAUSE events.
     */
    @Subscribe
    public void activityPaused(ExtendedArticleItem important) {
        if (isPlayerMissing())
            return;

        switch (important.getPayload()) {
            case VIDEO:
                sendProgramPause(important);
                break;

            case ADVERT:
                sendAdPause(important);
                break;
        }
    }

    /**
     * Sends a NEXT program event at the item's position.
     */
    @Subscribe
    public void nextMaterial(ArticleItem important) {
        if (isPlayerMissing())
            return;

        try {
            EventProgramData eventProgramData = new EventProgramData();
            eventProgramData.setAutoPlay(true);
            eventProgramData.setPartID(getPartId());
            player.programEvent(PlayerUtils.formatMediaKey(data.getConfig()), PlayerUtils.millisToSeconds(important.getPosition()),
                    Player.EventType.NEXT, eventProgramData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload routing to PLAY as play(KidsItem) and activityResumed.
     */
    @Subscribe
    public void playUi(final ProgramItem playerSetCommand) {
        if (isPlayerMissing())
            return;

        switch (playerSetCommand.getPayload()) {
            case VIDEO:
                sendProgramPlay(playerSetCommand);
                break;

            case ADVERT:
                sendAdPlay(playerSetCommand);
                break;
        }
    }

    /**
     * Shared by the payload switches and endMidRollBlock. Its autoPlay false matches the
     * DocumentaryItem and MovieItem handlers. It does no null check itself, so callers other than
     * endMidRollBlock guard the player first.
     */
    private void sendProgramPlay(ReportEvent event) {
        try {
            EventProgramData eventProgramData = new EventProgramData();
            eventProgramData.setAutoPlay(false);
            eventProgramData.setPartID(getPartId());
            player.programEvent(PlayerUtils.formatMediaKey(data.getConfig()), PlayerUtils.millisToSeconds(event.getPosition()),
                    Player.EventType.PLAY, eventProgramData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ad events carry the ad id, the ad's position in its break and the break size, all read from
     * the event.
     */
    private void sendAdPlay(ReportEvent event) {
        try {
            EventAdData eventAdData = new EventAdData();
            eventAdData.setAdPosition(event.getAdPosition());
            eventAdData.setBreakSize(event.getBreakSize());
            player.adEvent(PlayerUtils.formatMediaKey(data.getConfig()), event.getAdId(), PlayerUtils.millisToSeconds(event.getPosition()),
                    Player.EventType.PLAY, eventAdData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a program PAUSE with autoPlay true, like the other non-PLAY program events.
     */
    private void sendProgramPause(ReportEvent event) {
        try {
            EventProgramData eventProgramData = new EventProgramData();
            eventProgramData.setAutoPlay(true);
            eventProgramData.setPartID(getPartId());
            player.programEvent(PlayerUtils.formatMediaKey(data.getConfig()), PlayerUtils.millisToSeconds(event.getPosition()),
                    Player.EventType.PAUSE, eventProgramData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an ad PAUSE carrying the same ad id, position and break size as the other ad events.
     */
    private void sendAdPause(ReportEvent event) {
        try {
            EventAdData eventAdData = new EventAdData();
            eventAdData.setAdPosition(event.getAdPosition());
            eventAdData.setBreakSize(event.getBreakSize());
            player.adEvent(PlayerUtils.formatMediaKey(data.getConfig()), event.getAdId(), PlayerUtils.millisToSeconds(event.getPosition()),
                    Player.EventType.PAUSE, eventAdData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a program CLOSE, with autoPlay true like the other non-PLAY program events.
     */
    private void sendProgramClose(ReportEvent event) {
        try {
            EventProgramData eventProgramData = new EventProgramData();
            eventProgramData.setAutoPlay(true);
            eventProgramData.setPartID(getPartId());
            player.programEvent(PlayerUtils.formatMediaKey(data.getConfig()), PlayerUtils.millisToSeconds(event.getPosition()),
                    Player.EventType.CLOSE, eventProgramData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an ad CLOSE for the ad named by event.getAdId().
     */
    private void sendAdClose(ReportEvent event) {
        try {
            EventAdData eventAdData = new EventAdData();
            eventAdData.setAdPosition(event.getAdPosition());
            eventAdData.setBreakSize(event.getBreakSize());
            player.adEvent(PlayerUtils.formatMediaKey(data.getConfig()), event.getAdId(), PlayerUtils.millisToSeconds(event.getPosition()),
                    Player.EventType.CLOSE, eventAdData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers an ad id and duration with the player; preRoll and midRoll call it before their ad
     * PLAY event. Any exception, a null player included, is printed and swallowed.
     */
    private void sendNewAd(String adId, int duration) {
        try {
            AdData adData = new AdData();
            adData.setDuration(duration);
            player.newAd(adId, adData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True until init's runnable has assigned player; most handlers return at once while it holds.
     */
    private boolean isPlayerMissing() {
        return player == null;
    }

    // every program is reported as a single part
    private int getPartId() {
        return 1;
    }
}
