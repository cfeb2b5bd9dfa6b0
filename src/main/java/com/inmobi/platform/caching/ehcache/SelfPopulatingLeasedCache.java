/*
 * Wraps another Ehcache and forwards almost every call to it unchanged, adding behaviour only to
 * the two get overloads. On a get, a missing element goes to the miss handler chosen in the
 * constructor. The inline handler asks the populator on the caller's thread and stores any
 * non-null result. The background handler submits a job to the fixed thread pool and returns null.
 * An element whose latest creation or update time is at least expiryIntervalMillis old is returned
 * as it is, while a job fetches a new value and puts it into the wrapped cache for later gets.
 * dispose disposes the wrapped cache and then stops the pool.
 */
package com.inmobi.platform.caching.ehcache;

import com.inmobi.platform.caching.CachePopulator;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Statistics;
import net.sf.ehcache.Status;
import net.sf.ehcache.bootstrap.BootstrapCacheLoader;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.exceptionhandler.CacheExceptionHandler;
import net.sf.ehcache.extension.CacheExtension;
import net.sf.ehcache.loader.CacheLoader;

import org.apache.log4j.Logger;

/**
 * A delegating cache which returns the value from the wrapped cache if available. 
 * If the value is not available, the configured cache miss policy decides whether it is
 * fetched inline or scheduled for a background fetch.
 * 
 * If the element is older than the expiry interval (measured from the latest of its creation
 * and update time), a refresh is scheduled in the background and the current value is returned.
 */
@SuppressWarnings("unchecked")
public final class SelfPopulatingLeasedCache implements Ehcache {
	
	/**
	 * Selects which inner populator the constructor installs as cacheMissHandler; a new constant
	 * also needs a case in the constructor's switch, or construction fails through its default
	 * branch.
	 */
	public enum CacheMissHandlingPolicy {
		READ_THROUGH, BACKGROUND_POPULATE
	}
	
	/**
	 * Target of every forwarded call and of every put made on a miss or refresh, so element
	 * timestamps always come from entries stored here.
	 */
	private final Ehcache wrappedCache;
	/**
	 * Age threshold in milliseconds, compared against the current time minus an element's latest
	 * creation or update time; with zero, every hit whose timestamp is not ahead of the clock
	 * schedules a refresh.
	 */
	private final long expiryIntervalMillis;
	/**
	 * Shared by background misses and stale-hit refreshes; a fixed pool from Executors queues
	 * further jobs without bound once all workers are busy.
	 */
	private final ExecutorService executor;
	/**
	 * The caller-supplied source of values, used both by the inline miss handler and by every
	 * background job.
	 */
	private final CachePopulator cachePopulator;
	/**
	 * Strategy object fixed at construction that decides what interceptGet does when the wrapped
	 * cache has no element.
	 */
	private final CachePopulator cacheMissHandler;
	private final Logger logger;
	
	/**
	 * Runs on the thread calling get, so the get blocks for as long as the populator takes and any
	 * exception from the populator propagates out of get.
	 */
	private class InlineCachePopulator implements CachePopulator {

		@Override
		public Object getValueForKey(Object key) {
			return cachePopulator.getValueForKey(key);
		}
		
	}
	
	/**
	 * Returning null makes interceptGet store nothing and return null; the value reaches the
	 * wrapped cache only later, when the submitted job puts it.
	 */
	private class BackgroundCachePopulator implements CachePopulator {

		@Override
		public Object getValueForKey(Object key) {
			scheduleRefresh(key);
			return null;
		}
		
	}
	
	/**
	 * Create a cache.
	 * @param wrappedCache wrapped cache of this delegating cache
	 * @param cacheMissPolicy how should the cache behave in case of a miss in the wrapped ehcache
	 * @param expiryIntervalMillis interval after which the cache is refreshed
	 * @param refreshWorkerCount number of background threads to be launched for refreshing the cache
	 * @param cacheRefresher how should the cache fetch the values for keys
	 * @param logger logger used by the cache
	 */
	public SelfPopulatingLeasedCache(Ehcache wrappedCache, CacheMissHandlingPolicy cacheMissPolicy, long expiryIntervalMillis, 
			int refreshWorkerCount, CachePopulator cacheRefresher, Logger logger) {
		// Rejected explicitly so the failure carries a message, rather than the switch throwing
		// its own NullPointerException on a null enum.
		if (cacheMissPolicy == null) {
			throw new NullPointerException("cacheMissPolicy cannot be null");
		}
		switch(cacheMissPolicy) {
		case READ_THROUGH: 
			this.cacheMissHandler = new InlineCachePopulator(); 
			break;
		case BACKGROUND_POPULATE: 
			this.cacheMissHandler = new BackgroundCachePopulator();
			break;
		// Cannot be reached with the two current constants.
		default: 
			throw new IllegalArgumentException("Unknown value for cacheMissPolicy: " + cacheMissPolicy);
		}		
		this.wrappedCache = wrappedCache;
		this.expiryIntervalMillis = expiryIntervalMillis;
		// Executors.newFixedThreadPool throws IllegalArgumentException when refreshWorkerCount is
		// zero or negative; threads it starts stay alive until dispose calls shutdownNow.
		this.executor = Executors.newFixedThreadPool(refreshWorkerCount);
		this.logger = logger;
		this.cachePopulator = cacheRefresher;
	}	

	@Override
	public void unregisterCacheLoader(CacheLoader cacheLoader) {
		wrappedCache.unregisterCacheLoader(cacheLoader);
	}



	@Override
	public void unregisterCacheExtension(CacheExtension cacheExtension) {
		wrappedCache.unregisterCacheExtension(cacheExtension);
	}

	@Override
	public String toString() {
		return wrappedCache.toString();
	}
	@Override
	public void setStatisticsAccuracy(int statisticsAccuracy) {
		wrappedCache.setStatisticsAccuracy(statisticsAccuracy);
	}

	@Override
	public void setName(String name) {
		wrappedCache.setName(name);
	}

	@Override
	public void setDiskStorePath(String diskStorePath) throws CacheException {
		wrappedCache.setDiskStorePath(diskStorePath);
	}

	@Override
	public void setDisabled(boolean status) {
		wrappedCache.setDisabled(status);
	}

	@Override
	public void setCacheManager(CacheManager cacheManager) {
		wrappedCache.setCacheManager(cacheManager);
	}

	@Override
	public void setCacheExceptionHandler(CacheExceptionHandler cacheExceptionHandler) {
		wrappedCache.setCacheExceptionHandler(cacheExceptionHandler);
	}

	@Override
	public void setBootstrapCacheLoader(BootstrapCacheLoader bootstrapCacheLoader) throws CacheException {
		wrappedCache.setBootstrapCacheLoader(bootstrapCacheLoader);
	}

	@Override
	public boolean removeQuiet(Object key) throws IllegalStateException {
		return wrappedCache.removeQuiet(key);
	}

	@Override
	public boolean removeQuiet(Serializable key) throws IllegalStateException {
		return wrappedCache.removeQuiet(key);
	}

	@Override
	public void removeAll(boolean doNotNotifyCacheReplicators) throws IllegalStateException, CacheException {
		wrappedCache.removeAll(doNotNotifyCacheReplicators);
	}

	@Override
	public void removeAll() throws IllegalStateException, CacheException {
		wrappedCache.removeAll();
	}

	@Override
	public boolean remove(Object key, boolean doNotNotifyCacheReplicators) throws IllegalStateException {
		return wrappedCache.remove(key, doNotNotifyCacheReplicators);
	}

	@Override
	public boolean remove(Serializable key, boolean doNotNotifyCacheReplicators) throws IllegalStateException {
		return wrappedCache.remove(key, doNotNotifyCacheReplicators);
	}

	@Override
	public boolean remove(Object key) throws IllegalStateException {
		return wrappedCache.remove(key);
	}

	@Override
	public boolean remove(Serializable key) throws IllegalStateException {
		return wrappedCache.remove(key);
	}

	@Override
	public void registerCacheLoader(CacheLoader cacheLoader) {
		wrappedCache.registerCacheLoader(cacheLoader);
	}

	@Override
	public void registerCacheExtension(CacheExtension cacheExtension) {
		wrappedCache.registerCacheExtension(cacheExtension);
	}

	/**
	 * Puts and other writes bypass the refresh logic, but a put gives the element a new timestamp
	 * and so postpones its next background refresh.
	 */
	@Override
	public void putQuiet(Element element) throws IllegalArgumentException, IllegalStateException, CacheException {
		wrappedCache.putQuiet(element);
	}

	@Override
	public void put(Element element, boolean doNotNotifyCacheReplicators) throws IllegalArgumentException, IllegalStateException, CacheException {
		wrappedCache.put(element, doNotNotifyCacheReplicators);
	}

	@Override
	public void put(Element element) throws IllegalArgumentException, IllegalStateException, CacheException {
		wrappedCache.put(element);
	}

	@Override
	public void loadAll(Collection keys, Object argument) throws CacheException {
		wrappedCache.loadAll(keys, argument);
	}

	@Override
	public void load(Object key) throws CacheException {
		wrappedCache.load(key);
	}

	@Override
	public boolean isValueInCache(Object value) {
		return wrappedCache.isValueInCache(value);
	}

	@Override
	public boolean isKeyInCache(Object key) {
		return wrappedCache.isKeyInCache(key);
	}

	@Override
	public boolean isExpired(Element element) throws IllegalStateException, NullPointerException {
		return wrappedCache.isExpired(element);
	}

	@Override
	public boolean isElementOnDisk(Object key) {
		return wrappedCache.isElementOnDisk(key);
	}

	@Override
	public boolean isElementOnDisk(Serializable key) {
		return wrappedCache.isElementOnDisk(key);
	}

	@Override
	public boolean isElementInMemory(Object key) {
		return wrappedCache.isElementInMemory(key);
	}

	@Override
	public boolean isElementInMemory(Serializable key) {
		return wrappedCache.isElementInMemory(key);
	}

	@Override
	public boolean isDisabled() {
		return wrappedCache.isDisabled();
	}

	@Override
	public void initialise() {
		wrappedCache.initialise();
	}

	/**
	 * Loader-based and quiet reads go straight to the wrapped cache, skipping the miss handler and
	 * the expiry check done in interceptGet.
	 */
	@Override
	public Element getWithLoader(Object key, CacheLoader loader, Object loaderArgument) throws CacheException {
		return wrappedCache.getWithLoader(key, loader, loaderArgument);
	}

	@Override
	public Status getStatus() {
		return wrappedCache.getStatus();
	}

	@Override
	public int getStatisticsAccuracy() {
		return wrappedCache.getStatisticsAccuracy();
	}

	@Override
	public Statistics getStatistics() throws IllegalStateException {
		return wrappedCache.getStatistics();
	}

	@Override
	public int getSize() throws IllegalStateException, CacheException {
		return wrappedCache.getSize();
	}

	@Override
	public List<CacheLoader> getRegisteredCacheLoaders() {
		return wrappedCache.getRegisteredCacheLoaders();
	}

	@Override
	public List<CacheExtension> getRegisteredCacheExtensions() {
		return wrappedCache.getRegisteredCacheExtensions();
	}

	@Override
	public Element getQuiet(Object key) throws IllegalStateException, CacheException {
		return wrappedCache.getQuiet(key);
	}

	@Override
	public Element getQuiet(Serializable key) throws IllegalStateException, CacheException {
		return wrappedCache.getQuiet(key);
	}

	@Override
	public String getName() {
		return wrappedCache.getName();
	}

	@Override
	public long getMemoryStoreSize() throws IllegalStateException {
		return wrappedCache.getMemoryStoreSize();
	}

	@Override
	public List getKeysWithExpiryCheck() throws IllegalStateException, CacheException {
		return wrappedCache.getKeysWithExpiryCheck();
	}

	@Override
	public List getKeysNoDuplicateCheck() throws IllegalStateException {
		return wrappedCache.getKeysNoDuplicateCheck();
	}

	@Override
	public List getKeys() throws IllegalStateException, CacheException {
		return wrappedCache.getKeys();
	}

	@Override
	public String getGuid() {
		return wrappedCache.getGuid();
	}

	@Override
	public int getDiskStoreSize() throws IllegalStateException {
		return wrappedCache.getDiskStoreSize();
	}

	@Override
	public CacheManager getCacheManager() {
		return wrappedCache.getCacheManager();
	}

	@Override
	public CacheExceptionHandler getCacheExceptionHandler() {
		return wrappedCache.getCacheExceptionHandler();
	}

	@Override
	public RegisteredEventListeners getCacheEventNotificationService() {
		return wrappedCache.getCacheEventNotificationService();
	}

	@Override
	public CacheConfiguration getCacheConfiguration() {
		return wrappedCache.getCacheConfiguration();
	}

	@Override
	public BootstrapCacheLoader getBootstrapCacheLoader() {
		return wrappedCache.getBootstrapCacheLoader();
	}

	@Override
	public float getAverageGetTime() {
		return wrappedCache.getAverageGetTime();
	}

	@Override
	public Map getAllWithLoader(Collection keys, Object loaderArgument) throws CacheException {
		return wrappedCache.getAllWithLoader(keys, loaderArgument);
	}

	/**
	 * Both get overloads fetch from the wrapped cache first and let interceptGet decide on miss
	 * handling and staleness.
	 */
	@Override
	public Element get(Object key) throws IllegalStateException, CacheException {
		Element element = wrappedCache.get(key);
		return interceptGet(key, element);
	}

	@Override
	public Element get(Serializable key) throws IllegalStateException, CacheException {		
		Element element = wrappedCache.get(key);
		return interceptGet(key, element);
	}
	
	/**
	 * With expiryIntervalMillis 60000 and an element last updated at 1000000, a get at 1059999
	 * sees age 59999 and only returns it; at 1060000 the age equals 60000, so a refresh is
	 * submitted and the same old element is still returned.
	 */
	private final Element interceptGet(Object key, Element element) {
		if (element == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Element is null, scheduling refresh for key: " + key);
			}
			// In read-through mode this is the populator's value; in background mode it is always
			// null after a job has been submitted.
			Object value = cacheMissHandler.getValueForKey(key);
			if (value != null) {
				// The new element is stored before being returned so the next get is a hit, and
				// its fresh timestamp keeps it from being refreshed right away.
				Element computedElement = new Element(key, value);
				wrappedCache.put(computedElement);
				return computedElement;
			} else {
				return null;
			}
		}
		long createOrUpdateTime = element.getLatestOfCreationAndUpdateTime();
		if (logger.isDebugEnabled()) {
			logger.debug("Element's create or update time is : " + createOrUpdateTime);
		}
		// Uses the latest of creation and update time, so both a first put and any later put
		// restart the interval.
		if ((System.currentTimeMillis() - createOrUpdateTime) >= expiryIntervalMillis) {
			if (logger.isDebugEnabled()) {
				logger.debug("Scheduling refresh for key:" + key);
			}
			// Each stale get submits another job until some job's put renews the timestamp, so
			// several concurrent hits on one key can queue several fetches for it.
			scheduleRefresh(key);
		}
		return element;
	}

	
	
	/**
	 * Jobs capture the wrapped cache, so refreshed values bypass this wrapper; after dispose the
	 * pool's default policy makes submit throw RejectedExecutionException.
	 */
	private final void scheduleRefresh(Object key) {
		executor.submit(new CachePopulatorJob(wrappedCache, key));
	}

	@Override
	public void flush() throws IllegalStateException, CacheException {
		wrappedCache.flush();
	}

	@Override
	public void evictExpiredElements() {
		wrappedCache.evictExpiredElements();
	}

	/**
	 * The wrapped cache is disposed first and then shutdownNow interrupts running jobs and drops
	 * queued ones, whose values are never stored.
	 */
	@Override
	public void dispose() throws IllegalStateException {
		wrappedCache.dispose();
		executor.shutdownNow();
	}

	/**
	 * Returns the wrapped cache's clone, which has none of this wrapper's miss handling or refresh
	 * behaviour.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return wrappedCache.clone();
	}	

	@Override
	public void clearStatistics() {
		wrappedCache.clearStatistics();
	}

	@Override
	public long calculateInMemorySize() throws IllegalStateException, CacheException {
		return wrappedCache.calculateInMemorySize();
	}

	@Override
	public void bootstrap()  {
		wrappedCache.bootstrap();
	}
	
	/**
	 * A wrapper equals itself and anything its wrapped cache equals, and hashCode matches the
	 * wrapped cache's.
	 */
	@Override
	public boolean equals(Object other) {
		return other == this || wrappedCache.equals(other);		
	}

	@Override
	public int hashCode() {
		return wrappedCache.hashCode();
	}

	/**
	 * Pool task that recomputes one key and writes the result straight into the target cache.
	 */
	private class CachePopulatorJob implements Runnable {
		private final Ehcache ehcache;
		private final Object key;
		
		
		public CachePopulatorJob(Ehcache ehcache, Object key) {
			this.ehcache = ehcache;
			this.key = key;			
		}

		@Override
		public void run() {
			Object value = null;
			// A populator exception is logged and the job ends, so the old element and its old
			// timestamp stay, and the next get on that key schedules another refresh.
			try {
				value = cachePopulator.getValueForKey(key);
				if (logger.isDebugEnabled()) {
					logger.debug("Obtained computed value: " + value + " from cache populator for key: " + key);
				}
			} catch (Exception exception) {
				logger.error("Exception refreshing cache in the background. Skipping refresh.", exception);
				return;
			}
			// As on an inline miss, a null value stores nothing.
			if (value == null) {
				return;
			}
			Element element = new Element(key, value);
			if (logger.isDebugEnabled()) {
				logger.debug("Adding computed value: " + value + " for key: " + key);
			}
			// The put gives the element a new timestamp, which stops further stale-hit refreshes
			// for one full interval.
			ehcache.put(element);			
		}
		
	}

}
