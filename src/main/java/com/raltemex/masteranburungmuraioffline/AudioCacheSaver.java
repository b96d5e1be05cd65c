package com.raltemex.masteranburungmuraioffline;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to that file in the app's files folder, then
 * broadcasts SAVED, ERROR or CANCELLED with the extras of the request.
 */
public class AudioCacheSaver extends ResultBroadcastingService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver", true);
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
			try
			{
				write(this, filename, cache);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		broadcast(intent, result);
	}

	/**
	 * Writes cache to the file filename in the app's files folder.
	 */
	static void write(Context context, String filename, AudioCacheMap cache) throws IOException
	{
		try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE))
		{
			cache.write(out);
		}
	}
}
