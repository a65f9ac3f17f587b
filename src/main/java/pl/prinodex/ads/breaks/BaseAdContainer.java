/*
 * Implements channel listing and lookup over the stored stream list, returns the stored offsets
 * and reports PREROLL unless a subclass overrides getType.
 */
package pl.prinodex.ads.breaks;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.ads.stream.Stream;

public abstract class BaseAdContainer extends AdContainer {

    public BaseAdContainer(Stream channels) {
        super(channels);
    }

    public BaseAdContainer(Stream channels, long start, long end) {
        super(channels, start, end);
    }

    public BaseAdContainer(List<Stream> channels) {
        super(channels);
    }

    public BaseAdContainer(List<Stream> channels, long start, long end) {
        super(channels, start, end);
    }

    @Override
    public List<Resolution> getChannels() {
        // One entry per stream, in list order, holding that stream's resolution.
        List<Resolution> resolutions = new ArrayList<>();
        for (Stream channel : channels) {
            resolutions.add(channel.getResolution());
        }
        return resolutions;
    }

    // falls back to the first channel when no resolution label matches
    @Override
    public Stream findChannel(String resolution) {
        if (channels != null && channels.size() > 0) {
            for (Stream channel : channels) {
                // Exact, case-sensitive match on labels: with streams labelled 720p and 480p,
                // "480p" returns the second and "1080p" the first; "384p" never matches, since
                // Resolution stores it as "320p".
                if (channel.getResolution().getLabel().equals(resolution)) {
                    return channel;
                }
            }
            return channels.get(0);
        }
        // Reached only for a null or empty stream list.
        return null;
    }

    @Override
    public long getStartOffset() {
        return startOffset;
    }

    @Override
    public long getEndOffset() {
        return endOffset;
    }

    @Override
    public int getType() {
        return TYPE_PREROLL;
    }


}
