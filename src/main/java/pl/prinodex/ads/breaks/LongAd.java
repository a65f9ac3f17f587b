/*
 * An AdGroup that reports TYPE_BUMPER from getType; otherwise it behaves as AdGroup, whose
 * constructors it calls unchanged.
 */
package pl.prinodex.ads.breaks;

import java.util.List;

import pl.prinodex.ads.stream.Stream;

public class LongAd extends AdGroup {

    public LongAd(Stream channels, long startOffset) {
        super(channels, startOffset);
    }

    public LongAd(List<Stream> channels, long startOffset) {
        super(channels, startOffset);
    }

    public LongAd(Stream channels, long startOffset, InteractiveAd provider) {
        super(channels, startOffset, provider);
    }

    @Override
    public int getType() {
        return TYPE_BUMPER;
    }

}
