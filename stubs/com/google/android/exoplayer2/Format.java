/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): Format, with the fields
 * the app reads. The real class builds formats through static factories; the stand-in has one constructor.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.drm.DrmInitData;

/**
 * Holds one track's identifying, codec, video and audio fields; unlike ExoPlayer's Format it has
 * no frame rate, rotation or other extra fields and no equals or hashCode, so two formats compare
 * by identity only.
 */
public final class Format {

    public static final int NO_VALUE = -1;

    public final String id;
    public final int bitrate;
    public final String codecs;
    public final String containerMimeType;
    public final String sampleMimeType;
    public final DrmInitData drmInitData;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;
    public final String language;

    public Format(String id, String containerMimeType, String sampleMimeType, String codecs, int bitrate,
                  int width, int height, int channelCount, int sampleRate, String language,
                  DrmInitData drmInitData) {
        this.id = id;
        this.containerMimeType = containerMimeType;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
        this.drmInitData = drmInitData;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + containerMimeType + ", " + sampleMimeType + ", " + bitrate + ", "
                + language + ", [" + width + ", " + height + "], [" + channelCount + ", " + sampleRate + "])";
    }
}
