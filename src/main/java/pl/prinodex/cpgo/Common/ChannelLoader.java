/*
 * Loads per-channel programme lists for a one-day window on a background thread and caches the
 * results by channel list and day. loadChannels first looks in the cache and reports a non-empty
 * hit straight away. Otherwise fetchChannels builds the window from server time, calls
 * NavigationApi up to MAX_RETRIES times, keeps for each channel only the items grouped under that
 * day's label, caches the result and reports it. Results are delivered through ProgramsCallback
 * from the worker thread.
 */
package pl.prinodex.cpgo.Common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.prinodex.cpgo.ChannelListCache;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Session.Management.NavigationApi;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

public class ChannelLoader {

    /**
     * On the load path, the result is delivered through one of these methods, called from the
     * loader's worker thread rather than the caller's thread.
     */
    public interface ProgramsCallback {
        void onEmpty();
        void onLoaded(HashMap<String, List<ChannelItem>> channels);
        void onError(RpcException exc);
        void onNetworkFailure();
    }

    protected ChannelListCache cache;
    /**
     * Total number of attempts, not extra retries: 2 means at most two calls to the API.
     */
    protected static final int MAX_RETRIES = 2;

    public ChannelLoader() {
        cache = new ChannelListCache();
    }

    public void loadChannels(final String channel, final int day, final ProgramsCallback callback) {
        loadChannels(new String[] { channel }, day, callback);
    }

    public void loadChannels(final String[] channelIDs, final int day, final ProgramsCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The key is built the same way as when the result is stored, so the order of IDs
                // matters: ["a","b"] and ["b","a"] use different entries.
                String cacheKey = buildCacheKey(channelIDs, day);

                HashMap<String, List<ChannelItem>> list;
                list = cache.get(cacheKey);
                // An empty cached map counts as a miss and triggers a new fetch.
                if (list != null && list.size() > 0) {
                    callback.onLoaded(list);
                    return;
                }
                try {
                    fetchChannels(channelIDs, day, callback);
                } catch (RpcException exc) {
                    exc.printStackTrace();
                    callback.onError(exc);
                }
            }
        }).start();
    }


    /**
     * Fetches on the calling thread and skips the cache lookup; an RpcException is reported
     * through onError just as in loadChannels.
     */
    private void loadSingle(final String channel, int day, final ProgramsCallback callback) {
        try {
            fetchChannels(new String[]{channel}, day, callback);
        } catch (RpcException exc) {
            exc.printStackTrace();
            callback.onError(exc);
        }
    }

    private void fetchChannels(String[] channelIDs, int day, ProgramsCallback callback) throws RpcException {
        Date startDate = DateUtils.getServerTime();
        // A day of zero or less starts the window at current server time. For a positive day the
        // window is shifted: day=2 gives start = now + 2 days and end = now + 3 days.
        if (day > 0) {
            startDate = DateUtils.addToDate(startDate, day, Calendar.DAY_OF_YEAR);
        }
        Date endDate = DateUtils.addToDate(startDate, 1, Calendar.DAY_OF_YEAR);
        String startTime = DateUtils.formatDateSafe(startDate, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        String endTime = DateUtils.formatDateSafe(endDate, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        HashMap<String, List<ChannelItem>> channels = null;
        // Stops at the first non-null response; if both attempts return null, onNetworkFailure is
        // called below.
        for (int i=0; i < MAX_RETRIES; i++) {
            channels = NavigationApi.getInstance().getChannelsProgram(channelIDs, startTime, endTime);
            if (channels != null) break;
        }
        if (channels != null) {
            if (channels.size() > 0) {
                // day is used as an index into the returned label list, so it must fall within
                // that list's range; the label is upper-cased because it is then used as the
                // grouping key.
                String dayLabel = DateUtils.getDayLabels(CpGoProcess.getAppContext(), false, 7).get(day).toUpperCase();
                HashMap<String, List<ChannelItem>> filtered = filterChannelsByKey(channelIDs, channels, dayLabel);
                // The filtered map is cached even when it is empty, and such an entry is then
                // skipped on the next lookup.
                cache.put(buildCacheKey(channelIDs, day), filtered);
                callback.onLoaded(filtered);
            } else {
                callback.onEmpty();
            }
        } else {
            callback.onNetworkFailure();
        }
    }

    public ChannelListCache getCache() {
        return cache;
    }


    /**
     * Each ID is followed by a comma, then ":" and the day; for example ["a","b"] with day 1 gives
     * "a,b,:1".
     */
    public static String buildCacheKey(String[] channelIDs, int day) {
        StringBuilder key = new StringBuilder();
        for (int i=0; i < channelIDs.length; i++) {
            key.append(channelIDs[i]).append(",");
        }
        return key.append(":").append(day).toString();
    }

    /**
     * Collects distinct logo values in first-seen order; contains is a linear scan, so duplicates
     * are found in quadratic time, and the capacity of 3 is only an initial size.
     */
    public List<String> getChannelKeys(List<ChannelItem> channelItems) {
        List<String> channelKeys = new ArrayList<String>(3);
        for(ChannelItem channelItem : channelItems) {
            if (channelKeys.contains(channelItem.logo)) continue;
            channelKeys.add(channelItem.logo);
        }
        return channelKeys;
    }

    /**
     * For each requested ID, groups its items with MediaListLoader2.groupByChannel and keeps only
     * the group whose key equals the day label; IDs missing from the response, or without that
     * group, are left out of the result.
     */
    private HashMap<String, List<ChannelItem>> filterChannelsByKey(String[] channelIDs, HashMap<String,List<ChannelItem>> channels, String key) {
        HashMap<String, List<ChannelItem>> filtered = new HashMap<String, List<ChannelItem>>(channels.size());

        for (int i = 0; i < channelIDs.length; i++) {
            List<ChannelItem> channelItems = channels.get(channelIDs[i]);
            if (channelItems == null || channelItems.size() <= 0) continue;
            HashMap<String, List<ChannelItem>> groupedItems = MediaListLoader2.groupByChannel(channelItems);
            if (groupedItems.containsKey(key)) {
                List<ChannelItem> items = groupedItems.get(key);
                filtered.put(channelIDs[i], items);
            }
        }
        return filtered;
    }
}
