package com.obteria.media;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DownloadManager is responsible for managing the tasks involved
 * in downloading and persisting HTTP media content. 
 *
 */
public class DownloadManager {

	/** The name of the state file. */
	static final String STATE_FILE_SUFFIX = ".cwsdm2";
	
	/** Max number of queued download requests that can be handled by the manager */
	public static final int MAX_QUEUE_SIZE = 300;
	
	/** Default size of the download queue */
	static final int DEFAULT_QUEUE_SIZE = 100;

	/** Minimum amount of RAM needed for processing a download request */
	public static final long MIN_FREE_RAM_MB = 10;

	/** Maximum number of concurrent downloads */
	public static final int MAX_CONCURRENT_DOWNLOADS = 3;

	/** 
	 * Lock for synchronizing access to the queue structures which need thread-safe access during
	 * multi-transactional processing
	 */
	protected static Object QUEUE_LOCK = new Object();

	/** Lock for critical sections of code that write/read state information from the queue files */
	protected static Object STATE_LOCK = new Object();

	/** Number of active downloads */
	static int downloadCount = 0;
	
	/** Whether downloads may proceed over mobile data without Wi-Fi */
	static boolean allowMobileData = true;
	
	/** Number of allowed concurrent downloads */
	static int maxConcurrent = MAX_CONCURRENT_DOWNLOADS;
	
	/** String identifier for logging */
	static String TAG = "DownloadManager";

	/**
	 * 
	 *  The following are download status message codes for ASYNCHRONOUS callbacks from the
	 *  Download Manager.
	 * 
	 */
	
	/** Download in queue */       
	public static final int STATUS_QUEUED = 100;

	/** Download started */       
	public static final int STATUS_STARTED = 101;

	/** Download paused */       
	public static final int STATUS_PAUSED = 102;

	/** Download resumed */       
	public static final int STATUS_RESUMED = 103;

	/** Download stopped */       
	public static final int STATUS_STOPPED = 104;

	/** Download removed */       
	public static final int STATUS_REMOVED = 105;

	/** Generic download error */       
	public static final int STATUS_ERROR = 106;

	/** Download progress (percentage) */       
	public static final int STATUS_PROGRESS = 107;

	/** Download cancelled */       
	public static final int STATUS_CANCELLED = 108;

	/** Download is waiting for a previous one to complete */       
	public static final int STATUS_WAITING = 109;

	/** Download retry */       
	public static final int STATUS_RETRY = 110;

	/** Insufficient storage space */       
	public static final int STATUS_STORAGE_FULL = 111;

	/** General network problem */       
	public static final int STATUS_NETWORK_ERROR = 112;

	/** Network error - timeout */       
	public static final int STATUS_TIMEOUT = 113;
	
	
	/**
	 * 
	 * The following constants contain result message codes that apply to SYNCHRONOUS
	 * calls from the Download Manager.
	 * 
	 */

	public static final int EVENT_COMPLETE = 200;
	/**
	 * Only these three codes get their own branch in DownloadNotifier.notify; any other status is
	 * passed to the callback unchanged.
	 */
	public static final int EVENT_CANCEL = 201;
	public static final int EVENT_FAIL = 202;

	/**
	 * 
	 * Result code constants
	 * for popular playback and download actions
	 * 
	 */
	public static final int RESULT_NONE = 0;
	public static final int EVENT_OPEN = 0x1002;
	public static final int EVENT_PREPARE = 0x1005;
	public static final int EVENT_START = 0x1006;
	public static final int EVENT_STOP = 0x1007;
	public static final int EVENT_SEEK = 0x1009;
	public static final int EVENT_BUFFER = 0x1016;
	public static final int EVENT_DRM = 0x101e;
	public static final int EVENT_ERROR = 0x1031;

	/** Name of the android ActivityThread class */
	String activityThreadClass = "android.app.ActivityThread";

	/** Application instance */
	Application application = null;

	/** Event callback */
	EventSink callback = null;

	/** Download notifier */
	DownloadNotifier notifier = null;
	
	/** Base path of downloads */
	String basePath = null;

	/** Path of the state file */
	String stateFilePath = null;
	
	/** Worker thread */
	Thread workerThread = null;
	
	/** Cancellation flag */
	boolean stopped = false;
	
	/** Download scheduler */
	IntHolder scheduler = null;
	
	/** Queue structure containing the list of MediaEntry objects for each content Id  */
	Map queues = Collections.synchronizedMap(new LinkedHashMap()); 

	/** Collection of active download jobs */
	Map activeItems = Collections.synchronizedMap(new HashMap());
	
	/** Collection of the actual list of items comprising a download job identified by the content id */
	Map pendingLists = new HashMap();
	
	/** Collection of retry counts (for completed items) identified by the content id */
	Map retryCounts = Collections.synchronizedMap(new HashMap());
	
	/** Collection of completed download items identified by the content id */
	Map completedCounts = Collections.synchronizedMap(new HashMap());	
	
	/** Colection of content names identified by the content id */
	Map contentNames = Collections.synchronizedMap(new HashMap());
	
	/** Thread collection */
	Map threads = Collections.synchronizedMap(new HashMap());
	
	/**
	 * Default constructor
	 */
	public DownloadManager() {
		// The Application is looked up by reflection at construction. If the lookup fails it stays
		// null, and later calls that pass it to jobs or connectors receive null.
		application = getApplication();
	}

	/**
	 * Creates a DownloadItem object from a MediaEntry
	 * 
	 * @param item Input MediaEntry object
	 * @return DownloadItem instance
	 */
	DownloadItem createJob( MediaEntry item ) {
		
		// The job captures basePath, allowMobileData and callback as they are now, so init must
		// run before any job is created.
		DownloadItem downloadItem = new DownloadItem( basePath, allowMobileData, callback );
		MediaItem fileItem = (MediaItem)item;
		
		// A failure in prepare is only printed, and the caller still gets the DownloadItem back.
		try {
			downloadItem.prepare( application, 
					     fileItem.getTitle(),
						 fileItem.getFormat(), 
						 fileItem.getUrl(), 
						 fileItem.getKeyUrl(), 
						 fileItem.getSizeBytes(), 
						 fileItem.getSubtitleUrl(), 
						 fileItem.getAlternateUrl(), 
						 fileItem.getPrimaryUrl(), 
						 notifier );
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return downloadItem;
	}
	
	/**
	 * Returns the download manager singleton.
	 * 
	 * @return the singleton instance
	 */
	public static DownloadManager getInstance() {
		// Created on the first call; later calls return the same object.
		if( instance != null ) return instance;
		instance = new DownloadManager();
		return instance;
	}

	/** Download Manager singleton */
	static DownloadManager instance = null;
	
	/**
	 * Returns the download thread of the specified content if it is idle.
	 * 
	 * @param contentId Unique asset identifier
	 * @return the idle thread, or null if there is none or it is busy
	 */
	final DownloadThread getIdleThread( String contentId ) {
		DownloadThread thread = (DownloadThread)threads.get( contentId );
		if( thread == null ) return null;
		if( thread.isIdle() == false ) return null;
		return thread;
	}

	/**
	 * Returns the download thread of the specified content, busy or not.
	 * 
	 * @param contentId Unique asset identifier
	 * @return the thread, or null if the content has none
	 */
	final DownloadThread getActiveThread( String contentId ) {
		return (DownloadThread)threads.get( contentId );
	}

	/**
	 * Updates the progress percentage of the download item identified by the URL
	 * 
	 * @param itemId Media item unique identifier (item URL)
	 * @param progress Progress percentage
	 */
	public void recordProgress(String itemId, float progress) {
		
		// This is the text after the last '/', or the whole string if there is none.
		String fileName = itemId.substring(itemId.lastIndexOf('/') + 1);
		
		boolean found = false;
		String contentId = null;
		
		// Search strategy: Iterate thru all entries in the content names list and search by
		// file name string.
		Iterator itr = contentNames.entrySet().iterator();
		// The first stored name that starts with the file name wins. contentNames is a HashMap, so
		// which entry is tested first is not defined.
		while( itr.hasNext() == true ) {
			Map.Entry entry = (Map.Entry) itr.next();
			String nameFile = (String)entry.getValue();
			
			// Check if the name starts with the desired file name
			if( nameFile.startsWith( fileName )) {
				found = true;
				contentId = (String)entry.getKey();
				break;
			}
		}
		
		if( found == false ) return;
		
		// Both the name entry and a non-empty queue must exist, otherwise nothing is recorded.
		ArrayList queue = (ArrayList)queues.get( contentId );
		if( queue == null || queue.size() == 0) return;
		
		// We found a queue/item. Count the items before the first one that has reached
		// the given progress; if none has, the count is zero.
		int completed = 0;
		boolean reached = false;
		// Example: item progresses 1.0, 1.0, 0.4 with progress 0.5 give a count of 2. If no item
		// reaches the progress, the count is reset to 0.
		synchronized( QUEUE_LOCK )
		{
			itr = queue.iterator();
			while( itr.hasNext() == true )
			{
				MediaEntry mediaItem = (MediaEntry)itr.next();
				if( mediaItem.getProgress() >= progress ) {
					reached = true;
					break;
				}
				completed++;
			}
			
			if( reached == false ) completed = 0;
			completedCounts.put(  contentId, new Integer(completed)  );
		}
	}

	/**
	 * Initializes the download manager. Must be called once at application startup
	 * and before any other call is invoked in the interface.
	 * 
	 * @param path Root path for all downloads
	 * @param settings Initialization settings passed as a DownloadSettings object
	 * @param callback Callback object used for notifying events
	 */
	public void init( String path, DownloadSettings settings, EventSink callback ) {
		
		if( settings != null ) {
			// Setting values are copied as they stand. The count replaces maxConcurrent only when
			// it is positive, so 0 keeps MAX_CONCURRENT_DOWNLOADS.
			allowMobileData = settings.isKeepEncrypted();
			
			if( settings.getRetryCount() > 0 ) 
				maxConcurrent = settings.getRetryCount();
		}
		
		this.callback = callback;
		this.basePath = path;
		// Example: "/data/dl" gives a state file of "/data/dl/.cwsdm2".
		this.stateFilePath = path + "/" + STATE_FILE_SUFFIX;
		
		// The notifier keeps a reference back to this manager for its bookkeeping calls.
		notifier = new DownloadNotifier( this );
	}

	/**
	 * Set item for download
	 * 
	 * @param contentId unique identifier of the set of download items
	 * @return true
	 */
	public boolean startItem( String contentId ) throws DownloadException {
		
		MediaEntry item = getItem( contentId );
		synchronized( QUEUE_LOCK )
		{
			// An unknown id is ignored, and the method still returns true.
			if( item != null ) item.markIdle();
		}
		return true;
	}
	
	/**
	 * Stores the items of one content file and persists the whole state structure.
	 * 
	 * @param contentId Unique identifier for the video asset
	 * @param items List of items to persist
	 * @return true if the state was written, false otherwise
	 */
	boolean persistQueue( String contentId, List items ) {

			boolean result = true;
			// Every call rewrites the whole pendingLists map into the state file, replacing what
			// was there before.
			synchronized( STATE_LOCK )
			{
				try {
					pendingLists.put( contentId, items );
					FileOutputStream fout = new FileOutputStream( this.stateFilePath );
					ObjectOutputStream oos = new ObjectOutputStream(fout);   
					oos.writeObject( pendingLists );
					oos.flush();
					oos.close();
				}
				catch( Exception e ) {result = false;}
			}
			
			return result;
	}

	/**
	 * Enqueues a list of items with a global asset ID
	 * 
	 * @param items List of items represented as MediaItem objects that need to be enqueued
	 * @param contentId Unique asset identifier. It is the same for all items with the 
	 *        same asset ID 
	 * @param primaryUrl Representative URL for the title         
	 * @return true if successful false otherwise 
	 */
	public boolean enqueue( List items, String contentId, String primaryUrl ) 
	throws DownloadException {
		return enqueueInternal( items, contentId, primaryUrl, true ); 
	}
	
	/**
	 * Enqueues a list of items with a global asset ID
	 * 
	 * @param items List of items represented as MediaItem objects that need to be enqueued.
	 * @param contentId Unique asset identifier. It is the same for all items with the same asset ID
	 * @param primaryUrl Representative URL for the title
	 * @param sync Inicates whether to update the persistent download queue or not         
	 */
	boolean enqueueInternal( List items, String contentId, String primaryUrl, boolean sync ) 
	throws DownloadException {
		
		boolean lowPriority = false;
		// An empty list is rejected before any map or file is touched.
		if( items.size() == 0 ) throw new DownloadException( "Zero queue size" );
		StreamType st = StreamType.HLS;
		
		/* Check whether the record already exists */
		synchronized( QUEUE_LOCK ) 
		{
			// A contentId that is already queued is rejected, so each id has at most one queue and
			// one thread.
			if( queues.get( contentId ) != null ) 
				throw new DownloadException( "Content already in the queue" );
		}
		
		// The state maps are filled before the queue is built so that the saveQueue below writes
		// this list too.
		synchronized( STATE_LOCK )
		{
			pendingLists.put( contentId, items );
			retryCounts.put( contentId, new Integer(0) );
			completedCounts.put( contentId, new Integer(0) );
			contentNames.put( contentId, primaryUrl );
		}
		
		ArrayList queue = new ArrayList();
		Iterator itr = items.iterator();
		String url = null;
		String urlSegment = null;
		
		while( itr.hasNext() == true ) {
			MediaItem item = (MediaItem)itr.next();
			item.setPrimaryUrl( primaryUrl );
			
			// Process URL to strip the unnecessary information
			url = item.getUrl();
			urlSegment = item.getUrl();
			st = item.getFormat();
			try {
				url = url.substring( 0, url.lastIndexOf( '/' ) );
				urlSegment = urlSegment.substring( urlSegment.lastIndexOf( '/' ) + 1 );
				if( item.getKeyUrl() != null ) url = item.getKeyUrl() + "/" + url;
				
			} catch( IndexOutOfBoundsException ioe ) {
				if( item.getKeyUrl() != null ) url = item.getKeyUrl();
				else url = null;
			}
			
			MediaItem itemToInsert = new MediaItem( 
					item.getTitle(), item.getFormat(), urlSegment, url, 
					item.getSizeBytes(), item.getSubtitleUrl(), contentId, primaryUrl, item.progress );
			
			// Hold the item back while only mobile data (no Wi-Fi) is available
			if( allowMobileData == false ) {
				HttpConnector connector = new HttpConnector();
				if( connector.isMobileDataConnected( application ) == true && 
					connector.isWifiConnected( application ) == false ) {
					
					lowPriority = true;
					itemToInsert.markStarted();
					
				}
			}
			queue.add( itemToInsert );
		}
		
		//Persist the queue state in order to be able to resume it after app shutdown
		if( sync == true ) saveQueue();
		
		// The queue and its thread are registered together under the same lock. The thread is
		// created here but not started.
		synchronized( QUEUE_LOCK ) {
			queues.put( contentId, queue ); // Enqueue the list of items for the specified content ID 
			threads.put( contentId, new DownloadThread( contentId ) );
		}
		//Broadcast notification
		this.callback.report(contentId, st.getValue(), primaryUrl, "", 
				DownloadManager.STATUS_PROGRESS, 0, 0, items.size(), 0, 0 );
		
		if( lowPriority == true ) {
			this.callback.report(contentId, st.getValue(), primaryUrl, "", 
					DownloadManager.STATUS_REMOVED, 0, 0, items.size(), 0, 0 );			
		}
		
		return true;
	}
	
	/**
	 * Removes a single item for download.
	 * Encoded url of the item is used to identify the entry
	 * 
	 * @param url identifier of the item or of the set of download items
	 */
	public void cancelItem(String url) throws DownloadException {
		
		//Find the item by URL string. The item is really a list of items 
		//with the same ID (contentId)
		MediaEntry fileItem = null;
		ArrayList itemList = null;
		String primaryUrl = null;
		
		synchronized( QUEUE_LOCK )
		{
			// An active item keyed by this string is preferred; otherwise the first item of the
			// queue with that key is used.
			fileItem = (MediaEntry)activeItems.get( url );
			if( fileItem == null ) {
				itemList = (ArrayList)queues.get( url );
				if( itemList == null ) return;
				fileItem = (MediaEntry)itemList.get(0);
			}
			
			primaryUrl = fileItem.getPrimaryUrl();
		}
		
		//Notify the error status for this item
		notifier.notify( url, DownloadManager.STATUS_ERROR, 0, url, primaryUrl, StreamType.HLS );			

		// Synchronize the lists containing the elementary items that make the content file
		synchronized( QUEUE_LOCK )
		{
				//Find related items
				Set keys = queues.entrySet();
				Iterator itr = keys.iterator();
				while( itr.hasNext() == true )
				{
					Map.Entry entry = (Map.Entry)itr.next();
					ArrayList list = (ArrayList)entry.getValue();
					
					Iterator i = list.iterator();
					while( i.hasNext() == true )
					{
						MediaEntry fi = (MediaEntry)i.next();
						if( fi == null ) continue;
						// Items are matched by alternate URL across every queue, so several items
						// can be marked idle by one call.
						if( fi.getAlternateUrl().equals( url ) == true ) {
							fi.markIdle();
							primaryUrl = fi.getPrimaryUrl();
						}
					}
				}
		
				MediaEntry activeItem = (MediaEntry)activeItems.get( url );
				if( activeItem != null ) {
						activeItem.markIdle();
						primaryUrl = activeItem.getPrimaryUrl();
				}
		}
	}
	
	/**
	 * Starts the download manager.
	 * Must be called after init.
	 */
	public boolean start() throws DownloadException {
		
		/** Start worker thread; a start after shutdown runs again */
		stopped = false;
		workerThread = new PlaylistDispatcher( this );
		// The worker starts before loadQueue so that restored entries are dispatched as soon as
		// they are queued.
		workerThread.start();
		
		/** Load queue contents and for each item start dispatcher and worker */
		loadQueue();
		
		return true;
	}
	
	/**
	 * Checks that the queue has not reached maximum size and that enough memory is available
	 * 
	 * @throws DownloadException if the queue is full or memory is low
	 */
	public void checkQueueCapacity() 
	throws DownloadException {
		// Example: with 3 concurrent downloads the limit is 3 + 300 = 303 content ids.
		int maximum_size = ( maxConcurrent + MAX_QUEUE_SIZE );
		if( queues.size() >= maximum_size )
			throw new DownloadException( "Maximum queue size: " + maximum_size + " reached" );
		
		checkMemory();
	}
	
	/**
	 * Resumes download of the specified item.
	 * 
	 * @param contentId is a unique identifier of the set of download items
	 * @return true
	 */
	public boolean resumeItem( String contentId ) throws DownloadException {
		MediaEntry job = getItem( contentId ); 
		
		synchronized( QUEUE_LOCK )
		{
			if( job != null ) job.markStarted();
		}
		return true;
	} 
	
	/** 
	 * Clears all queues and cancels all threads
	 */
	void clearAll() 
	throws DownloadException {
	    // Active items are marked failed here, while stopAll marks them paused; neither changes
	    // the persisted state.
	    synchronized( QUEUE_LOCK )
	    {
			queues.clear();
			
			Set set = activeItems.keySet();
			Iterator iter = set.iterator();
		    while( iter.hasNext() == true ) {
		    	Object key = iter.next();
		    	MediaEntry item = (MediaEntry)activeItems.get( key );
				if( item != null ) item.markFailed();
		    }
			
			Set thdSet = threads.entrySet();
			Iterator titer = thdSet.iterator();
			while( titer.hasNext() == true ) {
				Object key = titer.next();
				Map.Entry entry = (Map.Entry)key;
				DownloadThread thread = (DownloadThread)entry.getValue();
				thread.cancel();
			}
			// The threads are cancelled first, then dropped, so no reference to a cancelled thread
			// stays in the map.
			threads.clear();
	    }
	}
	
	/**
	 * Pause downloading of the specified item.
	 * 
	 * @param url is a URL of an element download item
	 */
	public void pauseItem( String url ) throws DownloadException
	{
		String primaryUrl = null;
			
		// Synchronize the lists containing the elementary items that make the content file
		synchronized( QUEUE_LOCK )
		{
			//Find related items
			Set keys = queues.entrySet();
			Iterator iter = keys.iterator();
			while( iter.hasNext() == true ) {
				Map.Entry entry = (Map.Entry)iter.next();
				ArrayList list = (ArrayList)entry.getValue();
				
				Iterator iter2 = list.iterator();
				while( iter2.hasNext() == true )
				{
					MediaEntry fi = (MediaEntry)iter2.next();
					if( fi == null ) continue;
					if( fi.getAlternateUrl().equals( url ) == true )
					{
						fi.markStarted();
						primaryUrl = fi.getPrimaryUrl();
					}
				}
			}
	
			MediaEntry fi = (MediaEntry)activeItems.get( url );
			if( fi != null )
			{
				fi.markStarted();
				primaryUrl = fi.getPrimaryUrl();
			}
		}
		
		//Notify the status for the affected records
		notifier.notify( url, DownloadManager.STATUS_REMOVED, 0, url, primaryUrl, StreamType.HLS );
		
	}
	
	/**
	 * Stops and removes all current transfers.
	 * 
	 */
	public void stopAll() throws DownloadException {

		//Empty all queues
		synchronized( QUEUE_LOCK )
		{
			queues.clear();
		    
			Set set = activeItems.keySet();
			Iterator iter = set.iterator();
		    
			while( iter.hasNext() == true ) {
		    	Object key = iter.next();
		    	MediaEntry item = (MediaEntry)activeItems.get( key );
				if( item != null ) item.markPaused();
		    }
			
			Set thdSet = threads.entrySet();
			Iterator titer = thdSet.iterator();
			while( titer.hasNext() == true ) {
				Object key = titer.next();
				Map.Entry entry = (Map.Entry)key;
				DownloadThread thread = (DownloadThread)entry.getValue();
				thread.cancel();
			}
			threads.clear();
		}
		
		// Unlike clearAll, this also empties the state maps and rewrites the state file.
		clearState();
	}
	
	/**
	 * Stops download of the specified item(s) but does not remove
	 * from queue. 
	 * 
	 * @param contentId Unique asset identifier
	 */
	public void stopItem( String contentId ) 
	throws DownloadException {
		
		MediaEntry item = getItem( contentId );
		synchronized( QUEUE_LOCK )
		{
			if( item != null ) item.markPaused();
		}
	}
	
	/**
	 * Stops downloading and receiving next downloaded items.
	 * Must be called during application shutdown event
	 */
	public void shutdown() throws DownloadException {

		//Clear current jobs
		clearAll();
		
		synchronized( QUEUE_LOCK )
		{
			// The flag is set only after the jobs are cleared; join then blocks until the worker
			// thread ends.
			stopped = true;
		}
		
		try {
			workerThread.join();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes a single item for download.
	 * ContentId passed as an argument is used to locate the entry,
	 * as well as all download items associated with this ID
	 *
	 * @param contentId Asset ID 
	 */
	public void removeItem( String contentId ) 
	throws DownloadException {
		
		synchronized( QUEUE_LOCK )
		{
			//Remove the queue with the specific ID
			queues.remove( contentId );	
			MediaEntry activeItem = (MediaEntry)activeItems.get( contentId );
			if( activeItem != null ) activeItem.markPaused();
			
			DownloadThread thread = (DownloadThread)threads.get( contentId );
			if( thread != null ) thread.cancel();
			threads.remove( contentId );
		}
	
		//Also remove the association in the persistent storage
		clearQueueEntry( contentId );
	}
	
	/**
	 * Returns the current number of actively downloading items.
	 * 
	 * @return number of items
	 */
	public int getActiveCount() {
		synchronized( QUEUE_LOCK )
		{
			return activeItems.size();
		}
	}

	/** Removes a queue entry for the specified content ID
	 * 
	 * @param url Content ID
	 */
	protected void forgetItem( String url ) {
		synchronized( QUEUE_LOCK )
		{
			queues.remove( url );
			DownloadThread thread = (DownloadThread)threads.get( url );
			if( thread != null ) thread.cancel();
			threads.remove( url );
		}
	}
	
	
	/**
	 * Returns the total number of enqueued items.
	 * 
	 * @return number of items
	 */
	public int getTotalCount() {
		
		int size = 0;
		synchronized( QUEUE_LOCK )
		{
			size += activeItems.size();
		
			Set entries = queues.entrySet();
			Iterator entryIterator = entries.iterator(); 
			while( entryIterator.hasNext() == true ) {
				Map.Entry entry = (Map.Entry)entryIterator.next();
				ArrayList queue = (ArrayList)entry.getValue();
				size += queue.size();
			}
		}
		
		return size;			
	}
	
	/**
	 * Find download item from the active items list
	 * 
	 * @param contentId content id
	 * @return MediaEntry instance
	 */
	public MediaEntry getActiveItem( String contentId ) {
		
		synchronized( QUEUE_LOCK )
		{
			return (MediaEntry)activeItems.get( contentId );
		}
		
	}
	
	/**
	 * Find download item from queued items
	 * 
	 * @param contentName content name
	 * @return MediaEntry instance
	 */
	public MediaEntry findItem( String contentName ) {

		MediaEntry itemFound = null;

		synchronized( QUEUE_LOCK )
		{
			Set entries = queues.entrySet();
			Iterator entryIterator = entries.iterator(); 
			while( entryIterator.hasNext() == true ) {
				Map.Entry entry = (Map.Entry)entryIterator.next();
				ArrayList queue = (ArrayList)entry.getValue();
				
				Iterator itr = queue.iterator();
				while( itr.hasNext() == true ) {
					MediaEntry item = (MediaEntry)itr.next();
					if( item.getTitle().equals( contentName ) == true ) {
						itemFound = item;
						break;
					}
				}
			}
		}
		
		return itemFound;			
	}
	
	/** Clears the download state information collections */
	protected void clearState() {
		
		synchronized( STATE_LOCK )
		{
			pendingLists.clear();
			retryCounts.clear();
			completedCounts.clear();
			contentNames.clear();
		}
		
		saveQueue();
	}
	
	/**
	 * Returns the download used with a specific URL.
	 * 
	 * @param url
	 * @return MediaEntry
	 */
	public MediaEntry getItem( String url ) {

		//Find in pending queues
		MediaEntry mi = findItem( url );
		if( mi != null ) return mi;
		
		//Search item in the list of active downloads
		return getActiveItem( url );
	}
	
	protected EventSink getCallback() { return callback; }

	int getDownloadCount() { return downloadCount; }

	void removeActive( String url ) {
		synchronized( QUEUE_LOCK )
		{
			// The counter drops only when an entry was actually removed, so repeated calls for one
			// URL count once.
			if( activeItems.get( url ) != null ) {
				activeItems.remove( url );
				downloadCount--;
			}
		}
	}

	/** Returns the global Application context around application. */ 
	 Application getApplication() {
		 Application application = null;
		 try {
			 // This calls ActivityThread.currentApplication by reflection. Any failure is printed
			 // and null is returned.
			 application = (Application)Class.forName( activityThreadClass ) 
			 .getMethod( "currentApplication" ).invoke( null ,(Object[])null );
		 } catch( Exception e ) {
			 e.printStackTrace();
		 }
		 return application;
	 } 
		
	/**
	 * Increases the retry count associated to this queue
	 */
	 protected void incrementRetryCount( String url ) {
		 synchronized( STATE_LOCK )
		 {
		    Integer countObj = (Integer)retryCounts.get( url );
			// Ids without a count are ignored. Counts are created only by enqueueInternal.
			if( countObj != null ) {
				int count = countObj.intValue();
				retryCounts.put( url, new Integer( count + 1 ));
			}
		 }
	 }

	/**
	 * Returns the number of retries for the specified content
	 * 
	 * @param contentId Unique asset identifier
	 * @return number of retries
	 */
	protected int getRetryCount( String contentId ) {
		 synchronized( STATE_LOCK )
		 {
			 Integer countObj = (Integer)retryCounts.get( contentId );
			 if( countObj != null ) return countObj.intValue();
		 }
		 
		 return 0;
	}

	/**
	 * Checks available memory. 
	 */
	void checkMemory()
	throws DownloadException 
	{
		Application app = getApplication();
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager =
			    (ActivityManager)app.getSystemService( Context.ACTIVITY_SERVICE );
		 
		activityManager.getMemoryInfo( mi );
		 
		// Bytes are converted to whole MiB, e.g. 12,582,912 bytes give 12, which passes the 10 MB
		// minimum.
		long availableRAM = ( mi.availMem / 1048576L );
		if( availableRAM < MIN_FREE_RAM_MB ) {
			throw new DownloadException( "Low RAM memory" );
		}
	}
	
	/**
	 * Loads a file containing the saved content ID and sizes that were recorded 
	 * the last time the application was able to persist state information. 
	 */
	void loadQueue() {
		
		boolean result = true;
		Map savedCollection = null;
		
		synchronized( STATE_LOCK )
		{
			try { 
				// Read the contents of the stored file
				FileInputStream fis = new FileInputStream( stateFilePath );
				ObjectInputStream ois = new ObjectInputStream( fis );
				// Any read or cast failure leaves result false, so nothing is restored.
				savedCollection = (Map)ois.readObject();
				
				ois.close();
			}
			catch( Exception e ) {result = false;}
		}
		
		if( result == true )
		{
			try  {
				
				Iterator savedItr = savedCollection.entrySet().iterator();
				while( savedItr.hasNext() == true )
				{
					Map.Entry entry = (Map.Entry)savedItr.next();
					ArrayList items = (ArrayList)entry.getValue();
					// Each saved list is re-queued without writing the file again, using the
					// primary URL of its first item. A false result stops the rest from loading.
					result = enqueueInternal((List)entry.getValue(), (String)entry.getKey(),
									((MediaItem)items.get(0)).getPrimaryUrl(), false);
					if( result == false ) break;
				}
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	
	/** Removes a single download entry comprising of all elementary items with the same content ID */
	protected void clearQueueEntry( String url ) {
		
		synchronized( STATE_LOCK )
		{
			pendingLists.remove( url );
			retryCounts.remove( url );
			completedCounts.remove( url );
			contentNames.remove( url );
		}
		
		saveQueue();
	}
	
	
	/** Returns the number of stored download items for one contentId */
	protected int getQueueSize( String contentId ) {
		
		synchronized( STATE_LOCK )
		{
			List items = (List)pendingLists.get( contentId );
			if( items != null ) return items.size();
		}
		
		return 0;
	}
	
	/** Saves the download state information into persistent storage */
	boolean saveQueue() {
		boolean result = true;
		synchronized( STATE_LOCK )
		{
			try {
				FileOutputStream fos = new FileOutputStream( stateFilePath );
				ObjectOutputStream os = new ObjectOutputStream( fos );   
				os.writeObject( pendingLists );
				os.flush();
				os.close();
			}
			catch( Exception e ) {result = false;}
		}
		
		return result;
	}
	

	/** 
	 * Determines whether processing of a list of items associated with a Content ID has 
	 * completed. 
	 * */
	protected boolean isComplete( String contentId )
	{
		boolean complete = true;
		synchronized( QUEUE_LOCK )
		{
			ArrayList itemQueue = (ArrayList)queues.get( contentId );
			// The content counts as complete only when its queue is missing or empty and no active
			// item has an alternate URL equal to the content id.
			if( itemQueue != null && itemQueue.size() != 0 )
				complete = false;
			if( complete == true )
			{
				//Check if there are any operations in progress using this
				//content ID
				Set ids = activeItems.keySet();
				Iterator itr = ids.iterator();
				while( itr.hasNext() == true )
				{
					String id = (String)itr.next();
					MediaEntry activeItem = (MediaEntry)activeItems.get( id );
					if( activeItem != null && activeItem.getAlternateUrl().equals( contentId ) == true )
					{	complete = false; break; }
				}
			}
		}
		return complete;
	}
	
	protected String getFileName( String url ) {
		// Returns the text after the last '/', or the whole URL if it has none.
		return url.substring( url.lastIndexOf( "/" ) + 1 );
	}
	
}
//DownloadManager
