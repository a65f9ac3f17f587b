/*
 * Builds analytics reporters from a PlaybackData. Each public method checks one section of
 * data.config, copies its media id into an ItemData, copies that section's fields into a config
 * object, and hands the config to a concrete BaseReporter subclass. Every step runs inside one try
 * block, so a missing section, a null data or config, or any exception while copying ends in a
 * null result after the stack trace is printed; callers must null-check what they get. All methods
 * are static and keep no state between calls.
 */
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
     * Returns null when data has no stream or when any step throws; the exception is only
     * printed.
     */
    public static BaseReporter createOfflinePlayer(PlaybackData data, String module, String channel, boolean debug, String region) {
        // Stays null unless the whole try block completes, which is how both the missing-stream
        // case and a caught exception turn into a null return.
        BaseReporter player = null;
        try {
            if (data.config.stream != null) {
                TrackerConfig trackerConfig = new TrackerConfig();

                ItemData item = new ItemData();
                // The stream's mediaId.id becomes the item's name and mediaId.cpid its count; a
                // null mediaId throws here and the method returns null.
                item.setName(data.config.stream.mediaId.id);
                item.setCount(data.config.stream.mediaId.cpid);

                trackerConfig.setConfig(item);

                // Stream interval maps to the tracker interval, and stream duration maps to its
                // timeout.
                trackerConfig.setInterval(data.config.stream.interval);
                trackerConfig.setTimeout(data.config.stream.duration);

                trackerConfig.setUrl(data.config.stream.service);

                // Arguments pass through unchecked: module fills the first tag, region the region,
                // the debug flag the enabled setting, and channel the second tag.
                trackerConfig.setTag(module);
                trackerConfig.setRegion(region);
                trackerConfig.setEnabled(debug);
                trackerConfig.setTag2(channel);

                // The reporter is built last, from the fully populated config, so a failure at any
                // earlier step leaves player null.
                player = new PlaybackAnalytics(trackerConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }

    /**
     * Needs data.config.layout, but reads the item from data.config.metadata; a null metadata
     * throws and yields null.
     */
    public static BaseReporter createDashPlayer(PlaybackData data, Context context, String channel, String tag1, String tag2) {
        BaseReporter player = null;
        try {
            if (data.config.layout != null) {
                ItemData item = new ItemData();
                item.setName(data.config.metadata.mediaId.id);
                item.setCount(data.config.metadata.mediaId.cpid);

                TrackingConfig trackingConfig = new TrackingConfig();
                // The layout's categoryPath is stored as the material title, and its accounts list
                // and mediaType below become the tags and the token.
                trackingConfig.setMaterialTitle(data.config.layout.categoryPath);
                trackingConfig.setTitle(data.config.layout.title);

                trackingConfig.setTimeout(data.config.layout.duration);

                trackingConfig.setTags(data.config.layout.accounts);
                trackingConfig.setUrl(data.config.layout.service);

                trackingConfig.setToken(data.config.layout.mediaType);

                trackingConfig.setConfig(item);

                // The caller's channel, tag1 and tag2 go unchanged into channel, series id and
                // video id.
                trackingConfig.setChannel(channel);
                trackingConfig.setSeriesId(tag1);
                trackingConfig.setVideoId(tag2);

                // Uses the two-argument GemiusListener constructor; createDrmDashPlayer differs
                // only in calling the one that also takes PrismHelpers.
                player = new GemiusListener(context, trackingConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }

    /**
     * Fills the TrackingConfig exactly as createDashPlayer does, with the same null rules: null
     * when layout is null, and a null metadata throws inside the try and yields null. Only the
     * reporter construction differs, passing prismHelpers along.
     */
    public static BaseReporter createDrmDashPlayer(PlaybackData data, Context context, PrismHelpers prismHelpers, String channel, String tag1, String tag2) {
        BaseReporter player = null;
        try {
            if (data.config.layout != null) {
                ItemData item = new ItemData();
                item.setName(data.config.metadata.mediaId.id);
                item.setCount(data.config.metadata.mediaId.cpid);

                TrackingConfig trackingConfig = new TrackingConfig();
                trackingConfig.setMaterialTitle(data.config.layout.categoryPath);
                trackingConfig.setTitle(data.config.layout.title);

                trackingConfig.setTimeout(data.config.layout.duration);

                trackingConfig.setTags(data.config.layout.accounts);
                trackingConfig.setUrl(data.config.layout.service);

                trackingConfig.setToken(data.config.layout.mediaType);

                trackingConfig.setConfig(item);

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
     * Returns null when data has no metadata or when any step throws.
     */
    public static BaseReporter createMediaPlayer(PlaybackData data, Context context, String tag, String module, String channel) {
        BaseReporter player = null;
        try {
            // Only data.config.metadata is read, so the section checked here is also the one every
            // field below comes from.
            if (data.config.metadata != null) {
                ItemData itemData = new ItemData();
                itemData.setName(data.config.metadata.mediaId.id);
                itemData.setCount(data.config.metadata.mediaId.cpid);

                ContentMetadata contentMetadata = new ContentMetadata();
                // Beyond the fields the other builders copy, this one also carries categories as
                // tag ids, plus seriesId and additionalVector; module and channel end up as group
                // and player.
                contentMetadata.setTagIds(data.config.metadata.categories);
                contentMetadata.setTitle(data.config.metadata.title);
                contentMetadata.setTag(tag);
                contentMetadata.setTags(data.config.metadata.accounts);
                contentMetadata.setUrl(data.config.metadata.service);

                contentMetadata.setConfig(itemData);
                contentMetadata.setTimeout(data.config.metadata.duration);
                contentMetadata.setSeries(data.config.metadata.seriesId);
                contentMetadata.setExtras(data.config.metadata.additionalVector);
                contentMetadata.setToken(data.config.metadata.mediaType);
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
     * Checks data.config.asset, but reads the item from data.config.stream; a null stream
     * throws and yields null.
     */
    public static BaseReporter createLivePlayer(PlaybackData data, Context context, String tag, String tvpChannel, String tvpVideoId) {
        BaseReporter player = null;
        try {
            if (data.config.asset != null) {
                ItemData item = new ItemData();
                item.setName(data.config.stream.mediaId.id);
                item.setCount(data.config.stream.mediaId.cpid);

                ProgramInfo programInfo = new ProgramInfo();
                // The tag argument is set first; the title, accounts, service and premiere date
                // all come from the asset section.
                programInfo.setTag(tag);
                programInfo.setTitle(data.config.asset.title);
                programInfo.setTags(data.config.asset.accounts);
                programInfo.setUrl(data.config.asset.service);
                programInfo.setPremiereDate(data.config.asset.premiereDate);
                // parseTimeShift always gives 0, and the typology parsed from asset further down
                // replaces it.
                programInfo.setTypology(parseTimeShift(data));
                programInfo.setConfig(item);
                programInfo.setTimeout(data.config.asset.duration);
                programInfo.setCategory(data.config.asset.categoryPath);
                programInfo.setKaf(data.config.asset.functionalCategory);
                programInfo.setSeries(data.config.asset.series);
                // Integer.parseInt throws NumberFormatException for a null or non-numeric
                // typology, and the catch turns that into a null result; for example "3" gives 3,
                // while "abc" makes the method return null.
                programInfo.setTypology(Integer.parseInt(data.config.asset.typology));
                programInfo.setLang(data.config.asset.distributor);
                programInfo.setToken(data.config.asset.mediaType);
                // tvpChannel and tvpVideoId pass through unchanged as segment id and segment key.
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
            // A null asset, a null typology or a non-numeric one throws here and is swallowed, so
            // this helper never fails.
            Integer.parseInt(data.config.asset.typology);
        } catch (Exception e) {
        }
        return 0;
    }
}
