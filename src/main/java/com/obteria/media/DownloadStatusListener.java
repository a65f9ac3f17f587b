/*
 * Keeps DownloadManager2's downloads map in step with status reports keyed by uuid, and passes
 * each updated item to the manager's callback when one is set.
 */
package com.obteria.media;

class DownloadStatusListener extends EventSink {
    final DownloadManager2 manager;

    DownloadStatusListener(DownloadManager2 manager) {
        this.manager = manager;
    }

    @Override
    void report(String uuid, int sourceType, String sourceUrl, String localUrl, int statusType, float progress, long bitsRead, long bitsTotal, int options, int opaqueType) {
        DownloadItem2 item = (DownloadItem2) manager.downloads.get(uuid);
        if (item == null) {
            // sourceType is used as an ordinal into StreamType, so a value outside its range
            // throws ArrayIndexOutOfBoundsException.
            item = new DownloadItem2(uuid, StreamType.values()[sourceType], sourceUrl);
            manager.downloads.put(uuid, item);
            item.updateState(localUrl, statusType, progress, bitsRead, bitsTotal, options, opaqueType);
        } else {
            item.updateState(localUrl, statusType, progress, bitsRead, bitsTotal, options, opaqueType);
            // Only items already in the map are removed on COMPLETED or CANCELLED; an item whose
            // first report is in such a state stays in the map.
            if (item.getState() == DownloadItem2.DownloadState.COMPLETED || item.getState() == DownloadItem2.DownloadState.CANCELLED) {
                manager.downloads.remove(uuid);
            }
        }
        if (manager.callback != null) {
            manager.callback.onDownloadUpdate(item);
        }
    }
}
