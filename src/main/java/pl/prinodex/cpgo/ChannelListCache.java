/*
 * LRU store of channel lists keyed by string, each value mapping strings to channel item lists.
 */
package pl.prinodex.cpgo;

import java.util.HashMap;
import java.util.List;

import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Utils.cache.LruStorage;

public class ChannelListCache extends LruStorage<String, HashMap<String, List<ChannelItem>>> {

    @Override
    protected int computeMaxSize() {
        return 40;
    }

    @Override
    protected int sizeOfEntry(String key, HashMap<String, List<ChannelItem>> value) {
        // Every entry counts as 1, so the maximum size of 40 means 40 entries whatever their lists
        // hold.
        return 1;
    }

    @Override
    protected int computeMinSize() {
        return 20;
    }

    @Override
    protected int computeMediumSize() {
        return 5;
    }

}
