/*
 * Restores a download item's state from local files. Subtitle files found in the item's hidden
 * movie folder become its entries, and its folder path is rewritten with the given prefix in place
 * of two fixed package-name segments. The path rewrite runs whether or not any subtitles were
 * found.
 */
package pl.prinodex.downloader.recovery;

import java.io.File;
import java.util.ArrayList;

import pl.prinodex.downloader.DownloadEntry;
import pl.prinodex.downloader.DownloadItem;
import pl.prinodex.downloader.storage.FileStorage;

public class LocalFileRecovery {

    public static void recoverLocalFiles(DownloadItem dl, String downloadDir, String folderPrefix) {
        File[] subtitles = FileStorage.listSubtitleFiles(downloadDir, dl.getPath());
        if ((subtitles != null) && (subtitles.length > 0)) {
            ArrayList<DownloadEntry> subtitleEntries = new ArrayList<>();
            for (File subtitle : subtitles) {
                String[] subInfo = subtitle.getName().split("\\.");
                // Names need more than three dot-separated parts: "x.y.pl.srt" splits into x, y,
                // pl, srt, and parts 2 and 3 are passed on. If no file qualifies, the item's
                // entries stay as they were.
                if (subInfo.length > 3) {
                    DownloadEntry e = new DownloadEntry(subInfo[2], null, subInfo[3], true);
                    e.setPath(subtitle.getAbsolutePath());
                    subtitleEntries.add(e);
                    // The item's entry list becomes the accepted subtitles.
                    dl.setEntries(subtitleEntries);
                }

            }
        }
        dl.setFolderPath(dl.getFolder().replace("pl.redefine.ipla", folderPrefix).replace("pl.prinodex.cpgo", folderPrefix));
    }
}
