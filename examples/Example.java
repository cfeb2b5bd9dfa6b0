import com.inmobi.platform.caching.CacheFactory;
import com.inmobi.platform.caching.CachePopulator;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Plays a caller of the caching library: wraps two ehcache caches with the two CacheFactory
 * methods and shows, for each key given, a read-through miss, a background miss and a refresh.
 */
public class Example {

	private static final long REFRESH_INTERVAL_MILLIS = 200;

	public static void main(String[] args) throws InterruptedException {
		if (args.length == 0) {
			System.out.println("usage: java -cp \"target/classes:target/dependency/*\" examples/Example.java KEY...");
			return;
		}
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
		Logger logger = Logger.getLogger(Example.class);
		AtomicInteger fetches = new AtomicInteger();
		// The value of a key: the key upper-cased with the number of this fetch, so a refresh shows.
		CachePopulator populator = key -> key.toString().toUpperCase() + "#" + fetches.incrementAndGet();

		CacheManager manager = new CacheManager();
		Cache readThroughCache = new Cache("readThrough", 1000, false, true, 0, 0);
		Cache backgroundCache = new Cache("background", 1000, false, true, 0, 0);
		manager.addCache(readThroughCache);
		manager.addCache(backgroundCache);
		Ehcache readThrough = CacheFactory.newReadThroughTimedRefreshCache(readThroughCache, REFRESH_INTERVAL_MILLIS, 1, populator, logger);
		Ehcache background = CacheFactory.newTimedRefreshCache(backgroundCache, REFRESH_INTERVAL_MILLIS, 1, populator, logger);
		// The manager now holds the decorated caches, so its shutdown disposes them and their workers.
		manager.replaceCacheWithDecoratedCache(readThroughCache, readThrough);
		manager.replaceCacheWithDecoratedCache(backgroundCache, background);
		try {
			for (String key : args) {
				Object value = readThrough.get(key).getObjectValue();
				System.out.println(key + ": read-through get: " + value);
				System.out.println(key + ": background get: " + background.get(key));
				System.out.println(key + ": background value once stored: " + awaitValueOtherThan(background, key, null));
				Thread.sleep(REFRESH_INTERVAL_MILLIS);
				// A get of the now stale entry returns it as is and schedules the refresh.
				System.out.println(key + ": read-through get after the interval: " + readThrough.get(key).getObjectValue());
				System.out.println(key + ": refreshed value: " + awaitValueOtherThan(readThrough, key, value));
			}
		} finally {
			manager.shutdown();
		}
	}

	/** Polls with getQuiet, which neither populates nor refreshes, until the value differs from the one given. */
	private static Object awaitValueOtherThan(Ehcache cache, String key, Object old) throws InterruptedException {
		while (true) {
			Element element = cache.getQuiet(key);
			if (element != null && !Objects.equals(element.getObjectValue(), old)) {
				return element.getObjectValue();
			}
			Thread.sleep(10);
		}
	}
}
