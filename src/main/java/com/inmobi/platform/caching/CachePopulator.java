package com.inmobi.platform.caching;

/**
 * A value populator to populate cache on miss
 */
public interface CachePopulator {
	
	/**
	 * Obtain the value for a given key
	 * @param key the key to look up
	 * @return the corresponding value
	 */
	Object getValueForKey(Object key);

	
}
