package com.inmobi.platform.caching;

import com.inmobi.platform.caching.ehcache.SelfPopulatingLeasedCache;

import net.sf.ehcache.Ehcache;

import org.apache.log4j.Logger;

/**
 * A factory to create caches utilizing self-populating cache logic. 
 * Hide the logic to create caches from the caller and decouple the callers from specific implementation of SelfPopulatingLeasedCache 
 */
public final class CacheFactory {

	/**
	 * Create a key based expiry cache which refreshes itself periodically. 
	 * If a key is not present in the cache, a null value is returned, and refresh triggered 
	 * in the background. In future calls,
	 * the value is expected to be already fetched by the background worker.
	 * @param wrappedCache wrapped cache of this delegating cache
	 * @param refreshIntervalMillis interval after which the cache is refreshed
	 * @param cacheRefreshWorkerCount number of background threads to be launched for refreshing the cache
	 * @param cacheRefresher how should the cache fetch the values for keys
	 * @param logger logger used by the cache
	 * @return a new cache instance
	 */
	public static Ehcache newTimedRefreshCache(Ehcache wrappedCache, long refreshIntervalMillis, 
			int cacheRefreshWorkerCount, CachePopulator cacheRefresher, Logger logger) {
		// A miss makes get return null and queues a fetch, so the value shows up only on a later
		// get after a worker has stored it. Hits older than refreshIntervalMillis also refresh in
		// the background.
		return new SelfPopulatingLeasedCache(wrappedCache, SelfPopulatingLeasedCache.CacheMissHandlingPolicy.BACKGROUND_POPULATE, 
				refreshIntervalMillis,cacheRefreshWorkerCount, cacheRefresher, logger);
	}
	
	/**
	 * Similar to the cache with timed refresh, create a cache which refreshes itself periodically.
	 * But, in this case, a cache miss is handled inline, i.e. the cache blocks until a value populator returns.
	 */
	public static Ehcache newReadThroughTimedRefreshCache(Ehcache wrappedCache, long refreshIntervalMillis, 
			int cacheRefreshWorkerCount, CachePopulator cacheRefresher, Logger logger) {
		// A miss runs cacheRefresher on the calling thread and stores a non-null result before
		// returning. Stale hits are still refreshed by the worker pool.
		return new SelfPopulatingLeasedCache(wrappedCache, SelfPopulatingLeasedCache.CacheMissHandlingPolicy.READ_THROUGH, 
				refreshIntervalMillis,cacheRefreshWorkerCount, cacheRefresher, logger);
	}
	
}
