package com.obteria.media;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles downloads in two ways: HLS streams go through the shared DownloadManager instance, and
 * every other stream type goes to the native engine using the handle kept in downloaderId.
 */
public class DownloadManager2 {
    private static final int MILLIS_PER_SECOND = 1000;


    /**
     * This field is static, so settings passed to setSettings apply to every DownloadManager2
     * instance. They are only read when the downloader starts and when HLS streams are queued.
     */
    private static DownloadSettings settings = new DownloadSettings();
    private ActiveCloakAgent context = null;

    NativeBridge downloadEngine = new NativeBridge();
    private DownloadManager hlsDownloader = null;
    private EventSink downloadListener = null;
    DownloadCallback callback = null;

    /**
     * A value of 0 means no engine handle. checkRunning treats 0 as "not running", together with a
     * null hlsDownloader.
     */
    private int downloaderId = 0;

    /**
     * Holds download items keyed by URL. The map is synchronized for single get and put calls, but
     * the key iterations below do not lock it.
     */
    Map downloads = Collections.synchronizedMap(new HashMap());
    private String downloadDirectory = null;
    private final String playlistExtension = ".m3u8";
    
    
    public DownloadManager2(ActiveCloakAgent ac) {
        context = ac;
    }

    /**
     * Deletes the children before the directory itself, because a non-empty directory cannot be
     * deleted. listFiles returns null if f is not a readable directory.
     */
    private void deleteRecursively(File f) {
        for (File c : f.listFiles()) {
            if (c.isDirectory()) {
                deleteRecursively(c);
            }
            c.delete();
        }
        f.delete();
    }

    private ArrayList listPlaylists() {
        ArrayList playlists = new ArrayList();
        final String dir = getDownloadDir();
        // listFiles returns null when the directory is missing, and the loop below does not allow
        // for that.
        final File[] fileList = (new File(dir)).listFiles();
        String path;

        for (File f : fileList) {
            path = f.getPath();
            if (path.endsWith(playlistExtension)) {
                playlists.add("file://" + path);
            }
        }
        
        return playlists;
    }

    private DownloadItem2 getDownload(String url, String fromMethod) throws DownloadException {
        checkRunning(fromMethod);

        DownloadItem2 item = (DownloadItem2)downloads.get(url);
        if (item == null) {
            throw new DownloadException("Called " + fromMethod + " with an unknown download location.");
        }
        return item;
    }

    private String getDownloadDir() {
        // Without a directory from startDownload, files go to "/Downloads" under external storage.
        return downloadDirectory != null ? downloadDirectory : Environment.getExternalStorageDirectory() + "/Downloads";
    }

    private void checkRunning(String fromMethod) throws DownloadException {
        // Both checks are needed. A failed startDownload can leave hlsDownloader null, or leave
        // the handle at 0.
        if (hlsDownloader == null || downloaderId == 0) {
            throw new DownloadException("Called " + fromMethod 
                + " without a running downloader.");
        }
    }

    private void deleteDownloadFiles(String url) throws DownloadException {
        String root = getDownloadDir();
        if (url.lastIndexOf("/") != -1) {
            url = url.substring(url.lastIndexOf("/"));
        }
        else {
            url = "/" + url;
        }
        
        // The playlist and its "_files" content folder are stored side by side
        String playlist = root + url;
        // Removes the extension and adds "_files", so "/show.m3u8" gives the folder
        // "<root>/show_files". A name with no "." makes lastIndexOf return -1, and substring then
        // throws.
        String contentDir = root + url.substring(0, url.lastIndexOf(".")) + "_files";
        File rootDir = new File(root);

        // Stops with an exception when the download root is missing. The files under it may still
        // be missing without any error.
        if (!rootDir.exists()) {
            throw new DownloadException("Downloading base directory not exist.");
        }

        File f = new File(playlist);

        if (f.exists()) {
            f.delete();
        }
        f = new File(contentDir);
        if (f.exists()) {
            deleteRecursively(f);
        }
    }

    /**
     * Retrieves the DRM's stats for the specified element.
     *
     * @param url 
     * 		  the content information URL.
     * @param purpose
     * 		  the instance of PlaybackType, see {@link PlaybackType}.
     * @return
     * 		  the statistics for the DRM resource, see {@link LicenseInfo}.
     * @throws DownloadException 
     * 		   if any error occurred.
     */
    public LicenseInfo getStats(String url, PlaybackType purpose) throws DownloadException {
        return downloadEngine.openResource(url,  purpose.getValue());
    }

    /**
     * Gets information about a DRM license.
     *
     * @param url 
     * 		  the URL of the record (content) to search for, either filename or URL.
     *
     * @return 
     * 	   the license expiry information, see {@link ExpiryInfo}.
     *
     * @throws DownloadException 
     * 		   if any error occurs.
     */
    public ExpiryInfo getLicenseInfo(String url) throws DownloadException  {
        return downloadEngine.readLicense(url);
    }

    /**
    * Gets the string version of a content URL for the given stream type.
    *
    * @param url 
    * 		  the URL of the stream to identify.
    * @param purpose
    *      the instance of StreamType, see {@link StreamType}
    *
    * @return 
    * 	   the string representation of the content URL.
    *
    * @throws DownloadException 
    * 		   if any error occurs.
    */
    public String getContentUrl(String url, StreamType purpose) throws DownloadException  {
        
        return downloadEngine.getStringForKey(url, purpose.getValue());
    }

    /**
     * Releases the DRM engine.
     *
     * @throws DownloadException 
     * 		   if any error occurs.
     */
    public void releaseEngine() throws DownloadException  {
        // Only calls startNative on the engine.
        downloadEngine.startNative();
    }

    /**
     * Retrieve state events from the DRM engine.
     *
     * @param minimumEventLevel  
     * 		  the minimum levels of event. Pass 0 to unregister the listener.
     * @param listener 
     * 		  the event listener.
     *
     * @throws DownloadException 
     *         if any error occurs.
     */
    public void addEventListener(int minimumEventLevel,  MediaEventListener listener) throws DownloadException  {
        // Option 18 is always set, including to 0. A level of 0 registers no listener.
        downloadEngine.setOption(18, minimumEventLevel);
        
        if (minimumEventLevel > 0) {
            ProgressForwarder pf = new ProgressForwarder(this, listener);
        
            downloadEngine.addListener(pf);
        }
    }

    /**
     * Configures the download settings (see {@link DownloadSettings}).
     *
     * @param downloadSettings
     *        the download settings to use.
     *
     * @throws DownloadException
     *         if a downloader is already running.
     */
    public void setSettings(DownloadSettings downloadSettings) throws DownloadException {
        // Settings are locked while a downloader is running, because the HLS downloader reads them
        // in init.
        if (hlsDownloader != null) {
            throw new DownloadException("A downloader is already running.");
        }

        settings = downloadSettings;
    }

    /**
     * Start the downloader. Any downloads queued between now and when the downloader is stopped
     * with {@link #stopDownloader()} will be downloaded.
     *
     * @param downloadLocation
     *        the directory that downloads are stored in.
     * @param dc 
     * 		  a {@link DownloadCallback} instance.
     * @throws DownloadException
     *         if any error occurs.
     */
    public void startDownload(String downloadLocation, DownloadCallback dc) throws DownloadException {
        // Stops the previous downloader first, so the old engine handle is not left running when
        // the new one replaces it.
        if (downloaderId != 0) {
            stopDownloader();
        }

        callback = dc;
        // Clearing the map drops the items tracked by the previous session.
        downloads.clear();
        downloadDirectory = downloadLocation;
        downloadListener = new DownloadStatusListener(this);
        int downloadResultDownloadID = 0;
        
        // A DownloadException here is printed and rethrown to the caller. downloaderId or
        // hlsDownloader can then stay unset, and later calls will fail in checkRunning.
        try
        {
            downloadResultDownloadID = downloadEngine.startEngine(downloadDirectory, downloadListener).getHandle();
            // The handle is stored before the HLS downloader starts. If init or start throws,
            // downloaderId is nonzero while hlsDownloader may be null or not started.
            downloaderId = downloadResultDownloadID;

            hlsDownloader = DownloadManager.getInstance();
            hlsDownloader.init(downloadDirectory, settings, downloadListener);
            hlsDownloader.start();
        }
        catch (DownloadException e)
        {
        	e.printStackTrace();
        	throw e;
        }
    }

    /**
     * Queue a new download.
     *
     * @param downloadUrl
     *      the location of the file to be downloaded.
     * @param callback
     *      the callback to notify the application when the download is complete, or the download fails.
     * @param eventListener 
     *      the download event listener.
     * @param customData
     *      the application-specific data associated with the downloaded file.
     *
     * @throws DownloadException 
     *         if any error occurs.
     */
    public void queueDownload(String downloadUrl, LicenseRequestCallback callback, MediaEventListener eventListener, String customData) throws DownloadException {
        LicenseForwarder lf = new LicenseForwarder(this, callback);

        ProgressForwarder pf = new ProgressForwarder(this, eventListener);

        downloadEngine.queue(downloadUrl, lf, pf, customData);
    }

    /**
     * Queue a new local URL-based download. The downloads will not occur until {@link #startDownload(String)} is called.
     *
     * @param downloadUrl
     *      the local path/URL of the file to be downloaded.
     * @param licenseUrl
     *      the URL for the license request.
     * @param licenseData
     *      the license data. This is used as an alternative to the licenseUrl parameter.
     * @param callback
     *      the callback to notify the application when the download is complete, or the download fails.
     * @param eventListener 
     *      the event listener.
     * @param customData 
     *      the application specific data associated with the downloaded file.
     *
     * @throws DownloadException 
     *         if any error occurs.
     */
    public void queueDownloadWithUrls(String downloadUrl, String licenseUrl, String licenseData, LicenseRequestCallback callback, MediaEventListener eventListener, String customData) throws DownloadException {
        LicenseForwarder lf = new LicenseForwarder(this, callback);

        ProgressForwarder pf = new ProgressForwarder(this, eventListener);

        downloadEngine.queueWithUrls(downloadUrl, licenseUrl, licenseData, lf, pf, customData);
    }

    /**
     * Queue a new content download. HLS streams are handed to
     * {@link #queueContentDownloadWithStreams(String, StreamType, String, long, String, List, List)}.
     * 
     * @param downloadUrl
     *      the location of the content to be downloaded.
     * @param streamType
     *      the type of stream to be downloaded. See {@link StreamType} for more information.
     * @param expectedFilename
     *      the file name of the download.
     * @param bitrate
     *      the desired bitrate.
     * @param customData
     *      the application specific data associated with the downloaded file.
     *
     * @return Returns true if the download was successfully queued; false otherwise.
     *
     * @throws DownloadException
     *         if no downloader is running or any other error occurs.
     */
    public boolean queueContentDownload(String downloadUrl, StreamType streamType, String expectedFilename, long bitrate, String customData) throws DownloadException {
        // Checks the running state before branching, so the non-HLS path also needs a live
        // downloader.
        checkRunning("queueDownload");
        boolean queued = false;

        if (streamType == StreamType.HLS) {
            queued = queueContentDownloadWithStreams(downloadUrl, streamType, expectedFilename, 
                bitrate, customData, null, null);
        }
        else {
            queued = downloadEngine.queueContent(downloaderId, downloadUrl, 
                streamType.getValue(), expectedFilename, bitrate, customData);
        }
        
        return queued;
    }

    /**
     * Queue a stream download. HLS streams use the audio and subtitle languages of the current
     * {@link DownloadSettings}.
     *
	 * @param playlistUrl
	 *      the URL of the playlist to be downloaded.
     * @param streamType
     *      the type of stream to be downloaded. See {@link StreamType} for more information.
     * @param expectedFilename
     *      the file name of the download.
     * @param bitrate
     *      the desired bitrate.
     * @param customData
     *      the application specific data associated with the downloaded file.
     * @param streams
     *      not used.
     * @param captions
     *      not used.
     *
     * @return Returns true if the download was successfully queued; false otherwise.
     *
     * @throws DownloadException
     *         if no downloader is running or any other error occurs.
     */
    public boolean queueContentDownloadWithStreams(String playlistUrl, StreamType streamType, String expectedFilename, 
            long bitrate, String customData, List streams, List captions) throws DownloadException {
        boolean queued = false;
        List audioObjects = new ArrayList();
        List subtitleObjects =  new ArrayList();

        checkRunning("queueDownload");

        if (streamType == StreamType.HLS) {
            // Called before the engine prepares the streams, so a full queue fails before any
            // native work is done.
            hlsDownloader.checkQueueCapacity();
            List audioLanguages = settings.getAudioLanguageObjects();
            List subtitleLanguages = settings.getSubtitleLanguageObjects();

            try {
                // Audio and subtitle tags come from the current settings. The engine fills
                // audioObjects and subtitleObjects, and subtitleObjects is passed on to the HLS
                // queue.
                downloadEngine.queueStreams(playlistUrl, downloadDirectory, expectedFilename, 
                    bitrate, audioLanguages, subtitleLanguages, audioObjects, subtitleObjects);
            }
            catch (Exception e) {
                // Any failure while preparing the streams gives false and does not throw.
                return queued;
            }

            queued = hlsDownloader.enqueue(subtitleObjects, playlistUrl, expectedFilename);            
        }
        else {
            queued = downloadEngine.queueContent(downloaderId, playlistUrl, 
                streamType.getValue(), expectedFilename, bitrate, customData);
        }
        
        return queued;
    }

    /**
     * Retrieves information about an item in the download queue.
     *
     * @param url
     *      the URL/name of the content to be retrieved, either the name reference or URL of the item in the download queue.
     * @param streamType
     *      the type of stream to retrieve the info for. See {@link StreamType} for more information.
     *
     * @return an instance of {@link DownloadRecord}.
     *
     * @throws DownloadException
     *         if any error occurs.
     */
    public DownloadRecord getDownloadInfo(String url, StreamType streamType) throws DownloadException {
        return downloadEngine.getDownloadRecord(url, streamType.getValue());
    }

    /**
     * Gets the expiry date of the license for the item of the specified name/URL in the download queue.
     *
     * @param url
     *      the URL/name of the content to be retrieved (either name reference or URL) of the item in the download queue.
     *
     * @return the expiry date of the license, or null if there is none.
     *
     * @throws DownloadException
     *         if any error occurs.
     */
    public java.util.Date getExpiryDate(String url) throws DownloadException  {
        
        // The value is read as seconds since the epoch and converted to milliseconds. For example,
        // 1700000000 becomes 1700000000000 ms. A value of 0 or less returns null.
        long expdate = downloadEngine.getSizeByName(url);
        Date dt = null;
        if (expdate > 0) {
            dt = new java.util.Date(expdate * MILLIS_PER_SECOND);
        }

        return dt;
    }

    /**
     * Stops the downloader. Any queued items will not be downloaded until {@link #startDownload(String)} is called.
     *
     * @throws DownloadException 
     *         if no downloader is running or an error occurs.
     */
    public void stopDownloader() throws DownloadException  {
        checkRunning("stopDownloader");
        // setMode is passed the handle. The handle is cleared before the HLS downloader shuts
        // down, so if shutdown throws, the manager still counts as stopped.
        downloadEngine.setMode(downloaderId);
        downloaderId = 0;
        hlsDownloader.shutdown();
        hlsDownloader = null;
        callback = null;
    }

    /**
     * Queue a new asynchronous download.
     *
     * @param downloadUrl
     *      the remote location of the file to be downloaded.
     * @param callback
     *      the callback to notify the application when download is complete or the download fails.
     * @param eventListener 
     *      the download event listener.
     * @param customData
     *      the application-specific data associated with the downloaded file.
     *
     * @throws DownloadException 
     *         if any error occurs.
     */
    public void queueDownloadAsync(String downloadUrl, LicenseRequestCallback callback, MediaEventListener eventListener, String customData) throws DownloadException  {
        LicenseForwarder lf = new LicenseForwarder(this, callback);

        ProgressForwarder pf = new ProgressForwarder(this, eventListener);

        downloadEngine.queueAsync(downloadUrl, lf, pf, customData);
    }

    /**
     * Gets the progress of a download.
     *
     * @param handle
     *      The handle of the download (see {@link #queueDownload}, {@link #queueDownloadWithUrls} and {@link #queueDownloadAsync}).
     *
     * @return The progress of the download.
     *
     * @throws DownloadException
     *             if any error occurs.
     */
    public int getProgress(String handle) throws DownloadException{
        return downloadEngine.validateHandle(handle);
    }

    /**
     * Cancel all downloads (in-progress and otherwise).
     *
     * @throws DownloadException 
     *         if no downloader is running or any error occurs.
     */
    public void cancelAllDownloads() throws DownloadException {
        checkRunning("cancelAllDownloads");

        // The native engine is given the handle first. Then only the HLS items are collected for
        // file deletion.
        downloadEngine.setLevel(downloaderId);

        ArrayList items = new ArrayList();
        // The URLs are collected before stopAll, so the files are deleted after the HLS downloader
        // has stopped writing them.
        Iterator<String> keys = (downloads.keySet()).iterator();
        String url;
        DownloadItem2 dti = null;

        while (keys.hasNext()) {
            url = keys.next();
            dti = (DownloadItem2)downloads.get(url);
            // Uses the owner to tell HLS items from items downloaded by the native engine.
            if (dti.getOwner() == StreamType.HLS) {
              items.add(dti.getUrl());
            }
        }
        hlsDownloader.stopAll();
        for (String itemUrl : (ArrayList<String>) items) {
            deleteDownloadFiles(itemUrl);
        }
    }

    /**
     * Queue a new download with a license callback and an event listener.
     *
     * @param url
     *      the remote location of the file to be downloaded.
     * @param callback 
     *      the callback to notify the application when the download is complete, or the download fails.
     * @param eventListener 
     *      the download event listener.
     * @param customData
     *      the application-specific data associated with the downloaded file.
     * 
     * @throws DownloadException
     *         if any error occurs.
     */

    public void downloadWithCallbacks(String url, LicenseRequestCallback callback, MediaEventListener eventListener, String customData) throws DownloadException {
        LicenseForwarder lf = new LicenseForwarder(this, callback);

        ProgressForwarder pf = new ProgressForwarder(this, eventListener);
        
        downloadEngine.queueWithCallbacks(url, lf, pf, customData);
    }

    /**
    * Gets the number of downloaded bytes for the specified element.
    *
    * @param url
    *      The resource URL.
    * @return
    *      The number of downloaded bytes.
    *
    * @throws DownloadException 
    *        If any error occurs.
    */
    public int getDownloadedBytes(String url) throws DownloadException {
        return downloadEngine.getBoolFlagCount(url);
    }

    /**
     * Get the current download queue.
     *
     * @return the download queue.
     */
    public Collection getDownloads() {
        return downloads.values();
    }

    /**
     * Get the settings for the downloaders.
     *
     * @return the settings for the downloaders.
     */
    public DownloadSettings getSettings() {
        return settings;
    }

    /**
     * Start the downloader without a {@link DownloadCallback}.
     *
     * @param downloadLocation 
     *      the directory that downloads are stored in.
     *
     * @throws DownloadException 
     * 		 if any error occurs.
     */
    public void startDownload(String downloadLocation) throws DownloadException {
        startDownload(downloadLocation, null);
    }

   /**
    * Cancel a download for a queued item, referenced by its download location.
    *
    * @param downloadLocation 
    *      the location of the item in the download queue.
    *
    * @throws DownloadException 
    *         if any error occurs.
    */
    public void cancelDownload(String downloadLocation) throws DownloadException {
        // getDownload throws a DownloadException for an unknown location.
        DownloadItem2 item = getDownload(downloadLocation, "cancelDownload");

        if (item.getOwner() == StreamType.HLS) {
            String url = item.getUrl();
	        // Removes the item from the HLS queue before deleting its files, so no writes continue
	        // into deleted paths.
	        hlsDownloader.removeItem(downloadLocation);
	        deleteDownloadFiles(url);
        }
        else {
            downloadEngine.cancelContent(downloaderId, downloadLocation);
        }
    }

    /**
     * Pause an in-progress download for an item, referenced by its download location.
     * Use {@link #resumeDownload(String)} to resume it.
     *
     * @param downloadLocation 
     *      the location of the item in the download queue.
     * 
     * @throws DownloadException 
     *         if an error occurs.
     */
    public void pauseDownload(String downloadLocation) throws DownloadException {
        DownloadItem2 item = getDownload(downloadLocation, "pauseDownload");

        if (item.getOwner() == StreamType.HLS) {
            hlsDownloader.pauseItem(downloadLocation);
        }
        else {
            downloadEngine.pauseContent(downloaderId, downloadLocation);
        }
    }

    /**
     * Resume a paused download, referenced by its download location.
     *
     * @param downloadLocation 
     *      the location of the item in the download queue.
     *
     * @throws DownloadException 
     *         if any error occurs.
     */
    public void resumeDownload(String downloadLocation) throws DownloadException {
        DownloadItem2 item = getDownload(downloadLocation, "resumeDownload");

        if (item.getOwner() == StreamType.HLS) {
            // For HLS items, this calls cancelItem on the HLS downloader.
            hlsDownloader.cancelItem(downloadLocation);
        }
        else {
            downloadEngine.resumeContent(downloaderId, downloadLocation);
        }
    }

    /**
     * Delete the downloaded playlist and its content folder, referenced by its download location/name.
     *
     * @param downloadLocation 
     *      the location of the item (the download location/name).
     *
     * @throws DownloadException 
     *         if the item is still in the download queue or an error occurs.
     */
    public void deleteContent(String downloadLocation) throws DownloadException {
        // Compares the last path segment against each queued item's URL. For example,
        // "a/b/show.m3u8" is matched as "show.m3u8".
        String name = (downloadLocation.indexOf("/") != -1) ? downloadLocation.substring(downloadLocation.lastIndexOf('/') + 1) : downloadLocation;
        Iterator<String> keys = (downloads.keySet()).iterator();

        // Refuse to delete content that is still in the download queue.
        while (keys.hasNext()) {
            String key = keys.next();
            DownloadItem2 item = (DownloadItem2)downloads.get(key);

            if (item.getUrl().equals(name)) {
                throw new DownloadException("Cannot delete content while downloading");
            }
        }
        deleteDownloadFiles(downloadLocation);
    }
    /**
     * Open and get download stream info by downloaded file path. 
     *
     * @param downloadLocation 
     *      the location of the item (the download location/name).
     *
     * @return
     *      the downloaded stream info.
     * @throws DownloadException 
     *         if an error occurs.
     */

    public DownloadInfo readDownloadInfo(String downloadLocation) throws DownloadException {
        // Keeps the last segment, including its slash, and resolves it against the download
        // directory. A location with no "/" makes substring(-1) throw.
        String localfileUrl = getDownloadDir() + downloadLocation.substring(downloadLocation.lastIndexOf("/"));
        return downloadEngine.openStream(localfileUrl);
    }
}
