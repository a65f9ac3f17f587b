/*
 * Abstract container for a group of ads with no provider, adding its own start offset and an
 * optional InteractiveAd whose index list, when present, becomes the container's indexes.
 */
package pl.prinodex.ads.breaks;

import java.util.List;
import java.util.UUID;

import pl.prinodex.ads.stream.Stream;

public abstract class AdGroup extends DefaultAdContainer {

    private long startOffset2;
    private InteractiveAd interactiveAd;

    public AdGroup(Stream channels, long startOffset) {
        super(channels);
        // Kept apart from the inherited startOffset, which stays 0 because the one-argument super
        // constructor is used.
        this.startOffset2 = startOffset;
    }

    public AdGroup(List<Stream> channels, long startOffset) {
        super(channels);
        this.startOffset2 = startOffset;
    }

    public AdGroup(Stream channels, long startOffset, InteractiveAd interactiveAd) {
        super(channels);
        this.startOffset2 = startOffset;
        this.interactiveAd = interactiveAd;
        // The ad must be non-null or this throws.
        if (interactiveAd.getIndexes() != null) {
            this.setIndexes(interactiveAd.getIndexes());
        }
    }

    public long getStartOffset2() {
        return startOffset2;
    }

    public InteractiveAd getInteractiveAd() {
        return interactiveAd;
    }

    public String createId() {
        UUID uuid = UUID.randomUUID();
        // Three hex digits of a random UUID, so there are only 4096 distinct ids.
        return uuid.toString().substring(0, 3);
    }
}
