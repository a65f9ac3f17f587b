package com.obteria.media;

/**
 * Output protection levels that the license of a stream demands, as the native library reports
 * them for an open stream.
 *
 * <p>A level of 100 or less allows every output. {@link DisplayMonitor} compares the levels with the
 * displays attached to the device.
 */
public class StreamInfo {
    private final int compressedVideoLevel;
    private final int videoLevel;
    private final int analogLevel;
    private final int audioLevel;
    private final int restrictionCount;
    private final boolean levelCheckEnabled;

    public StreamInfo(int compressedVideoLevel, int videoLevel, int analogLevel, int audioLevel,
            int restrictionCount, boolean levelCheckEnabled) {
        this.compressedVideoLevel = compressedVideoLevel;
        this.videoLevel = videoLevel;
        this.analogLevel = analogLevel;
        this.audioLevel = audioLevel;
        this.restrictionCount = restrictionCount;
        this.levelCheckEnabled = levelCheckEnabled;
    }

    /** Minimum protection level for compressed digital video. */
    public int getCompressedVideoLevel() {
        return compressedVideoLevel;
    }

    /** Minimum protection level for uncompressed digital video. */
    public int getVideoLevel() {
        return videoLevel;
    }

    /** Minimum protection level for analog video. */
    public int getAnalogLevel() {
        return analogLevel;
    }

    /** Minimum protection level for digital audio. */
    public int getAudioLevel() {
        return audioLevel;
    }

    /** Number of further video output restrictions; any restriction limits the outputs. */
    public int getRestrictionCount() {
        return restrictionCount;
    }

    /** Whether the levels are checked for displays of the wired type. */
    public boolean isLevelCheckEnabled() {
        return levelCheckEnabled;
    }
}
