package pl.prinodex.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification of one download, as DownloadManager.Callback.getDownloadInfo hands it out: the
 * Android notification the downloader service shows while it runs in the foreground, kept up to
 * date with the package status and the percent downloaded. getProgress() gives the notification's
 * id, which is what DownloadManager passes to the service as "NotificationID".
 */
public class DownloadInfo implements DownloadNotification {

    public static final String CHANNEL_ID = "downloads";

    private final Context context;
    private final String title;
    private final int id;
    private int percent = 0;
    private int status = DownloadItem.STATUS_DOWNLOADING;

    public DownloadInfo(Context context, String title, int id) {
        this.context = context;
        this.title = title;
        this.id = id;
    }

    @Override
    public Notification getNotification() {
        Notification.Builder builder;
        // From API 26 a notification needs a channel. It is created once with low importance and
        // then reused by its id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setOngoing(status == DownloadItem.STATUS_DOWNLOADING || status == DownloadItem.STATUS_STOPPED)
                .setProgress(100, percent, false);
        return builder.build();
    }

    /** The package status changed (one of DownloadItem's STATUS_ values). */
    @Override
    public void updateProgress(int status) {
        this.status = status;
        show();
    }

    /** The notification id. */
    @Override
    public int getProgress() {
        return id;
    }

    /** The percent downloaded. */
    @Override
    public void setProgress(int percentage) {
        // An unchanged percent does not repost the notification on every progress report.
        if (percentage == percent) {
            return;
        }
        percent = percentage;
        show();
    }

    public int getPercent() {
        return percent;
    }

    public String getTitle() {
        return title;
    }

    private void show() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Posting again with the same id replaces this download's notification instead of
            // adding another.
            nm.notify(id, getNotification());
        }
    }
}
