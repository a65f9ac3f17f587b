package com.obteria.media;

/**
 * DownloadCallback for download status.
 * 
 */
public interface DownloadCallback {

    /**
     * Called when the download status has changed.
     *
     * @param item the download item whose status changed.
     */
    public void onDownloadUpdate(DownloadItem2 item);
}
