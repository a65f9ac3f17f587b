/*
 * Turns playback events received through an EventBus into analytics Events and posts them with one
 * EventSender configured from the TrackerConfig at construction. Each @Subscribe handler calls
 * refreshSession, marks the stream LIVE when the config's getCount() is 0 and VOD otherwise, then
 * builds an Event from the item, the config and the StatsManager singleton. The id each send
 * returns is kept in lastEventId and becomes the previousEventId of the next event. Events
 * therefore form one chain, which refreshSession cuts when the profile name changes. Position
 * updates pass through updatePosition, which filters them before sendCycle.
 */
package pl.prinodex.resources;

import org.greenrobot.eventbus.Subscribe;

import pl.prinodex.client.ApiConfig;
import pl.prinodex.client.Event;
import pl.prinodex.client.EventSender;
import pl.prinodex.client.device.DeviceInfo;
import pl.prinodex.report.BaseReporter;
import pl.prinodex.report.ReportParams;
import pl.prinodex.report.StatsManager;
import pl.prinodex.i.item.ChannelItem2;
import pl.prinodex.i.item.ExtendedMusicItem;
import pl.prinodex.i.item.ExtendedNewsItem;
import pl.prinodex.i.item.ExtendedSeriesItem;
import pl.prinodex.i.item.ExtendedShowItem;
import pl.prinodex.i.item.ExtendedVideoItem;
import pl.prinodex.i.item.KidsItem;
import pl.prinodex.i.item.LiveItem;
import pl.prinodex.i.item.MovieItem;
import pl.prinodex.i.item.NewsItem;
import pl.prinodex.i.item.PodcastItem;
import pl.prinodex.i.item.RadioItem;
import pl.prinodex.i.item.SizedPairItem;
import pl.prinodex.i.item.TitledItem;
import pl.prinodex.i.item.TrailerItem;

/**
 * Every handler reads and then replaces lastEventId, so the chain of previousEventId values
 * follows the order in which the handlers run.
 */
public class PlaybackAnalytics extends BaseReporter {
    /**
     * Created once in initSender; every handler sends through it and takes the returned id as the
     * new lastEventId.
     */
    private EventSender sender;
    /**
     * Id of the last event sent under the current profile. It is null before the first send and
     * after refreshSession sees a profile change, and then the next event carries a null
     * previousEventId.
     */
    private String lastEventId;
    /**
     * The constructor's ReportParams narrowed to TrackerConfig. It supplies the interval, tag2,
     * timeout, URL and the nested config whose count picks LIVE or VOD and whose name is the
     * profile id.
     */
    private TrackerConfig config;

    public PlaybackAnalytics(ReportParams conf) {
        super(conf);

        // The cast throws ClassCastException unless conf is a TrackerConfig, so callers must pass
        // one. It must come before initSender, which reads this field.
        this.config = (TrackerConfig) conf;

        initSender();
        buildMetadata();
    }

    /**
     * Builds the ApiConfig from the TrackerConfig: the URL becomes the custom URL, the tag becomes
     * the client id, the channel becomes the auth token and the enabled flag becomes the staging
     * flag. Device info comes from a fresh buildMetadata call.
     */
    private void initSender() {
        this.sender = new EventSender();

        ApiConfig sen = new ApiConfig();

        sen.setCustomUrl(this.config.getUrl());
        sen.setClientId(this.config.getTag());
        sen.setAuthToken(this.config.getChannel());
        sen.setDeviceInfo(buildMetadata());
        sen.setStaging(config.isEnabled());

        // Handing the config over last means the sender receives it with all five fields already
        // set.
        this.sender.setConfig(sen);
    }

    /**
     * Thins position updates. A NewsItem produces a CYCLE event only when its duration is nonzero
     * and an exact multiple of getInterval, which is 20 unless the config is enabled.
     */
    @Subscribe
    public void updatePosition(NewsItem item) {
        // getInterval must not return 0 here, because the modulo below would then throw
        // ArithmeticException.
        int interval = this.config.getInterval();

        // if we want to skip posting 0's
        if(item.getDuration() == 0) return;

        // The zero check above is needed because 0 % interval is 0 and would pass this test.
        // Example with interval 20: a duration of 60 gives 0 and is sent, while a duration of 50
        // gives 10 and is dropped.
        if (item.getDuration() % interval != 0) {
            return;
        }

        // Copies the NewsItem's position, duration, name and payload into a PodcastItem unchanged.
        // sendCycle does not divide them by 1000, unlike the other handlers.
        this.sendCycle(new PodcastItem(item.getPosition(), item.getDuration(), item.getName(), item.getPayload()));
    }

    /**
     * Sends BEGIN with duration fixed at 0. For VOD the percentage is the position in seconds over
     * the config timeout.
     */
    @Subscribe
    public void begin(final KidsItem data) {
        // Runs before the builder reads lastEventId, so a profile switch gives this event a null
        // previousEventId.
        this.refreshSession();

        int position = this.toSeconds(data.getPosition());
        // A getCount() of 0 selects LIVE; any other value, including a negative one, selects VOD.
        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;

        float percentage = 0.0f;

        if(vtype == Event.VideoType.LIVE) {
            percentage = 0.0f;
        }
        else {
            // Example: a position of 30000 ms becomes 30 s, and with a timeout of 120 the
            // percentage is 25.0. Any position past 120 s is capped at 100.
            percentage = PlaybackUtils.calcPercentFloat(position, this.config.getTimeout());
        }

        // limit, maxRetries, sessionId, accessToken and deviceId are read from StatsManager when
        // the event is built, so changes made there apply to the next event.
        Event event = new Event.Builder()
                .eventType(Event.EventType.BEGIN)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(percentage)
                .previousEventId(this.lastEventId)
                .duration(0)
                .videoType(vtype)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .sessionId(StatsManager.getInstance().getSessionId())
                .accessToken(StatsManager.getInstance().getAccessTokenValue())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        // The returned id becomes the previousEventId of the next event sent by any handler.
        this.lastEventId = this.sender.sendEvent(event);
    }

    /**
     * Sends TRY with null percentage and duration, so no position is read. Unlike begin, this
     * builder is given no sessionId or accessToken.
     */
    @Subscribe
    public void tryHit(final SizedPairItem data) {
        this.refreshSession();

        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;

        Event event = new Event.Builder()
                .eventType(Event.EventType.TRY)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(null)
                .duration(null)
                .videoType(vtype)
                .previousEventId(this.lastEventId)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        this.lastEventId = this.sender.sendEvent(event);
    }

    /**
     * Sends BEGIN_PREROLL. Like tryHit, it leaves percentage and duration null and sets no
     * sessionId or accessToken.
     */
    @Subscribe
    public void beginPreRoll(final ExtendedShowItem data) {
        this.refreshSession();

        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;

        Event event = new Event.Builder()
                .eventType(Event.EventType.BEGIN_PREROLL)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(null)
                .duration(null)
                .videoType(vtype)
                .previousEventId(this.lastEventId)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        this.lastEventId = this.sender.sendEvent(event);
    }

    /**
     * Sends CHANGE_QUALITY with the item's duration in seconds and, for VOD, the
     * position-over-timeout percentage.
     */
    @Subscribe
    public void changeQuality(final LiveItem data) {
        this.refreshSession();

        int position = this.toSeconds(data.getPosition());
        // Truncates to whole seconds: 90500 ms gives 90.
        int duration = this.toSeconds(data.getDuration());

        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;

        float percentage = 0.0f;

        if(vtype == Event.VideoType.LIVE) {
            percentage = 0.0f;
        }
        else {
            percentage = PlaybackUtils.calcPercentFloat(position, this.config.getTimeout());
        }

        Event event = new Event.Builder()
                .eventType(Event.EventType.CHANGE_QUALITY)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(percentage)
                .duration(duration)
                .videoType(vtype)
                .previousEventId(this.lastEventId)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .sessionId(StatsManager.getInstance().getSessionId())
                .accessToken(StatsManager.getInstance().getAccessTokenValue())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        this.lastEventId = this.sender.sendEvent(event);
    }

    /**
     * Sends END with the item's duration in seconds; the item's position is not read.
     */
    @Subscribe
    public void end(final RadioItem data) {
        this.refreshSession();

        int duration = this.toSeconds(data.getDuration());

        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;
        // The percentage is fixed rather than computed: 100.0 for VOD and 0.0 for LIVE.
        float percentage = vtype == Event.VideoType.LIVE ? 0.0f : 100.0f;

        Event event = new Event.Builder()
                .eventType(Event.EventType.END)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(percentage)
                .duration(duration)
                .videoType(vtype)
                .previousEventId(this.lastEventId)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .sessionId(StatsManager.getInstance().getSessionId())
                .accessToken(StatsManager.getInstance().getAccessTokenValue())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        this.lastEventId = this.sender.sendEvent(event);
    }

    /**
     * Sends BEGIN_POSTROLL with duration fixed at 0. The percentage follows the same
     * position-over-timeout rule as begin.
     */
    @Subscribe
    public void beginPostRollBlock(final ExtendedSeriesItem data) {
        this.refreshSession();

        int position = this.toSeconds(data.getPosition());
        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;

        float percentage = 0.0f;

        if(vtype == Event.VideoType.LIVE) {
            percentage = 0.0f;
        }
        else {
            percentage = PlaybackUtils.calcPercentFloat(position, this.config.getTimeout());
        }

        Event event = new Event.Builder()
                .eventType(Event.EventType.BEGIN_POSTROLL)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(percentage)
                .duration(0)
                .videoType(vtype)
                .previousEventId(this.lastEventId)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .sessionId(StatsManager.getInstance().getSessionId())
                .accessToken(StatsManager.getInstance().getAccessTokenValue())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        this.lastEventId = this.sender.sendEvent(event);
    }

    /**
     * Sends END_POSTROLL with the item's duration in seconds and the position-based percentage.
     */
    @Subscribe
    public void endPostRollBlock(final ExtendedNewsItem data) {
        this.refreshSession();

        int position = this.toSeconds(data.getPosition());
        int duration = this.toSeconds(data.getDuration());
        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;

        float percentage = 0.0f;

        if(vtype == Event.VideoType.LIVE) {
            percentage = 0.0f;
        }
        else {
            percentage = PlaybackUtils.calcPercentFloat(position, this.config.getTimeout());
        }

        Event event = new Event.Builder()
                .eventType(Event.EventType.END_POSTROLL)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(percentage)
                .duration(duration)
                .videoType(vtype)
                .previousEventId(this.lastEventId)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .sessionId(StatsManager.getInstance().getSessionId())
                .accessToken(StatsManager.getInstance().getAccessTokenValue())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        this.lastEventId = this.sender.sendEvent(event);
    }

    /**
     * Sends BEGIN_MIDROLL. Unlike beginPostRollBlock, it carries the item's duration in seconds
     * instead of 0.
     */
    @Subscribe
    public void beginMidRollBlock(final ExtendedVideoItem data) {
        this.refreshSession();

        int position = this.toSeconds(data.getPosition());
        int duration = this.toSeconds(data.getDuration());
        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;

        float percentage = 0.0f;

        if(vtype == Event.VideoType.LIVE) {
            percentage = 0.0f;
        }
        else {
            percentage = PlaybackUtils.calcPercentFloat(position, this.config.getTimeout());
        }

        Event event = new Event.Builder()
                .eventType(Event.EventType.BEGIN_MIDROLL)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(percentage)
                .duration(duration)
                .videoType(vtype)
                .previousEventId(this.lastEventId)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .sessionId(StatsManager.getInstance().getSessionId())
                .accessToken(StatsManager.getInstance().getAccessTokenValue())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        this.lastEventId = this.sender.sendEvent(event);
    }

    /**
     * Sends END_MIDROLL. It is built the same way as beginMidRollBlock apart from the event type
     * and item class.
     */
    @Subscribe
    public void endMidRollBlock(final ExtendedMusicItem data) {
        this.refreshSession();

        int position = this.toSeconds(data.getPosition());
        int duration = this.toSeconds(data.getDuration());
        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;

        float percentage = 0.0f;

        if(vtype == Event.VideoType.LIVE) {
            percentage = 0.0f;
        }
        else {
            percentage = PlaybackUtils.calcPercentFloat(position, this.config.getTimeout());
        }

        Event event = new Event.Builder()
                .eventType(Event.EventType.END_MIDROLL)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(percentage)
                .duration(duration)
                .videoType(vtype)
                .previousEventId(this.lastEventId)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .sessionId(StatsManager.getInstance().getSessionId())
                .accessToken(StatsManager.getInstance().getAccessTokenValue())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        this.lastEventId = this.sender.sendEvent(event);
    }

    /**
     * Sends BEGIN_DRM with null percentage and duration. Unlike tryHit, it includes sessionId and
     * accessToken.
     */
    @Subscribe
    public void beginDrm(final TitledItem data) {
        this.refreshSession();

        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;

        Event event = new Event.Builder()
                .eventType(Event.EventType.BEGIN_DRM)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(null)
                .duration(null)
                .videoType(vtype)
                .previousEventId(this.lastEventId)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .sessionId(StatsManager.getInstance().getSessionId())
                .accessToken(StatsManager.getInstance().getAccessTokenValue())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        this.lastEventId = this.sender.sendEvent(event);
    }

    /**
     * Builds the CYCLE event for updatePosition. It logs the item's class and position through
     * logClassEvent, then follows the same refresh, LIVE or VOD, and percentage steps as the other
     * handlers.
     */
    private void sendCycle(final PodcastItem data) {
        logClassEvent(data.getClass(), data.getPosition());

        this.refreshSession();

        // These values are taken as they are, with no toSeconds call, so the percentage uses
        // whatever unit the NewsItem supplied. Example: a position of 60 with a timeout of 120
        // gives 50.0.
        int position = data.getPosition();
        int duration = data.getDuration();

        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;

        float percentage = 0.0f;

        if(vtype == Event.VideoType.LIVE) {
            percentage = 0.0f;
        }
        else {
            percentage = PlaybackUtils.calcPercentFloat(position, this.config.getTimeout());
        }

        Event event = new Event.Builder()
                .eventType(Event.EventType.CYCLE)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(percentage)
                .previousEventId(this.lastEventId)
                .duration(duration)
                .videoType(vtype)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .sessionId(StatsManager.getInstance().getSessionId())
                .accessToken(StatsManager.getInstance().getAccessTokenValue())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        this.lastEventId = this.sender.sendEvent(event);
    }

    /**
     * Sends STOP with the position-based percentage and the item's duration converted to seconds.
     */
    @Subscribe
    public void stop(final TrailerItem data) {
        this.refreshSession();

        int position = this.toSeconds(data.getPosition());
        int duration = this.toSeconds(data.getDuration());

        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;

        float percentage = 0.0f;

        if(vtype == Event.VideoType.LIVE) {
            percentage = 0.0f;
        }
        else {
            percentage = PlaybackUtils.calcPercentFloat(position, this.config.getTimeout());
        }

        Event event = new Event.Builder()
                .eventType(Event.EventType.STOP)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(percentage)
                .previousEventId(this.lastEventId)
                .duration(duration)
                .videoType(vtype)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .sessionId(StatsManager.getInstance().getSessionId())
                .accessToken(StatsManager.getInstance().getAccessTokenValue())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        this.lastEventId = this.sender.sendEvent(event);
    }

    /**
     * Sends SEEK with the MovieItem's position and duration converted to seconds, in the same
     * shape as stop.
     */
    @Subscribe
    public void seek(final MovieItem data) {
        this.refreshSession();

        int position = this.toSeconds(data.getPosition());
        int duration = this.toSeconds(data.getDuration());

        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;

        float percentage = 0.0f;

        if(vtype == Event.VideoType.LIVE) {
            percentage = 0.0f;
        }
        else {
            percentage = PlaybackUtils.calcPercentFloat(position, this.config.getTimeout());
        }

        Event event = new Event.Builder()
                .eventType(Event.EventType.SEEK)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(percentage)
                .previousEventId(this.lastEventId)
                .duration(duration)
                .videoType(vtype)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .sessionId(StatsManager.getInstance().getSessionId())
                .accessToken(StatsManager.getInstance().getAccessTokenValue())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        this.lastEventId = this.sender.sendEvent(event);
    }

    /**
     * Sends PAUSE, identical to stop apart from the event type and the ChannelItem2 it receives.
     */
    @Subscribe
    public void pause(final ChannelItem2 data) {
        this.refreshSession();

        int position = this.toSeconds(data.getPosition());
        int duration = this.toSeconds(data.getDuration());

        Event.VideoType vtype = this.config.getConfig().getCount() == 0 ? Event.VideoType.LIVE : Event.VideoType.VOD;

        float percentage = 0.0f;

        if(vtype == Event.VideoType.LIVE) {
            percentage = 0.0f;
        }
        else {
            percentage = PlaybackUtils.calcPercentFloat(position, this.config.getTimeout());
        }

        Event event = new Event.Builder()
                .eventType(Event.EventType.PAUSE)
                .limit(StatsManager.getInstance().getLimit())
                .maxRetries(StatsManager.getInstance().getMaxRetries())
                .percentage(percentage)
                .previousEventId(this.lastEventId)
                .duration(duration)
                .videoType(vtype)
                .name(data.getName())
                .profileId(this.config.getConfig().getName())
                .sessionId(StatsManager.getInstance().getSessionId())
                .accessToken(StatsManager.getInstance().getAccessTokenValue())
                .deviceId(StatsManager.getInstance().getDeviceId())
                .timeout(this.config.getTimeout())
                .tag2(this.config.getTag2())
                .build();

        this.lastEventId = this.sender.sendEvent(event);
    }

    // forgets the previous event id when the profile has changed since the last event
    private void refreshSession() {
        // The nested config's name serves as the profile id, and every event also sends it as
        // profileId.
        String profileId = this.config.getConfig().getName();
        // Keeps lastEventId only when the stored profile id is non-null and equals this one
        // ignoring case. Example: a stored A with a current a keeps it, while a stored null or B
        // clears it.
        this.lastEventId = PlaybackUtils.nullIfMismatch(profileId, StatsManager.getInstance().getProfileId(), this.lastEventId);
        // Stored after the comparison, so the next call compares against this profile. Swapping
        // these two steps would make every check match.
        StatsManager.getInstance().setProfileId(profileId);
    }

    /**
     * Fills DeviceInfo from the form factor held by the shared StatsManager. The platform
     * code goes into appId, the device type into appVersion, and the player name into appBuild.
     */
    private DeviceInfo buildMetadata() {
        DeviceInfo metadata = new DeviceInfo();

        // The form factor is read twice, once per mapping. Example: TV gives appId TV and
        // appVersion unknown, PHONE gives CF and phone, and a null form factor gives CF and
        // unknown.
        String apiCode = PlaybackUtils.getPlatformCode(StatsManager.getInstance().getFormFactor());
        String deviceType = PlaybackUtils.getDeviceType(StatsManager.getInstance().getFormFactor());
        String buildVersion = StatsManager.getInstance().getPlayerName();

        metadata.setAppId(apiCode);
        metadata.setAppVersion(deviceType);
        metadata.setAppBuild(buildVersion);

        return metadata;
    }

    /**
     * Integer division truncates toward zero: 1999 gives 1 and -500 gives 0.
     */
    private int toSeconds(final int milis) {
        return milis / 1000;
    }
}
