/*
 * An AdGroup that reports TYPE_POSTROLL from getType; otherwise it behaves as AdGroup, whose
 * constructors it calls unchanged.
 */
package pl.prinodex.ads.breaks;

import java.util.List;

import pl.prinodex.ads.stream.Stream;

public class ShortAd extends AdGroup {

    public ShortAd(Stream channels, long startOffset) {
        super(channels, startOffset);
    }

    public ShortAd(List<Stream> channels, long startOffset) {
        super(channels, startOffset);
    }

    public ShortAd(Stream channels, long startOffset, InteractiveAd provider) {
        super(channels, startOffset, provider);
    }

    @Override
    public int getType() {
        return TYPE_POSTROLL;
    }

}
