/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): MediaCodecUtil.
 * This machine has no media codecs, so every query finds no decoder.
 */
package com.google.android.exoplayer2.mediacodec;

import java.util.Collections;
import java.util.List;

public final class MediaCodecUtil {

    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    private MediaCodecUtil() {}

    public static List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure) throws DecoderQueryException {
        return Collections.emptyList();
    }
}
