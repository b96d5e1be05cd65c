package com.raltemex.masteranburungmuraioffline;

/**
 * Implemented by whoever follows the status of cache entries.
 */
public interface CacheStatusListener
{
	interface StatusCallback
	{
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
