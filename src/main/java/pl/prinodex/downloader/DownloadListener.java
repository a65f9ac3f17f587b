package pl.prinodex.downloader;

// listener interface for download events
public interface DownloadListener {

    /** NO FREE DISK SPACE LEFT FOR THE ITEM **/
    public void onNoDiskSpace(Object event);
    /**
     * Listeners must implement every method except onPackageRemoved, which has an empty default.
     * The caller decides what event and data carry.
     */
    public void onPackageCanNotStart(String event, Object data);

    /** ON A STATUS CHANGE
     *  @param item -> item whose status changed
     * */
    public void onPackageStateChanged(DownloadItem item);
    /** ON DOWNLOAD CHANGED / progress
     *  @param item -> item that is being downloaded
     *  @param percent -> percent of download
     * */
    public void onPackageProgressUpdated(DownloadItem item, int percent);

    /** UPON ADDING THE ITEM TO THE DOWNLOADS **/
    public void onPackageAdded(DownloadItem item);

    /** UPON DOWNLOAD DELETION **/
    default void onPackageRemoved(DownloadItem item) {
    }

    /** WHEN THE SERVICE STARTS DOWNLOADING THE ITEM **/
    public void onPackageStartDownloading(DownloadItem item);

}
