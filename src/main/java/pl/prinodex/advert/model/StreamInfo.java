package pl.prinodex.advert.model;

import java.util.List;

import pl.prinodex.adapter.advert.SubtitleTrack;

/**
 * A video list item as read by VideoListParser: title (label), thumbnails (tracks), duration
 * (bitrate), ageGroup (trackId) and id (language).
 */
public class StreamInfo {
    /**
     * Setters only, so nothing here reads the values back; unset ints stay 0 and references stay
     * null.
     */
    private String label;
    /**
     * Each entry is a thumbnail, not a subtitle.
     */
    private List<SubtitleTrack> tracks;
    private int bitrate;
    private int trackId;
    private String language;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTracks(List<SubtitleTrack> tracks) {
        this.tracks = tracks;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
