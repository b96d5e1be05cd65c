package com.raltemex.masteranburungmuraioffline;

import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder and registers it under that name,
 * then broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the extras of the request
 * (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends ResultBroadcastingService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME");
		String result = "ERROR";
		try
		{
			AudioCacheMap cache = read(getFileStreamPath(filename));
			if (cancelled)
			{
				result = "CANCELLED";
			}
			else
			{
				AudioCacheService.registerCache(filename, cache);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		broadcast(intent, result);
	}

	/**
	 * A new map with the entries of a cache file.
	 *
	 * @throws FileNotFoundException when there is no such file
	 */
	static AudioCacheMap read(File file) throws IOException
	{
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (InputStream in = new FileInputStream(file))
		{
			cache.read(in);
		}
		return cache;
	}
}
