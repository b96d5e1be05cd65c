package com.raltemex.masteranburungmuraioffline;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was queued for (AUDIO_CACHE_FILENAME) when
 * another cache has become active meanwhile, then broadcasts SAVED, ERROR or CANCELLED with the
 * extras of the request.
 */
public class AudioCacheUpdater extends ResultBroadcastingService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.KEY");
		String result = "ERROR";
		if (cancelled)
		{
			result = "CANCELLED";
		}
		else if ("com.raltemex.masteranburungmuraioffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			try
			{
				// The registered map where there is one, else the file's, else a new one.
				AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
				if (cache == null)
				{
					File file = getFileStreamPath(filename);
					cache = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				cache.setPath(key, intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.PATH"));
				cache.setDownloaded(key, true);
				cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				AudioCacheSaver.write(this, filename, cache);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		broadcast(intent, result);
	}
}
