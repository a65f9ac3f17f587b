package pl.prinodex.cpgo.Downloader;

import android.content.Context;

import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.downloader.DownloadInfo;

/**
 * The app's notification for a download: the downloader's DownloadInfo titled with the medium's
 * title (the app name when the media definition could not be read).
 */
public class DownloadNotification extends DownloadInfo {

    private static final int ID_BASE = 0x4400;

    public DownloadNotification(Context context, MediaDef def) {
        // The notification id is 0x4400 plus the low 12 bits of the title's hash, so it lies in
        // 0x4400..0x53FF and different titles can share an id. Without a title the id is 0x4400.
        super(context, def != null && def.getTitle() != null ? def.getTitle() : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
                ID_BASE + (def != null && def.getTitle() != null ? (def.getTitle().hashCode() & 0xfff) : 0));
    }
}
