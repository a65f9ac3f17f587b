package com.obteria.media;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * One download job: fetches a single file of a queued content into the content's folder under the
 * download path and tells the manager through its notifier when it has finished. It is created by
 * the DownloadManager for a queued MediaItem and run by the content's DownloadThread.
 *
 * <p>The file goes to "&lt;basePath&gt;/&lt;name&gt;_files/&lt;file name&gt;", where name is the
 * content's file name without its extension, next to the playlist the engine wrote. A file already
 * partly there is continued with a range request.
 */
public class DownloadItem implements MediaEntry {

    private final String basePath;
    private final boolean allowMobileData;
    /** The manager's event sink; the reports themselves go through the notifier. */
    private final EventSink callback;

    private Application application;
    private String title;
    private StreamType format;
    private String fileName;
    private String baseUrl;
    private long sizeBytes;
    private String subtitleUrl;
    private String contentId;
    private String primaryUrl;
    private DownloadNotifier notifier;

    private volatile int state = STATE_IDLE;
    private volatile float progress = 0.0f;

    DownloadItem(String basePath, boolean allowMobileData, EventSink callback) {
        this.basePath = basePath;
        this.allowMobileData = allowMobileData;
        this.callback = callback;
    }

    /**
     * Takes the queued item's values. fileName is the last segment of the remote URL and baseUrl
     * the rest of it.
     */
    void prepare(Application application, String title, StreamType format, String fileName,
            String baseUrl, long sizeBytes, String subtitleUrl, String contentId, String primaryUrl,
            DownloadNotifier notifier) {
        this.application = application;
        this.title = title;
        this.format = format == null ? StreamType.HLS : format;
        this.fileName = fileName;
        this.baseUrl = baseUrl;
        this.sizeBytes = sizeBytes;
        this.subtitleUrl = subtitleUrl;
        this.contentId = contentId;
        this.primaryUrl = primaryUrl;
        this.notifier = notifier;
    }

    /** The content id the job belongs to; the manager keys its active jobs by it. */
    String getMediaId() {
        return contentId;
    }

    String getRemoteUrl() {
        return baseUrl == null ? fileName : baseUrl + "/" + fileName;
    }

    File getLocalFile() {
        String name = primaryUrl == null ? contentId : primaryUrl;
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        return new File(new File(basePath, name + "_files"), fileName);
    }

    /**
     * Downloads the file and reports EVENT_COMPLETE, EVENT_FAIL with the HTTP status or
     * STATUS_NETWORK_ERROR, or EVENT_CANCEL when the manager paused, held or cleared the job
     * meanwhile.
     */
    public void run() {
        String url = getRemoteUrl();
        HttpConnector connector = new HttpConnector();
        // Without permission to use mobile data, a device that has only mobile data waits.
        if (!allowMobileData && application != null && connector.isMobileDataConnected(application)
                && !connector.isWifiConnected(application)) {
            finish(url, DownloadManager.EVENT_FAIL, DownloadManager.STATUS_NETWORK_ERROR);
            return;
        }
        File out = getLocalFile();
        InputStream in = null;
        FileOutputStream os = null;
        int event = DownloadManager.EVENT_COMPLETE;
        int code = 0;
        try {
            out.getParentFile().mkdirs();
            long start = out.exists() ? out.length() : 0;
            HttpURLConnection connection = connector.openRangeConnection(url, start);
            int status = connection.getResponseCode();
            // 416: the file is already complete.
            if (status == 416 && start > 0) {
                progress = 1.0f;
                return;
            }
            if (status >= 400) {
                event = DownloadManager.EVENT_FAIL;
                code = status;
                return;
            }
            boolean append = start > 0 && status == 206;
            long received = append ? start : 0;
            long length = connection.getContentLength();
            long total = length < 0 ? sizeBytes : length + received;
            in = connection.getInputStream();
            os = new FileOutputStream(out, append);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (state != STATE_IDLE) {
                    event = DownloadManager.EVENT_CANCEL;
                    return;
                }
                os.write(buffer, 0, read);
                received += read;
                if (total > 0) {
                    progress = Math.min(1.0f, (float) received / (float) total);
                }
            }
            os.flush();
            progress = 1.0f;
        } catch (Exception e) {
            event = DownloadManager.EVENT_FAIL;
            code = DownloadManager.STATUS_NETWORK_ERROR;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignore) {
            }
            // Reported once, after the file is closed and outside the catch: an exception from the
            // manager's bookkeeping (e.g. the downloader stopped meanwhile) is not a transfer failure.
            finish(url, event, code);
        }
    }

    private void finish(String url, int event, int code) {
        if (notifier != null) {
            notifier.notify(url, event, code, contentId, primaryUrl, format);
        }
    }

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

    public void markPaused() {
        state = STATE_PAUSED;
    }

    /** The content id, as for the queued items. */
    public String getAlternateUrl() {
        return contentId;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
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
