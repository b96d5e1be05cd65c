package com.raltemex.masteranburungmuraioffline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each URI to its CacheItem. Holds at most size entries: past that the least recently used
 * entry is dropped and its file deleted. The service's main thread and the saver's worker thread
 * share a map, so its methods are synchronized.
 */
public class AudioCacheMap
{
	public interface RemoveCallback
	{
		void onRemoved(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public CacheStatusListener.StatusCallback statusCallback;
	public RemoveCallback removeCallback;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int size, RemoveCallback removeCallback)
	{
		this.removeCallback = removeCallback;
		// Access order, so the eldest entry is the least recently used one.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if (size() <= size)
				{
					return false;
				}
				String path = eldest.getValue().path;
				File file = new File(path);
				boolean deleted = !file.exists() || file.delete();
				if (AudioCacheMap.this.removeCallback != null)
				{
					AudioCacheMap.this.removeCallback.onRemoved(eldest.getKey(), path, deleted);
				}
				return true;
			}
		};
	}

	/**
	 * The entry of key, created when there is none yet.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasEntry(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getPath(String key)
	{
		return getItem(key).path;
	}

	public synchronized void setPath(String key, String path)
	{
		CacheItem item = obtain(key);
		item.path = path;
		item.name = new File(path).getName();
	}

	public synchronized String getName(String key)
	{
		return getItem(key).name;
	}

	public synchronized boolean isDownloaded(String key)
	{
		return getItem(key).downloaded;
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		obtain(key).downloaded = downloaded;
	}

	public synchronized void setStatus(String key, CacheItem.CacheStatus status)
	{
		obtain(key).status = status;
		if (statusCallback != null)
		{
			statusCallback.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgress(String key, int progressPercent)
	{
		obtain(key).progress = progressPercent;
	}

	public synchronized void setProgressAndStatus(String key, int progressPercent, CacheItem.CacheStatus status)
	{
		setProgress(key, progressPercent);
		setStatus(key, status);
	}

	/**
	 * The app's own folder on external storage, which it may write without a permission.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.raltemex.masteranburungmuraioffline/cache/audio").getPath();
	}

	/**
	 * A path in getDirectory named after the last segment of uri, numbered when a file or another
	 * entry already has that name: "bird.mp3", then "bird-1.mp3".
	 */
	public synchronized String generatePath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0)
		{
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";

		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists() || isPathTaken(file.getPath()); i++)
		{
			file = new File(getDirectory(), base + "-" + i + extension);
		}
		return file.getPath();
	}

	private boolean isPathTaken(String path)
	{
		for (CacheItem item : items.values())
		{
			if (path.equals(item.path))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the entries of other, which replace entries of this map under the same key.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> entries;
		synchronized (other)
		{
			entries = new LinkedHashMap<>(other.items);
		}
		items.putAll(entries);
	}

	/**
	 * Writes the entries as a JSON array, least recently used first.
	 */
	public synchronized void write(OutputStream out) throws IOException
	{
		try
		{
			JSONArray entries = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				entries.put(new JSONObject()
						.put("uri", entry.getKey())
						.put("path", item.path)
						.put("name", item.name)
						.put("downloaded", item.downloaded)
						.put("status", item.status.name())
						.put("progress", item.progress));
			}
			out.write(entries.toString().getBytes("UTF-8"));
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Adds the entries that write put in the stream.
	 */
	public synchronized void read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			bytes.write(buffer, 0, n);
		}
		try
		{
			JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < entries.length(); i++)
			{
				JSONObject entry = entries.getJSONObject(i);
				CacheItem item = obtain(entry.getString("uri"));
				item.path = entry.getString("path");
				item.name = entry.getString("name");
				item.downloaded = entry.getBoolean("downloaded");
				item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
				item.progress = entry.getInt("progress");
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}
}
