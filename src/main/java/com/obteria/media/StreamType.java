package com.obteria.media;

/**
 * The number of each constant is written to native setting 14 on open, so it must not change.
 */
public enum StreamType {
    /**
     * Stream is Http Live Streaming (HLS)
     */
    HLS (0),
    /**
     * Stream is IIS
     */
    IIS (1),
    /**
     * Stream is an envelope stream
     */
    ENVELOPE(2),
    /**
     * Stream is MPEG Dynamic Adaptive Streaming over HTTP (MPEG-DASH)
     */
    DASH(3);

    private int value;

    StreamType(int n) {
        this.value = n;
    }

    public int getValue() {
        return this.value;
    }

    /** The number reported with download events; the same as getValue. */
    public int getCode() {
        return this.value;
    }
}
