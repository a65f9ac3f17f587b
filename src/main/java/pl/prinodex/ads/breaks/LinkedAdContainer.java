/*
 * A ProviderAdContainer that isPlaylist recognises; getLinkedProvider returns the provider field
 * directly, which matches getProvider here but not in DualAdContainer, where getProvider is
 * overridden.
 */
package pl.prinodex.ads.breaks;

import java.util.List;

import pl.prinodex.ads.provider.Provider;
import pl.prinodex.ads.stream.Stream;

public class LinkedAdContainer extends ProviderAdContainer {

    public LinkedAdContainer(Stream channels, Provider provider) {
        super(channels, provider);
    }

    public LinkedAdContainer(Stream channels, long start, long end, Provider provider) {
        super(channels, start, end, provider);
    }

    public LinkedAdContainer(List<Stream> channels, Provider provider) {
        super(channels, provider);
    }

    public LinkedAdContainer(List<Stream> channels, long start, long end, Provider provider) {
        super(channels, start, end, provider);
    }

    public Provider getLinkedProvider() {
        return provider;
    }
}
