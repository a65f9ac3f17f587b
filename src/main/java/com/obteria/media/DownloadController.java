/*
 * Lets callers control downloads by content URL rather than by item ID, forwarding each action to
 * a DownloadManager2 built from the agent. Lookups scan manager.getDownloads() in order and
 * compare each item's URL with equals, so each call costs time in proportion to the number of
 * tracked downloads. Nothing is cached here; every query sees the manager's current collection.
 */
package com.obteria.media;

import java.util.Collection;

public class DownloadController {

	private ActiveCloakAgent agent;
	private DownloadManager2 manager;

	public DownloadController(ActiveCloakAgent agent) {
		// An exception while building the manager is printed and not rethrown, so the constructor
		// always returns.
		try {
			this.agent = agent;
			manager = new DownloadManager2(agent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void startAll() throws DownloadException {
	   manager.stopDownloader();
    }

    public void addItem(String id) throws DownloadException {
	   manager.startDownload(id);
    }


	public boolean addDownload(String method, StreamType type, String path,
			long expiryInMillis, String callback) throws DownloadException {

		return manager.queueContentDownload(method, type, path, expiryInMillis, callback);

	}

	public void stopAll() throws DownloadException {
	   manager.cancelAllDownloads();
	}

	/**
	 * Every item whose URL matches is paused, not just the first, so duplicate URLs are all
	 * affected; with no match nothing is called.
	 */
	public void pauseItem(String contentUrl) throws DownloadException {
	    for(DownloadItem2 item: (Collection<DownloadItem2>) manager.getDownloads()) {
	        if(item.getUrl().equals(contentUrl)) {
	            manager.pauseDownload(item.getId());
	        }
	    }
	}

	public void resumeItem(String contentUrl) throws DownloadException {
	    for(DownloadItem2 item: (Collection<DownloadItem2>) manager.getDownloads()) {
            if(item.getUrl().equals(contentUrl)) {
                manager.resumeDownload(item.getId());
            }
        }
	}

	public void cancelItem(String contentUrl) throws DownloadException {
	   for(DownloadItem2 item: (Collection<DownloadItem2>) manager.getDownloads()) {
            if(item.getUrl().equals(contentUrl)) {
                manager.cancelDownload(item.getId());
            }
        }
	}

	/**
	 * Returns the first matching item's progress, or 0.0 when no item has this URL.
	 */
	public float getProgress(String contentUrl) {
	    for(DownloadItem2 item: (Collection<DownloadItem2>) manager.getDownloads()) {
            if(item.getUrl().equals(contentUrl)) {
                return item.getProgress();
            }
        }
	    return 0.0f;
    }

	public boolean isPaused(String contentUrl) {
	    for(DownloadItem2 item: (Collection<DownloadItem2>) manager.getDownloads()) {
            if(item.getUrl().equals(contentUrl)) {
                return item.getState() == DownloadItem2.DownloadState.PAUSED;
            }
        }
	    return false;
	}

	/**
	 * When no tracked item has this URL the answer is true, whereas isPaused answers false in the
	 * same case.
	 */
	public boolean isCompleted(String contentUrl) {
	    for(DownloadItem2 item: (Collection<DownloadItem2>) manager.getDownloads()) {
            if(item.getUrl().equals(contentUrl)) {
                return item.getState() == DownloadItem2.DownloadState.COMPLETED;
            }
        }
	    return true;
	}

	/**
	 * Unlike getProgress the loop does not stop at a match, so with duplicate URLs the last
	 * match's size is returned; 0 if none match.
	 */
	public long getTotalBytes(String contentUrl) {
	    long size = 0;
	    for(DownloadItem2 item: (Collection<DownloadItem2>) manager.getDownloads()) {
            if(item.getUrl().equals(contentUrl)) {
                size = item.getTotalBytes();
            }
        }
	    return size;
    }



}
