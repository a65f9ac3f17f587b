/*
 * Abstract base for an ad break: it holds the streams, an optional provider, start and end offsets
 * and a list of indexes, and leaves offsets, channel labels, type, provider and channel lookup to
 * subclasses. Single-stream constructors wrap the stream in a one-element list, and offsets
 * default to zero. The fields are package-private, so subclasses in this package read and assign
 * them directly.
 */
package pl.prinodex.ads.breaks;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.ads.provider.Provider;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.ads.stream.Stream;

public abstract class AdContainer {
    public static final int TYPE_PREROLL = 0;
    public static final int TYPE_MIDROLL = 1;
    public static final int TYPE_POSTROLL = 2;
    public static final int TYPE_BUMPER = 3;
    public static final int TYPE_OVERLAY = 4;

    List<Stream> channels;
    /**
     * Assigned only by ProviderAdContainer constructors; hasProvider tests this field, not
     * getProvider, so in DualAdContainer it reflects the linked provider.
     */
    Provider provider;
    long startOffset;
    long endOffset;
    List<Integer> indexes;

    public AdContainer(Stream channel) {
        this(channel, 0, 0);
    }

    public AdContainer(Stream channel, long startOffset, long endOffset) {
        List<Stream> list = new ArrayList<Stream>();
        list.add(channel);

        initialize(list, startOffset, endOffset);
    }

    public AdContainer(List<Stream> channels) {
        initialize(channels, 0, 0);
    }

    public AdContainer(List<Stream> channels, long startOffset, long endOffset) {
        initialize(channels, startOffset, endOffset);
    }

    public abstract long getEndOffset();

    public abstract long getStartOffset();

    public abstract List<Resolution> getChannels();

    public abstract int getType();

    public abstract Provider getProvider();

    public abstract Stream findChannel(String resolution);

    public void setStartOffset(long offset) {
        startOffset = offset;
    }

    public void setEndOffset(long offset) {
        endOffset = offset;
    }

    public void setIndexes(List<Integer> indexes) {
        this.indexes = indexes;
    }

    public List<Integer> getIndexes() {
        return indexes;
    }

    public boolean isPlaylist() {
        // True for LinkedAdContainer and its subclass DualAdContainer alike.
        return this instanceof LinkedAdContainer;
    }

    public boolean hasProvider() {
        return provider != null;
    }

    public boolean isGroup() {
        return this instanceof AdGroup;
    }

    public boolean isEmpty() {
        return this instanceof EmptyAdList;
    }

    private void initialize(List<Stream> channels, long startOffset, long endOffset) {
        // The list is kept by reference, so later changes made by the caller show through.
        this.channels = channels;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }
}
