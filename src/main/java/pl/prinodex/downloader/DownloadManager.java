/*
 * Keeps an in-memory map of download items, keyed by the string callers pass as the movie id or
 * md5, along with an ordered queue of keys, and saves both through a MovieDownloadCache once the
 * saved data has been loaded. scanStorage picks the save directory and the storage roots. A
 * background thread then loads the saved items, merges them with any created in the meantime,
 * queues those not at status 6 and starts the downloader service. Creation, pause, stop and
 * removal change an item's status and fire listener callbacks, and creation and removal also save
 * the map. getNextDownload chooses what a bound DownloaderService runs next; the service reaches
 * it through an adapter that is installed when the service connects.
 */
package pl.prinodex.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.prinodex.adapter.advert.MediaSource3;
import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.ads.stream.SizedResolution;
import pl.prinodex.downloader.Service.DownloaderService;
import pl.prinodex.downloader.storage.DownloaderPreferences;
import pl.prinodex.downloader.storage.FileStorage;
import pl.prinodex.session.ContentInfo;

public class DownloadManager {

	/**
	 * Supplies the login for each new item in createDownload and is exposed through getCallback.
	 */
	private Callback mCallback;
	/**
	 * Null unless the four-argument constructor passes a value.
	 */
	private ContentInfo config;
	public static final String MOVIE_SUFFIX = ".movie";
	public static final String MANIFEST_SUFFIX = ".manifest.mpd";
	/**
	 * The loader thread assigns a different map object to this field, so a reference obtained
	 * earlier through getDownloads no longer sees later changes.
	 */
	private ConcurrentHashMap<String, DownloadItem> downloads = new ConcurrentHashMap<String, DownloadItem>();
	private MovieDownloadCache store;
	/**
	 * Created lazily by addListener; every notify method returns early while it is still null.
	 */
	private Set<DownloadListener> listeners;
	private final boolean initialized = true;
	/**
	 * Written by setAppActive; isReadyToDownload reads it together with suspended.
	 */
	private boolean active;
	private boolean suspended;
	/**
	 * Keys in insertion order without duplicates; getNextDownload scans it in this order, and
	 * compound updates lock on the vector itself.
	 */
	private Vector<String> queue = new Vector<String>();
	/**
	 * Null until scanStorage runs. The first entry is the external storage directory and any mount
	 * points from findExternalStorages follow it; paths on the other roots are built by swapping
	 * the first root's prefix in the save directory.
	 */
	private List<File> storageRoots;
	/**
	 * Set by setSaveDirectory to the directory in use before the change; the loader deletes it
	 * when it differs from the current one.
	 */
	private String previousDirectory;
	/**
	 * Becomes true only after a loader run finds saved data; while false, the listing methods
	 * return null and persistDownloads rescans instead of saving.
	 */
	private AtomicBoolean loaded = new AtomicBoolean(false);
	/**
	 * Cached by isDownloadDirReady and cleared by setSaveDirectory, so the next readiness check
	 * uses the new path.
	 */
	private File downloadDir;
	public int taskCount = 0;
	private String saveDirectory;
	private DownloadItem currentDownload;
	private Context context;
	private DownloaderService service;
	/**
	 * Counts consecutive bindService failures in startDownloadService; it is reset to zero after
	 * the fifth failure or after any success.
	 */
	private int retryCount = 0;
	private int priority = 0;
	private boolean boundToService = false;
	private String userAgent;
	private DownloaderPreferences storageHelper;
	/**
	 * Non-null while a loader thread exists; getAllDownloads stops waiting once it is null.
	 */
	private Thread initThread;
	private final String logTag = getClass().getCanonicalName();

	/**
	 * Raised and lowered around the loader's work; getTaskCount reads it without synchronization.
	 */
	public synchronized void incrementTaskCount() {
		taskCount++;
	}

	public synchronized void decrementTaskCount() {
		taskCount--;
	}

	public int getTaskCount() {
		return taskCount;
	}

	/**
	 * On connect, keeps the service and gives it an adapter whose every method forwards to this
	 * manager, so the service drives the queue through getNextDownload, setCurrentDownload and the
	 * rest. onServiceDisconnected only clears the flag; the adapter stays installed until
	 * unbindDownloadService removes it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			DownloaderService.DownloaderBinder db = (DownloaderService.DownloaderBinder) binder;
			service = db.getService();
			boundToService = true;
			service.setDownloadManager(new pl.prinodex.downloader.Service.DownloadManager() {
				public DownloadItem getNextDownload() {
					return DownloadManager.this.getNextDownload();
				}

				public DownloadItem getCurrentDownload() {
					return DownloadManager.this.getCurrentDownload();
				}

				public void setCurrentDownload(DownloadItem item) {
					DownloadManager.this.setCurrentDownload(item);
				}

				public void refreshDownloads() {
					DownloadManager.this.refreshDownloads();
				}

				public void startDownloadService() {
					DownloadManager.this.startDownloadService();
				}

				public void onDownloadChanged(DownloadItem item) {
					DownloadManager.this.onDownloadChanged(item);
				}

				public boolean isDownloadDirReady() {
					return DownloadManager.this.isDownloadDirReady();
				}

				public void keepRunning() {
					DownloadManager.this.keepRunning();
				}

				public boolean isReadyToDownload() {
					return DownloadManager.this.isReadyToDownload();
				}

				public boolean isActive() {
					return DownloadManager.this.isActive();
				}

				public ConcurrentHashMap<String, DownloadItem> getDownloads() {
					return DownloadManager.this.getDownloads();
				}

				public void incrementTaskCount() {
					DownloadManager.this.incrementTaskCount();
				}

				public void decrementTaskCount() {
					DownloadManager.this.decrementTaskCount();
				}

				public int getTaskCount() {
					return DownloadManager.this.getTaskCount();
				}

				public void notifyProgress(DownloadItem item, int progress) {
					DownloadManager.this.notifyProgress(item, progress);
				}

				public boolean canDownload() {
					return DownloadManager.this.canDownload();
				}
			});
		}

		public void onServiceDisconnected(ComponentName arg0) {
			boundToService = false;
		}

	};

	/**
	 * Storage is not scanned here, so nothing is loaded until scanStorage runs, either directly or
	 * through persistDownloads or setSaveDirectory.
	 */
	public DownloadManager(Context context, String userAgent, Callback callback) {
		this.userAgent = userAgent;
		this.context = context;
		this.mCallback = callback;
		this.store = new MovieDownloadCache(this);
		config = null;
	}

	public DownloadManager(Context context, String userAgent, Callback callback, ContentInfo config) {
		this(context, userAgent, callback);
		this.config = config;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * setSaveDirectory calls back into this method when the directory changes; because the lock is
	 * reentrant, the nested call rebuilds the roots and starts the loader, and the outer call then
	 * sees initThread set and returns.
	 */
	public synchronized void scanStorage() {
		storageRoots = new ArrayList<File>();
		try {
			String state = Environment.getExternalStorageState();
			File t = Environment.getExternalStorageDirectory();
			storageRoots.add(t);
			String tmp;
			// getExternalFilesDir can return null even when storage is mounted, so the internal
			// files directory is the fallback in both branches.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File f3 = context.getExternalFilesDir(null);
				tmp = f3 == null ? context.getFilesDir().getAbsolutePath() : f3.getAbsolutePath();
			} else {
				tmp = context.getFilesDir().getAbsolutePath();
			}
			// Null means no extra mount point was found, and only the external storage directory
			// stays in the roots.
			List<String> extra = findExternalStorages();
			if (extra != null) {
				for (String e : extra) {
					storageRoots.add(new File(e));
				}
			}
			// The trailing slash is part of the value that setSaveDirectory compares with the
			// stored one, and a different stored value triggers the nested scan.
			setSaveDirectory(tmp + "/");
		} catch (Exception e) {

		}
		if (initThread != null)
			return;
		// Only one loader thread runs at a time. initThread is cleared at the end of every run,
		// so after an exception a later call to scanStorage loads again.
		initThread = new Thread(new Runnable() {
			public void run() {
				try {
					if (downloads == null) {
						downloads = new ConcurrentHashMap<String, DownloadItem>();
					}
					ConcurrentHashMap<String, DownloadItem> savedDownloads = null;
					// Loading needs mounted external storage and an existing or creatable save
					// directory; otherwise loaded stays false and a later persistDownloads call
					// rescans.
					if (isDownloadDirReady() == true) {
						long startCzas = System.currentTimeMillis();
						savedDownloads = store.loadDownloads();
						incrementTaskCount();

						boolean ignoreOld = false;
						// A null result from loadDownloads leaves loaded false, so the listing
						// methods keep returning null.
						if (savedDownloads != null) {
							// Items created before loading finished are kept, and ignoreOld
							// records that case.
							if (downloads != null && downloads.size() > 0) {
								ignoreOld = true;
							} else {
								downloads = savedDownloads;
							}

							// This is a live key view of savedDownloads, so keys put into it by
							// the loop below are also visited when the queue is rebuilt.
							Set<String> copy_of_queue = savedDownloads.keySet();
							Set<String> nanosay = downloads.keySet();
							// For each in-memory key, the saved state is copied onto the in-memory
							// item and that item then replaces the saved one under the same key.
							// When downloads was just set to savedDownloads, each item is put back
							// onto itself.
							for (String key : nanosay) {
								if (savedDownloads.get(key) != null) {
									if (downloads.get(key) != null) {
										downloads.get(key).setState(savedDownloads.get(key).getState());

									}
								}
								savedDownloads.put(key, downloads.get(key));
							}
							// File.delete removes a directory only when it is empty, so the marker
							// file is deleted first; an old directory that still holds other files
							// stays.
							if (previousDirectory != null && !previousDirectory.equals(saveDirectory)) {
								File toDelete = new File(previousDirectory);
								Log.d(logTag, "Katalog do usunięcia: " + toDelete.getPath());
								boolean mainFile = new File(toDelete.getPath() + "/.downloadMainFile").delete();
								Log.d(logTag, "MainDownloadFile deleted: " + mainFile);
								boolean ll = toDelete.delete();
								Log.d(logTag, "Katalog usunięty: " + ll);
							}
							downloads = savedDownloads;
							synchronized (queue) {
								// Every merged key whose item is not at status 6 is queued once.
								// The order follows the map's iteration, not creation time.
								for (String hash : copy_of_queue) {
									DownloadItem d = savedDownloads.get(hash);
									if (d.getStatusCode() != 6) {
										if (queue.contains(hash) == false) {
											queue.add(hash);
										}
									}
									if (ignoreOld) {
										if (downloads.containsKey(d.getPath()) == false) {
											downloads.put(d.getPath(), d);
										} else {

											if (downloads.get(hash).getState() != d.getState())
												downloads.get(hash).setState(d.getState());
										}
									}
								}
							}
							// loaded is set before refreshDownloads because persistDownloads would
							// otherwise rescan instead of saving.
							loaded.set(true);
							refreshDownloads();
							// Items without a session leave the map only after the save above, so
							// the stored copy still holds them until the next save.
							removeInvalidDownloads();
							long czas = System.currentTimeMillis() - startCzas;
							Log.d(logTag, "CZAS ODCZYTU " + czas);
							startDownloadService();
						} else
							loaded.set(false);

						decrementTaskCount();
					} else
						loaded.set(false);
					initThread = null;
				} catch (final Throwable t) {
					Log.e(logTag, "EX mInitDmThread exception: ", t);
					initThread = null;
				}
			}
		});
		initThread.start();
	}

	/**
	 * Callback przekazywany przy tworzeniu DownloadManagera, służy do
	 * pobrania lokalizacji plików głównych lokalizacji
	 */
	public interface Callback {
		public String getUserAgent();

		public String getLogin();

		public String getPassword();

		public String getMachineId();

		public DownloadInfo getDownloadInfo(String downloadPath);
	}

	public Callback getCallback() {
		return mCallback;
	}

	public ContentInfo getConfig() {
		return config;
	}

	/**
	 * Builds a probe path on root number dir from the save directory with the first root's prefix
	 * removed, so it assumes the save directory starts with that prefix. For example, root 0
	 * "/storage/a", save directory "/storage/a/app/files/" and root 1 "/storage/b" give
	 * "/storage/b/app/files/test".
	 */
	public boolean isWritableDir(int dir) {
		if (dir >= storageRoots.size())
			return false;
		if (saveDirectory == null)
			return false;
		File test = new File(storageRoots.get(dir).getAbsolutePath() + saveDirectory.substring(storageRoots.get(0).getAbsolutePath().length()) + "test");
		// An existing probe is deleted and counts as writable; otherwise the result is true only
		// when mkdirs creates the probe as a directory, which is then deleted.
		if (test.exists()) {
			test.delete();
			return true;
		} else {
			if (!test.mkdirs()) {
				return false;
			}
			if (test.exists()) {
				test.delete();
				return true;
			} else

			{
				return false;
			}
		}

	}

	public void setPriority(int status) {
		priority = status;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Reads the kernel mount table one line at a time. A mount point from a /dev/block/vold/ line
	 * is kept when it exists and is not under /mnt/secure; otherwise it waits in ignoreList.
	 * /mnt/sdcard is skipped. Returns null rather than an empty list; on an exception the stack
	 * trace is printed and the entries found so far are returned.
	 */
	private List<String> findExternalStorages() {
		List<String> list = new ArrayList<String>();
		List<String> ignoreList = new ArrayList<String>();
		try {
			File f = new File("/proc/mounts");
			if (f.exists()) {
				Scanner sc = new Scanner(f);
				while (sc.hasNext()) {
					String extPath = null;
					String ln = sc.nextLine();
					// is it vold entry?
					if (ln.startsWith("/dev/block/vold/")) {
						extPath = parseMountPoint(ln);
						if (!extPath.equals("/mnt/sdcard")) {
							if (new File(extPath).exists() && !extPath.startsWith("/mnt/secure"))
								list.add(extPath);
							else
								ignoreList.add(extPath);
						}
					} else if (ignoreList.size() > 0) {
						// A later line that starts with a waiting path or with /dev/fuse adds its
						// own mount point in place of the waiting one, but only when that point is
						// under /storage.
						for (Iterator<String> it = ignoreList.iterator(); it.hasNext();) {
							String s = it.next();
							if (ln.startsWith(s) || ln.startsWith("/dev/fuse")) {
								extPath = parseMountPoint(ln);
								if (extPath.startsWith("/storage")) {
									if (ln.startsWith("/dev/fuse")) {
										// For a /dev/fuse line, the last path segments must match.
										// Waiting "/mnt/media_rw/X" and fuse mount "/storage/X"
										// both end in "/X", so "/storage/X" is added.
										if (s.lastIndexOf("/") > 0 && extPath.lastIndexOf("/") > 0) {
											if (!s.substring(s.lastIndexOf("/")).equals(extPath.substring(extPath.lastIndexOf("/")))) {
												extPath = null;
											}
										}
									}
									if (extPath != null) {
										list.add(extPath);
										it.remove();
									}
								}
							} else if (s.startsWith("/storage")) {
								if (!s.equals("/storage/sdcard0")) {
									list.add(s);
									it.remove();
								}
							}

						}
					}
				}
				sc.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (list.size() == 0)
			return null;
		return list;
	}

	/**
	 * Returns the second space-separated field: "/dev/block/vold/x /mnt/ext vfat rw" gives
	 * "/mnt/ext". A line without a space gives "".
	 */
	private String parseMountPoint(String line) {
		String[] t = line.split(" ");
		if (t.length > 1)
			return t[1];
		else
			return "";
	}

	/**
	 * 
	 * @return Lista wszystkich pobranych obiektów DownloadItem
	 */
	public ArrayList<DownloadItem> getAllDownloads() {
		Log.d(logTag, "getAllDownloads");
		// Blocks the calling thread, polling every 500 ms, until the loader sets loaded. It
		// returns null when no loader thread is running or the calling thread is interrupted. The
		// same applies to pauseAll, stopAll and removeAllFinished.
		while (!loaded.get()) {
			if (initThread == null)
				break;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		} // zapetli się dopóki się nie wczyta
		if (loaded.get() == false) {
			return null;
		}

		// Leaves out items at status 3, which removeDownload sets before deleting. Sorts by
		// timestamp ascending, and ComparableComparator needs a non-null timestamp on every item.
		ArrayList<DownloadItem> values = new ArrayList<DownloadItem>();
		for (String key : downloads.keySet()) {
			DownloadItem d = downloads.get(key);
			if (d.getStatusCode() != 3) {
				values.add(d);
			}
		}

		Collections.sort(values, new ComparableComparator());

		return values;
	}

	/**
	 * Does not wait for the loader: returns null until loaded is set, then gives the items at
	 * neither status 6 nor status 3.
	 */
	public ArrayList<DownloadItem> getNotFinishedDownloads() {
		Log.d(logTag, "getNotFinishedDownloads");
		if (loaded.get() == false) {
			return null;
		}
		ArrayList<DownloadItem> values = new ArrayList<DownloadItem>();
		for (String key : downloads.keySet()) {
			DownloadItem d = downloads.get(key);
			if (d.getStatusCode() != 6 && d.getStatusCode() != 3) {
				values.add(d);
			}
		}

		Collections.sort(values, new NullSafeComparator());

		return values;
	}

	/**
	 * Returns null until loaded is set, then gives only the items at status 6, oldest timestamp
	 * first.
	 */
	public ArrayList<DownloadItem> getFinishedDownloads() {
		Log.d(logTag, "getFinishedDownloads");
		if (loaded.get() == false) {
			return null;
		}
		ArrayList<DownloadItem> values = new ArrayList<DownloadItem>();
		for (String key : downloads.keySet()) {
			DownloadItem d = downloads.get(key);
			if (d.getStatusCode() == 6) {
				values.add(d);
			}
		}

		Collections.sort(values, new NullSafeComparator());

		return values;
	}

	/**
	 * Treats as equal any pair containing a null element, a null timestamp or something that is
	 * not a DownloadItem; otherwise it orders by timestamp ascending.
	 */
	public class NullSafeComparator implements Comparator<Object> {

		public int compare(Object o1, Object o2) {

			// null check
			if (o1 == null || o2 == null) {
				return 0;
			}
			// instanceof check
			if (o1 instanceof DownloadItem && o2 instanceof DownloadItem) {
				// nested null check
				if (((DownloadItem) o1).getTimestamp() == null || ((DownloadItem) o2).getTimestamp() == null) {
					return 0;
				} else {
					return ((DownloadItem) o1).getTimestamp().compareTo(((DownloadItem) o2).getTimestamp());
				}
			} else {
				return 0;
			}

		}
	}

	/**
	 * A raw comparator that casts both arguments to DownloadItem and orders them by timestamp
	 * ascending.
	 */
	public class ComparableComparator implements Comparator {
		// Compare items, class returns 0 if the items are equal, otherwise < 0
		// if a is before b, or > 0 is a is after b
		public int compare(Object a, Object b) {
			return compareItems((DownloadItem) a, (DownloadItem) b);
		}

		public int compareItems(DownloadItem a, DownloadItem b) {
			return a.getTimestamp().compareTo(b.getTimestamp());
		}
	}

	/**
	 * Same as enqueueDownloadWithOptions with no DashDownloader.
	 */
	public void enqueueDownload(String downloadPath, Resolution quality, String localPlaylist, PlaybackData session, byte[] key, ArrayList<DownloadEntry> entries, String metadata) {
		enqueueDownloadWithOptions(downloadPath, quality, localPlaylist, session, key, entries, null, metadata);
	}

	/**
	 * The service is started only after the item is in the map and queue, so getNextDownload can
	 * find it.
	 */
	public void enqueueDownloadWithOptions(String downloadPath, Resolution quality, String localPlaylist, PlaybackData session, byte[] key, ArrayList<DownloadEntry> entries, DashDownloader d, String metadata) {
		createDownload(downloadPath, quality, localPlaylist, session, key, entries, d, metadata);
		startDownloadService();
	}

	/**
	 * 
	 * @param md5
	 *            MD5 paczki do pobrania
	 * @return null w wypadku niepowodzenia
	 */
	public DownloadItem getDownload(String md5) {
		// Returns null for an unknown key. The lock is on whatever map object the field holds at
		// that moment.
		synchronized (downloads) {
			return downloads.get(md5);
		}
	}

	/**
	 * Zatrzymuje pobieranie na określonej paczce
	 * 
	 * @param md5
	 */
	public void pauseDownload(String md5) {
		// Both branches set status 2 and a fresh start time. When the key is the current download,
		// currentDownload is cleared without notifying listeners; otherwise the map item is
		// updated and onPackageStateChanged fires.
		if (!(currentDownload != null && currentDownload.getPath().equals(md5))) {
			DownloadItem item = downloads.get(md5);
			if (item != null) {
				item.setStartTime(System.currentTimeMillis());
				item.setStatus(2);
				notifyChanged(item);
			}
		} else {
			currentDownload.setStartTime(System.currentTimeMillis());
			currentDownload.setStatus(2);
			currentDownload = null;
		}

	}

	/**
	 * The session's metadata title serves as the download key.
	 */
	public List<MediaSource3> getSessionOtherQualities(PlaybackData session) {
		return getOtherQualities(session.metadata.title);
	}

	/**
	 * Returns the session's media sources except the one labelled like the item's name, or null
	 * when there is no item. An item named "320p" is matched against the label "384p". For
	 * example, name "720p" with labels 384p, 720p and 1080p gives 384p and 1080p.
	 */
	public List<MediaSource3> getOtherQualities(String metadata) {

		DownloadItem item = getDownload(metadata);
		if (item != null) {
			List<MediaSource3> list = new ArrayList<MediaSource3>();
			String quality = item.getName();
			if (quality.equals("320p"))
				quality = "384p";
			for (MediaSource3 ms : item.getSession().metadata.stats.mediaSources) {
				if (ms.label.equals(quality))
					continue;

				list.add(ms);
			}
			return list;
		}

		return null;
	}

	/**
	 * A listener already in the set is not added again.
	 */
	public void addListener(DownloadListener b) {
		if (listeners == null) {
			listeners = Collections.synchronizedSet(new HashSet<DownloadListener>());
		}
		synchronized (listeners) {
			if (!listeners.contains(b)) {
				listeners.add(b);
			}

		}
	}

	/**
	 * Searches for the same object by identity and then removes what it found.
	 */
	public void removeListener(DownloadListener b) {
		if (listeners == null) {
			return;
		}
		DownloadListener t = null;
		synchronized (listeners) {

			for (DownloadListener l : listeners) {
				if (l == b) {
					t = l;
				}
			}

			if (t != null)
				listeners.remove(t);

		}
	}

	/***
	 * Zakańcza pobieranie na okresonym pakiecie
	 * 
	 * @param md5
	 */
	public void stopDownload(String md5) {
		// Status 5 with a fresh start time puts the item behind the other status-5 items, because
		// getNextDownload picks the earliest start among those. It becomes the current download
		// only if none is set. The service starts only when the free-space check passes; otherwise
		// that check has already set status 7.
		DownloadItem item = downloads.get(md5);
		if (item != null) {
			item.setStartTime(System.currentTimeMillis());
			item.setStatus(5);
			if (getCurrentDownload() == null)
				setCurrentDownload(item);
			onDownloadChanged(item);
			if (checkFreeSpaceAndPause(item)) {
				startDownloadService();
			}
		}
	}

	/**
	 * Each item is removed by its path, one removal and save at a time.
	 */
	public void removeDownloads(ArrayList<DownloadItem> downloadedToRemove) {
		for (DownloadItem p : downloadedToRemove) {
			removeDownload(p.getPath());

		}

	}

	/***
	 * Usuwa pobraną paczkę
	 * 
	 * @param md5
	 */
	public void removeDownload(String md5) {
		// Under the map lock this sets status 3, clears currentDownload if it matches, deletes the
		// files when the directory is ready (failures are only logged), drops the first matching
		// queue entry and removes the map entry by the item's path. Status 3 is set first, so
		// getAllDownloads and getNotFinishedDownloads skip the item while its files are being
		// deleted.
		boolean removed = false;
		DownloadItem p;
		synchronized (downloads) {
			p = downloads.get(md5);
			if (p != null) {
				Log.d(logTag, "PACKAGE TO REMOVE EXISTS");
				try {
					Log.d(logTag, "removeMovieFromDownload setting status for " + p.getPath() + " quality " + p.getName());
					p.setStatus(3);

					Log.d(logTag, "removeMovieFromDownload checking currently running");
					if ((currentDownload != null) && (currentDownload.getPath().equals(p.getPath()))) {
						Log.d(logTag, "removeMovieFromDownload currently running");
						currentDownload = null;
					}

					if (this.isDownloadDirReady()) {
						try {
							p.deleteFiles();
						} catch (Throwable t) {
							Log.e(logTag, "removeMovieFromDownload error", t);
						}
					}
					Log.d(logTag, "removeMovieFromDownload synchronization start");
					synchronized (queue) {
						for (int a = 0; a < queue.size(); a++) {
							String m = queue.elementAt(a);
							if (m.equals(md5)) {
								queue.remove(a);
								break;
							}
						}
					}
					Log.d(logTag, "removeMovieFromDownload synchronization end");

					downloads.remove(p.getPath());
					removed = true;

				} catch (Exception ie) {
					Log.e(logTag, "błąd podczas usuwania paczki", ie);
				}
			} else {
				Log.d(logTag, "PACKAGE TO REMOVE NOT EXISTS!");
			}
		}
		// The save and the onPackageRemoved callback run outside the map lock and only after the
		// removal succeeded; an unknown key saves nothing.
		if (removed == true) {
			try {
				Log.d(logTag, "removeMovieFromDownload mPackages.remove, saving data");
				persistDownloads(false);
				Log.d(logTag, "removeMovieFromDownload saveAllDownloads end, inoking listener");
				notifyRemoved(p);
				Log.d(logTag, "removeMovieFromDownload listener invoked");
			} catch (Exception e) {
				Log.e(logTag, "SaveAndInvokeListener error", e);
			}
		}
	}

	/***
	 * Tworzy paczkę dla elementu, wcześniej usuwając istniejącą paczkę o tym
	 * samym identyfikatorze
	 */
	private void createDownload(String movieId, Resolution selectedQuality, String dashLink, PlaybackData session, byte[] key, ArrayList<DownloadEntry> lista, DashDownloader t, String metadata) {

		// jeżeli pakiet istnieje to go usuwamy

		removeDownload(movieId);

		// Any item under the same key has already been removed, with its files and queue entry, so
		// the new item starts from an empty state.
		DownloadItem item = new DownloadItem(this, mCallback.getLogin(), movieId);

		// A DashDownloader gets the selected quality cast to SizedResolution, so callers that pass
		// one must pass that subtype.
		if (t != null)
			t.setSelectedTrack((SizedResolution) selectedQuality);
		// wybrana jakość
		item.setQuality(selectedQuality.getLabel());
		item.setDownloadedSize(0L);
		item.setTotalSize(0L);
		// Status 5 ranks below statuses 0 and 1 in getNextDownload.
		item.setStatus(5);
		// One clock reading fills expected size, timestamp and start time. Created at 1000 ms, all
		// three hold 1000, and the listing methods sort by that creation time.
		item.setExpectedSize(System.currentTimeMillis());
		item.setTimestamp(item.getExpectedSize());
		// ustawienie czasu wystartowania pobierania
		item.setStartTime(item.getExpectedSize());
		item.setFolderSuffix(MOVIE_SUFFIX + movieId);
		item.setSession(session);
		item.setDrmKey(key);
		item.setEntries(lista);
		item.setContentId(metadata);
		item.addManifest(dashLink, t);
		synchronized (downloads) {
			downloads.put(movieId, item);
			Log.d(logTag, "new package created " + movieId + " quality " + selectedQuality);
		}
		synchronized (queue) {
			if (!queue.contains(movieId)) {
				queue.add(movieId);
			}
		}
		// Saving needs a ready directory; before loading, persistDownloads rescans instead of
		// writing.
		if (isDownloadDirReady())
			refreshDownloads();
		// notifyAdded also runs the free-space check, which may switch the new item to status 7.
		notifyAdded(item);
	}

	public synchronized void setCurrentDownload(DownloadItem currentDownload) {
		this.currentDownload = currentDownload;
	}

	public synchronized DownloadItem getCurrentDownload() {
		return currentDownload;
	}

	public void refreshDownloads() {
		// A full save; removeDownload saves with full set to false.
		persistDownloads(true);
	}

	public void persistDownloads(boolean full) {
		// Before loading, a save request starts scanStorage instead, so items created early are
		// written only when the loader's refreshDownloads runs after the merge.
		if (loaded.get() == true) {
			if (isDownloadDirReady()) {
				store.saveMedia(downloads);
				store.saveAll(downloads, full);
			}
		} else {
			scanStorage();
		}
	}

	private void removeInvalidDownloads() {
		// Keys are collected first and removed afterwards, after the scan of the map has finished.
		Set<String> kk = downloads.keySet();
		HashSet<String> mark = new HashSet<String>();
		for (String key : kk) {
			DownloadItem item = downloads.get(key);
			if (!item.hasSession()) {
				mark.add(key);
			}
		}
		if (!mark.isEmpty()) {
			for (String t : mark) {
				downloads.remove(t);
			}
		}
	}

	/**
	 * Zwraca pakiet do pobrania lub null w jeśli coś poszło nie tak
	 * 
	 * @return
	 */
	public DownloadItem getNextDownload() {
		// Only one status-0 item survives a scan: of two, the one with the later start time, or
		// the later one in the queue on a tie, is set to status 5 without notifying or saving.
		// Queue A(status 0, start 200), B(status 0, start 100): A becomes mostOlder, then B is
		// earlier, so A is set to 5 and B is returned. Statuses 2, 3, 6 and 7 are never returned,
		// and the result is null when the directory is not ready or nothing is loaded.
		synchronized (queue) {
			if (isDownloadDirReady() && loaded.get() == true) {

				// kolejność wyboru: status 0, status 1, status 5, status 4
				DownloadItem fastestDownload = null;
				DownloadItem mostOlder = null;
				DownloadItem mostOlderStopped = null;
				DownloadItem mostOlderStoppedByUser = null;

				for (int a = 0; a < queue.size(); a++) {
					String m = queue.elementAt(a);
					DownloadItem item = downloads.get(m);
					if (item == null) {
						continue;
					}

					if (item.getStatusCode() == 5 && fastestDownload == null) {
						fastestDownload = item;
					} else if (item.getStatusCode() == 5 && fastestDownload != null) {
						if (item.getStartTime() < fastestDownload.getStartTime()) {
							fastestDownload = item;
						}
					}
					if (item.getStatusCode() == 4 && mostOlderStoppedByUser == null) {
						mostOlderStoppedByUser = item;
					} else if (item.getStatusCode() == 1 && mostOlderStopped == null) {
						mostOlderStopped = item;
					} else if (item.getStatusCode() == 0 && mostOlder == null) {
						mostOlder = item;
					} else if (item.getStatusCode() == 0 && mostOlder != null) {
						if (item.getStartTime() >= mostOlder.getStartTime()) {
							item.setStatus(5);
						} else {
							mostOlder.setStatus(5);
							mostOlder = item;
						}
					}
				}

				if (mostOlder != null) {
					return mostOlder;
				}
				if (mostOlderStopped != null) {
					return mostOlderStopped;
				}
				if (fastestDownload != null) {
					return fastestDownload;
				}
				if (mostOlderStoppedByUser != null) {
					return mostOlderStoppedByUser;
				}
			}
			return null;
		}
	}

	/***
	 * Ustawia lokalizacje zapisu pobranych plików
	 * 
	 * @param data
	 */
	public void setSaveDirectory(String data) {
		// Null or empty input is ignored. The value is stored URI-encoded, with apply on SDK 9 and
		// later and commit below that. previousDirectory is overwritten even when the value is
		// unchanged, and only a changed value triggers a rescan.
		Log.d(logTag, "saveDownloadDirectory " + data);
		String oldDir = getSaveDirectory();

		if (data != null && data.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences(DownloaderPreferences.prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = pref.edit();
			ed.putString(DownloaderPreferences.downDirKey, Uri.encode(data));
			if (android.os.Build.VERSION.SDK_INT >= 9)
				ed.apply();
			else
				ed.commit();
			downloadDir = null;
			saveDirectory = data;
			previousDirectory = oldDir;
			if (oldDir == null || !data.equals(oldDir)) {
				scanStorage();
			}
		}

	}

	/***
	 * Zwraca lokalizacje zapisu pobranych plików, jeżeli wartość nie została
	 * ustawiona używa katalogu aplikacji w internal storage
	 * 
	 * @return
	 */

	public String getSaveDirectory() {
		// Read once from preferences and decoded, which reverses the encoding in setSaveDirectory;
		// the default is the app's internal files directory.
		if (saveDirectory == null) {
			SharedPreferences pref = context.getSharedPreferences(DownloaderPreferences.prefsName, Context.MODE_PRIVATE);
			saveDirectory = Uri.decode(pref.getString(DownloaderPreferences.downDirKey, context.getFilesDir().getAbsolutePath()));
		}
		Log.d(logTag, "getSaveDownloadDirectory " + saveDirectory);
		return saveDirectory;
	}

	/**
	 * @return true jeżeli jest możliwe uruchomienie uwierzytelnienia i
	 *         następnie pobierania.
	 */
	public boolean isReadyToDownload() {
		// True when the app is active and not suspended, or active with background downloading
		// enabled in the preferences. When inactive, the preferences are still loaded once and the
		// answer is false.
		if (active == true && suspended == false) {
			return true;
		}
		if (active) {
			DownloaderPreferences h = getStorageHelper(context);
			if (h.backgroundEnabled) {
				return true;
			}
		} else {
			getStorageHelper(context);
		}
		Log.d(logTag, "isApplicationInProperState CAN'T DOWNLOAD");
		return false;
	}

	public void setAppActive(boolean active) {
		Log.d(logTag, "setAppActive " + active);
		this.active = active;
		// Deactivation only resets suspended. Activation reloads the save directory and validates
		// the stored items on a separate thread.
		if (this.active == false) {
			suspended = false;
		} else {
			getSaveDirectory();
			Log.d(logTag, "DM Sprawdzam ponownie dostepność pikow w zapisanych");
			Log.d(logTag, "DM " + saveDirectory);
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ConcurrentHashMap<String, DownloadItem> avaiableMedia = new ConcurrentHashMap<String, DownloadItem>();
						Vector<String> queue_with_size = new Vector<String>();
						// Removes from the map and the queue the keys that fail validation. The
						// queue keeps its order.
						Set<String> checked = new HashSet<String>(downloads.keySet());
						// Items missing from the result are dropped from the map and queue below;
						// an exception is logged and ends the thread before anything is saved.
						avaiableMedia = MovieDownloadCache.validateDownloads(downloads);
						Set<String> l = avaiableMedia.keySet();
						for (String key : l) {
							Log.d(key, "DM Pakiet dostepny: " + key);
							for (int a = 0; a < queue.size(); a++)
								if (key.equalsIgnoreCase(queue.get(a))) {
									Log.d(logTag, "DM Kolejka: " + queue.get(a));
									if (!queue_with_size.contains(queue.get(a)))
										queue_with_size.add(queue.get(a));
								}
						}
						// Keys added after the snapshot are left untouched.
						for (String key : checked) {
							if (!avaiableMedia.containsKey(key)) {
								downloads.remove(key);
								queue.remove(key);
							}
						}
						refreshDownloads();
						startDownloadService();

					} catch (Exception ex) {
						Log.e(logTag, "nastąpił błąd: ", ex);
					}
				}
			}).start();

		}
	}

	public ConcurrentHashMap<String, DownloadItem> getDownloads() {
		return downloads;
	}

	/***
	 * Zwraca TRUE w wypadku gdy istnieje katalog docelowy do zapisu, to czy jest
	 * wykryta pamieć wewnętrzna nie ma znaczenia
	 * 
	 * @return
	 */
	public boolean isSdCardMounted() {
		// Reports only the external storage state; unlike isDownloadDirReady it does not check or
		// create the directory.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Needs mounted external storage even when the save directory is internal. Creates the
	 * directory when it is missing, and returns false on any throwable.
	 */
	public boolean isDownloadDirReady() {

		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Log.d(logTag, "isDownloadingDirReady FAILED");

			return false;
		}
		if (saveDirectory == null)
			getSaveDirectory();
		if (saveDirectory == null) {
			Log.d(logTag, "isDownloadingDirReady FAILED");
			return false;
		}
		try {

			if (downloadDir == null) {
				downloadDir = new File(saveDirectory);
			}

			if (downloadDir.exists())
				return true;
			else {
				downloadDir.mkdirs();
				if (downloadDir.exists())
					return true;
			}
		} catch (Throwable t) {
			Log.e(logTag, "isDownloadingDirReady ex", t);
		}
		Log.d(logTag, "isDownloadingDirReady FAILED");

		return false;
	}

	/***
	 * Uruchamia serwis do pobierania
	 */

	public void startDownloadService() {
		// Each call runs on a new thread and does nothing while the current item is at status 0.
		// Otherwise it uses the current item or, if none, the next one; getNextDownload runs in
		// both cases and may demote status-0 items.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadItem current = getCurrentDownload();
				if (current != null && current.getStatusCode() == 0) {
					return;
				}
				DownloadItem next = getNextDownload();
				if (current == null)
					current = next;

				if (current == null) {
					Log.d(logTag, "Brak paczek do ściągnięcia");
					return;
				}
				Intent intent = new Intent(DownloadManager.this.context, DownloaderService.class);

				intent.setAction("pl.redefine.ipla.ACTION_START_DOWNLOADS");
				intent.putExtra("UserAgent", userAgent);
				// The notification and its ID are taken from the chosen item and passed to the
				// service as extras.
				intent.putExtra("Notification", current.getNotification().getNotification());
				intent.putExtra("NotificationID", current.getNotification().getProgress());

				// After a bind failure the method calls itself on a fresh thread. At the fifth
				// consecutive failure retryCount reaches 5, is reset to 0 and the attempts stop,
				// so there are five attempts in all.
				if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
					retryCount++;
					if (retryCount == 5) {
						retryCount = 0;
						return;
					}
					startDownloadService();
				} else {
					startServiceCompat(intent);
					retryCount = 0;
				}
			}
		}).start();
	}

	private void startServiceCompat(Intent intent) {
		// API 26 and later need startForegroundService to start a service from the background.
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * Listeners hear onPackageStateChanged first. The status is then copied onto the map's item
	 * for the same path when the names match. Status 0 additionally fires
	 * onPackageStartDownloading, and status 7 fires onNoDiskSpace.
	 */
	public void onDownloadChanged(DownloadItem item) {
		notifyChanged(item);
		if (downloads.get(item.getPath()).getName().equals(item.getName())) {
			downloads.get(item.getPath()).setStatus(item.getStatusCode());
		}

		if (item.getStatusCode() == 0) {
			notifyQueued(item);
		} else if (item.getStatusCode() == 7) {
			notifyListeners(item);
		}
		Log.d(logTag, "package status changed " + item.getPath() + " quality " + item.getName() + " status " + item.getStatusCode());
	}

	public void notifyProgress(DownloadItem item, int progress) {
		notifyProgressListeners(item, progress);
	}

	private void notifyAdded(DownloadItem item) {
		notifyAddedListeners(item);
		Log.d(logTag, "package added to download " + item.getPath());
		// The added item may be switched to status 7 here, after onPackageAdded has fired.
		checkFreeSpaceAndPause(item);
	}

	private void notifyRemoved(DownloadItem item) {
		notifyRemovedListeners(item);
		Log.d(logTag, "package removed from download " + item.getPath() + " quality " + item.getName());
	}

	/**
	 * Starts the service with a different action and no notification extras, and without binding.
	 */
	public void keepRunning() {
		Intent intent = new Intent(context, DownloaderService.class);
		intent.putExtra("UserAgent", userAgent);
		intent.setAction("pl.redefine.ipla.ACTION_KEEP_RUNNING_TO_MAKE_SAVE");
		startServiceCompat(intent);

	}

	public DownloaderPreferences getStorageHelper(Context data) {

		// Loaded only on the first call; later calls return the cached instance and ignore the
		// context passed in.
		if (storageHelper == null) {
			storageHelper = new DownloaderPreferences(data);
			storageHelper.load();
		}
		return storageHelper;
	}

	public MovieDownloadCache getDownloadStore() {
		return store;
	}

	/**
	 * Zatrzymuje pobieranie na wszystkich paczkach
	 * 
	 */
	public void pauseAll() {
		// Waits for loading through getAllDownloads and pauses every item not at status 6 or 3.
		ArrayList<DownloadItem> allDownloads = getAllDownloads();
		if (allDownloads != null) {
			for (DownloadItem d : allDownloads) {
				if (!(d.getStatusCode() == 6 || d.getStatusCode() == 3)) {
					pauseDownload(d.getPath());
				}
			}
		}
	}

	/**
	 * Usuwa wszystkie zakończone paczki
	 * 
	 */
	public void removeAllFinished() {
		// Walks the list from the end; a failure on one item is logged and the rest continue. The
		// list already excludes status 3, so in practice it removes status-6 items.
		ArrayList<DownloadItem> allDownloads = getAllDownloads();
		if (allDownloads != null) {
			for (int a = allDownloads.size() - 1; a >= 0; a--) {
				DownloadItem d;
				try {
					d = allDownloads.get(a);
					if ((d.getStatusCode() == 6 || d.getStatusCode() == 3)) {
						removeDownload(d.getPath());
					}
				} catch (Throwable e) {
					Log.e(logTag, "exception in removeAllFinished", e);
				}

			}
		}
	}

	/**
	 * Zatrzymuje pobieranie na wszystkich paczkach
	 * 
	 */
	public void stopAll() {
		// Waits for loading, then stops each item not at status 6 or 3, which sets it to status 5,
		// or 7 when free space is negative.
		ArrayList<DownloadItem> allDownloads = getAllDownloads();
		if (allDownloads != null) {
			for (DownloadItem d : allDownloads) {
				if (!(d.getStatusCode() == 6 || d.getStatusCode() == 3)) {
					stopDownload(d.getPath());
				}
			}
		}
	}

	/***
	 * Używane w celu sprawdzenia dostępnego miejsca
	 * 
	 * @param dir
	 * @return
	 */
	public long getFreeSpace(String dir) {
		// The first argument is always true here.
		return FileStorage.getAvailableSpace(true, dir);
	}

	public List<File> getStorageRoots() {
		return storageRoots;
	}

	/**
	 * A negative free-space value sets status 7 with a fresh start time and fires onNoDiskSpace
	 * through onDownloadChanged, then returns false.
	 */
	private boolean checkFreeSpaceAndPause(DownloadItem p) {
		if (getFreeSpace(getSaveDirectory()) < 0) {
			p.setStartTime(System.currentTimeMillis());
			p.setStatus(7);
			onDownloadChanged(p);
			return false;
		} else {
			return true;
		}
	}

	public boolean isDownloadComplete(String link) {
		DownloadItem item = getDownload(link);
		if (item == null)
			return false;
		// False for an unknown key; otherwise the item's isMaster result.
		return item.isMaster();
	}

	public boolean hasDownload(String link) {
		DownloadItem item = getDownload(link);
		if (item == null)
			return false;
		return true;
	}

	/**
	 * 
	 * @param name
	 * @return
	 *         <ul>
	 *         <li>true jeżeli istnieje plik w katalogu programu.</li>
	 *         </ul>
	 */
	public boolean hasFileNamed(String name) {
		// isDownloadDirReady sets downloadDir, so the null check below runs only after it. Each
		// root's copy of the directory is listed, and a match means any file name containing the
		// text: "abc" matches both "abc.movie" and "xabc".
		if (isDownloadDirReady()) {

			String state = Environment.getExternalStorageState();

			if (!Environment.MEDIA_MOUNTED.equals(state) || downloadDir == null) {
				return false;
			}

			for (File f : storageRoots) {
				File t = new File(f.getAbsolutePath() + downloadDir.getAbsolutePath().substring(storageRoots.get(0).getAbsolutePath().length()));
				File[] files = t.listFiles();
				if (files != null) {
					for (File fp : files) {
						if (fp.getName().contains(name))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Sprawdza czy plik znajduje się w storage, który jest ostatni
	 * 
	 * @param downloadPath
	 * @return
	 */

	public boolean isInLastStorage(String downloadPath) {
		// Needs at least two roots and a known item. It tests whether the item's folder contains
		// the last root's path as a substring.
		List<File> roots = getStorageRoots();
		if (roots != null && roots.size() > 1) {

			DownloadItem item = getDownload(downloadPath);
			if (item == null)
				return false;
			String path = roots.get(roots.size() - 1).getAbsolutePath();
			if (item.getFolder().contains(path))
				return true;
		}
		return false;
	}

	public void removeCompleted(ArrayList<DownloadItem> downloadedToRemove) {
		for (DownloadItem p : downloadedToRemove) {
			// Only items whose isDashTrack is true are removed.
			if (p.isDashTrack())
				removeDownload(p.getPath());
		}
	}

	/**
	 * @param metadata
	 *            blob id
	 * @param downloadedQuality
	 *            jakość w jakiej plik jest pobrany
	 * @return
	 *         <ul>
	 *         <li>true jeżeli jakość pliku to jakość przekazana w wartości drugiej</li>
	 *         <li>false w przypadku błędu</li>
	 *         </ul>
	 */
	public boolean hasQuality(String metadata, String downloadedQuality) {
		// Exact, case-sensitive comparison with the item's name; false for an unknown key.
		DownloadItem item = getDownload(metadata);
		if (item == null)
			return false;
		return item.getName().equals(downloadedQuality);
	}

	/**
	 * Returns the number of roots after the first, or -1 (not 0) when there is one root or none
	 * has been scanned. Three roots give 2.
	 */
	public int getExtraStorageCount() {
		List<File> roots = getStorageRoots();
		if (roots != null && roots.size() > 1) {

			return roots.size() - 1;
		}
		return -1;
	}

	public Context getContext() {
		return context;
	}

	public void unbindDownloadService() {
		// The adapter is detached before unbinding, so the service stops calling into this
		// manager.
		if (boundToService) {
			service.setDownloadManager(null);
			context.unbindService(serviceConnection);
			boundToService = false;
		}

	}

	public String getUserAgent() {
		return userAgent;
	}

	public boolean canDownload() {
		return true;
	}

	/**
	 * Iterates over a copy of the listener set, so a callback that adds or removes a listener does
	 * not disturb the loop; a listener added during a round is first called in the next one. Null
	 * entries are skipped.
	 */
	private void notifyListeners(Object o) {
		if (listeners == null) {
			return;
		}
		Set<DownloadListener> kopia_listenerow = Collections.synchronizedSet(new HashSet<DownloadListener>(listeners));
		synchronized (kopia_listenerow) {
			for (DownloadListener l : kopia_listenerow) {
				if (l == null)
					continue;
				l.onNoDiskSpace(o);
			}
		}
	}

	/**
	 * Same copy-then-iterate pattern, passing the key to onPackageCanNotStart.
	 */
	private void notifyListenersWithKey(String key, Object o) {
		if (listeners == null) {
			return;
		}
		Set<DownloadListener> kopia_listenerow = Collections.synchronizedSet(new HashSet<DownloadListener>(listeners));
		synchronized (kopia_listenerow) {
			for (DownloadListener l : kopia_listenerow) {
				if (l == null) {
					continue;
				}
				l.onPackageCanNotStart(key, o);
			}
		}
	}

	/**
	 * Fired by onDownloadChanged for status 0.
	 */
	private void notifyQueued(DownloadItem item) {
		if (listeners == null) {
			return;
		}
		Set<DownloadListener> kopia_listenerow = Collections.synchronizedSet(new HashSet<DownloadListener>(listeners));
		synchronized (kopia_listenerow) {
			for (DownloadListener l : kopia_listenerow) {
				if (l == null) {
					continue;
				}
				l.onPackageStartDownloading(item);
			}
		}
	}

	/**
	 * Forwards progress from the service's adapter to each listener.
	 */
	private void notifyProgressListeners(DownloadItem item, int progress) {
		if (listeners == null) {
			return;
		}
		Set<DownloadListener> kopia_listenerow = Collections.synchronizedSet(new HashSet<DownloadListener>(listeners));
		synchronized (kopia_listenerow) {
			for (DownloadListener l : kopia_listenerow) {
				if (l == null) {
					continue;
				}
				l.onPackageProgressUpdated(item, progress);
			}
		}
	}

	private void notifyAddedListeners(DownloadItem item) {
		if (listeners == null) {
			return;
		}
		Set<DownloadListener> kopia_listenerow = Collections.synchronizedSet(new HashSet<DownloadListener>(listeners));
		synchronized (kopia_listenerow) {
			for (DownloadListener l : kopia_listenerow) {
				if (l == null) {
					continue;
				}
				l.onPackageAdded(item);
			}
		}
	}

	private void notifyRemovedListeners(DownloadItem item) {
		if (listeners == null) {
			return;
		}
		Set<DownloadListener> kopia_listenerow = Collections.synchronizedSet(new HashSet<DownloadListener>(listeners));
		synchronized (kopia_listenerow) {
			for (DownloadListener l : kopia_listenerow) {
				if (l == null) {
					continue;
				}
				l.onPackageRemoved(item);
			}
		}
	}

	/**
	 * Fired by onDownloadChanged and by pauseDownload for an item that is not the current
	 * download.
	 */
	private void notifyChanged(DownloadItem item) {
		if (listeners == null) {
			return;
		}
		Set<DownloadListener> kopia_listenerow = Collections.synchronizedSet(new HashSet<DownloadListener>(listeners));
		synchronized (kopia_listenerow) {
			for (DownloadListener l : kopia_listenerow) {
				if (l == null) {
					continue;
				}
				l.onPackageStateChanged(item);
			}
		}
	}

}
