/*
 * A linked container holding two providers: the inherited provider field keeps the first, still
 * returned by getLinkedProvider, while getProvider is overridden to return the second. isPlaylist
 * is true through LinkedAdContainer, and hasProvider checks only the first provider, so it can be
 * true while getProvider returns null.
 */
package pl.prinodex.ads.breaks;

import java.util.List;

import pl.prinodex.ads.provider.Provider;
import pl.prinodex.ads.stream.Stream;

public class DualAdContainer extends LinkedAdContainer {

    private Provider secondaryProvider;

    public DualAdContainer(Stream channels, Provider provider, Provider secondaryProvider) {
        super(channels, provider);
        this.secondaryProvider = secondaryProvider;
    }

    public DualAdContainer(Stream channels, long start, long end, Provider provider, Provider secondaryProvider) {
        super(channels, start, end, provider);
        this.secondaryProvider = secondaryProvider;
    }

    public DualAdContainer(List<Stream> channels, Provider provider, Provider secondaryProvider) {
        super(channels, provider);
        this.secondaryProvider = secondaryProvider;
    }

    public DualAdContainer(List<Stream> channels, long start, long end, Provider provider, Provider secondaryProvider) {
        super(channels, start, end, provider);
        this.secondaryProvider = secondaryProvider;
    }

    @Override
    public Provider getProvider() {
        return secondaryProvider;
    }
}
