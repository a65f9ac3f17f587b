package com.obteria.media;

/**
 * <p>What the download engine knows about one queued or downloaded item. Returned by
 * {@link DownloadManager2#getDownloadInfo(String, StreamType)}.</p>
 */
public class DownloadRecord {
    private final String url;
    private final StreamType streamType;
    private final String path;
    private final DownloadItem2.DownloadState state;
    private final float progress;
    private final long receivedBytes;
    private final long totalBytes;

    public DownloadRecord(String url, StreamType streamType, String path, DownloadItem2.DownloadState state,
            float progress, long receivedBytes, long totalBytes) {
        this.url = url;
        this.streamType = streamType;
        this.path = path;
        this.state = state;
        this.progress = progress;
        this.receivedBytes = receivedBytes;
        this.totalBytes = totalBytes;
    }

    public String getUrl() {
        return url;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    /** The local file, or null before the download has started. */
    public String getPath() {
        return path;
    }

    public DownloadItem2.DownloadState getState() {
        return state;
    }

    /** Progress from 0 to 1. */
    public float getProgress() {
        return progress;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    /** The total size, or -1 while it is not known. */
    public long getTotalBytes() {
        return totalBytes;
    }
}
