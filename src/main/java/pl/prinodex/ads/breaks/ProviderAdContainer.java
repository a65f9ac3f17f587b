/*
 * A BaseAdContainer that stores the given provider and returns it from getProvider; the field is
 * assigned after the super call, so hasProvider is true exactly when a non-null provider was
 * passed. Offsets, lookup and the PREROLL type come from BaseAdContainer.
 */
package pl.prinodex.ads.breaks;

import java.util.List;

import pl.prinodex.ads.provider.Provider;
import pl.prinodex.ads.stream.Stream;

public class ProviderAdContainer extends BaseAdContainer {

    public ProviderAdContainer(Stream channels, Provider provider) {
        super(channels);
        this.provider = provider;
    }

    public ProviderAdContainer(Stream channels, long start, long end, Provider provider) {
        super(channels, start, end);
        this.provider = provider;
    }

    public ProviderAdContainer(List<Stream> channels, Provider provider) {
        super(channels);
        this.provider = provider;
    }

    public ProviderAdContainer(List<Stream> channels, long start, long end, Provider provider) {
        super(channels, start, end);
        this.provider = provider;
    }

    @Override
    public Provider getProvider() {
        return provider;
    }
}
