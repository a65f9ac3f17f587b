/*
 * Wraps a stored package record, info, together with its Track list, an optional DASH manifest,
 * the content key, the playback session and byte and percent progress. A package is built empty,
 * for a new movie with its folder created under the save directory, from a stored record, or from
 * package XML passed to parseManifest. addManifest then creates tracks and records their segments
 * in info. refresh prepares each track's file in the package folder and adds its sizes into
 * totalSize and downloadedSize; when there are no tracks it deletes the files instead. Status
 * lives in info, while the separate state field only steers refresh.
 */
package pl.prinodex.downloader;

import android.net.Uri;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;

import pl.prinodex.downloader.Service.DownloaderService;
import pl.prinodex.downloader.cache.DownloadFile;
import pl.prinodex.downloader.storage.DownloaderConstants;
import pl.prinodex.downloader.storage.FileStorage;
import pl.prinodex.player.quality.StreamSelector;
import pl.prinodex.adapter.advert.PlaybackData;

/**
 * Contains downloadable content
 *
 * This class manages a collection of 'Track' files which
 * can be file segments or dash downloads (i.e. split between video and audio)
 */

public class DownloadItem {

    /**
     * Tracks in file order. Index 0 is the one checked by hasTracks, isDashTrack and
     * setTrackEnabled, and the one addManifest uses for sizes in its file branch.
     */
    private Vector<Track> tracks = new Vector<Track>();


    private String contentId;
    private ContentKey key;
    private pl.prinodex.license.BaseLicense progressCallback;

    /**
     * setDrmKey also copies these bytes into info's media definition.
     */
    private byte[] drmKey;
    private PlaybackData session;


    /**
     * The last computed percent. It keeps its value when both totalSize and the fake size are
     * zero.
     */
    protected int percent;

    private DownloadManager downloadContext;

    /**
     * addManifest sets these byte totals directly. refresh resets them only when it recreates a
     * missing folder; otherwise it adds to the values already held.
     */
    private long totalSize;
    private long downloadedSize;
    /**
     * The restore constructor sets this to ".movie" plus the package id, and parseManifest takes
     * it from the file attribute. addManifest passes it to TrackFactory as the playlist name,
     * which DashTrack uses as its file name prefix.
     */
    private String folderSuffix;
    /**
     * Receives the total byte count after addManifest and after each setTotalSize.
     */
    private ProgressListener completionListener = null;

    /**
     * Set only by addManifest, when the URL ends in .mpd and a parser is given.
     */
    private DashDownloader manifest;

    /**
     * parseManifest creates a new list and fills it with one entry per subtitle element.
     */
    private ArrayList<DownloadEntry> entries;

    /**
     * getNotification fetches this lazily; setStatus forwards status codes to it only after it has
     * been fetched.
     */
    private DownloadNotification notification = null;

    /**
     * The stored record behind this package: owner, package id, folder path, status, quality,
     * dates, fake size, files and media definition. Many accessors below are thin aliases onto its
     * fields.
     */
    private pl.prinodex.downloader.cache.DownloadItem info;

    /**
     * Creates an empty package; the path and package id stay unset until parseManifest fills them.
     */
    public DownloadItem(DownloadManager context, String owner) {
        downloadContext = context;
        info = new pl.prinodex.downloader.cache.DownloadItem();
        info.setOwner(owner);
    }

    // constructor for new movie download
    public DownloadItem(DownloadManager context, String owner, String moviePackageId) {
        downloadContext = context;

        info = new pl.prinodex.downloader.cache.DownloadItem();

        info.setOwner(owner);
        info.setPackageId(moviePackageId);

        // The folder is the save directory moved onto the chosen storage root, plus ".movie", the
        // id and a slash. For example, directory /a/ with priority 0 and id 42 gives /a/.movie42/.
        // A failure to create it is only logged.
        info.setPath(resolveFolder(downloadContext.getSaveDirectory()));
        if(info.getPath() != null) {
            info.setPath(info.getPath() + ".movie" + moviePackageId + "/");
            try {
                new File(info.getPath()).mkdirs();
            } catch (Exception e) {
                if(debug) Log.d(logTag, "b\u0142\u0105d podczas tworzenia directory dla plik\u00f3w: ", e);
            }

        }
    }

    // constructor for an existing package
    public DownloadItem(DownloadManager context, pl.prinodex.downloader.cache.DownloadItem item) {
        downloadContext = context;
        if(item != null) {
            info = item;
        } else {
            // With a null record the constructor returns early: info stays null and tracks keeps
            // its empty default vector.
            return;
        }

        folderSuffix = ".movie" + this.info.getPackageId();

        // add tracks
        tracks = new Vector<Track>();
        List<DownloadFile> files = this.info.getFiles();
        if(files != null && files.size() > 0) {

            for (DownloadFile f : files) {

                Track track = null;

                // When bit value 1 of the file type is set, the file is restored as a
                // FileDownloadItem. Otherwise only a name ending in "_vid" becomes a DashTrack.
                if((f.getFileType() & 1) != 0)
                {
                    track = new FileDownloadItem(f,0);
                }
                else
                {
                    if(f.getFileName().endsWith("_vid"))
                        track = new DashTrack(f,0);
                    else
                        track = new FileDownloadItem(f,0);
                }

                // Each track prepares its file in the package folder before it is added; refresh
                // below prepares it again and adds up its sizes.
                track.prepareFile(info.getPath());
                tracks.add(track);
            }
        }

        refresh();
    }

    public pl.prinodex.downloader.cache.DownloadItem getInfo() {
        return info;
    }
	
	public pl.prinodex.license.BaseLicense getProgressCallback() {
        return this.progressCallback;
    }

    public void setProgressCallback(pl.prinodex.license.BaseLicense license) {
        this.progressCallback = license;
    }

    /**
     * Uses totalSize when it is known and the fake size otherwise. For example, 30 MB of 120 MB
     * gives 25, truncated toward zero. With both totals zero, the previous percent is returned.
     * The result is not clamped; getProgress does that.
     */
    public int computePercent() {
        if(totalSize != 0) {
            percent = (int)(((double)getDownloadedSize() / (double)getTotalSize())*100);
        } else if(info.getFakeSize() != 0) {
            percent = (int)(((double)getDownloadedSize() / (double)info.getFakeSize())*100);
        }
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    // moves the path onto the storage root selected by the priority
    private String resolveFolder(String directory) {
        String folder = directory;

        DownloadManager c = downloadContext;

        // Priority 0 keeps the directory as it is. A higher priority swaps root 0's prefix for the
        // root at that index: with roots [/int, /sd], directory /int/dl/ and priority 1, the
        // result is /sd/dl/. The directory must start with root 0's path.
        if(c.getPriority() > 0) {
            folder = c.getStorageRoots().get(c.getPriority())
                    + folder.substring(c.getStorageRoots().get(0).getAbsolutePath().length());
        }

        return folder;
    }

    /**
     * Joins the stored path and the suffix directly, adding no separator.
     */
    public String getFolderPath()
    {
        return info.getPath() + folderSuffix;
    }

    public void setFolderPath(String path)
    {
        info.setPath(path);
    }

    public DashDownloader getManifest()
    {
        return manifest;
    }

    // creates the tracks for the given manifest
    public void addManifest(String manifestUrl, DashDownloader manifest) {
        try
        {
            // Builds tracks from the package id, URL, folder suffix and parser. A non-null parser
            // gives the DASH video and audio pair; otherwise a file list is built. Each new
            // segment is added to info so that it gets stored.
            Vector<Track> segments = (new TrackFactory()).createTracks(info.getPackageId(), manifestUrl,folderSuffix, manifest);
            tracks.addAll(segments);

            if(segments != null) {
                for(Track t: segments) {
                    info.addFile(t.getSegment());
                }
            }

            // Only a .mpd URL that comes with a parser keeps the manifest and downloads it into
            // the package folder.
            if(manifestUrl.endsWith(".mpd") && manifest != null) {
                this.manifest = manifest;
                this.manifest.download(this.info.getPath());
            }

            // In the DASH case, the total is estimated from the selected track's codec and the
            // session's duration, stored as the fake size, and progress restarts at zero.
            // setSession must have been called first.
            if(isDashTrack())
            {
                totalSize = manifest != null ?
                    manifest.getDownloadSize(manifest.getSelectedTrack().getCodec(), this.session.metadata.stats.duration) : 0;

                downloadedSize = 0;

                info.setFakeSize(totalSize);
            } else if(!tracks.isEmpty()) {
                tracks.firstElement().prepareFile(getFolder());

                if(tracks.firstElement().getFullSize() == 0 &&
                    tracks.firstElement().getUrl() != null){
                        tracks.firstElement().setFullSize
                            (DownloaderService.fetchContentLength(tracks.firstElement().getUrl()));

                }

                totalSize = tracks.firstElement().getFullSize();
                downloadedSize = tracks.firstElement().getDownloadedBytes();

                info.setFakeSize
                        (StreamSelector.selectStream(session, this.info.getQuality()).sizeBytes);
            }

            // The listener gets the new total in both cases. Any exception above is only logged
            // and leaves the package partly set up.
            if(completionListener != null) {
                completionListener.onProgress(totalSize);
            }
        }
        catch (Exception e)
        {
            if(debug) Log.e(logTag, "b\u0142\u0105d podczas tworzenia plik\u00f3w do \u015bci\u0105gni\u0119cia",e);
        }
    }

    // returns list of 'Track's (dash downloads or segmented file downloads)
    public Vector<Track> getTracks() {
        return this.tracks;
    }

    // parses the package description XML
    public boolean parseManifest(String manifest) {

        // The root element's attributes set the dates, fake size, folder suffix, package id,
        // quality, status and path. Numbers that fail to parse are skipped without notice.
        RootElement root = new RootElement(DownloaderConstants.StoragePaths.packagePath);


        root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attrs) {

                String dateLastModified = attrs.getValue(DownloaderConstants.ItemColumns.dateLastModifiedColumn);
                if(dateLastModified != null) {
                    try {
                        info.setDateLastModified(Long.parseLong(dateLastModified));
                    } catch(Exception e) {
                    }
                }

                String dateAdded = attrs.getValue(DownloaderConstants.ItemColumns.dateAddedColumn);
                if(dateAdded != null) {
                    try {
                        info.setDateAdded(Long.parseLong(dateAdded));
                    } catch(Exception e) {
                    }
                }

                String dateLastEvent = attrs.getValue(DownloaderConstants.ItemColumns.dateLastEventColumn);
                if(dateLastEvent != null) {
                    try {
                        info.setDateLastEvent(Long.parseLong(dateLastEvent));
                    } catch(Exception e) {
                    }
                }

                String fakeSize = attrs.getValue(DownloaderConstants.ItemColumns.fakeSizeColumn);
                if(fakeSize != null) {
                    try {
                        info.setFakeSize(Long.parseLong(fakeSize));
                    } catch(Exception e) {
                    }
                }

                folderSuffix = Uri.decode(attrs.getValue(DownloaderConstants.ItemColumns.fileColumn));
                info.setPackageId(Uri.decode(attrs.getValue(DownloaderConstants.ItemColumns.idColumn)));

                String quality = attrs.getValue(DownloaderConstants.ItemColumns.qualityColumn);
                if(quality != null) {
                    try {
                        info.setQuality(quality);
                    } catch(Exception e) {
                        if(debug) Log.e(logTag, "SavedQuality missing");
                    }
                }

                // status code
                String status = attrs.getValue(DownloaderConstants.ItemColumns.statusColumn);
                // Unknown status strings map to queued; a missing status leaves the current one in
                // place.
                if(status != null) {
                    if ((status.equals(DownloaderConstants.statusError))) {
                        info.setStatus(STATUS_FAILED);
                    } else if (status.equals(DownloaderConstants.statusPaused)) {
                        info.setStatus(STATUS_PAUSED);
                    } else if (status.equals(DownloaderConstants.statusRemove)) {
                        info.setStatus(STATUS_REMOVED);
                    } else if (status.equals(DownloaderConstants.statusRunning)) {
                        info.setStatus(STATUS_DOWNLOADING);
                    } else if (status.equals(DownloaderConstants.statusStopped)) {
                        info.setStatus(STATUS_STOPPED);
                    } else if (status.equals(DownloaderConstants.statusFinished)) {
                        info.setStatus(STATUS_COMPLETED);

                    } else {
                        info.setStatus(STATUS_QUEUED);
                    }

                }

                // A stored package path takes precedence over the one derived from the save
                // directory after parsing.
                String packagePath = attrs.getValue(DownloaderConstants.ItemColumns.packagePathColumn);
                if(packagePath != null) info.setPath(packagePath);

            }
        });

        // Each file child becomes a track whose segment id is the current track count.
        // TrackFactory builds a FileDownloadItem when the xor attribute parses as true, and a
        // DashTrack otherwise.
        Element file = root.getChild(DownloaderConstants.StoragePaths.filePath);
        file.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes a) {

                Track track = TrackFactory.createTrack(info.getPackageId(),tracks.size(), a);
                info.addFile(track.getSegment());
                tracks.add(track);
            }
        });

        // Each subtitle child becomes a DownloadEntry in entries.
        Element subtitle = root.getChild(DownloaderConstants.StoragePaths.subtitlePath);
        if(subtitle != null)
            subtitle.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attrs) {
                    DownloadEntry entry = new DownloadEntry(attrs);
                    entries.add(entry);
                }
            });

        // Tracks and entries are replaced before parsing, so the listeners fill fresh collections
        // and any earlier tracks are dropped.
        try {
            tracks = new Vector<Track>();
            entries = new ArrayList<DownloadEntry>();

            Xml.parse(manifest, root.getContentHandler());


            // Without a stored path, the folder is derived as in the new-movie constructor. A
            // missing package id makes parsing report failure.
            if(info.getPath() == null) {
                info.setPath(resolveFolder(downloadContext.getSaveDirectory()));
                if(info.getPath() == null || info.getPackageId() == null) return false;

                info.setPath(info.getPath() + ".movie" + info.getPackageId() + "/");
            }

            // refresh then checks the folder and adds up the track sizes. Any exception during
            // parsing is logged and gives false.
            refresh();

            return true;

        } catch(Exception e) {
            if(debug) Log.e(logTag, "b\u0142\u0105d podczas parsowania danych ", e);
        }

        return false;
    }

    // recreates a missing folder, sums up the track sizes; without tracks the files are deleted
    private void refresh() {
        // Runs only when the download directory is ready. A missing folder gets a path from
        // MovieDownloadCache. Unless state is paused or stopped, the folder is also created, the
        // status set to queued and both byte totals reset.
        if(downloadContext.isDownloadDirReady()) {
            File dir = new File(info.getPath());
            if(!dir.exists()) {
                String path = MovieDownloadCache.resolveMoviePath(this);
                if(path != null)
                    info.setPath(path);
                if(state != STATUS_PAUSED && state != STATUS_STOPPED) {
                    dir.mkdirs();
                    info.setStatus(STATUS_QUEUED);

                    totalSize = 0;
                    downloadedSize = 0;
                }
            }
        }

        // Each track is prepared in the folder, and its full and downloaded sizes are added to the
        // totals. The percent is then computed the same way as in computePercent.
        if(tracks.size() != 0) {
            for(int ii = 0; ii < tracks.size(); ii++) {
                Track d = tracks.elementAt(ii);

                d.prepareFile(getFolder());

                totalSize += d.getFullSize();
                downloadedSize += d.getDownloadedBytes();
            }

            if(totalSize != 0) {
                percent = (int)(((double)getDownloadedSize() / (double)getTotalSize())*100);
            } else if(info.getFakeSize() != 0) {
                percent = (int)(((double)getDownloadedSize() / (double)info.getFakeSize())*100);
            }


            return;
        }

        // With no tracks, the package files are deleted. This also happens for a parsed package
        // that has no file elements.
        deleteFiles();
    }

    private String logTag = this.getClass().getCanonicalName();
    /**
     * Debug logging is on, so each caught error that checks this flag gets logged.
     */
    private boolean debug = true;

    public int getStatusCode() {
        return info.getStatus();
    }

    /**
     * Returns the package id, not a folder; getFolder returns the folder.
     */
    public String getPath() {
        return info.getPackageId();
    }

    public String getFolderSuffix() {
        return this.folderSuffix;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public String getName() {
        return info.getQuality(); //  reused to store quality info
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    /**
     * Separate from info's status and starts as downloading. refresh reads it to decide whether to
     * recreate a missing folder.
     */
    private int state = STATUS_DOWNLOADING;

    /**
     * Once the record is marked removed, no further change is accepted. Otherwise the
     * notification, if it has been fetched, receives the code before it is stored; this method
     * does not call getNotification.
     */
    public void setStatus(int status)
    {
        if(info.getStatus() == STATUS_REMOVED)
            return;

        if(notification != null)
            notification.updateProgress(status);
        info.setStatus(status);
    }

    public void setFolderSuffix(String suffix)
    {
        folderSuffix = suffix;
    }

    public void setTotalSize(long totalSize)
    {
        this.totalSize = totalSize;

        if(completionListener != null)
            completionListener.onProgress(totalSize);
    }

    public void setStartTime(long startTime)
    {
        info.setDateLastEvent(startTime);
    }

    /**
     * The expected size is kept in info's last-modified date field, and getExpectedSize reads it
     * back from there.
     */
    public void setExpectedSize(long expectedSize)
    {
        info.setDateLastModified(expectedSize);
    }

    public void setContentId(String contentId)
    {
        this.contentId = contentId;
    }

    /**
     * "384p" is stored as "320p", and any other value is stored unchanged. The quality must not be
     * null.
     */
    public void setQuality(String quality) {
        if(quality.equals("384p")) {
            quality = "320p";
        }
        info.setQuality(quality);
    }

    public void setTimestamp(long timestamp)
    {
        info.setDateAdded(timestamp);
    }

    /**
     * The limit is stored as the fake size. addManifest also overwrites that value, and
     * computePercent uses it as a fallback total.
     */
    public void setLimit(long limit)
    {
        info.setFakeSize(limit);
    }

    public long getStartTime()
    {
        return info.getDateLastEvent();
    }

    public Long getTimestamp()
    {
        return info.getDateAdded();
    }

    public long getTotalBytes()
    {
        return info.getFakeSize();
    }

    public String getContentId() {
        return this.contentId;
    }

    public long getExpectedSize()
    {
        return info.getDateLastModified();
    }

    /**
     * Status codes kept in info. parseManifest maps the stored status strings onto them, and
     * isMaster tests for 6.
     */
    public static final int STATUS_DOWNLOADING = 0, STATUS_PAUSED = 1, STATUS_STOPPED = 2, STATUS_REMOVED = 3, STATUS_FAILED = 4, STATUS_QUEUED = 5, STATUS_COMPLETED = 6, STATUS_NO_SPACE = 7;

    /**
     * Deletes the files directly inside the package folder and then the folder itself. When the
     * path lies on another storage root, the same relative path under root 0 is cleared too: with
     * roots [/int, /sd] and path /sd/dl/.movie42/, /int/dl/.movie42/ is also cleared. Errors are
     * logged either per file or for the whole call.
     */
    public void deleteFiles()
    {
        try {
            List<File> rootFolders = downloadContext.getStorageRoots();
            List<File> folders = new ArrayList<File>();

            if(!info.getPath().startsWith(rootFolders.get(0).getAbsolutePath())) {
                for(int i = 1; i < rootFolders.size(); i++) {
                    if(info.getPath().startsWith(rootFolders.get(i).getAbsolutePath())) {
                        String internalPath = rootFolders.get(0).getAbsolutePath() + info.getPath().substring(rootFolders.get(i).getAbsolutePath().length());

                        folders.add(new File(internalPath));
                        break;
                    }
                }
            }

            folders.add(new File(info.getPath()));

            for(File downloadFolder : folders) {
                String[] files = downloadFolder.list();
                if(files != null) {
                    for(int ii = 0; ii < files.length; ii++) {
                        try {
                            String fileNameEnc = files[ii];

                            new File(downloadFolder.getAbsolutePath() + "/" + fileNameEnc).delete();

                        } catch(Exception e) {
                            if(debug) Log.e(logTag, "b\u0142\u0105d podczas usuwania pliku z paczki", e);
                        }
                    }

                    // File.delete removes only an empty folder, so any subfolder keeps the folder
                    // in place.
                    downloadFolder.delete();
                }
            }
        } catch(Exception e) {
            if(debug) Log.e(logTag, "Problem podczas usuwania paczki", e);
        }
    }



    public String getFolder() {
        return this.info.getPath();
    }

    // passes the folder to the finished tracks
    public void enableTracks()
    {
        // Exceptions from the tracks are ignored, so the download list is still refreshed
        // afterwards.
        try {
            for(int i = 0; i < tracks.size(); i++) {
                Track d = tracks.elementAt(i);

                if(d.isFinished(getFolder())) {
                    d.setFolder(getFolder());
                }
            }
        } catch (Exception e)
        {

        }

        downloadContext.refreshDownloads();
    }

    // passes the folder to the unfinished tracks
    public void disableTracks()
    {
        try {
            for(int ii = 0; ii < tracks.size(); ii++) {
                Track d = tracks.elementAt(ii);

                if(!d.isFinished(getFolder())) {

                    d.setFolder(getFolder());
                }
            }
        } catch(Exception e) {

        }

        downloadContext.refreshDownloads();
    }

    public int getState() {
        return this.state;
    }

    public void setState(int x) {
        this.state = x;
    }

    /**
     * Also stores the session's data in info; the session must not be null.
     */
    public void setSession(PlaybackData data) {
        session = data;

        info.setPlaybackItem(data.getData());
    }


    public PlaybackData getSession() {
        return session;
    }


    public byte[] getDrmKey() {
        return this.drmKey;
    }

    /**
     * Also stored as info's media definition, so getMediaDefData and getMetadata return these
     * bytes.
     */
    public void setDrmKey(byte[] key) {
        drmKey = key;

        info.setMediaDef(drmKey);
    }

    // true when both the session and the DRM key are set
    public boolean hasSession() {
        return this.getSession() != null && this.getDrmKey() != null;
    }

    /** CHECK IF THE FIRST TRACK IS FINISHED **/
    public boolean hasTracks() {
        return this.tracks != null
                && !this.tracks.isEmpty()
                && tracks.get(0).isFinished(getFolder())
                ;
    }

    public boolean isMaster()
    {
        return getStatusCode() == STATUS_COMPLETED;
    }


    /** CHECK IF THE FIRST TRACK IS A DASH TRACK **/
    public boolean isDashTrack()
    {
        return this.tracks != null && !this.tracks.isEmpty() && this.tracks.firstElement() instanceof DashTrack;
    }

    /**
     * Builds a string from getKeyBytes using the platform default charset; returns null when no
     * ContentKey is set.
     */
    public String getKeyString() {
        if(key != null)
            return new String(getKeyBytes());

        return null;
    }

    /**
     * On the first call, reads the bytes from the file named by the encoded key and caches them in
     * the ContentKey. Returns null when there is no key or no encoded key.
     */
    public byte[] getKeyBytes()
    {
        if(key != null && key.getEncodedKey() != null) {
            if(key.getKey() == null)
                key.setKey(FileStorage.readFileBytes(key.getEncodedKey()));
            return key.getKey();
        }
        return null;
    }

    public ContentKey getKey()
    {
        return key;
    }

    /** RETURNS THE NOTIFICATION OF THIS DOWNLOAD, CREATED ON FIRST USE **/
    public DownloadNotification getNotification()
    {
        // Asks the manager's callback for the package id; if the callback returns null, the next
        // call asks again.
        if(notification == null)
            notification = downloadContext.getCallback().getDownloadInfo(info.getPackageId());

        return notification;
    }

    public void setEntries(ArrayList<pl.prinodex.downloader.DownloadEntry> entries) {
        this.entries = entries;
    }


    public ArrayList<DownloadEntry> getEntries() {
        return entries;
    }


    public void setCompletionListener(ProgressListener c)
    {
        completionListener = c;
    }

    /**
     * Only the first track is switched.
     */
    public void setTrackEnabled(boolean enabled) {
        if(tracks != null && !tracks.isEmpty())
        {
            tracks.firstElement().setEnabled(enabled);
        }
    }

    public void setKey(ContentKey key)
    {
        this.key = key;
    }

    /** The media definition stored with the download (kept in the DRM key slot). */
    public byte[] getMediaDefData() {
        return info.getMediaDef();
    }

    /** The id of the downloaded medium (the package id). */
    public String getMediaId() {
        return info.getPackageId();
    }

    /**
     * Returns the same bytes as getMediaDefData.
     */
    public byte[] getMetadata() {
        return getMediaDefData();
    }

    /** Percent downloaded, 0-100. */
    public int getProgress() {
        // A completed package reports 100. Otherwise computePercent is clamped to 0..100, so a
        // fake size smaller than the downloaded bytes, which gives 130, is reported as 100.
        return isCompleted() ? 100 : Math.max(0, Math.min(100, computePercent()));
    }

    /** The folder holding the downloaded files (ends with a slash). */
    public String getStoragePath() {
        return getFolder();
    }

    /** True when every file of the package has been downloaded (status 6). */
    public boolean isCompleted() {
        return isMaster();
    }

    /**
     * Called with a byte total, not a percent.
     */
    public interface ProgressListener {
        public void onProgress(long bytes);
    }

    public static final int QUALITY_LOW = 0, QUALITY_MEDIUM = 1, QUALITY_HIGH = 2;
    public static final String VIDEO_KIND = "video",
            AUDIO_KIND = "audio";
}
