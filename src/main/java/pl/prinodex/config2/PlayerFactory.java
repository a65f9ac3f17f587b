package pl.prinodex.config2;

import android.content.Context;

import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.analytics.GemiusReporter;
import pl.prinodex.analytics.ProgramInfo;
import pl.prinodex.analytics2.PrismHelpers;
import pl.prinodex.analytics3.ContentMetadata;
import pl.prinodex.analytics3.PlaybackEventListener;
import pl.prinodex.gemius.GemiusListener;
import pl.prinodex.gemius.TrackingConfig;
import pl.prinodex.i.model.ItemData;
import pl.prinodex.report.BaseReporter;
import pl.prinodex.resources.PlaybackAnalytics;
import pl.prinodex.resources.TrackerConfig;

public class PlayerFactory {
    /**
     * Returns null when data has no tracker or when any step throws; the exception is only
     * printed.
     */
    public static BaseReporter createOfflinePlayer(PlaybackData data, String module, String channel, boolean debug, String region) {
        BaseReporter player = null;
        try {
            if (data.config.tracker != null) {
                TrackerConfig trackerConfig = new TrackerConfig();

                ItemData item = new ItemData();
                item.setName(data.config.tracker.item.name);
                item.setCount(data.config.tracker.item.count);

                trackerConfig.setItem(item);

                // The second setInterval call overwrites this one, so only interval takes effect.
                trackerConfig.setInterval(data.config.tracker.initialInterval);
                trackerConfig.setInterval(data.config.tracker.interval);

                trackerConfig.setEndpoint(data.config.tracker.endpoint);

                trackerConfig.setModule(module);
                trackerConfig.setRegion(region);
                // The debug flag drives the enabled setting of the tracker config.
                trackerConfig.setEnabled(debug);
                trackerConfig.setTag2(channel);

                player = new PlaybackAnalytics(trackerConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }

    /**
     * Needs data.config.tracking, but reads the item from data.config.content; a null content
     * throws and yields null.
     */
    public static BaseReporter createDashPlayer(PlaybackData data, Context context, String channel, String tag1, String tag2) {
        BaseReporter player = null;
        try {
            if (data.config.tracking != null) {
                ItemData item = new ItemData();
                item.setName(data.config.content.item.name);
                item.setCount(data.config.content.item.count);

                TrackingConfig trackingConfig = new TrackingConfig();
                trackingConfig.setMaterialTitle(data.config.tracking.materialTitle);
                trackingConfig.setProgramName(data.config.tracking.programName);

                trackingConfig.setProgramDuration(data.config.tracking.programDuration);

                trackingConfig.setIdentifier(data.config.tracking.identifier);
                trackingConfig.setServer(data.config.tracking.server);

                trackingConfig.setLive(data.config.tracking.live);
                trackingConfig.setAttributes(data.config.tracking.attributes);

                trackingConfig.setItem(item);

                trackingConfig.setChannel(channel);
                trackingConfig.setSeriesId(tag1);
                trackingConfig.setVideoId(tag2);

                player = new GemiusListener(context, trackingConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }

    /**
     * Same as createDashPlayer, but passes prismHelpers on to the listener.
     */
    public static BaseReporter createDrmDashPlayer(PlaybackData data, Context context, PrismHelpers prismHelpers, String channel, String tag1, String tag2) {
        BaseReporter player = null;
        try {
            if (data.config.tracking != null) {
                ItemData item = new ItemData();
                item.setName(data.config.content.item.name);
                item.setCount(data.config.content.item.count);

                TrackingConfig trackingConfig = new TrackingConfig();
                trackingConfig.setMaterialTitle(data.config.tracking.materialTitle);
                trackingConfig.setProgramName(data.config.tracking.programName);

                trackingConfig.setProgramDuration(data.config.tracking.programDuration);

                trackingConfig.setIdentifier(data.config.tracking.identifier);
                trackingConfig.setServer(data.config.tracking.server);

                trackingConfig.setLive(data.config.tracking.live);
                trackingConfig.setAttributes(data.config.tracking.attributes);

                trackingConfig.setItem(item);

                trackingConfig.setChannel(channel);
                trackingConfig.setSeriesId(tag1);
                trackingConfig.setVideoId(tag2);
                player = new GemiusListener(context, prismHelpers, trackingConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }

    /**
     * Returns null when data has no content or when any step throws.
     */
    public static BaseReporter createMediaPlayer(PlaybackData data, Context context, String tag, String module, String channel) {
        BaseReporter player = null;
        try {
            if (data.config.content != null) {
                ItemData itemData = new ItemData();
                itemData.setName(data.config.content.item.name);
                itemData.setCount(data.config.content.item.count);

                ContentMetadata contentMetadata = new ContentMetadata();
                contentMetadata.setTagIds(data.config.content.tagIds);
                contentMetadata.setTitle(data.config.content.title);
                contentMetadata.setTag(tag);

                contentMetadata.setItem(itemData);
                contentMetadata.setDuration(data.config.content.duration);
                contentMetadata.setSeries(data.config.content.series);
                // Overwrites the tagIds set above, so only extraTagIds reach the metadata.
                contentMetadata.setTagIds(data.config.content.extraTagIds);
                contentMetadata.setExtras(data.config.content.extras);
                contentMetadata.setGenre(data.config.content.genre);
                contentMetadata.setCategory(data.config.content.category);
                contentMetadata.setLive(data.config.content.live);
                contentMetadata.setGroup(module);
                contentMetadata.setPlayer(channel);

                player = new PlaybackEventListener(context, contentMetadata);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }

    /**
     * Checks data.config.program, but reads the item from data.config.tracker; a null tracker
     * throws and yields null.
     */
    public static BaseReporter createLivePlayer(PlaybackData data, Context context, String tag, String tvpChannel, String tvpVideoId) {
        BaseReporter player = null;
        try {
            if (data.config.program != null) {
                ItemData item = new ItemData();
                item.setName(data.config.tracker.item.name);
                item.setCount(data.config.tracker.item.count);

                ProgramInfo programInfo = new ProgramInfo();
                programInfo.setTag(tag);
                programInfo.setProgramId(data.config.program.programId);
                programInfo.setProgramName(data.config.program.programName);
                programInfo.setPremiereDate(data.config.program.premiereDate);
                // parseTimeShift always gives 0, and the typology set from program further down
                // replaces it.
                programInfo.setTypology(parseTimeShift(data));
                programInfo.setItem(item);
                programInfo.setDuration(data.config.program.duration);
                programInfo.setCategory(data.config.program.category);
                programInfo.setKaf(data.config.program.kaf);
                programInfo.setSeries(data.config.program.series);
                programInfo.setTypology(data.config.program.typology);
                programInfo.setGenre(data.config.program.genre);
                programInfo.setTransmission(data.config.program.transmission);
                programInfo.setLive(data.config.program.live);
                programInfo.setSegmentId(tvpChannel);
                programInfo.setSegmentKey(tvpVideoId);
                player = new GemiusReporter(context, programInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }

    // the parsed value is discarded; this always yields 0
    private static int parseTimeShift(PlaybackData data) {
        try {
            Integer.parseInt(data.config.program.timeShift);
        } catch (Exception e) {
        }
        return 0;
    }
}
