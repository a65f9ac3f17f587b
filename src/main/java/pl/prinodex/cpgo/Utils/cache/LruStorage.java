/*
 * Base for size-bounded in-memory caches. A subclass supplies three size limits and a weight for
 * each entry, and this class wraps an LruCache that evicts the least recently used entries once
 * the summed weights pass the maximum. put inserts only keys that are absent. onTrimMemory maps
 * Android memory-pressure levels to a full eviction or to a trim down to the medium or minimum
 * size. The size limits are static, so every instance of every subclass shares them, and each
 * constructor sets them again.
 */
package pl.prinodex.cpgo.Utils.cache;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;

import android.support.v4.util.LruCache;

/**
 * 
 * @param <STORAGE_KEY>
 *            - typ klucza
 * 
 * @param <STORAGE_TYPE>
 *            - dowolny typ przechowywanych danych
 */
public abstract class LruStorage<STORAGE_KEY, STORAGE_TYPE> {

	/**
	 * Bound by maxSize; every entry is weighed by sizeOfEntry, so the limit is in the subclass's
	 * units, not entry count.
	 */
	protected LruCache<STORAGE_KEY, STORAGE_TYPE> mCache;
	protected static int maxSize;
	protected static int minSize;
	protected static int mediumSize;

	protected static final String TAG = "LruCacheStorage";
	protected final static boolean LOG_ENABLED = false;

	public LruStorage() {
		// The compute methods run from this constructor before any subclass field initializers, so
		// they must not read subclass instance fields.
		maxSize = computeMaxSize();
		minSize = computeMinSize();
		mediumSize = computeMediumSize();

		mCache = new LruCache<STORAGE_KEY, STORAGE_TYPE>(maxSize) {
			@Override
			protected int sizeOf(STORAGE_KEY key, STORAGE_TYPE value) {
				return sizeOfEntry(key, value);
			}
		};
	}

	protected abstract int computeMediumSize();

	protected abstract int computeMinSize();

	protected abstract int computeMaxSize();

	public void put(STORAGE_KEY storage_key, STORAGE_TYPE storage_type) {
		// get also marks the key as most recently used, so an existing entry is kept and the new
		// value is dropped.
		if (get(storage_key) == null) {
			mCache.put(storage_key, storage_type);
		}
	}

	public STORAGE_TYPE get(
			STORAGE_KEY storage_key
	) {
		return mCache.get(storage_key);
	}

	public void onTrimMemory(int level) {
		// Android level values grow with pressure, so the branches are checked from the highest
		// level to the lowest, and levels below RUNNING_MODERATE change nothing.
		if (level >= TRIM_MEMORY_MODERATE) {
			// With the default getExtraSize of 0 the cache is cleared, while a subclass that
			// returns a positive value keeps that much.
			if (getExtraSize() <= 0) {
				evictAll();
			} else
				trimTo(getExtraSize());
		}

		else if (level >= TRIM_MEMORY_BACKGROUND) {
			trimTo(computeMediumSize());
		}

		else if (level >= TRIM_MEMORY_UI_HIDDEN) {
			// poziomy od UI_HIDDEN do BACKGROUND nie zmieniaja rozmiaru cache
		}

		else if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
			if (getExtraSize() <= 0) {
				evictAll();
			} else
				trimTo(getExtraSize());
		}

		else if (level >= TRIM_MEMORY_RUNNING_LOW) {
			trimTo(computeMediumSize());
		}

		else if (level >= TRIM_MEMORY_RUNNING_MODERATE) {
			trimTo(computeMinSize());
		}

	}

	public void evictAll() {
		mCache.evictAll();
		System.gc();
	}

	public void trimTo(int size) {
		mCache.trimToSize(size);
		System.gc();
	}

	protected abstract int sizeOfEntry(STORAGE_KEY key, STORAGE_TYPE val);

	protected int getExtraSize() {
		return 0;
	}
}
