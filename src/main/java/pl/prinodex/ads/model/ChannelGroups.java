/*
 * Public mutable grouping of resolutions: a main list with its first and last entries, plus an
 * optional extra list and a single extra; the three-argument constructor leaves both extras null.
 */
package pl.prinodex.ads.model;

import java.util.List;

import pl.prinodex.ads.stream.Resolution;

public class ChannelGroups {
    public List<Resolution> channels;
    public List<Resolution> extraChannels;
    public Resolution extra;
    public Resolution first;
    public Resolution last;

    public ChannelGroups(List<Resolution> channels, Resolution first, Resolution last) {
        this(channels, first, last, null, null);
    }

    public ChannelGroups(List<Resolution> channels, Resolution first, Resolution last, List<Resolution> extraChannels, Resolution extra) {
        this.channels = channels;
        this.first = first;
        this.extraChannels = extraChannels;
        this.extra = extra;
        this.last = last;
    }
}
