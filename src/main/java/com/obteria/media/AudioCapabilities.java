package com.obteria.media;

import android.media.AudioFormat;

import java.util.Arrays;

/**
 * The audio encodings and the channel count the current audio output accepts. The player is told
 * them so it can pass compressed audio through to an HDMI receiver.
 */
public class AudioCapabilities {

    /** Plain stereo PCM: what every output accepts. */
    static final int[] DEFAULT_FORMATS = {AudioFormat.ENCODING_PCM_16BIT};
    static final int DEFAULT_MAX_CHANNELS = 2;

    private final int[] formats;
    private final int maxChannels;

    /**
     * A null format list means PCM only. The formats are kept sorted, so equal sets compare equal.
     */
    AudioCapabilities(int[] formats, int maxChannels) {
        if (formats == null) {
            this.formats = DEFAULT_FORMATS.clone();
        } else {
            this.formats = formats.clone();
            Arrays.sort(this.formats);
        }
        this.maxChannels = maxChannels;
    }

    /** The supported encodings, as AudioFormat.ENCODING_* values. */
    public int[] getFormats() {
        return formats.clone();
    }

    public int getMaxChannels() {
        return maxChannels;
    }

    public boolean supportsFormat(int encoding) {
        return Arrays.binarySearch(formats, encoding) >= 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioCapabilities)) {
            return false;
        }
        AudioCapabilities that = (AudioCapabilities) other;
        return Arrays.equals(formats, that.formats) && maxChannels == that.maxChannels;
    }

    @Override
    public int hashCode() {
        return maxChannels + 31 * Arrays.hashCode(formats);
    }

    @Override
    public String toString() {
        return "AudioCapabilities[maxChannels=" + maxChannels + ", formats=" + Arrays.toString(formats) + "]";
    }
}
