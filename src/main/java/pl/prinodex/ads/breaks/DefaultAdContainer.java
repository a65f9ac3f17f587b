/*
 * A concrete BaseAdContainer with no provider: no constructor assigns the provider field, so
 * getProvider returns null, hasProvider is false and the type stays PREROLL unless a subclass such
 * as the AdGroup family overrides it.
 */
package pl.prinodex.ads.breaks;

import java.util.List;

import pl.prinodex.ads.provider.Provider;
import pl.prinodex.ads.stream.Stream;

public class DefaultAdContainer extends BaseAdContainer {

    public DefaultAdContainer(Stream channels) {
        super(channels);
    }

    public DefaultAdContainer(Stream channels, long start, long end) {
        super(channels, start, end);
    }

    public DefaultAdContainer(List<Stream> channels) {
        super(channels);
    }

    public DefaultAdContainer(List<Stream> channels, long start, long end) {
        super(channels, start, end);
    }

    @Override
    public Provider getProvider() {
        return null;
    }
}
