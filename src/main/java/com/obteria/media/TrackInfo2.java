package com.obteria.media;

/**
 * The output protection levels of the stream being played, see {@link StreamInfo}. Returned by
 * {@link ActiveCloakMediaPlayer#getStreamInfo()}.
 */
public class TrackInfo2 extends StreamInfo {

    public TrackInfo2(int compressedVideoLevel, int videoLevel, int analogLevel, int audioLevel,
            int restrictionCount, boolean levelCheckEnabled) {
        super(compressedVideoLevel, videoLevel, analogLevel, audioLevel, restrictionCount,
                levelCheckEnabled);
    }
}
