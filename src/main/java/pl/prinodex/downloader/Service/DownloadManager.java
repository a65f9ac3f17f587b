package pl.prinodex.downloader.Service;

import java.util.concurrent.ConcurrentHashMap;

import pl.prinodex.downloader.DownloadItem;

/**
 * The download manager as DownloaderService sees it. pl.prinodex.downloader.DownloadManager binds
 * each method to its own method of the same name; getDownloads exposes its ConcurrentHashMap of
 * items keyed by String directly.
 */
public interface DownloadManager {

    DownloadItem getNextDownload();

    void setCurrentDownload(DownloadItem item);

    void notifyProgress(DownloadItem item, int progress);

    DownloadItem getCurrentDownload();

    void onDownloadChanged(DownloadItem item);

    void refreshDownloads();

    void startDownloadService();

    boolean isDownloadDirReady();

    void keepRunning();

    boolean isReadyToDownload();

    boolean isActive();

    ConcurrentHashMap<String, DownloadItem> getDownloads();

    void incrementTaskCount();

    void decrementTaskCount();

    int getTaskCount();

    boolean canDownload();
}
