/*
 * Static helpers that turn download manager items into grid data: the titles of finished
 * downloads, and a status for each grid item looked up by path.
 */
package pl.prinodex.cpgo.GUI.Fragments.Downloaded;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridItem;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.downloader.DownloadItem;
import pl.prinodex.downloader.MovieDownloadCache;

public class DownloadedMediaUtils {

    /**
     * Returns each item's session metadata title in list order; null or empty input gives a new
     * empty list.
     */
    public static List<String> getDownloadedPaths(List<DownloadItem> downloadedPackages) {
        if (downloadedPackages == null || downloadedPackages.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> names = new ArrayList<>();
        for (DownloadItem item : downloadedPackages) {
            names.add(item.getSession().metadata.title);
        }
        return names;
    }

    /**
     * Searches all downloads, not only finished ones; a null list or no match gives DEFAULT.
     */
    public static MediaGridItem.ItemStatus getItemStateByName(String name) {
        List<DownloadItem> packages = CpGoProcess.getInstance().getDownloadManager().getAllDownloads();

        DownloadItem packageItem = packages == null ? null : findPackageByName(packages, name);
        if (packageItem != null) {
            return getItemState(packageItem);
        }
        return MediaGridItem.ItemStatus.DEFAULT;
    }

    /**
     * Returns the first package whose path equals name ignoring case, or null if none does.
     */
    public static DownloadItem findPackageByName(List<DownloadItem> packages, String name) {
        for (DownloadItem packageItem : packages) {

            if (packageItem.getPath().equalsIgnoreCase(name)) {
                return packageItem;
            }
        }
        return null;
    }

    public static MediaGridItem.ItemStatus getItemState(DownloadItem packageItem) {
        // resolveMoviePath runs before the check. The result is INACTIVE only when the state is 1,
        // or when the app is in offline mode and the item is not a master; otherwise it is
        // DEFAULT.
        MovieDownloadCache.resolveMoviePath(packageItem);
        if (packageItem.getState() != 1 && (!CpGoProcess.getInstance().isOfflineMode() || packageItem.isMaster())) {
            return MediaGridItem.ItemStatus.DEFAULT;
        }
        return MediaGridItem.ItemStatus.INACTIVE;
    }
}
