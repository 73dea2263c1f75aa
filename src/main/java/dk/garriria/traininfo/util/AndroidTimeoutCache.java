package dk.garriria.traininfo.util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Timeout cache based on Android's SystemClock.
 */
public class AndroidTimeoutCache<K, V> {
	private long timeout;
	private HashMap<K, CacheItem<V>> cache =
		new HashMap<K, CacheItem<V>>();

	/**
	 * Construct a Timeout cache.
	 * 
	 * @param timeout
	 *            timeout in MILLISECONDS
	 */
	public AndroidTimeoutCache(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Delete timed out entries from cache.
	 */
	public void purgeOldEntries() {
		// elapsedRealtime counts from boot and is not changed by wall-clock changes, so clock
		// adjustments do not change expiry.
		long now = SystemClock.elapsedRealtime();

		Set<K> keyset = cache.keySet();
		for (Iterator<K> it = keyset.iterator(); it.hasNext();) {
			K key = it.next();
			CacheItem<V> item = cache.get(key);
			if (item.isExpired(now)) {
				// Removing through the iterator avoids ConcurrentModificationException while
				// walking the map.
				it.remove();
			}
		}
	}

	/**
	 * Add item to the cache.
	 */
	public void put(K key, V value) {
		CacheItem<V> ci = new CacheItem<V>(value);
		// Putting an existing key replaces its value and restarts its timeout.
		cache.put(key, ci);
	}

	/**
	 * Fetch value from cache. If entry is expired, or is not in the cache,
	 * NULL will be returned.
	 */
	public V get(K key) {
		long now = SystemClock.elapsedRealtime();
		CacheItem<V> item = cache.get(key);
		if (item == null)
			return null; // not found

		// get leaves expired entries in the map. Only purgeOldEntries or a later put replaces
		// them.
		if (item.isExpired(now))
			return null; // timed out

		return item.value;
	}

	class CacheItem<T> {
		@SuppressWarnings("unused")
		public long lastupdate;
		@SuppressWarnings("unused")
		public T value;

		public CacheItem(T v) {
			this.value = v;
			lastupdate = SystemClock.elapsedRealtime();
		}

		public boolean isExpired(long now) {
			// An entry expires only once it is strictly older than timeout. With lastupdate 1000
			// and timeout 60000, it expires from now = 61001.
			return lastupdate + timeout < now;
		}
	}

}
