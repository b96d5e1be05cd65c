package com.raltemex.masteranburungmuraioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to that file in the app's files folder, then
 * broadcasts SAVED, ERROR or CANCELLED with the extras of the request.
 */
public class AudioCacheSaver extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		String filename = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
		String result = "ERROR";
		if (cancelled)
		{
			result = "CANCELLED";
		}
		else if (cache != null)
		{
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
			{
				cache.write(out);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.raltemex.masteranburungmuraioffline.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
