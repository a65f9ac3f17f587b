package pl.prinodex.downloader;

import android.app.Notification;

// interface for supplying a notification for this download instance
public interface DownloadNotification
{

    /**
     * Gets the native notification (Android)
     */
    Notification getNotification();
    /**
     * DownloadItem.setStatus passes a status code here, not a percentage.
     */
    void updateProgress(int progress);
    int getProgress();
    void setProgress(int percentage);
    
}
