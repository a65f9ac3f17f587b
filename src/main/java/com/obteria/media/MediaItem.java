/*
 * A serializable MediaEntry that also holds a main URL, key URL, subtitle URL and size in bytes.
 * Its state starts at STATE_IDLE and changes only through the mark methods. The constructors fill
 * fields directly, and setters cover most fields after the no-argument constructor.
 */
package com.obteria.media;

import java.io.Serializable;

/**
 * Because it is Serializable, every non-transient field, format included, must be of a
 * serializable type for Java serialization to succeed.
 */
public class MediaItem implements MediaEntry, Serializable {

    String title;
    /**
     * New items start idle whichever constructor builds them.
     */
    int state = STATE_IDLE;
    StreamType format;
    String url;
    String keyUrl;
    long sizeBytes;
    String alternateUrl;
    String primaryUrl;
    String subtitleUrl;
    float progress;

    public MediaItem(String title, StreamType format, String url, float progress) {
        this.title = title;
        this.format = format;
        // A null format becomes HLS here, so the four-argument constructor never leaves format
        // null.
        if (format == null) this.format = StreamType.HLS;
        this.url = url;
        this.progress = progress;
    }

    /**
     * Unlike the four-argument constructor, this one stores format as given, so null stays null.
     */
    public MediaItem(String title, StreamType format, String primaryUrl, String alternateUrl, long sizeBytes,
                     String keyUrl, String subtitleUrl, String thumbnailUrl, float progress) {
        this.title = title;
        this.format = format;
        this.url = primaryUrl;
        this.keyUrl = alternateUrl;
        this.sizeBytes = sizeBytes;
        this.subtitleUrl = keyUrl;
        this.alternateUrl = subtitleUrl;
        this.primaryUrl = thumbnailUrl;
        this.progress = progress;
    }

    /**
     * Leaves every field at its default (nulls, 0 and STATE_IDLE) for the setters to fill.
     */
    public MediaItem() {

    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setFormat(StreamType format) {
        this.format = format;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setKeyUrl(String keyUrl) {
        this.keyUrl = keyUrl;
    }

    public void setSubtitleUrl(String subtitleUrl) {
        this.subtitleUrl = subtitleUrl;
    }

    public void setPrimaryUrl(String primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    public String getUrl() {
        return this.url;
    }

    public String getKeyUrl() {
        return this.keyUrl;
    }

    public long getSizeBytes() {
        return this.sizeBytes;
    }

    public String getSubtitleUrl() {
        return this.subtitleUrl;
    }


    /**
     * The mark methods overwrite state unconditionally, so any state can move to any other and
     * repeated calls are harmless.
     */
    public void markStarted() {
        state = STATE_STARTED;
    }

    public int getState() {
        return state;
    }

    public void markIdle() {
        state = STATE_IDLE;
    }

    public void markFailed() {
        state = STATE_FAILED;
    }

    @Override
    public void markPaused() {
        state = STATE_PAUSED;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public String getAlternateUrl() {
        return alternateUrl;
    }

    public StreamType getFormat() {
        return format;
    }

    public String getTitle() {
        return title;
    }

    public float getProgress() {
        return progress;
    }

}
