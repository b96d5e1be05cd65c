/*
 * Runs the app's cache, playlist and grid code in one Robolectric test, each part only when its
 * system property is non-empty. A single Host drives every service: the test binds to or starts a
 * service, then calls run(), which hands over the recorded intents and drains the workers before
 * any result is read. Broadcast printing is set up first, and host.stop() at the end destroys
 * whatever services are still alive.
 */
package com.raltemex.masteranburungmuraioffline;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The app's start, hosted by Robolectric: it feeds the app what its screens would, from system
 * properties, and prints every broadcast that comes back.
 * <ul>
 * <li>urls (comma-separated) and cache: the audio files to download into that cache file</li>
 * <li>playlist: a playlist file to load, expand with the app's arrays and save</li>
 * <li>qualifier and columns: the screen on which to show ColumnGridLayoutManager's span count</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/**
	 * The expand intent's extra keys take this prefix, while its action takes the manager's
	 * getActionPrefix().
	 */
	static final String PLAYLIST_PREFIX = "com.example.masteranburungmuraioffline.PlaylistManager.";

	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Registered before any service is touched, so broadcasts from the first run() are printed
		// as well.
		printBroadcasts(app);
		Host host = new Host();

		String urls = System.getProperty("urls", "");
		if (!urls.isEmpty())
		{
			AudioCacheService service = host.bind(AudioCacheService.class);
			service.selectCache(System.getProperty("cache", "audio.cache"), false);
			// Lets whatever selectCache left pending finish before any download is requested.
			host.run();
			for (String url : urls.split(","))
			{
				service.downloadFile(url.trim());
			}
			// Items are read only after this run has drained everything downloadFile queued, so
			// each printed status is the one left once nothing is pending.
			host.run();
			for (String url : urls.split(","))
			{
				CacheItem item = service.getCacheItem(url.trim());
				System.out.println("item " + url.trim() + ": " + item.status + ", downloaded " + item.downloaded + ", " + item.path);
			}
		}

		String playlist = System.getProperty("playlist", "");
		if (!playlist.isEmpty())
		{
			String name = new File(playlist).getName();
			// The copy goes into the app's files folder under its bare name, where the load and
			// expand intents look for it; REPLACE_EXISTING lets repeated runs overwrite it.
			Files.copy(Paths.get(playlist), app.getFileStreamPath(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			// start() ends with run(), so loading finishes before the expand intent is sent.
			host.start(Audioplayer_1604768435_bc599d63c6_PlaylistManager.createLoadIntent(app, name));
			host.start(expandIntent(app, name));
			// Reads back the file that the expand request saved under the same name.
			System.out.println("saved playlist: " + new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), "UTF-8"));
		}

		String qualifier = System.getProperty("qualifier", "");
		if (!qualifier.isEmpty())
		{
			// Set before the activity is built, so its resources match that screen.
			RuntimeEnvironment.setQualifiers(qualifier);
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			RecyclerView view = new RecyclerView(activity);
			// Falls back to 3 when "columns" is absent or not an integer.
			ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, Integer.getInteger("columns", 3));
			view.setLayoutManager(manager);
			activity.setContentView(view);
			// Lets pending layout work run before the span count is read.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			System.out.println("grid on " + qualifier + ": " + manager.getSpanCount() + " columns");
		}
		// Also reached when no property is set; it then destroys only the services created above.
		host.stop();
	}

	/**
	 * EXPAND with the app's four arrays, saving the result under filename.
	 */
	static Intent expandIntent(Context context, String filename)
	{
		return new Intent(Audioplayer_1604768435_bc599d63c6_PlaylistManager.getActionPrefix() + "action.EXPAND", null, context, Audioplayer_1604768435_bc599d63c6_PlaylistManager.class)
				.putExtra(PLAYLIST_PREFIX + "extra.FILES_RES_ID", R.array.playlist_files)
				.putExtra(PLAYLIST_PREFIX + "extra.TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(PLAYLIST_PREFIX + "extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(PLAYLIST_PREFIX + "extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(PLAYLIST_PREFIX + "extra.FILENAME", filename)
				.putExtra(PLAYLIST_PREFIX + "extra.SAVE_AFTER_EXPANDING", true);
	}

	private static void printBroadcasts(Context context)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "SAVED", "CANCELLED", "DELETED", "ERROR"})
		{
			filter.addAction("com.raltemex.masteranburungmuraioffline.AudioCache.broadcast." + action);
		}
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(Audioplayer_1604768435_bc599d63c6_PlaylistManager.getActionPrefix() + "broadcast." + action);
		}
		// An intent matches only if the filter lists every category the intent carries.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				StringBuilder line = new StringBuilder("broadcast ").append(intent.getAction());
				// Each extra is printed on its own indented line under the action.
				for (String key : intent.getExtras().keySet())
				{
					line.append("\n    ").append(key).append(" = ").append(intent.getExtras().get(key));
				}
				System.out.println(line);
			}
		}, filter);
	}
}
