package com.obteria.media;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A thread that makes a pass every 100 ms until owner.stopped is set. Each pass holds QUEUE_LOCK
 * and, while fewer than maxConcurrent downloads run, walks the owner's per-media queues. For each
 * media id it takes the entry at that id's completed-count index, and it acts only when the entry
 * is not in state 1 and no item is active for the id. Acting means building a job from the entry,
 * recording the job as active and removing the entry from the queue. The job is then handed to the
 * id's download thread, which is started if it is not running.
 */
class PlaylistDispatcher extends Thread {
    final DownloadManager owner;

    PlaylistDispatcher(DownloadManager downloadManager) {
        this.owner = downloadManager;
    }

    @Override
    public void run() {
        while (!this.owner.stopped) {
            synchronized (DownloadManager.QUEUE_LOCK) {
                if (this.owner.getDownloadCount() < DownloadManager.maxConcurrent) {
                    Iterator<Map.Entry<String, ArrayList<MediaEntry>>> queues = this.owner.queues.entrySet().iterator();
                    while (true) {
                        if (!queues.hasNext()) {
                            break;
                        }
                        Map.Entry<String, ArrayList<MediaEntry>> entry = queues.next();
                        ArrayList<MediaEntry> queue = entry.getValue();
                        String mediaId = entry.getKey();
                        MediaEntry closing = (MediaEntry) this.owner.activeItems.get(mediaId);
                        if (queue == null || queue.size() <= 0) {
                            // Removing through the iterator avoids ConcurrentModificationException
                            // during the scan.
                            queues.remove();
                        } else {
                            // Every queued id needs a completedCounts entry, or unboxing the
                            // missing value throws NullPointerException.
                            int downloadIndex = ((Integer) this.owner.completedCounts.get(mediaId)).intValue();
                            // With 3 entries and an index of 5, the index wraps to 0.
                            if (downloadIndex >= queue.size()) {
                                downloadIndex = 0;
                            }
                            MediaEntry li = queue.get(downloadIndex);
                            if (!(li.getState() == 1 || closing != null)) {
                                DownloadThread job = this.owner.getActiveThread(mediaId);
                                if (job == null) {
                                    // With no download thread for this id, nothing starts and the
                                    // scan moves to the next queue.
                                    continue;
                                }
                                // A report with 100 and the queue size is sent when the queue
                                // still holds as many entries as pendingLists has for this id.
                                if (queue.size() == ((List) this.owner.pendingLists.get(mediaId)).size()) {
                                    this.owner.callback.report(mediaId, li.getFormat().getCode(), li.getPrimaryUrl(), "", 100, 0.0f, 0, (long) queue.size(), 0, 0);
                                }
                                DownloadItem item = this.owner.createJob(queue.get(downloadIndex));
                                this.owner.activeItems.put(item.getMediaId(), item);
                                queue.remove(downloadIndex);
                                job.assignJob(item);
                                if (!job.isRunning()) {
                                    job.start();
                                }
                                DownloadManager.downloadCount++;
                                // Once the static count reaches the cap, the remaining queues wait
                                // for a later pass.
                                if (DownloadManager.downloadCount >= DownloadManager.maxConcurrent) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            try {
                // The sleep happens outside the lock, so other threads can take QUEUE_LOCK between
                // passes.
                sleep(100);
            } catch (Exception e) {
            }
        }
    }
}
