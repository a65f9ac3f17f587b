/*
 * Holds media definitions keyed by media id behind soft references, each stamped in seconds since
 * boot when stored, so entries can vanish under memory pressure or age out. getInstance creates
 * the shared instance on first use and runs evictExpired on every call. loadForced chooses between
 * the cached copy and a NavigationApi fetch and writes merged results back; load and loadChecked
 * call it with narrower options.
 */
package pl.prinodex.cpgo.Common;

import android.os.SystemClock;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Media.Platforms;
import pl.prinodex.cpgo.Session.Management.NavigationApi;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;

public class MediaDefCache {
	public static final String TAG = "MediaDefCache";
	public static final boolean DEBUG = false;

    static MediaDefCache instance;
	/**
	 * Insertion-ordered, so removeOldest drops the key inserted first; putting an existing key
	 * again keeps its original position.
	 */
	Map<String,SoftReference<MediaDef>> cache = new LinkedHashMap<String,SoftReference<MediaDef>>();

	private static final int RETRY_COUNT = 2;

	public static final int LIFETIME_SECONDS = 60 * 60; 
	public static final int STALE_SECONDS = 5 * 60;
	
	private Platforms platforms;
	
	public static MediaDefCache getInstance() {
		if(instance == null) {
			instance = new MediaDefCache();
		}
		
		instance.evictExpired();
		return instance;
	}
	
	
	/**
	 * A non-normal definition never overwrites a normal one that is still reachable; in every
	 * other case, including a collected referent, the new object replaces the entry with a fresh
	 * timestamp.
	 */
	public void cache(MediaDef media) {
		if(cache.containsKey(media.getMediaId())) {
			MediaDef existing = cache.get(media.getMediaId()).get();
			if(existing != null && existing.isNormalType() && ( ! media.isNormalType())) {
				return;
			} 
		}
		media.timestamp = SystemClock.elapsedRealtime()/1000;
		cache.put(media.getMediaId(), new SoftReference<MediaDef>(media));
	}
 
	public void cacheAll(List<MediaDef> medias)  {
		for(MediaDef m: medias) {
			cache(m);
		}
	}
	
	public MediaDef load(String mediaId, int profileId) throws RpcException {
		return loadChecked(mediaId, profileId, false);
	}
	
	public MediaDef loadChecked(String mediaId, int profileId, boolean tryFull) throws RpcException {
		return loadForced(mediaId, profileId, tryFull, false);
	}
	
	/**
	 * The cached copy is returned at once unless force is set, or tryFull is set and the copy is
	 * not normal; then the media is fetched again and the copy is only the fallback when the fetch
	 * yields null.
	 */
	public MediaDef loadForced(String mediaId, int profileId, boolean tryFull, boolean force) throws RpcException {
		MediaDef cached = null;
		MediaDef loaded = null;
		boolean isCached = false;
		
		if(cache.containsKey(mediaId)) {
			cached = cache.get(mediaId).get();
			if(cached != null) {
				if((tryFull && ! cached.isNormalType()) || force) {
					loaded = cached;
					isCached = true;
				} else {
					return cached;
				}
			}
		}
		
		// Up to RETRY_COUNT attempts: a null result waits a random delay, an RpcException on the
		// first attempt is swallowed, and one on the last is rethrown. Example: null and then an
		// exception ends in a throw.
		for(int i=0; i<RETRY_COUNT; i++) {
			try {
				loaded = NavigationApi.getInstance().getMedia(mediaId, profileId);
				if(loaded != null) {
					break;
				} else {
					try {
						Thread.sleep(AppUtils.randomDelayMillis()); 
					} catch (InterruptedException e) { 
						e.printStackTrace();
					}  
				}
			} catch(RpcException re) {
				// only the error of the last attempt is passed on
				if(i == RETRY_COUNT - 1) {
					throw re;
				}
			} 
		} 

		
		// Only a refetch of an entry that was present is written back; a first fetch is returned
		// without caching. An access grant on the cached copy carries over to the new one.
		if(loaded != null && isCached) {
			if(loaded.isNormalType()) {
				if(cached.hasAccess() && ( ! loaded.hasAccess())) {
					loaded.setAccess(true);
				} else if(force) {
					List<MediaDef> group = new ArrayList<MediaDef>();
					group.add(loaded);
					cacheAll(group); 
				}
					
				cache(loaded);
			}
		}


		if(loaded != null) {
			return loaded;
		} else {
			if(cached != null) {
				return cached;
			} else {
				return null;
			}
		}
	}
	
	public MediaDef getCached(String mediaId) {
		if(cache.containsKey(mediaId)) {
			return cache.get(mediaId).get();
		}
		return null;
	}
	
	public MediaDef getById(int mediaID) throws RpcException {
		if(cache.containsKey(String.valueOf(mediaID))) {
			MediaDef def = cache.get(String.valueOf(mediaID)).get();
			if(def != null) {
				return def;
			}
		}
		
	   	return NavigationApi.getInstance().getCategoryWithBasicNavigation(mediaID).getMediaDef();
	}

	public void evictExpired() {
		try {
			Iterator<Map.Entry<String, SoftReference<MediaDef>>> it = cache.entrySet().iterator();
			while (it.hasNext()) {
			   Map.Entry<String, SoftReference<MediaDef>> pair = it.next();
			   SoftReference<MediaDef> ref = pair.getValue();
			   if(ref.get() != null) {
				   // Entries with isCpidZero and not isTv live STALE_SECONDS (300), all others
				   // LIFETIME_SECONDS (3600); entries whose referent was collected are dropped,
				   // and a Throwable ends the pass early.
				   long lifeSeconds = STALE_SECONDS;
				   if(ref.get().isCpidZero() && ! ref.get().isTv()) {
					   lifeSeconds = STALE_SECONDS;
				   } else {
					   lifeSeconds = LIFETIME_SECONDS;
				   }
				   
				   if(SystemClock.elapsedRealtime()/1000L - ref.get().timestamp > lifeSeconds) {
					   it.remove();
				   }
			   } else {
				   it.remove();
			   }
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	public void refresh() {
		for(String id: cache.keySet()) {
			MediaDef def = cache.get(id).get();
		}
	}
	
	public void removeOldest() {
		String oldestKey = null;
		for(String key: cache.keySet()) {
			oldestKey = key;
			break;
		}
		
		if(oldestKey != null) {
			cache.remove(oldestKey);
		}
	}

	public void clear() {
		cache = null;
		cache = new LinkedHashMap<String, SoftReference<MediaDef>>();
	}
	
	
	public void setPlatforms(Platforms platforms) {
		this.platforms = platforms;
	}
	
	public Platforms getPlatforms() {
		return platforms;
	}
}
