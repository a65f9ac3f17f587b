/*
 * An AdGroup that reports TYPE_MIDROLL from getType; its constructors forward unchanged to
 * AdGroup, so offsets and indexes behave as set up there.
 */
package pl.prinodex.ads.breaks;

import java.util.List;

import pl.prinodex.ads.stream.Stream;

public class BumperAd extends AdGroup {

    public BumperAd(Stream channels, long startOffset) {
        super(channels, startOffset);
    }

    public BumperAd(List<Stream> channels, long startOffset) {
        super(channels, startOffset);
    }

    public BumperAd(Stream channels, long startOffset, InteractiveAd provider) {
        super(channels, startOffset, provider);
    }

    @Override
    public int getType() {
        return TYPE_MIDROLL;
    }
}
