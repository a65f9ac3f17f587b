package pl.prinodex.ads.breaks;

import java.util.List;
import java.util.UUID;

import pl.prinodex.ads.stream.Stream;

/**
 * Container with its own start offset and an optional interactive ad.
 */
public abstract class AdGroup extends DefaultAdContainer {

    private long startOffset2;
    private InteractiveAd provider2;

    public AdGroup(Stream channels, long startOffset) {
        super(channels);
        this.startOffset2 = startOffset;
    }

    public AdGroup(List<Stream> channels, long startOffset) {
        super(channels);
        this.startOffset2 = startOffset;
    }

    /**
     * Copies the ad's index list, shared by reference, when one is present.
     */
    public AdGroup(Stream channels, long startOffset, InteractiveAd provider) {
        super(channels);
        this.startOffset2 = startOffset;
        this.provider2 = provider;
        // The provider must be non-null or this throws.
        if (provider.getIndexes() != null) {
            this.setIndexes(provider.getIndexes());
        }
    }

    public long getStartOffset2() {
        return startOffset2;
    }

    public InteractiveAd getProvider2() {
        return provider2;
    }

    /**
     * Takes the first three hex characters of a random UUID, so collisions are likely across many
     * calls.
     */
    public String createId() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString().substring(0, 3);
    }
}
