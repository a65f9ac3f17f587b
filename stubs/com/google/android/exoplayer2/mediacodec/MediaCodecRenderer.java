/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): MediaCodecRenderer,
 * only for its DecoderInitializationException.
 */
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {

    public static class DecoderInitializationException extends Exception {
        /**
         * Has no decoderName or mimeType fields, unlike ExoPlayer's.
         */
        public DecoderInitializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
