package com.raltemex.masteranburungmuraioffline;

/**
 * The cache entry of one URI: where its file is, whether it is downloaded, and how far the
 * transfer got.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public String name = "";
	public boolean downloaded;
	public CacheStatus status = CacheStatus.READY;
	public int progress;

	/**
	 * Stands for "no entry": no path, not downloaded, READY.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
