package com.obteria.media;

/**
 * DownloadThread is a thread that performs the download
 * on behalf of the manager spawning it. It is implied 
 * that it is associated to one content file.
 *
 */
public class DownloadThread extends Thread {

	/** Lock for synchronizing access to data structures */
	protected Object lock = null;
	
	/** Unique identifier for the object associated to this thread */
	protected String contentName = null;
	
	/** Run flag */
	protected volatile boolean running = false;
	
	/** Cancellation flag */
	protected volatile boolean cancelled = false;
	
	/** Download job currently being executed */
	protected volatile DownloadItem currentJob = null;

	/**
	 * This value equals STATUS_QUEUED in DownloadManager.
	 */
	static final int STATUS_SUCCESS = 100;
	
	/** Debug tag */
	private String logTag = "DownloadThread";
	
	/**
	 * Constructor
	 * 
	 * @param contentId
	 */
	public DownloadThread( String contentId ) {
		// The thread is named after the content id.
		super( contentId );
		lock = new Object();	
		contentName = contentId;
	}

	/**
	 * Sets the unique content name
	 * 
	 * @param contentName Content name
	 */
	public void setContentName( String contentName ) {
		this.contentName = contentName;
	}
	
	/**
	 * Retrieves the current state of the thread
	 * @return true if running
	 */
	public boolean isRunning() {
			return running;
	}
	
	/**
	 * Assigns a job for the thread to process.
	 * 
	 * @param job
	 */
	public boolean assignJob( DownloadItem job ) {
		
		// A new job is refused while one is held or after cancel. The check runs outside the lock.
		if( currentJob != null || cancelled == true ) return false;
		
		synchronized( lock ) {
			currentJob = job;
		}
		
		return true;
	}
	
	/**
	 * Gets thread's content file name.
	 * 
	 * @return content file name.
	 */
	public String getContentName() {
		return contentName;
	}
	
	/**
	 * Returns whether the thread is not assigned any task
	 * 
	 * @return true if idle, false otherwise
	 */
	public boolean isIdle() {
		// A cancelled thread never counts as idle, even with no job.
		if( this.currentJob == null && this.cancelled == false ) return true;
		return false;
	}

	/**
	 * Cancels the current job and all remaining ones
	 *
	 */
	public void cancel() {
		// Cancelling is permanent. The loop exits after its current pass, and a job already
		// running is not interrupted.
		this.cancelled = true;
		running = false;
		currentJob = null;		
	}

	/**
	 * Executes the thread's job
	 */
	@Override
	public void run() {
		// The loop polls every 100 ms. A job runs while holding the lock, and the reference is
		// cleared only after it returns.
		while( running == true ) {
			
			// Process job currently assigned
			synchronized( lock ) {
				DownloadItem job = this.currentJob;
				if( job != null ) {
					job.run();
					currentJob = null;
				}
			}
			
			try {
				sleep(100);
			} catch (Exception e ) {
			}
		}
	}

	/**
	 * Starts the thread
	 */
	@Override
	public void start() {
		// running must be true before the thread starts, or run would exit at once.
		running = true;
		super.start();
	}
	
}
//DownloadThread
