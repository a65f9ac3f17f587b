package com.obteria.media;

/**
 *
 * Used by download objects to process progress notifications
 * returned by the thread running the download. 
 */
public class DownloadNotifier { 

	/** Reference to the download manager */
	DownloadManager manager = null;

	/** Debug tag */
	String logTag = "DownloadThreadNotification";
	
	/**
	 * Constructor
	 * 
	 * @param manager Download manager receiving the notifications
	 */
	protected DownloadNotifier( DownloadManager manager ) {
		this.manager = manager;
	}
	
	/**
	 * Called by the underlying thread to notify the parent that
	 * the progress of the file's download has changes.
	 * 
	 * @param url Item identifier
	 * @param event Notification status
	 * @param code Code forwarded to the callback
	 * @param contentId Content id
	 * @param primaryUrl Primary URL of the content file
	 * @param streamType Content type
	 */
	protected void notify( String url, int event, int code, String contentId, 
			               String primaryUrl, StreamType streamType ) {
		
		// The queue size is the number of stored items for the content.
		int queueSize = manager.getQueueSize( contentId );
		float progress = 0;
		// Example: 3 completed out of 10 stored items gives 0.3. A size of 0 leaves the progress
		// at 0 and avoids dividing by zero.
		if( queueSize != 0 ) progress = (float)manager.getRetryCount( contentId ) / (float)queueSize;
		
		if( event == DownloadManager.EVENT_COMPLETE ) {
			//Remove the item from the queue and set its download status to not active
			manager.removeActive( contentId );
			
			//Retry count represents the number of items completed
			manager.incrementRetryCount( contentId ); 
			
			// The last item is done: progress 1.0 is reported with both counts equal to the queue
			// size, and then the state and the queue are dropped.
			if( manager.isComplete( contentId ) == true ) {
				//All components of the file have been downloaded - notify
				manager.getCallback().report(contentId, streamType.getValue(), primaryUrl, "", 
								DownloadManager.STATUS_PAUSED, 1.0f, 
								(long)queueSize, (long)queueSize, code, 0 );
				
				//Erase record for the downloaded contentId
				manager.clearQueueEntry( contentId );
				//Remove the queue entry
				manager.forgetItem( contentId );
			} 
			else {
				//Not all elements of the file have been downloaded - notify
				manager.getCallback().report(contentId, streamType.getValue(), primaryUrl, "", 
									DownloadManager.STATUS_STARTED, progress,
									(long)manager.getRetryCount( contentId ),
									(long)queueSize, code, 0 );
			}
		} 
		else if( event == DownloadManager.EVENT_CANCEL ) {
			//notify client

			manager.getCallback().report(contentId, streamType.getValue(), primaryUrl, "", 
							DownloadManager.STATUS_STOPPED, progress,
							(long)manager.getRetryCount( contentId ),
							(long)queueSize, code, 0 );

			try {
				// Exceptions from removeItem are only printed, so removeActive still runs
				// afterwards.
				manager.removeItem( contentId );
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			
			manager.removeActive( contentId );
		} 
		else if( event == DownloadManager.EVENT_FAIL ) {
			//notify client
		
			manager.getCallback().report(contentId, streamType.getValue(), primaryUrl, "", 
									DownloadManager.STATUS_STOPPED, progress,
									(long)manager.getRetryCount( contentId ),
									(long)queueSize, code, 0 );
			
			//Remove the item from the queue of active downloads
			manager.removeActive( contentId );
		}
		else {
			//Forward any other status to the client

			manager.getCallback().report(contentId, streamType.getValue(), primaryUrl, "", 
							event, progress,
							(long)manager.getRetryCount( contentId ),
							(long)queueSize, code, 0 );
		}
	}

}
//DownloadNotifier
