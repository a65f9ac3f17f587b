/*
 * Runs download jobs for a DownloadManager as an Android Service. Each start request gets its own
 * low-priority thread, and only the start-downloads action does any work. That work claims one
 * DownloadItem package. It sizes each of the package's tracks with HEAD requests, then streams the
 * missing bytes of each track with resumable GET requests, writing chunks through Track and
 * reporting progress. The manager must be set through the binder before a start-downloads intent
 * is handled. The static userAgent is filled from each intent and used by both request paths.
 * Every exit that frees the package saves the list, clears the current download and asks the
 * manager to start the service again.
 */
package pl.prinodex.downloader.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import pl.prinodex.commonutils.SystemInfo;
import pl.prinodex.downloader.DownloadItem;
import pl.prinodex.downloader.Track;
import pl.prinodex.downloader.storage.DiskSpaceMonitor;
import pl.prinodex.downloader.storage.FileStorage;

public class DownloaderService extends Service {
    public String tag = getClass().getSimpleName();
	/**
	 * Static counter raised and lowered around a 300 ms pause in downloadNextPackage. It is only
	 * read to decide whether a starting call waits an extra 500 ms.
	 */
	private static int concurrentScans;
	/**
	 * Holds all package state. It stays null until a bound client calls setDownloadManager. run()
	 * checks it for null, but downloadNextPackage and the helpers below use it directly.
	 */
	private DownloadManager downloadManager;
    private final IBinder binder = new DownloaderBinder();
    /**
     * Makes the foreground notification start only once. The thread that claimed a package sets it
     * back to false when it ends, so a later start intent can show a notification again.
     */
    private boolean foregroundStarted = false;
    /**
     * The Thread that last claimed a package in downloadNextPackage. DownloadThread.run compares
     * itself with this value to decide whether it may call stopForeground.
     */
    private Object downloadThread = null;

	/**
	 * Compared with the intent action in DownloadThread.run. Only ACTION_START_DOWNLOADS starts
	 * work. The other two actions just go through the task counting, stopSelf and the exit check.
	 */
	public static final String ACTION_START_DOWNLOADS      = "pl.redefine.ipla.ACTION_START_DOWNLOADS";
	public static final String ACTION_KEEP_RUNNING         = "pl.redefine.ipla.ACTION_KEEP_RUNNING_TO_MAKE_SAVE";
	public static final String ACTION_SAVE                 = "pl.redefine.ipla.ACTION_TO_MAKE_SAVE";

	/**
	 * Used by fetchContentLength as the number of HEAD tries per size lookup.
	 */
	private static final int MAX_ATTEMPTS = 3;
	/**
	 * Limit on failed GET attempts for one track before the retry loop gives up on it.
	 */
	private static final int MAX_CONNECTION_RETRIES = 5;
	/**
	 * Used as both the connect timeout and the read timeout for the HttpURLConnection requests,
	 * and as the connect timeout for the redirect HEAD.
	 */
	private static final int CONNECT_TIMEOUT_MS = 15000;

	// Kody odpowiedzi serwera
	private static final int HTTP_OK = HttpURLConnection.HTTP_OK;
	/**
	 * A 206 answer is accepted next to 200, because resumed downloads send a Range header.
	 */
	private static final int HTTP_PARTIAL_CONTENT = HttpURLConnection.HTTP_PARTIAL;
	/**
	 * Together with HTTP_FOUND (302), these are the only codes resolveRedirect treats as a
	 * redirect. Other 3xx answers leave the URL unchanged.
	 */
	private static final int HTTP_TEMPORARY_REDIRECT = 307;
	private static final int HTTP_FOUND = HttpURLConnection.HTTP_MOVED_TEMP;

	/**
	 * Gates every Log call in this class. It is public and not final, so a holder of the service
	 * can switch logging at runtime.
	 */
	public boolean loggingEnabled = true;

	@Override
	public void onCreate() {
		if (loggingEnabled)
			Log.d(tag, "DownloaderService onCreate");
	}

    /**
     * Asks the VM for a garbage collection before passing the callback on.
     */
    @Override
    public void onLowMemory() {
        if (loggingEnabled)
            Log.i(tag,"onLowMemory - optymize memory, gc");
        System.gc();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // Every named trim level logs and requests a GC, while unknown levels are only logged.
        // super.onTrimMemory runs after the switch in all cases.
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                if (loggingEnabled)
                    Log.i(tag,"TRIM_MEMORY_COMPLETE");
                System.gc();
                break;
            case TRIM_MEMORY_MODERATE:
                if (loggingEnabled)
                    Log.i(tag,"TRIM_MEMORY_MODERATE - level " + level);
                System.gc();
                break;
            case TRIM_MEMORY_BACKGROUND:
                if (loggingEnabled)
                    Log.i(tag,"TRIM_MEMORY_BACKGROUND - level " + level);
                System.gc();
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                if (loggingEnabled)
                    Log.i(tag,"TRIM_MEMORY_UI_HIDDEN - level " + level);
                System.gc();
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                if (loggingEnabled)
                    Log.i(tag,"TRIM_MEMORY_RUNNING_CRITICAL - level " + level);
                System.gc();
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                if (loggingEnabled)
                    Log.i(tag,"TRIM_MEMORY_RUNNING_LOW - level " + level);
                System.gc();
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
                if (loggingEnabled)
                    Log.i(tag,"TRIM_MEMORY_RUNNING_MODERATE - level " + level);
                System.gc();
                break;
            default:
                if (loggingEnabled)
                    Log.i(tag,"TRIM - level " + level);
                break;
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onDestroy() {
        if (loggingEnabled)
            Log.d(tag, "-------Destroy");
        // Leaves the GC decision to SystemInfo.runGcIfNeeded before the service is torn down.
        SystemInfo.runGcIfNeeded();
        super.onDestroy();
    }

    @Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (loggingEnabled)
			Log.d(tag, "---onStartCommand");
		// Reads the "NotificationID" extra (default 0) and the "Notification" extra. The service
		// goes foreground only on the first non-null intent of each cycle.
		if(intent!=null && !foregroundStarted) {
			int notification_id = intent.getIntExtra("NotificationID", 0);
			Notification notification = intent.getParcelableExtra("Notification");
			showForegroundNotification(notification, notification_id);
            foregroundStarted = true;
		}	
		DownloadThread downloadThread = new DownloadThread();
        downloadThread.startId = startId;
        downloadThread.intent = intent;
        // The download work runs at the lowest thread priority.
        downloadThread.setPriority(Thread.MIN_PRIORITY);
        // Every non-null intent overwrites the shared userAgent. An intent without the extra sets
        // it to null.
        if (downloadThread.intent != null)
            userAgent = downloadThread.intent.getStringExtra("UserAgent");
        downloadThread.start();
		// With START_STICKY the system may restart the service with a null intent. That intent
		// skips the notification, and its thread does only the bookkeeping.
		return START_STICKY;
	}

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns the same binder on every bind. Clients call getService on it and then
        // setDownloadManager.
        return binder;
    }

    public class DownloaderBinder extends Binder {
        public DownloaderService getService() {
            return DownloaderService.this;
        }
    }

	public void setDownloadManager(DownloadManager manager){
		this.downloadManager = manager;
	}

    /**
     * Posts the notification and promotes the service to foreground under the same id. If no
     * NotificationManager is returned, neither happens, while the caller still sets
     * foregroundStarted.
     */
    private void showForegroundNotification(Notification notification, int notificationID){
        NotificationManager mNM = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if(mNM!=null) {
            mNM.notify(notificationID, notification);
            startForeground(notificationID, notification);
        }
    }

	/**
	 * Shared by all instances because fetchContentLength is static and reads it for the HEAD
	 * requests. configureConnection uses it for the GET.
	 */
	private static String userAgent;

    private final class DownloadThread extends Thread {
        /**
         * The start id handed to stopSelf, so the service stops only when no newer start request
         * has arrived.
         */
        int startId;
        Intent intent;

        public void run() {
            // Paired with the decrement after the try block, so the task count covers this thread
            // even when downloadNextPackage throws.
            if (downloadManager != null)
                downloadManager.incrementTaskCount();

            try {
            	// b becomes true when either the intent or its action is null, and then no action
            	// is dispatched.
            	boolean b = intent == null;
            	if (b == false) b = intent.getAction() == null;
            	if (b == false)
            	{
                if (intent.getAction().equals(ACTION_START_DOWNLOADS)) {
                    downloadNextPackage();
                }
                else if (intent.getAction().equals(ACTION_KEEP_RUNNING)) {
                }
                else if (intent.getAction().equals(ACTION_SAVE)) {
                }
            } 
            }
            catch (Exception ex){
                 // Exceptions from downloadNextPackage end up here and are only logged. The
                 // cleanup below still runs.
                 if(loggingEnabled) Log.e(tag, "nastąpił błąd: ", ex);
            }
            
            if (downloadManager != null)
                downloadManager.decrementTaskCount();
            // Only the thread that claimed a package removes foreground state.
            // stopForeground(false) keeps the notification itself. Threads that returned early
            // leave foreground untouched.
            if (Thread.currentThread() == downloadThread) {
                stopForeground(false);
                foregroundStarted = false;
            }
            // Stops the service only if startId is the most recent start id.
            DownloaderService.this.stopSelf(startId);
            try {
                // Short pause before the manager's state is checked for the process exit below.
                Thread.sleep(800);
            } catch (InterruptedException e) {
            }

            // Ends the whole process when the app is not active, no task is counted and any one of
            // the ready-to-download, download-directory or can-download checks is false.
            if (downloadManager != null && !downloadManager.isActive() && downloadManager.getTaskCount() == 0 &&
                    (downloadManager.isReadyToDownload() == false || downloadManager.isDownloadDirReady() == false || downloadManager.canDownload() == false)) {
                // Logs the task count, which is always 0 on this branch, just before the process
                // ends.
                if (loggingEnabled) Log.d(tag, "System EXIT(0)" + downloadManager.getTaskCount());
                System.exit(0);
            }
		}
	}

	/**
	 * Disables the tracks of finished (status 6) items and then saves the download list. Every
	 * Throwable is swallowed.
	 */
	private void finishDownloads(){
		try{
			// Does nothing until the download directory is ready.
			if (downloadManager.isDownloadDirReady()){
				ConcurrentHashMap<String,DownloadItem> tasks = downloadManager.getDownloads(); 
				if (tasks != null){
					Set<String> keys = tasks.keySet();
					for ( String key : keys ) {				
						DownloadItem DownloadItem = tasks.get(key);
						// Status 6 is the value the download loop gives a finished track or
						// package.
						if (DownloadItem.getStatusCode() == 6){
							DownloadItem.disableTracks();
						}
					}
					// Saves the list once after all items are checked, not after each change.
					downloadManager.refreshDownloads();
				}
			}
		}catch (Throwable e){			
		}
	}

	/**
	 * Blocks in 30 s steps until the download directory is ready. An interrupt does not end the
	 * wait.
	 */
	private void waitForDownloadDir() {
		// The manager is polled again after every 30 s sleep.
		while (!downloadManager.isDownloadDirReady()) {
			try {
				Thread.sleep(30 * 1000);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Saves the download list and starts the download service again 10 s later, but only if the
	 * download directory is ready. An interrupt shortens the delay.
	 */
	private void retryAfterDelay() {
		if (downloadManager.isDownloadDirReady()) {
			downloadManager.refreshDownloads();
			try {
				Thread.sleep(10000);
			} catch (InterruptedException ex) {
			}			
			downloadManager.startDownloadService();
		}
	}

	/**
	 * Claims one package and downloads it in two passes. The first pass sizes every track, and the
	 * second streams the missing bytes of each. Most ways out either leave the package to another
	 * thread or go through shouldExit. Those that end the package clear the current download and
	 * restart the service, so the next package is picked by a fresh thread.
	 */
	private void downloadNextPackage(){
			// Krótkie opóźnienie startu, dłuższe gdy inne wywołanie jest w toku
			if (concurrentScans > 0) {
				// Example: a thread that arrives while another is inside its 300 ms pause waits
				// 500 ms plus 300 ms before it looks at the current download.
				try { Thread.sleep(500); } catch(Exception ex) {}
			}
			concurrentScans++;
			try { Thread.sleep(300); } catch(Exception ex) {}
			concurrentScans--;

			// A current download whose status is not 0 is resumed here instead of taking the next
			// one from the queue.
			DownloadItem item = downloadManager.getCurrentDownload();
			boolean ok=true;
			// A status-0 current download means another package is already downloading, so this
			// call returns and leaves it alone.
			if (item != null && item.getStatusCode()==0){	//Oznacza to ze atkualnie leci inna jednostka
				ok=false;
				if (loggingEnabled)	Log.d(tag, "Aktualnie inna paczka jest ściągana");
				return;
			}

			// Always fetched, but used only when there is no current download at all.
			DownloadItem nextDownload = downloadManager.getNextDownload();
			if (item==null){
				item = nextDownload;
				// ok is false only when there is neither a current download nor a next one.
				ok=(item == null ? false : true);
			}
			if (!ok) {
				if (loggingEnabled)
					Log.d(tag,"Brak paczek do ściągnięcia");
				
				return;
			}

			// From here on this thread owns the foreground state that DownloadThread.run releases.
			downloadThread = Thread.currentThread();

			if (item.getTracks().size()==0){
				if (loggingEnabled)
					Log.d(tag,"Paczka nie ma plików O_o");
				// The package is marked failed, but the current download and the service are left
				// as they are.
				item.setStatus(4);
				return;
			}

			// Checked again because another thread may have made a status-0 package current since
			// the first check.
			if (downloadManager.getCurrentDownload() != null && downloadManager.getCurrentDownload().getStatusCode() == 0)
			    return;

			// Status 0 together with setCurrentDownload makes any other thread that reaches the
			// first check return at once.
			item.setStatus(0);

            downloadManager.setCurrentDownload(item);

			if (loggingEnabled) Log.d(tag,"Rozpoczynam pobieranie paczki: " + item.getPath());

			Vector<Track> tracks=item.getTracks();

			if (item.getManifest()!=null)
				item.getManifest().setEnabled(true);

            // Worked example: a finished 100-byte track plus a 200-byte track with 50 bytes on
            // disk give totalSize 300 and downloadedSize 150.
            long totalSize=0;
            long downloadedSize = 0;
            for (int i=0;i<tracks.size();i++){
            	if (shouldExit(item)) {
            	    return;
            	}

            	Track file = tracks.elementAt(i);
            	// A finished track counts in full toward both totals. If prepareFile or the size
            	// read throws, the error is only logged and that track's size may be left out.
            	if(file.getStatus() == 6) {            		
            		try {
	                    file.prepareFile(item.getFolder());
                        totalSize+=file.getFullSize();
	                    downloadedSize += file.getFullSize();
	                    if (loggingEnabled) Log.d(tag,"Fragment paczki jest już ściągnięty : "+file.getFileName() +" a jego wielkość = "+file.getFullSize());
            		} catch (Exception ex){
            			if (loggingEnabled) Log.e(tag, "błąd podcza pobierania wielkości z dysku");
            		}
            	}
            	else {
            		// The URL for the size request is read from getUrl(). The same field is
            		// used in resolveRedirect for the GET, and a null there marks the package as
            		// failed.
            		String url = file.getUrl();
            		if (url != null) {
                        if (loggingEnabled) Log.d(tag, "Pobieram wielkość dla pliku: " + file.getFileName());
                        long contentLength = fetchContentLength(file.getUrl());
                        if (loggingEnabled) Log.d(tag, "Wielkość dla pliku wynosi =  "+ contentLength);
		                // Both the -1 and -2 results from fetchContentLength fail the whole
		                // package with status 4. The download list is saved before the current
		                // download is cleared, and the download service is then started again.
		                if (contentLength < 0){
		                    if (loggingEnabled) Log.d(tag,"Ustawiam status paczki na error");
		                    item.setStatus(4);
		                    downloadManager.refreshDownloads();
                            downloadManager.setCurrentDownload(null);
		                    downloadManager.startDownloadService();
		                    return;
		                }
		                // The stored full size is what the second pass compares against the
		                // downloaded bytes to detect a finished or oversized file.
		                file.setFullSize(contentLength);
		                totalSize += contentLength;
		                // Tracks that failed earlier (status 4) have their partial file deleted
		                // and their status set to 5 before the file is prepared again.
		                if (file.getStatus() == 4) {
		                	file.deleteFile(item.getFolder());
		                	file.setStatus(5);		                	 
		                }
		                file.prepareFile(item.getFolder());
		                // The downloaded byte count is read after prepareFile, so it counts toward
		                // the package's downloaded size.
		                downloadedSize += file.getDownloadedBytes();
            		}
            		else {
                        if (loggingEnabled)
                            Log.d(tag,"Jeden z plików paczki nie ma URL'A!!! " + file.getFileName());
                        item.setStatus(4);
                        downloadManager.refreshDownloads();
                        if(downloadManager.getCurrentDownload() != null && downloadManager.getCurrentDownload() == item){
                            if (loggingEnabled)
                                Log.d(tag,"Ustawiam działającą paczke na null");
                            downloadManager.setCurrentDownload(null);
                        }
                        downloadManager.startDownloadService();
            			return;
            		}
	            }
	        }
            // These two totals are the numerator and denominator that reportProgress uses.
            item.setTotalSize(totalSize);
            item.setDownloadedSize(downloadedSize);

			if (loggingEnabled) Log.d(tag,"Paczka o id "+item.getPath()+" całkowita wielkość: "+totalSize + " obecna wielkość: "+downloadedSize);

            if (shouldExit(item)) {
            	return;
            }

			item.setStatus(0);
			// Tells the manager the package is running, with the status-4 disk check enabled.
			updatePackageStatus(item, false);

			if (shouldExit(item)) {
				return;
			}

            // Declared outside the loop, so after the loop it holds the failed-attempt count of
            // the last track that reached the retry loop. The final status check reads that value.
            int nrOfTimes = 0;
            for (int i = 0; i < tracks.size(); i++) {
            	try {
                	// 50 ms pause before each track, followed by a fresh exit check.
                	Thread.sleep((long) 50);
                } catch (InterruptedException ex) {
                }

                if (shouldExit(item)) {
                	return;
                }

                Track file = tracks.elementAt(i);
                if (loggingEnabled) Log.d(tag,"file "+file.getFileName()+" getStatus "+file.getStatus());
				// A track whose downloaded bytes already match its full size gets status 6, the same
				// value a finished download gets below. This happens before the status check, so the
				// status is set whatever it was.
				if (file.getDownloadedBytes() == file.getFullSize()){
                    file.setStatus(6);
                }
                
                // Tracks already finished are skipped. If the track does not report itself
                // finished in the package folder, its folder is set and the list saved.
                if (file.getStatus() == 6) {
					if (!file.isFinished(item.getFolder())) {
                		file.setFolder(item.getFolder());
						downloadManager.refreshDownloads();
                	}
                	continue;	                	
                }

                // The retry counter is reset for each track. The loop ends when the track is done
                // or has failed MAX_CONNECTION_RETRIES times. A 412 answer does not count toward
                // that limit.
                nrOfTimes = 0;
                boolean done = false;
                while (done == false && nrOfTimes < MAX_CONNECTION_RETRIES) {
                    try {
                        Thread.sleep((long) 500);
                    } catch (InterruptedException ex) {
                    }

                    if (loggingEnabled) Log.d(tag, "W pętli while");

                    if (shouldExit(item)) {
                        return;
                    }

                    // The track file is prepared before every attempt, so the Range start used
                    // below comes after it.
                    file.prepareFile(item.getFolder());

                    try {
                        // Follows at most one 302/307 hop with a separate HEAD request before
                        // opening the GET.
                        String url = resolveRedirect(file.getUrl());
                        HttpURLConnection httpGet = (HttpURLConnection) (new URL(url)).openConnection();

                        if (shouldExit(item)) {
                            return;
                        }

                        // The Range start is getDownloadedBytes() cast to int. Offsets above
                        // Integer.MAX_VALUE (about 2 GiB) wrap to a negative value, and then no
                        // Range header is sent.
                        configureConnection(httpGet, (int) file.getDownloadedBytes(), item.getExpectedSize());

                        if (shouldExit(item)) {
                            return;
                        }

                        // The headers are read before connect(), since HttpURLConnection does not
                        // allow reading request properties once connected.
                        Map<String, List<String>> map = httpGet.getRequestProperties();
                        if (loggingEnabled) Log.d("Headery", map.toString());

                        httpGet.connect();

                        int responseCode = httpGet.getResponseCode();

                        // Sizes the URL the connection finally used. A failed lookup is only acted
                        // on after the 412 and status-code checks.
                        long contentLength = fetchContentLength(httpGet.getURL().toString());

                        // On 412 the package's expected size is replaced with the current time in
                        // milliseconds, and the track's file is reset to empty before trying
                        // again.
                        if (responseCode == 412) {
                            if (loggingEnabled) Log.d(tag, "responseCode == 412");

                            item.setExpectedSize(System.currentTimeMillis());
                            file.resetFile(item.getFolder());

                            if (shouldExit(item)) {
                                return;
                            }

                            continue;
                        }

                        // Any code other than 200 or 206 counts as one failed attempt and starts a
                        // new one.
                        if (responseCode != HTTP_OK && responseCode != HTTP_PARTIAL_CONTENT) {
                            if (loggingEnabled) Log.d(tag, "W pętli HTTP_RESPONSE_CODE_OK +== false");
                            nrOfTimes++;
                            continue;
                        }

                        // A failed size lookup also counts as a failed attempt.
                        if (contentLength < 0) {
                            nrOfTimes++;
                            continue;
                        }

                        // Status 0 marks the track as being streamed.
                        file.setStatus(0);

                        InputStream inputStream = null;
                        try {
                            inputStream = httpGet.getInputStream();
                            long bytes = 0;
                            // Reads in chunks of up to 100 KiB (102400 bytes).
                            final int bufferLength = 100 * 1024;
                            byte[] buffer = new byte[bufferLength];
                            int bytesReadOneLoop;
                            int nrBytesReadEmptyLoop = 0;

                            // Loops until the byte count reaches the length from the HEAD request,
                            // not the GET's own length. A length of -1 or -2 is counted as a
                            // failed attempt before this loop is reached.
                            while (bytes < contentLength) {

                                // On API levels below 21, each read is preceded by a 15 ms pause,
                                // which limits the read rate.
                                if(Build.VERSION.SDK_INT<21) {
                                    try {
                                        Thread.sleep(15);
                                    } catch (InterruptedException e) {
                                    }
                                }

                                // Co 250 obiegów sprawdzamy, czy przerwać pobieranie
                                if (nrBytesReadEmptyLoop >= 250 && shouldExit(item)) {
                                    return;
                                }

                                // The counter runs up to 251 and then restarts at 1. Traced: the
                                // exit check runs on reads 251 and 252, then on reads 502 and 503,
                                // so on two consecutive reads out of every 251.
                                if (nrBytesReadEmptyLoop > 250) {
                                    nrBytesReadEmptyLoop = 0;
                                }

                                if (nrBytesReadEmptyLoop <= 250) {
                                    nrBytesReadEmptyLoop++;
                                }

                                // A read of 0 bytes counts as an attempt, closes the track's
                                // output via closeStream and reads again. A result of -1 counts as
                                // an attempt and ends this connection's loop.
                                bytesReadOneLoop = inputStream.read(buffer);
                                if (bytesReadOneLoop == 0) {
                                    Thread.sleep(1);
                                    nrOfTimes++;
                                    if (loggingEnabled) Log.d(tag, "bytesReadOneLoop == 0");
                                    file.closeStream();
                                    continue;
                                }
                                if (bytesReadOneLoop < 0) {
                                    if (loggingEnabled) Log.d(tag, "bytesReadOneLoop < 0");
                                    nrOfTimes++;
                                    file.closeStream();
                                    break;
                                }

                                bytes += bytesReadOneLoop;

                                try {
                                    // Each chunk's size is checked against free space before it is
                                    // written. On an IOException the package gets status 7, the
                                    // same value updatePackageStatus gives a failed package when
                                    // no space is left, and then it is released.
                                    DiskSpaceMonitor sm = DiskSpaceMonitor.getInstance();
                                    sm.checkSpace(bytesReadOneLoop, true);
                                } catch (IOException ex) {
                                    if (loggingEnabled) Log.e(tag, "MEMORY WATCH DOG ERROR");
                                    file.closeStream();
                                    item.setStatus(7);
                                    updatePackageStatus(item, false);
                                    downloadManager.refreshDownloads();
                                    downloadManager.setCurrentDownload(null);
                                    downloadManager.startDownloadService();
                                    return;
                                }

                                // A failed write counts as an attempt and drops this connection,
                                // and the retry loop opens a new one.
                                if (file.writeChunk(buffer, bytesReadOneLoop, item.getFolder()) == false) {
                                    if (loggingEnabled) Log.d(tag, "Nie można dodać do pliku " + file.getFileName());
                                    nrOfTimes++;

                                    file.closeStream();
                                    break;
                                }

                                // The package total grows with every written chunk, and progress
                                // is reported after each one.
                                item.setDownloadedSize(item.getDownloadedSize() + bytesReadOneLoop);
                                reportProgress(item);

                                // Compares the two track counters after every chunk. A match ends
                                // the track, sets its status to 6 and saves the download list
                                // before leaving the read loop.
                                if (file.getDownloadedBytes() == file.getFullSize()) {

                                    file.closeStream();
                                    file.setStatus(6);
                                    if (loggingEnabled) Log.d(tag, "Download finish ");
                                    done = true;
                                    if (!file.isFinished(item.getFolder())) {
                                        file.setFolder(item.getFolder());
                                    }
                                    downloadManager.refreshDownloads();

                                    if (inputStream != null)
                                        inputStream.close();

                                    break;
                                }

                                // Reached when a file has grown past its expected size. The file
                                // is then deleted, its full size is zeroed and done is set, so
                                // this track is not retried in this pass.
                                if (file.getDownloadedBytes() > file.getFullSize()) {

                                    if (loggingEnabled) Log.d(tag, "Plik jest za duży!");

                                    file.closeStream();
                                    nrOfTimes++;
                                    file.setStatus(5);
                                    file.resetFile(item.getFolder());
                                    file.deleteFile(item.getFolder());
                                    file.setFullSize(0);
                                    done = true;
                                    updatePackageStatus(item, false);
                                    if (inputStream != null)
                                        inputStream.close();

                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Errors while reading are logged without counting an attempt. The
                            // finally block closes the track stream either way.
                            if (loggingEnabled) Log.e(tag, "błąd w pętli pobierania: ", e);
                        } finally {
                            if (loggingEnabled) Log.d(tag, "finalyy -> closeOutputStream");
                            file.closeStream();
                        }
                    } catch (Exception e) {
                        if (loggingEnabled) Log.e(tag, "główny błąd: ", e);
                        // Errors from redirect resolution, URL parsing, setup or connect count as
                        // one failed attempt.
                        nrOfTimes++;
                    }
                }
            }

            if (loggingEnabled) Log.d(tag,"Aktualna wielkość paczki: "+item.getDownloadedSize()+" całkowita wielkość paczki: "+totalSize);
            
			// The package is finished when the running downloaded size equals the sum from the
			// first pass. Status 6 is then set, the list saved and the service restarted.
			if (item.getDownloadedSize()== totalSize) {
				item.setStatus(6);
                updatePackageStatus(item, false);
                downloadManager.refreshDownloads();
				downloadManager.setCurrentDownload(null);
                downloadManager.startDownloadService();
                return;
			}
			// Example: if the last track used all 5 attempts and the package is not stopped
			// (status 2), it fails with status 4. Otherwise its status stays as it is.
			if (nrOfTimes >= MAX_CONNECTION_RETRIES && item.getStatusCode() != 2) {
				item.setStatus(4);				
			}
			// Every path that does not finish the package still notifies, saves, frees the current
			// download and restarts the service.
			updatePackageStatus(item, false);
			downloadManager.refreshDownloads();
			downloadManager.setCurrentDownload(null);
			downloadManager.startDownloadService(); 
	}
	
	private void updatePackageStatus(DownloadItem item, boolean aktualnaTaskoSetowac){
		// A failed package (status 4) is upgraded to status 7 when FileStorage reports zero
		// available space. Calls from shouldExit pass true and skip this upgrade.
		if (item.getStatusCode() == 4 && !aktualnaTaskoSetowac && FileStorage.getAvailableSpace() == 0){
			item.setStatus(7);
		}

		int status=0;
		try {
			status = item.getStatusCode();
		} catch (Exception ex) {
			if (loggingEnabled) Log.e(tag, "nie udało się updateować statusu notyfikacji", ex);
		}	

		try{
			// The manager is told about every status change. A failure there is only logged, so a
			// status update can never stop a download.
			downloadManager.onDownloadChanged(item);
		}catch(Exception ex){
			if (loggingEnabled) Log.e(tag,"błąd podczas próby poinformowania downloader'a o zmianie statusu",ex);
	   }
	}

    /**
     * Sprawdza czy ciąganie paczki nalezy przerwać
     * @param item DownloadItem do sprawdzenia
     * @return true jeżeli należy przerwać ściąganie, false w przeciwnym wypadku
     */
    private boolean shouldExit(DownloadItem item) {
    	// The checks run in priority order: removed (3), stopped (2), no current download, download
    	// directory not ready, cannot download, not ready to download. The first match decides how
    	// the task is released.
    	if(item.getStatusCode() == 3) {
            if (loggingEnabled) Log.d(tag,"exitCheck STATUS_REMOVE");
            updatePackageStatus(item, true);
    		return true;
    	} else
    		if(item.getStatusCode() == 2) {
                if (loggingEnabled) Log.d(tag,"exitCheck STATUS_STOPPED");
                // The current download is cleared only when it is this package, so a stop never
                // releases another package.
                if (downloadManager.getCurrentDownload() == item)
                    downloadManager.setCurrentDownload(null);
                downloadManager.refreshDownloads();
                updatePackageStatus(item, true);
        		return true;
                    }
    		else
    		if (downloadManager.getCurrentDownload() == null) {
                if (loggingEnabled) Log.d(tag,"exitCheck running == null");
                downloadManager.refreshDownloads();
                updatePackageStatus(item, true);
	    		return true;
            } else
            if (!downloadManager.isDownloadDirReady()) {
                if (loggingEnabled) Log.d(tag,"exitCheck isDownloadingDirReady");
                // Status 1 is the paused state used by the three readiness checks below. This
                // branch calls keepRunning instead of saving the list.
                item.setStatus(1);
                if (downloadManager.getCurrentDownload() == item)
                    downloadManager.setCurrentDownload(null);
                downloadManager.keepRunning();
                updatePackageStatus(item, true);
	    		return true;
	    	}
            else
            if (!downloadManager.canDownload()) {
                if (loggingEnabled) Log.d(tag,"exitCheck isNetworkConnectionReady");
            	item.setStatus(1);
                if (downloadManager.getCurrentDownload() == item)
                    downloadManager.setCurrentDownload(null);
                downloadManager.refreshDownloads();
                updatePackageStatus(item, true);
	    		return true;
	    	}
            else
            if (!downloadManager.isReadyToDownload()) {
                if (loggingEnabled) Log.d(tag, "exitCheck isApplicationInProperState");
                item.setStatus(1);
                updatePackageStatus(item, true);
                if (downloadManager.getCurrentDownload() == item)
                    downloadManager.setCurrentDownload(null);
                downloadManager.refreshDownloads();
                // Only this branch waits 500 ms before the caller returns.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
	    		return true;
	    	} else return false;
    }

    /**
     * Wysyła progress do notyfikacji i DM
     * @param packageItem DownloadItem który zostanie zaktualizowany
     */
    private void reportProgress(DownloadItem packageItem) {
        try{
            // Integer percent, truncated. Example: 150 of 300 bytes gives 50. A zero total yields
            // NaN for 0/0, which casts to 0, or Infinity, which casts to Integer.MAX_VALUE.
            int progress = (int) ((double) ((double) packageItem.getDownloadedSize() /
                    (double) packageItem.getTotalSize())*100);
            // Negative results are never reported. Errors from the manager are ignored, and those
            // from the notification are printed.
            if (progress > -1) {
                try {
                    downloadManager.notifyProgress(packageItem, progress);
                } catch (Exception ex) {
                }

                if (packageItem.getNotification() != null)
            		packageItem.getNotification().setProgress(progress);
	        }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Konfiguruje połączenie HttpURLConnection
     * @param httpUrlConnection Połączenie do skonfigurowania
     * @param bytes Liczba już pobranych bajtów (początek zakresu)
     */
    private void configureConnection(HttpURLConnection httpUrlConnection, int bytes, long expectedSize) throws ProtocolException {
        // The connect and read timeouts are both 15 s. Redirects are also followed by
        // HttpURLConnection itself.
        httpUrlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        httpUrlConnection.setReadTimeout(CONNECT_TIMEOUT_MS);
        httpUrlConnection.setRequestMethod("GET");
        httpUrlConnection.setDoOutput(false);
        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setInstanceFollowRedirects(true);
        // The user agent is sent as a request property named "http.useragent".
        httpUrlConnection.setRequestProperty("http.useragent", userAgent);

        // A positive offset adds an open-ended Range, for example 5000 becomes "bytes=5000-". Zero
        // requests the whole file.
        if(bytes>0)
            httpUrlConnection.setRequestProperty("Range", "bytes=" + String.valueOf(bytes) + "-");
    }

    private String resolveRedirect(String url) throws IOException {
        // A HEAD request with only a connect timeout, used just to read the status and the
        // Location header.
        HttpURLConnection httpUrlConnection =  (HttpURLConnection) new URL(url).openConnection();
        httpUrlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        httpUrlConnection.setRequestMethod("HEAD");
        httpUrlConnection.connect();

        if (httpUrlConnection.getResponseCode() == HTTP_FOUND || httpUrlConnection.getResponseCode() == HTTP_TEMPORARY_REDIRECT) {
            String loc = httpUrlConnection.getHeaderField("Location");
            httpUrlConnection.disconnect();
            return new URL(new URL(url), loc).toString();
        } else {
            httpUrlConnection.disconnect();
            return url;
        }
    }

    /**
     * Pobiera rozmiar pliku z serwera
     * @param URL Adres pliku
     * @return Rozmiar pliku w bajtach, -1 przy błędzie konfiguracji, -2 gdy nie udało się go pobrać
     */
    public static long fetchContentLength(String URL){
        try {
            HttpResponse response;
            long contentLength;

            BasicHttpParams params = new BasicHttpParams();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));

            ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
            DefaultHttpClient client = new DefaultHttpClient(connectionManager, new BasicHttpParams());
            HttpHead headRequest = new HttpHead(URL);

            HttpParams params2 = client.getParams();

            // The connect timeout is 10 s and the socket read timeout is 11 s, and the shared
            // userAgent is set as a client parameter.
            HttpConnectionParams.setConnectionTimeout(params2, 10000);
            HttpConnectionParams.setSoTimeout(params2, 11000);
            params2.setParameter("http.useragent", userAgent);

            client.setParams(params2);

            // Up to MAX_ATTEMPTS HEAD requests are made. A missing header, an unparsable value or
            // a length of 0 or less makes the loop try again.
            for (int retry = 0; retry < MAX_ATTEMPTS; retry++) {
                try {
                    response = client.execute(headRequest);

                    Header contentLengthHeader = response.getFirstHeader("Content-Length");
                    contentLength = Long.parseLong(contentLengthHeader.getValue());

                    if (contentLength > 0){
                        return contentLength;
                    }
                }
                catch(Exception ex) {
                }
            }

            // -2 means all three tries failed, and -1 means the client setup itself threw. Callers
            // treat both as failure through a check for a value below zero.
            return -2;
        } catch (Exception e){
            return -1;
        }
    }
}
