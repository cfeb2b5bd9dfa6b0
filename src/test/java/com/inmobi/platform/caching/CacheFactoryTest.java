/*
 * Tests the caches that CacheFactory builds around a fresh ehcache Cache in each test, checking
 * population on a miss, refresh of stale hits, handling of null and failing fetches, plain
 * delegation, and disposal. Each test hands its decorated cache to register, so the @After
 * shutdown disposes it along with its workers. Assertions read through wrapped.getQuiet so that
 * checking does not itself trigger a fetch. Background work is awaited either by polling with
 * await or, with a single worker, by queueing a marker job with awaitEarlierJobs.
 */
package com.inmobi.platform.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.constructs.blocking.BlockingCache;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Uses the caches that CacheFactory makes on real ehcache caches, as a caller does.
 */
public class CacheFactoryTest {

	/**
	 * A one-minute refresh interval is far longer than any test, so an entry stays fresh for the
	 * whole test.
	 */
	private static final long NEVER_STALE = 60000;
	/**
	 * A zero interval makes every hit stale, so each get of a present key schedules a refresh.
	 */
	private static final long ALWAYS_STALE = 0;

	private final Logger logger = Logger.getLogger(CacheFactoryTest.class);
	/** Counts the populator's calls; the populator answers "value-KEY", null for "none", and throws for "bad". */
	private final AtomicInteger fetches = new AtomicInteger();
	private final CachePopulator populator = key -> {
		// The count is taken before the null and throw cases, so fetch-count assertions include
		// failed and empty fetches.
		fetches.incrementAndGet();
		if ("bad".equals(key)) {
			throw new IllegalStateException("cannot fetch " + key);
		}
		return "none".equals(key) ? null : "value-" + key;
	};
	private CacheManager manager;
	private Cache wrapped;

	@Before
	public void createWrappedCache() {
		manager = new CacheManager();
		// The cache holds 100 elements in memory, does not overflow to disk, and is eternal with
		// zero TTL and TTI, so ehcache never expires entries on its own; staleness comes only from
		// the decorator's interval.
		wrapped = new Cache("wrapped", 100, false, true, 0, 0);
		manager.addCache(wrapped);
	}

	@After
	public void shutdown() {
		manager.shutdown();
	}

	/** Lets the manager dispose the decorated cache, and with it the wrapped cache and the workers. */
	private Ehcache register(Ehcache decorated) {
		manager.replaceCacheWithDecoratedCache(wrapped, decorated);
		return decorated;
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// fail throws an AssertionError, which ends the loop once five seconds pass.
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("condition not met within 5 seconds");
			}
			Thread.sleep(10);
		}
	}

	/** With one worker, jobs run in order: once a miss on "marker" is stored, every earlier job has run. */
	private void awaitEarlierJobs(Ehcache cache) throws Exception {
		// The marker miss queues its own populate and adds one to fetches, which the later count
		// assertions include.
		assertNull(cache.get("marker"));
		await(() -> wrapped.getQuiet("marker") != null);
	}

	@Test
	public void backgroundPopulateStoresValueForLaterGet() throws Exception {
		Ehcache cache = register(CacheFactory.newTimedRefreshCache(wrapped, NEVER_STALE, 1, populator, logger));

		// A background miss returns null at once, and the worker stores the value later.
		assertNull(cache.get("k"));
		await(() -> wrapped.getQuiet("k") != null);
		assertEquals("value-k", cache.get("k").getObjectValue());
		assertEquals(1, fetches.get());
		// The populator's null is never stored: once the marker is in, "none" is still absent.
		assertNull(cache.get("none"));
		awaitEarlierJobs(cache);
		assertFalse(wrapped.isKeyInCache("none"));
	}

	@Test
	public void readThroughReturnsAndStoresValueOnMiss() {
		Ehcache cache = register(CacheFactory.newReadThroughTimedRefreshCache(wrapped, NEVER_STALE, 1, populator, logger));

		// A read-through miss waits for the populator, so the first get already returns the value
		// and the second is a hit, leaving fetches at 1.
		assertEquals("value-k", cache.get("k").getObjectValue());
		assertEquals("value-k", wrapped.getQuiet("k").getObjectValue());
		assertEquals("value-k", cache.get("k").getObjectValue());
		assertEquals(1, fetches.get());
	}

	@Test
	public void readThroughStoresNoNullAndPassesOnPopulatorException() {
		Ehcache cache = register(CacheFactory.newReadThroughTimedRefreshCache(wrapped, NEVER_STALE, 1, populator, logger));

		// Because null is not stored, each get of "none" fetches again, giving 2 fetches and an
		// empty cache.
		assertNull(cache.get("none"));
		assertNull(cache.get("none"));
		assertEquals(2, fetches.get());
		assertEquals(0, wrapped.getSize());
		try {
			cache.get("bad");
			fail("the populator's exception should reach the caller");
		} catch (IllegalStateException expected) {
			assertEquals("cannot fetch bad", expected.getMessage());
		}
	}

	@Test
	public void staleHitIsReturnedThenRefreshed() throws Exception {
		wrapped.put(new Element("k", "old"));
		Ehcache cache = register(CacheFactory.newReadThroughTimedRefreshCache(wrapped, ALWAYS_STALE, 1, populator, logger));

		// A stale hit returns the old value at once, and the refresh replaces it in the
		// background.
		assertEquals("old", cache.get("k").getObjectValue());
		await(() -> "value-k".equals(wrapped.getQuiet("k").getObjectValue()));
	}

	@Test
	public void freshHitSchedulesNoRefresh() throws Exception {
		wrapped.put(new Element("k", "old"));
		Ehcache cache = register(CacheFactory.newTimedRefreshCache(wrapped, NEVER_STALE, 1, populator, logger));

		assertEquals("old", cache.get("k").getObjectValue());
		awaitEarlierJobs(cache);
		assertEquals("old", wrapped.getQuiet("k").getObjectValue());
		// The 1 is the marker's fetch alone, so the fresh hit fetched nothing.
		assertEquals(1, fetches.get());
	}

	@Test
	public void failedRefreshKeepsOldValue() throws Exception {
		wrapped.put(new Element("bad", "old"));
		Ehcache cache = register(CacheFactory.newTimedRefreshCache(wrapped, ALWAYS_STALE, 1, populator, logger));

		assertEquals("old", cache.get("bad").getObjectValue());
		awaitEarlierJobs(cache);
		assertEquals("old", wrapped.getQuiet("bad").getObjectValue());
		// The 2 counts the refresh of "bad", which threw and left "old" stored, plus the marker.
		assertEquals(2, fetches.get());
	}

	@Test
	public void otherCallsReachWrappedCacheWithoutPopulating() throws Exception {
		wrapped.put(new Element("stale", "old"));
		Ehcache cache = register(CacheFactory.newTimedRefreshCache(wrapped, ALWAYS_STALE, 1, populator, logger));

		cache.put(new Element("k", "put"));
		assertEquals("put", wrapped.getQuiet("k").getObjectValue());
		assertNull(cache.getQuiet("missing"));
		assertEquals("old", cache.getQuiet("stale").getObjectValue());
		assertTrue(cache.remove("k"));
		assertFalse(wrapped.isKeyInCache("k"));
		awaitEarlierJobs(cache);
		assertFalse(wrapped.isKeyInCache("missing"));
		assertEquals("old", wrapped.getQuiet("stale").getObjectValue());
		// Only the marker fetched: put, getQuiet and remove never call the populator, and getQuiet
		// on the stale entry scheduled no refresh.
		assertEquals(1, fetches.get());
	}

	/** ehcache's BlockingCache keeps Object's equals, so the wrapped cache does not equal the wrapper. */
	@Test
	public void equalsItselfOverCacheWithIdentityEquals() {
		Cache unmanaged = new Cache("unmanaged", 100, false, true, 0, 0);
		// This cache is never added to a manager, so the test initialises it here and disposes it
		// itself.
		unmanaged.initialise();
		Ehcache cache = CacheFactory.newTimedRefreshCache(new BlockingCache(unmanaged), NEVER_STALE, 1, populator, logger);
		assertTrue(cache.equals(cache));
		cache.dispose();
	}

	@Test
	public void disposeDisposesWrappedCache() {
		Cache unmanaged = new Cache("unmanaged", 100, false, true, 0, 0);
		unmanaged.initialise();
		CacheFactory.newTimedRefreshCache(unmanaged, NEVER_STALE, 1, populator, logger).dispose();
		// Disposing the decorator shuts down the cache it wraps as well.
		assertEquals(Status.STATUS_SHUTDOWN, unmanaged.getStatus());
	}
}
