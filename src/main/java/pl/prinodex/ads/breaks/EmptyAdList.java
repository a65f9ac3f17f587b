/*
 * Represents a break with no streams that carries only a CustomAd. It passes an empty Stream to
 * the base, reports zero offsets and PREROLL, and returns null for the provider, the channel list
 * and channel lookup, so callers of getChannels must handle null.
 */
package pl.prinodex.ads.breaks;

import java.util.List;

import pl.prinodex.ads.provider.Provider;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.ads.stream.Stream;

public class EmptyAdList extends AdContainer {

    private CustomAd ad;

    public EmptyAdList(CustomAd ad) {
        super(new Stream());
        this.ad = ad;
    }

    public Ad getAd() {
        return ad;
    }

    @Override
    public Stream findChannel(String resolution) {
        return null;
    }

    @Override
    public long getEndOffset() {
        return 0;
    }

    @Override
    public int getType() {
        return TYPE_PREROLL;
    }

    @Override
    public Provider getProvider() {
        return null;
    }

    @Override
    public List<Resolution> getChannels() {
        return null;
    }

    @Override
    public long getStartOffset() {
        return 0;
    }
}
