/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): MediaCodecInfo.
 */
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecInfo {

    public final String name;
    public final boolean secure;

    public MediaCodecInfo(String name, boolean secure) {
        this.name = name;
        this.secure = secure;
    }
}
