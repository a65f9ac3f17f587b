/*
 * Keeps the list of downloaded movies for a download manager that is held in a static field, and
 * checks that list against the disk. loadDownloads builds a map keyed by item path. It reads
 * either the DownloadStore records or, when a main file exists in the save directory, the
 * byte-inverted markup in that file, which it splits into package fragments for DownloadItem to
 * parse. Each item goes through addDownload, which sets its session, DRM key, license callback and
 * subtitle paths, and then through validateDownloads, which keeps only items whose folders and
 * files can still be found. saveAll writes item infos back to DownloadStore and deletes the main
 * file. saveMedia downloads cover images and remote entries into each movie's hidden folder. A
 * constructor must run before any static method is called, because they all read the shared
 * settings field.
 */
package pl.prinodex.downloader;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.adapter.advert.SubtitleTrack2;
import pl.prinodex.advert.response.PlaybackItemParser;
import pl.prinodex.downloader.cache.DownloadStore;
import pl.prinodex.downloader.storage.DiskSpaceMonitor;
import pl.prinodex.downloader.storage.DownloaderConstants;
import pl.prinodex.downloader.storage.FileStorage;
import pl.prinodex.downloader.storage.LicenseManager;
import pl.prinodex.license.BaseLicense;

/**
 * Instances share one static settings reference, so creating a second instance redirects the
 * static helpers of every instance to the newest manager.
 */
public class MovieDownloadCache {

    /**
     * Gates almost all logging in this class, but not the failure log in loadDownloads' catch.
     */
    private static boolean debugEnabled = true;
    private static String logTag = "j";
    /**
     * Written into the version attribute by createFirstFile and compared, as a single character,
     * by checkFormatVersion.
     */
    private static int formatVersion = 1;

    /**
     * Appended directly to the save directory with no separator added, so the directory string is
     * expected to end with one, for example "/d/app/" giving "/d/app/.downloadMainFile".
     */
    public static final String mainFileName = ".downloadMainFile";
    /**
     * This suffix and the two below name the per-movie side files that readDecodedFile opens as
     * ".movie<folder>/.<folder><suffix>".
     */
    private static final String metadataSuffix = ".md";
    private static final String linkSuffix = ".l";
    private static final String infoSuffix = ".pi";
    /**
     * Static and overwritten by each constructor call; every static method here dereferences it
     * without a null check.
     */
    private static DownloadManager settings;

    /**
     * Only stores the manager; no disk access happens until one of the load or save methods is
     * called.
     */
    public MovieDownloadCache(DownloadManager settings_) {
        if (debugEnabled) {
            Log.d(logTag, "CREATIONNN");
        }

        settings = settings_;
    }

    /**
     * For each storage root, rebuilds the save directory under that root. It creates the directory
     * if it is missing; otherwise it deletes the entries inside it. The method does nothing unless
     * the manager reports the download directory as ready, and it stops at the first root for
     * which the save directory is null.
     */
    public static void clearTemporaryFiles() {
        if (settings.isDownloadDirReady()) {
            String globalFolder;
            File oldSaveDirectory;
            String saveDirectory;
            List<File> externalRoots = settings.getStorageRoots();
            for(int x = 0; x < externalRoots.size(); x++){
                globalFolder = externalRoots.get(x).toString();
                if ((saveDirectory = settings.getSaveDirectory()) == null)
                {
                    return;
                }
                // The save directory is rebuilt relative to each root by cutting off as many
                // leading characters as the first root's path has. For example, root
                // "/storage/emulated/0" is 19 characters, so a save directory of
                // "/storage/emulated/0/app/" becomes "/app/", and that is appended to the root.
                int ss = externalRoots.get(0).getAbsolutePath().length();
                // The save directory must be at least as long as the first root's path. A shorter
                // one makes substring throw, and because this step is outside the try, that
                // exception leaves the method.
                saveDirectory = saveDirectory.substring(ss);
                globalFolder += saveDirectory;

                oldSaveDirectory = new File(globalFolder);

                // A freshly created folder is left empty, and nothing is deleted under that root.
                if (!oldSaveDirectory.exists()) {
                    oldSaveDirectory.mkdirs();
                } else {
                    try {
                        // A failure here, such as a null listing, is caught by the outer catch and
                        // ends cleanup for this root only. The loop then moves on to the next
                        // root.
                        File oldSaveDirectoryFiles[] = oldSaveDirectory.listFiles();
                        for (int y = 0; y < oldSaveDirectoryFiles.length; y++) {
                            try {
                                // Only files directly inside a subdirectory are removed.
                                // File.delete fails on a non-empty directory, so a subdirectory
                                // that holds further directories survives the delete below.
                                if (oldSaveDirectoryFiles[y].isDirectory()) {
                                    File filesInside[] = oldSaveDirectoryFiles[y].listFiles();
                                    for (int z = 0; z < filesInside.length; z++) {
                                        filesInside[z].delete();
                                    }
                                }
                                if (!oldSaveDirectoryFiles[y].getPath().equals("BACKUP")) {
                                    oldSaveDirectoryFiles[y].delete();
                                }
                            } catch (Exception e) {

                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Returns null when the save directory is unknown, when reading fails, or when a new main file
     * cannot be written. Otherwise it returns a map that has already been passed through
     * validateDownloads. It is synchronized on the instance, which also serializes it with
     * saveMedia and saveAll.
     */
    public synchronized ConcurrentHashMap<String, DownloadItem> loadDownloads() {

        ConcurrentHashMap<String, DownloadItem> result = new ConcurrentHashMap<String, DownloadItem>();
        settings.incrementTaskCount();
        try {
            String dir = settings.getSaveDirectory();
            if (debugEnabled) {
                Log.d(logTag, "saveDir " + dir);
            }
            if (dir == null) {
                settings.decrementTaskCount();
                return null;
            }
            // The presence of the main file chooses the source. After saveAll deletes this file,
            // later loads take the DownloadStore branch.
            File f = new File(dir + mainFileName);
            if (!f.exists()) {

                // Store records are wrapped in DownloadItem and added with needUpdate false, so
                // loadPlaylist is not called for them.
                List<pl.prinodex.downloader.cache.DownloadItem> media_items = DownloadStore.getInstance(settings.getContext()).getAll();
                if (media_items != null && media_items.size() > 0) {
                    for (pl.prinodex.downloader.cache.DownloadItem item : media_items) {
                        DownloadItem i = new DownloadItem(settings, item);
                        addDownload(i, result, false);
                    }
                }

                result = validateDownloads(result);
                settings.decrementTaskCount();
                return result;
            }

            FileInputStream is = null;
            try {
                is = new FileInputStream(f);
                // The buffer is sized from available() and filled by a single read call. Its
                // contents are treated as the whole file.
                int available = is.available();
                if (debugEnabled) {
                    Log.d(logTag, "IS available " + available);
                    Log.d(logTag, "length " + f.length());
                }
                // An empty file is initialised with an empty downloads element. Validating the
                // still-empty map then returns an empty map rather than null.
                if (available == 0 && f.length() <= 0) {
                    if (debugEnabled) {
                        Log.d(logTag, "FILE NEW " + available);
                    }
                    if (createFirstFile(f))
                        result = validateDownloads(result);
                    else
                        result = null;

                    settings.decrementTaskCount();
                    return result;
                }
                byte[] buffer = new byte[available]; //BUFFER SIZE
                is.read(buffer, 0, available);
                // The same FileStorage.invertBytes call is applied to bytes written by
                // createFirstFile and saveExtraFile, and here to bytes read back.
                buffer = FileStorage.invertBytes(buffer);
                String fileContent = new String(buffer);
                // The closing-tag test only decides which message is logged. Parsing continues in
                // both cases.
                if (fileContent.endsWith(DownloaderConstants.tagOpen + DownloaderConstants.tagSlash + DownloaderConstants.StoragePaths.downloadsPath + DownloaderConstants.tagClose)) {
                    if (debugEnabled) {
                        Log.d(logTag, "FILE OK " + available);
                    }
                } else {
                    if (debugEnabled) {
                        Log.e(logTag, "BŁĄD PLIKU ŚCIĄGANIA!!!!!!!!!!!!!!!!!!!!");
                    }
                }

                if (debugEnabled) {
                    Log.d(logTag, "Przeczytano: " + fileContent);
                }

                checkFormatVersion(fileContent);

                // Each fragment runs from a package opening tag to the end of the matching closing
                // text plus one more character. For example, with a start at 40, a closing match
                // at 90 and a closing-text length of 9, the substring is substring(40, 100).
                String packageStart = DownloaderConstants.tagOpen + DownloaderConstants.StoragePaths.packagePath;
                String packageEnd = DownloaderConstants.tagOpen + DownloaderConstants.tagSlash + DownloaderConstants.StoragePaths.packagePath;
                List<String> packageStrings = new ArrayList<String>();
                int startIndex = 0;
                int index = -1;
                int endIndex = -1;
                // The next search starts at the previous closing match. A start tag without a
                // closing match ends the scan, so later packages are not read.
                while ((index = fileContent.indexOf(packageStart, startIndex)) != -1) {
                    if ((endIndex = fileContent.indexOf(packageEnd, index)) != -1) {
                        try {
                            // If the extra character goes past the end of the content, substring
                            // throws. That fragment is logged and skipped, and the scan still goes
                            // on.
                            packageStrings.add(fileContent.substring(index, endIndex + packageEnd.length() + 1));

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (debugEnabled) {
                                Log.d(logTag, "Błąd podczas próby dodania jednej z paczek");
                            }
                        }
                    } else {
                        break;
                    }
                    startIndex = endIndex;
                }
                if (debugEnabled) {
                    Log.d(logTag, "znaleziono " + packageStrings.size() + " paczek");
                }
                for (int i = 0; i < packageStrings.size(); i++) {

                    // Each fragment gets a fresh item that carries the callback's login. Fragments
                    // that parseManifest rejects are dropped, and accepted ones are added with
                    // needUpdate true, so their ".l" file is sent to LicenseManager.
                    DownloadItem item = new DownloadItem(settings, settings.getCallback().getLogin());
                    boolean parsed = item.parseManifest(packageStrings.get(i));
                    if (parsed) addDownload(item, result, true);
                }
                result = validateDownloads(result);
                settings.decrementTaskCount();
                return result;
            } catch (Exception e) {
                // Any parsing or reading error makes the whole load return null rather than a
                // partial map. The finally block still closes the stream.
                Log.e(logTag, "failed", e);
                settings.decrementTaskCount();
                return null;
            } finally {
                if (is != null)
                    is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        settings.decrementTaskCount();
        return null;
    }

    /**
     * Returns the decoded bytes of the ".md" side file, or null when it is missing or unreadable.
     */
    private byte[] loadMetadata(String globalFolder, String folder) {
        return readDecodedFile(globalFolder, folder, metadataSuffix);
    }

    /**
     * The decoded ".pi" text is URI-decoded before parsing. If the file is missing, new
     * String(null) throws, the exception is caught, and null is returned.
     */
    private PlaybackData loadInfo(String globalFolder, String folder) {
        byte[] response = readDecodedFile(globalFolder, folder, infoSuffix);
        PlaybackData result = null;
        try {
            result = PlaybackItemParser.parseString(Uri.decode(new String(response)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the side-file path from the folder name. For example, globalFolder "/d/", folder "42"
     * and suffix ".md" give "/d/.movie42/.42.md". It returns null if the file does not exist or
     * cannot be read.
     */
    private byte[] readDecodedFile(String globalFolder, String folder, String suffix) {
        String url = globalFolder + ".movie" + folder + "/." + folder + suffix;
        File f = new File(url);
        byte[] result = null;
        if (f.exists()) {
            try {
                FileInputStream is = new FileInputStream(f);
                int available = is.available();
                if (debugEnabled) {
                    Log.d(logTag, "IS available " + available);
                    Log.d(logTag, "length " + f.length());
                }
                byte[] buffer = new byte[available]; //BUFFER SIZE

                is.read(buffer, 0, available);
                is.close();
                result = FileStorage.invertBytes(buffer);
            } catch (Exception e) {
                if (debugEnabled)
                    Log.e(logTag, "loadFile " + url, e);
            }
        }
        return result;
    }

    /**
     * Sends the decoded ".l" text with the item's session to LicenseManager.requestLicense. Every
     * failure, including a missing file, ends in null.
     */
    private BaseLicense loadPlaylist(String globalFolder, DownloadItem item) {
        String licenseManifest = null;
        byte[] response = readDecodedFile(globalFolder, item.getPath(), linkSuffix);
        if (response != null) {
            licenseManifest = new String(response);
            BaseLicense license = null;
            try {
                license = LicenseManager.requestLicense(settings.getCallback(), settings.getContext(), item.getSession(), licenseManifest);
                return license;
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Fills an item from embedded data first and from side files second, registers a license
     * check, rewrites remote subtitle titles to local paths, and stores the item under its path.
     */
    private void addDownload(final DownloadItem item, ConcurrentHashMap<String, DownloadItem> result, boolean needUpdate) {
        String dir = settings.getSaveDirectory();

        // Playback bytes embedded in the item info take priority over the ".pi" file. If those
        // bytes fail to parse, the session is left as it was.
        if(item.getInfo().getPlaybackItem() != null) {
            try {
                item.setSession(PlaybackItemParser.parseString(new String(item.getInfo().getPlaybackItem())));
            } catch (IOException e) {

            }
        }else
            item.setSession(loadInfo(dir, item.getPath()));

        // The same priority applies to the DRM key: media definition bytes first, then the ".md"
        // file.
        if(item.getInfo().getMediaDef()!=null)
            item.setDrmKey(item.getInfo().getMediaDef());
        else
            item.setDrmKey(loadMetadata(dir, item.getPath()));

        if (needUpdate) {
            loadPlaylist(dir, item);
        }

        // When the manager has a config, it is passed to the longer checkLicense overload. Both
        // overloads send valid and invalid licenses alike to setProgressCallback.
        if (settings.getConfig()!=null) {
            LicenseManager.checkLicense(settings.getCallback(), settings.getContext(), item.getSession(), true, settings.getConfig(), null, new LicenseManager.LicenseCallback() {
                @Override
                public void onValidLicense(BaseLicense key) {
                    item.setProgressCallback(key);
                }

                @Override
                public void onInvalidLicense(BaseLicense license) {
                    item.setProgressCallback(license);
                }

                @Override
                public void onError(Exception e) {
                    if(e != null)
                        e.printStackTrace();
                }
            });
        } else {
            LicenseManager.checkLicense(settings.getCallback(), settings.getContext(), item.getSession(), true, new LicenseManager.LicenseCallback() {
                @Override
                public void onValidLicense(BaseLicense key) {
                    item.setProgressCallback(key);
                }
                @Override
                public void onInvalidLicense(BaseLicense license) {
                    item.setProgressCallback(license);
                }
                @Override
                public void onError(Exception e) {
                    if(e != null)
                        e.printStackTrace();
                }
            });
        }

        // Remote subtitle titles with a known extension are replaced by their local path. For
        // example, dir "/d", path "42", language "pl" and extension "srt" give
        // "/d/.movie42/.42.pl.srt".
        if (item.getSession().getSubtitles() != null) {
            for (int i = 0; i < item.getSession().getSubtitles().size(); i++) {

                SubtitleTrack2 subtitle = item.getSession().getSubtitles().get(i);

                if (subtitle.title != null && subtitle.title.startsWith("http")) {
                    if (subtitle.getExtension() != null) {
                        String name = dir + "/.movie" + item.getPath() + "/." + item.getPath() + "." + subtitle.language + "." + subtitle.getExtension();
                        item.getSession().getSubtitles().get(i).title = name;
                    }
                }
            }
        }
        // A later item with the same path replaces the earlier one in the map.
        result.put(item.getPath(), item);
    }

    /**
     * Writes an XML declaration and an empty downloads element carrying the version attribute,
     * encoded with invertBytes. It returns false if any step of the write fails. If createNewFile
     * returns false, only a message is logged, and the write is still attempted.
     */
    private boolean createFirstFile(File file) throws IOException {
        if (!file.createNewFile() && debugEnabled) {
            Log.d(logTag, "Nie utworzono");
        }
        StringBuffer mainFileContent = new StringBuffer();
        mainFileContent.append(DownloaderConstants.xmlDeclaration);
        mainFileContent.append("\n");
        mainFileContent.append(DownloaderConstants.tagOpen);
        mainFileContent.append(DownloaderConstants.StoragePaths.downloadsPath);
        mainFileContent.append(DownloaderConstants.space);
        mainFileContent.append(DownloaderConstants.ItemColumns.versionColumn);
        mainFileContent.append(DownloaderConstants.attrEquals);
        mainFileContent.append(DownloaderConstants.quote);
        mainFileContent.append(formatVersion);
        mainFileContent.append(DownloaderConstants.quote);
        mainFileContent.append(DownloaderConstants.tagClose);
        mainFileContent.append(DownloaderConstants.tagOpen);
        mainFileContent.append(DownloaderConstants.tagSlash);
        mainFileContent.append(DownloaderConstants.StoragePaths.downloadsPath);
        mainFileContent.append(DownloaderConstants.tagClose);
        FileOutputStream os = null;
        boolean result = true;
        try {
            os = new FileOutputStream(file);
            byte[] encoded = FileStorage.invertBytes(mainFileContent.toString().getBytes());
            // The disk-space check runs before writing, so a failure there leaves the file empty.
            // The caller then gets false.
            DiskSpaceMonitor.getInstance().checkSpace(encoded.length, false);
            os.write(encoded);
            if (debugEnabled) {
                Log.d(logTag, "zapisano : " + mainFileContent.toString());
            }
        } catch (Exception e) {
            result = false;
            if (debugEnabled) {
                Log.e(logTag, "createFirstFile::error przy próbie zapisania podstawowywch danych", e);
            }
        } finally {
            if (os != null)
                os.close();
        }
        return result;
    }

    /**
     * Replaces the file if it exists, or creates missing parent directories if it does not. Errors
     * are only logged.
     */
    private void saveExtraFile(String filename, byte[] extraData) {
        try {
            File f = new File(filename);
            if (f.exists())
                f.delete();
            else
                f.getParentFile().mkdirs();
            FileOutputStream os = new FileOutputStream(f);
            // invertBytes receives a copy, so whatever it does to its argument does not touch the
            // caller's extraData.
            byte[] extraDataCopy = new byte[extraData.length];
            System.arraycopy(extraData, 0, extraDataCopy, 0, extraData.length);
            os.write(FileStorage.invertBytes(extraDataCopy));
            os.flush();
            os.close();

        } catch (Exception e) {
            if (debugEnabled)
                Log.e(logTag, "saveAll::error saving extra data", e);
        } finally {
            System.gc();
        }
    }

    /**
     * Fetches the files for each item but does not touch DownloadStore. It returns false if the
     * directory is not ready, the save directory is null, or an exception escapes the loop.
     */
    public synchronized boolean saveMedia(ConcurrentHashMap<String, DownloadItem> items) {
        if (!settings.isDownloadDirReady())
            return false;
        String globalFolder = settings.getSaveDirectory();
        if (globalFolder == null) return false;
        // An empty map triggers clearTemporaryFiles on every root. The method then returns true.
        if (items.size() == 0) clearTemporaryFiles();

        try {
            settings.incrementTaskCount();
            try {
                if (items.size() > 0) {

                    Set<String> keys = items.keySet();

                    for (String key : keys) {
                        DownloadItem item = items.get(key);
                        if (item != null)
                            if (item.hasSession()) {
                                // An error on one item is logged, and the loop goes on to the next
                                // key.
                                try {
                                    if (item.getContentId() != null) {
                                        String cover_picture_url = item.getContentId();
                                        // getContentId is used as the cover URL. The image is
                                        // saved once, for example to "/d/.movie42/.img42", and is
                                        // not fetched again while that file exists.
                                        String cover_picture_name = globalFolder + "/.movie" + item.getPath() + "/.img" + item.getPath();
                                        File cover_picture_file = new File(cover_picture_name);
                                        if(!cover_picture_file.exists()){
                                            FileDownloader.download(cover_picture_url, cover_picture_file);
                                        }
                                    }
                                    if (item.getEntries() != null) {
                                        for (int i = 0; i < item.getEntries().size(); i++) {
                                            DownloadEntry entry = item.getEntries().get(i);
                                            if (entry.getUrl() != null)
                                                if (entry.getUrl().startsWith("http")) {
                                                    // A null path marks an entry that has not been
                                                    // fetched yet, so repeated saves download each entry
                                                    // at most once. For example, id "en" and type "vtt"
                                                    // give "/d/.movie42/.42.en.vtt".
                                                    if(entry.getPath() == null) {
                                                        String localName = globalFolder + "/.movie" + item.getPath() + "/." + item.getPath() + "." + entry.getId() + "." + entry.getType();
                                                        File target = new File(localName);
                                                        FileDownloader.download(entry.getUrl(), target);
                                                        entry.setPath(localName);
                                                        // The subtitle whose extension matches this
                                                        // entry's type and whose language is the entry's
                                                        // id is pointed at the newly downloaded file.
                                                        if (item.getSession().getSubtitles() != null) {
                                                            for (int x = 0; x < item.getSession().getSubtitles().size(); x++) {
                                                                String type = item.getSession().getSubtitles().get(x).getExtension();
                                                                if (type != null) {
                                                                    if (type.equalsIgnoreCase(entry.getType()) && TextUtils.equals(entry.getId(), item.getSession().getSubtitles().get(x).language)) {
                                                                        item.getSession().getSubtitles().get(x).title = localName;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                        }
                                    }

                                } catch (Exception e) {
                                    if (debugEnabled) {
                                        Log.e(logTag, "save subtitles ", e);
                                    }
                                }
                            } else {
                                // Items without a session are not kept on disk; their files are
                                // deleted instead.
                                item.deleteFiles();
                                continue;
                            }
                    }
                }
                settings.decrementTaskCount();
            } catch (Exception e) {
                if (debugEnabled) {
                    Log.e(logTag, "saveAll::error saving extra data", e);
                }
                settings.decrementTaskCount();
                return false;
            } finally {
                System.gc();
            }
        } catch (Exception e) {
            if (debugEnabled) {
                Log.d(logTag, "saveAll error ", e);
            }

            settings.decrementTaskCount();
            System.gc();
            return false;
        }
        return true;
    }

    /**
     * Persists item infos through saveDownloadList and then deletes the main file, so the next
     * loadDownloads reads from DownloadStore. It returns false if the directory is not ready or
     * writing throws.
     */
    public synchronized boolean saveAll(ConcurrentHashMap<String, DownloadItem> items, boolean sync) {
        if (!settings.isDownloadDirReady())
            return false;
        String globalFolder = settings.getSaveDirectory();
        if (globalFolder == null) return false;
        // With an empty map, temporary files are cleared and the store is still emptied by
        // saveDownloadList.
        if (items.size() == 0) clearTemporaryFiles();


        try {
            settings.incrementTaskCount();
            try {
                //save downloads
                if (sync) {
                    if (debugEnabled) {
                        Log.d(logTag, "saveAll synchronization start");
                    }
                    // The map's monitor only blocks other code that also synchronizes on this map.
                    // ConcurrentHashMap's own operations do not wait for it.
                    synchronized (items) {
                        saveDownloadList(items);
                    }
                } else {
                    saveDownloadList(items);
                }
                if (debugEnabled) {
                    Log.d(logTag, "saveAll synchronization end");
                }
                // The main file is deleted only after the store has been written. If that write
                // throws, the main file stays as the source for the next load.
                File main = new File(globalFolder + mainFileName);
                if (main.exists())
                    main.delete();
                settings.decrementTaskCount();
            } catch (Exception e) {
                if (debugEnabled) {
                    Log.e(logTag, "saveAll::error przy próbie zapisania podstawowywch danych", e);
                }
                settings.decrementTaskCount();
                return false;
            } finally {
                System.gc();
            }
        } catch (Exception e) {
            if (debugEnabled) {
                Log.d(logTag, "saveAll error ", e);
            }
            settings.decrementTaskCount();
            System.gc();
            return false;
        }
        return true;
    }

    /**
     * Empties the store first and then saves the info of each item that has a session. If a save
     * throws midway, the store is left holding only the items written so far.
     */
    private void saveDownloadList(ConcurrentHashMap<String, DownloadItem> items) throws IOException {
        DownloadStore.getInstance(settings.getContext()).clear();
        if (items.size() > 0) {
            Set<String> keys = items.keySet();
            for (String key : keys) {
                // A key removed between keySet and get gives null and is skipped.
                DownloadItem item = items.get(key);
                if (item != null) {
                    if (item.hasSession())
                        DownloadStore.getInstance(settings.getContext()).save(item.getInfo());
                }
            }
        }
    }

    /**
     * Looks for the movie folder under the storage roots after the first, using the part of the
     * folder path that starts at the save directory's root-relative tail. For example, with roots
     * "/r0" and "/r1", save dir "/r0/app/" and folder "/r9/app/42", it tries "/r1/app/42".
     */
    public static String resolveMoviePath(DownloadItem item) {
        String movie_folder = item.getFolder();
        String save_dir = settings.getSaveDirectory();
        List<File> externals = settings.getStorageRoots();

        String externalSave = save_dir.substring(externals.get(0).getAbsolutePath().length());
        int index = movie_folder.indexOf(externalSave);

        if (index == -1) {
            // A folder that does not contain the save directory's tail cannot be relocated, so the
            // item's state is left unchanged.
            return null;
        }

        for (int i = 1; i < externals.size(); i++) {
            String file_path = externals.get(i).getAbsolutePath() + movie_folder.substring(index);
            if (new File(file_path).exists()) {
                // State 2 marks an item found under another root, and that root's path is
                // returned.
                item.setState(2);
                return file_path;
            }
        }

        // In the example above, the prefix "/r9" differs from "/r0", so the item is marked state 1
        // and null is returned.
        if (!movie_folder.substring(0, index).equals(externals.get(0).getAbsolutePath())) {
            item.setState(1);
        }

        return null;
    }

    /**
     * Returns a new map holding only the items that pass the checks. The input is returned as is
     * when the download directory is not ready. Items with a null folder are always dropped.
     */
    public static ConcurrentHashMap<String, DownloadItem> validateDownloads(ConcurrentHashMap<String, DownloadItem> input) {
        if (!settings.isDownloadDirReady())
            return input;
        ConcurrentHashMap<String, DownloadItem> vResult = new ConcurrentHashMap<String, DownloadItem>();
        if (debugEnabled) {
            Log.d(logTag, String.valueOf(input.size()));
        }
        Set<String> keys = input.keySet();
        boolean validated = true;
        for (String key : keys) {
            validated = true;
            String movie_folder = input.get(key).getFolder();
            if (movie_folder == null) continue;
            File moviePath = new File(movie_folder);
            // A missing folder gets a second chance under another storage root. This call can also
            // set the item's state to 1 or 2.
            if (moviePath.exists() == false) {
                String resolvedFolder = resolveMoviePath(input.get(key));
                if (resolvedFolder != null) {
                    moviePath = new File(resolvedFolder);
                }
            }
            if (moviePath.exists()) {
                if (debugEnabled) {
                    Log.d(logTag, "DMDF: Folder " + movie_folder + " istnieje!");
                }
                String movieStrPath = input.get(key).getFolderPath();
                File moviefile = new File(movieStrPath);
                if (moviefile.exists()) {
                    if (debugEnabled) {
                        Log.d(logTag, "DMDF: Plik " + movieStrPath + " istnieje!");
                    }
                } else {
                    // When the movie file is missing, the item is kept only if it is a DASH track.
                    validated = input.get(key).isDashTrack();
                    if (debugEnabled) {
                        Log.d(logTag, "DMDF: Usunieto: " + moviePath);
                    }
                }
                if (validated) {
                    DownloadItem movieItem = input.get(key);
                    // For status 6, every track with zero downloaded bytes is pointed at the
                    // movie's directory and checked again. The item is dropped if any track still
                    // reads zero bytes.
                    if (movieItem.getStatusCode() == 6) {
                        if (movieItem.getTracks() != null) {
                            for (int i = 0; i < movieItem.getTracks().size(); i++) {
                                Track track = movieItem.getTracks().get(i);
                                if (track.getDownloadedBytes() == 0) {
                                    // The folder prefix includes the trailing slash. For example,
                                    // "/d/.movie42/v.mp4" gives "/d/.movie42/". A slash only at
                                    // position 0 is treated as no folder, and the item is dropped.
                                    if (movieStrPath != null) {
                                        if (movieStrPath.lastIndexOf("/") > 0) {
                                            track.prepareFile(movieStrPath.substring(0, movieStrPath.lastIndexOf("/") + 1));
                                            if (track.getDownloadedBytes() != 0) {
                                                continue;
                                            }
                                        }
                                    }
                                    validated = false;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (validated) {
                    // Every item kept in this branch ends with state 0, including one that
                    // resolveMoviePath had marked 2.
                    input.get(key).setState(0);
                    vResult.put(key, input.get(key));
                }
            } else {
                if (debugEnabled) {
                    Log.d(logTag, "DMDF: Brak folderu " + movie_folder);
                }
                if (debugEnabled) {
                    Log.d(logTag, "DMDF: Usunieto: " + key);
                }
                DownloadItem item = input.get(key);
                // Without a folder, only items in state 1 are kept. resolveMoviePath sets that
                // state when the recorded folder sits under a root other than the first.
                if(item.getState() == 1)
                    vResult.put(key, item);
            }
        }
        return vResult;
    }

    /**
     * Builds a diagnostic string about file f together with the detected card paths and their free
     * space. Card mount points are taken from /proc/mounts and vold.fstab, cross-checked, and
     * de-duplicated.
     */
    private String describeStorage(File f) {
        ConcurrentHashMap<String, File> sdCards = new ConcurrentHashMap<String, File>(10);
        List<String> possibleCandidates = new ArrayList<String>(10);
        List<String> possibleCandidates2 = new ArrayList<String>(10);

        possibleCandidates.add("/mnt/sdcard");
        possibleCandidates2.add("/mnt/sdcard");

        try {
            File mounts = new File("/proc/mounts");
            if (mounts.exists()) {
                Scanner scanner = new Scanner(mounts);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    // The second field of a vold block-device line is its mount point.
                    if (line.startsWith("/dev/block/vold/")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[1];
                        if (!element.equals("/mnt/sdcard"))
                            possibleCandidates.add(element);
                    }
                }
                scanner.close();
            }

        } catch (Exception e) {
            //do nothing
        }

        try {
            File vold = new File("/system/etc/vold.fstab");
            if (vold.exists()) {
                Scanner scanner = new Scanner(vold);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("dev_mount")) {
                        String[] lineElements = line.split(" ");
                        // The third field of a dev_mount line is the mount point, cut at the first
                        // colon.
                        String element = lineElements[2];

                        if (element.contains(":")) {
                            element = element.substring(0, element.indexOf(":"));
                        }

                        if (!element.equals("/mnt/sdcard"))
                            possibleCandidates2.add(element);
                    }
                }
                scanner.close();
            }
        } catch (Exception e) {
            //do nothing
        }


        // Keeps only mount points listed in both sources. "/mnt/sdcard" is seeded into both lists,
        // so it always survives. After a removal, i-- makes the element that moved into slot i get
        // checked. For example, in [a, b, c], removing b checks c next.
        for (int i = 0; i < possibleCandidates.size(); i++) {
            if (!possibleCandidates2.contains(possibleCandidates.get(i))) {
                possibleCandidates.remove(i);
                i--;
            }
        }

        possibleCandidates2.clear();

        List<String> hashList = new ArrayList<String>(10);

        for (String poss : possibleCandidates) {
            File fCard = new File(poss);
            if (!fCard.exists()) continue;
            if (!fCard.isDirectory()) continue;
            if (!fCard.canWrite()) continue;
            File[] files = null;
            files = fCard.listFiles();
            // The fingerprint lists each entry's name hash and size. Two mount points showing the
            // same contents give equal strings and are counted once.
            String rawHash = "[";

            if (files != null) {
                for (File file : files) {
                    rawHash += file.getName().hashCode() + ":" + file.length() + ", ";
                }
            }

            rawHash += "]";
            if (!hashList.contains(rawHash)) {

                String name = "sdCard_" + sdCards.size();

                // The first unique card is named "sdCard" and the second "externalSdCard"; later
                // ones are numbered by the current map size, so the third is "sdCard_2".
                if (sdCards.size() == 0) name = "sdCard";
                else if (sdCards.size() == 1) name = "externalSdCard";

                hashList.add(rawHash);
                sdCards.put(name, fCard);

            }
        }

        possibleCandidates.clear();

        // If no candidate passed, the platform's primary external storage directory stands in as
        // "sdCard".
        if (sdCards.isEmpty())
            sdCards.put("sdCard", Environment.getExternalStorageDirectory());

        String sdCardPath = null;

        if (sdCards.get("sdCard") != null) {
            try {
                sdCardPath = sdCards.get("sdCard").getCanonicalPath();
            } catch (IOException eio) {
                sdCardPath = sdCards.get("sdCard").getAbsolutePath();
            }
        }

        String externalSdCardPath = null;

        if (sdCards.get("externalSdCard") != null) {
            try {
                externalSdCardPath = sdCards.get("externalSdCard").getCanonicalPath();
            } catch (IOException eio) {
                externalSdCardPath = sdCards.get("externalSdCard").getAbsolutePath();
            }
        }

        StatFs sfInternal = null;
        if (sdCardPath != null) {
            sfInternal = new StatFs(sdCardPath);
        }

        StatFs sfExternal = null;

        if (externalSdCardPath != null) {
            sfExternal = new StatFs(externalSdCardPath);
        }

        // Free space is the count of available blocks times the block size, formatted for display.
        // It is shown as an empty string when there is no StatFs or no context.
        String info = f.getAbsolutePath() + " exists? " + f.exists() + " readable? " + f.canRead() + " writeable? " + f.canWrite() + " bytes " + f.length() + " sd " + sdCardPath + " free " + (sfInternal != null && settings.getContext() != null ? Formatter.formatFileSize(settings.getContext(), sfInternal.getAvailableBlocks() * sfInternal.getBlockSize()) : "") + " external sd " + externalSdCardPath + " free " + (sfExternal != null && settings.getContext() != null ? Formatter.formatFileSize(settings.getContext(), sfExternal.getAvailableBlocks() * sfExternal.getBlockSize()) : "");
        return info;
    }

    /**
     * Runs saveMedia on a one-entry map keyed by the item's path. Only that item's files are
     * fetched; its DownloadStore record is left as it was.
     */
    public void saveDownload(DownloadItem item) {
        final ConcurrentHashMap<String, DownloadItem> items = new ConcurrentHashMap<String, DownloadItem>();
        items.put(item.getPath(), item);
        saveMedia(items);
    }

    /**
     * The offset goes past the downloads name, the space, the version column name, the equals sign
     * and the opening quote, landing on the first character of the value. Only that one character
     * is compared, and false is returned when it equals formatVersion. For example, content
     * written by createFirstFile with version 1 gives "1" and returns false.
     */
    private boolean checkFormatVersion(String buffer) {
        int formatOffset = buffer.indexOf(DownloaderConstants.StoragePaths.downloadsPath) +
                DownloaderConstants.StoragePaths.downloadsPath.length() +
                DownloaderConstants.space.length() +
                DownloaderConstants.ItemColumns.versionColumn.length() +
                DownloaderConstants.attrEquals.length() +
                1;//STRING ZACZYNA SIĘ OD CUDZYSŁOWIA
        String ver = buffer.substring(formatOffset, formatOffset + 1);
        if (ver.equals(String.valueOf(formatVersion)))
            return false;
        return true;
    }
}
