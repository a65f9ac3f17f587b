/*
 * Holds one download's fixed identity and the latest progress reported for it. The id, owner and
 * url are set once in the constructor. updateState, which is package-private, overwrites all
 * progress fields together. It also turns a numeric code into a DownloadState through a lookup
 * table that the enum builds once. The public getters then read these values, and getState returns
 * null until the first update arrives.
 */
package com.obteria.media;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Describes a download request.</p>
 */
public class DownloadItem2 {

    /**
     * Stays null until updateState runs, and becomes null again whenever updateState receives a
     * code that has no DownloadState.
     */
    private DownloadState state;
    private final StreamType owner;
    private final String id;
    private final String url;
    private long receivedBytes;
    private long totalBytes;
    private float progress;
    private String path;
    private long startPosition;
    private long length;

    public enum DownloadState {

        STARTED(100),
        DOWNLOADING(101),
        COMPLETED(102),
        ERROR(103),
        CANCELLED(104),
        PAUSED (105),
        RESUMED (106),
        QUEUED (107),
        CANCEL_IN_PROGRESS (108),
        PAUSE_IN_PROGRESS (109),
        RESUME_IN_PROGRESS (110);

        /**
         * Filled once, when the enum class is initialised. The codes 100 to 110 are distinct, so
         * no entry overwrites another.
         */
        private static final Map<Integer, DownloadState> codeToState = new HashMap<Integer, DownloadState>();
        static {
            for (DownloadState s : EnumSet.allOf(DownloadState.class)) {
                codeToState.put(s.getCode(), s);
            }
        }

        private int code;

        DownloadState(int code) {
            this.code = code;
        }

        /**
         * Returns null for any code outside 100..110, because the map has no entry for it.
         */
        public static DownloadState fromCode(int code) {
            return codeToState.get(code);
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * <p>Initializes the DownloadItem2.</p>
     */
    public DownloadItem2(String id, StreamType owner, String url) {
        this.id = id;
        this.owner = owner;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    /**
     * Path, progress, byte counts, start position and length are written before the state check,
     * so they change even when the state change is suppressed. The int startPosition and length
     * widen to long.
     */
    void updateState(String downloadPath, int code, float downloadProgress, long receivedBytes, long totalBytes, int startPosition, int length) {
        path = downloadPath;
        progress = downloadProgress;
        this.receivedBytes = receivedBytes;
        this.totalBytes = totalBytes;
        this.startPosition = startPosition;
        this.length = length;

        // A cancelled download keeps its state when a downloading update arrives.
        if ((DownloadState.DOWNLOADING == DownloadState.fromCode(code))
                && ((state == DownloadState.CANCELLED)
                    || (state == DownloadState.CANCEL_IN_PROGRESS))) {
            return;
        }

        // Reached for every code except a DOWNLOADING update that arrives while the download is
        // cancelled or cancelling. An unknown code stores null.
        state = DownloadState.fromCode(code);
    }

    public StreamType getOwner() {
        return owner;
    }

    public DownloadState getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public float getProgress() {
        return progress;
    }

    public String getPath() {
        return path;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getLength() {
        return length;
    }
}
