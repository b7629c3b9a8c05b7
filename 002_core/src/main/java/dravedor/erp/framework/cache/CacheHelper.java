/*
 * Keeps a map of named spaces, each a map of keys to values with an absolute expiry time; expired
 * entries are dropped only when read.
 */
package dravedor.erp.framework.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global cache: named spaces of key -> value, each entry with an expiry in seconds (-1 never).
 */
public final class CacheHelper {

	private static final Map<String, Map<Object, CacheEntry>> spaces = new ConcurrentHashMap<String, Map<Object, CacheEntry>>();

	private CacheHelper() {
	}

	public static Object getGlobalCache(String space, Object key) {
		Map<Object, CacheEntry> cache = spaces.get(space);
		// ConcurrentHashMap rejects null keys, so a null key is answered as a miss before any
		// lookup.
		CacheEntry entry = cache == null || key == null ? null : cache.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.expireTime < System.currentTimeMillis()) {
			// The two-argument remove deletes only this expired entry, so a fresh value put
			// meanwhile under the same key survives.
			cache.remove(key, entry);
			return null;
		}
		return entry.value;
	}

	public static void putGlobalCache(String space, Object key, Object value, int expireSeconds) {
		// Any negative count never expires, not only -1. The 1000L keeps the product in long:
		// 3,000,000 seconds gives 3,000,000,000 ms, beyond the int maximum of 2,147,483,647.
		long expireTime = expireSeconds < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + expireSeconds * 1000L;
		spaces.computeIfAbsent(space, s -> new ConcurrentHashMap<Object, CacheEntry>()).put(key,
				new CacheEntry(value, expireTime));
	}

	/**
	 * Removes one entry, or the whole space when key is null.
	 */
	public static void removeGlobalCache(String space, Object key) {
		Map<Object, CacheEntry> cache = key == null ? spaces.remove(space) : spaces.get(space);
		if (cache != null && key != null) {
			cache.remove(key);
		}
	}

	private static final class CacheEntry {
		private final Object value;
		private final long expireTime;

		private CacheEntry(Object value, long expireTime) {
			this.value = value;
			this.expireTime = expireTime;
		}
	}
}
