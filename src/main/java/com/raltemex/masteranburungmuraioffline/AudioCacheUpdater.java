package com.raltemex.masteranburungmuraioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records a finished download in the cache file it was queued for (AUDIO_CACHE_FILENAME) when
 * another cache has become active meanwhile, then broadcasts SAVED, ERROR or CANCELLED with the
 * extras of the request.
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started with startForegroundService, so it has to enter the foreground.
		startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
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
				try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
				{
					cache.write(out);
				}
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.raltemex.masteranburungmuraioffline.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
