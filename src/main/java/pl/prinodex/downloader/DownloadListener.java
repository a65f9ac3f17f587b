package pl.prinodex.downloader;

// listener interface for download events
public interface DownloadListener {

    public void onEvent(Object event);
    public void onEventData(String event, Object data);

    /** ON DOWNLOAD STARTED
     *  @param item -> item that is being downloaded
     * */
    public void onDownloadStarted(DownloadItem item);
    /** ON DOWNLOAD CHANGED / progress
     *  @param item -> item that is being downloaded
     *  @param percent -> percent of download
     * */
    public void onDownloadProgress(DownloadItem item, int percent);

    /** UPON DOWNLOAD COMPLETION **/
    public void onDownloadCompleted(DownloadItem item);

    /** UPON DOWNLOAD FAILURE **/
    public void onDownloadFailed(DownloadItem item);

    /** UPON DOWNLOAD DELETION **/
    public void onDownloadRemoved(DownloadItem item);

}
