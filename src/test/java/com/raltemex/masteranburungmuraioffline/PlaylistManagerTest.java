/*
 * Drives the playlist manager with the intents the app sends and checks the PlaylistStatus it
 * stores in preferences, its result broadcasts and the loaded playlist. writePlaylist writes a
 * one-track JSON playlist with a chosen timestamp, so each test controls how old the file looks.
 * setUp clears the static loaded playlist so that no load carries over between tests. tearDown
 * stops the host before unregistering the recorder.
 */
package com.raltemex.masteranburungmuraioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist jobs, through the playlist manager fed intents as the app sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions are PREFIX + "action.NAME" and broadcasts PREFIX + "broadcast.NAME"; extras use a
	 * different prefix, from Start.
	 */
	static final String PREFIX = Audioplayer_1604768435_bc599d63c6_PlaylistManager.getActionPrefix();
	static final String EXTRA = Start.PLAYLIST_PREFIX + "extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp()
	{
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// The loaded playlist is static, so it outlives each test unless reset here.
		Audioplayer_1604768435_bc599d63c6_PlaylistManager.setLoadedPlaylist(null);
	}

	@After
	public void tearDown()
	{
		host.stop();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	private static Intent action(String name, String filename)
	{
		return new Intent(PREFIX + "action." + name, null, RuntimeEnvironment.getApplication(), Audioplayer_1604768435_bc599d63c6_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private static Intent load(String filename, long maxAge)
	{
		return action("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private void writePlaylist(String filename, long timestamp) throws IOException
	{
		try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			// The timestamp is written as the raw number of milliseconds, and the playlist has one
			// track, a.mp3 titled "A", by author "R".
			out.write(("{\"timestamp\": " + timestamp + ", \"id\": \"birds\", \"title\": \"Bird songs\", \"author\": \"R\","
					+ " \"tracks\": [{\"file\": \"a.mp3\", \"title\": \"A\"}]}").getBytes("UTF-8"));
		}
	}

	private PlaylistStatus status()
	{
		return Audioplayer_1604768435_bc599d63c6_PlaylistManager.readStatus(app);
	}

	private String lastBroadcast()
	{
		// Strips the prefix and "broadcast." so tests compare bare names such as "ERROR"; throws
		// if nothing was received.
		return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length() + "broadcast.".length());
	}

	@Test
	public void loadEndsFreshStaleNotFoundOrError() throws IOException
	{
		writePlaylist("fresh.json", System.currentTimeMillis());
		// Written now with a 60000 ms limit, so the load is FRESH, broadcasts the playlist id and
		// makes the loaded playlist the one AudioService plays.
		host.start(load("fresh.json", 60000));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("birds", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audioplayer_1604768435_bc599d63c6_PlaylistManager.getLoadedPlaylist();
		assertEquals("Bird songs", loaded.title);
		assertEquals("a.mp3", loaded.tracks.get(0).fileName);
		assertSame(loaded, AudioService.playlist);

		writePlaylist("old.json", System.currentTimeMillis() - 120000);
		// 120000 ms old against a 60000 ms limit: STALE, and the playlist is reported as not
		// loaded.
		host.start(load("old.json", 60000));
		assertEquals(PlaylistStatus.STALE, status());
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

		// The same two-minute-old file loaded through createLoadIntent counts as FRESH.
		host.start(Audioplayer_1604768435_bc599d63c6_PlaylistManager.createLoadIntent(app, "old.json"));
		assertEquals(PlaylistStatus.FRESH, status());

		host.start(load("absent.json", 60000));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		// The NOT_FOUND status also travels in the broadcast's STATUS extra.
		assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

		try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE))
		{
			out.write("{\"id\": ".getBytes("UTF-8"));
		}
		// Truncated JSON gives PLAYLIST_NOT_LOADED while the stored status is still LOADING.
		host.start(load("broken.json", 60000));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		assertEquals(PlaylistStatus.LOADING, status());

		// An empty file name ends in ERROR_LOADING with an ERROR broadcast.
		host.start(load("", 60000));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertEquals("ERROR", lastBroadcast());
	}

	@Test
	public void expandBuildsThePlaylistWithTheAppsArraysAndSavesIt() throws IOException
	{
		// Expanding with no file name and nothing loaded ends in ERROR_EXPANDING.
		host.start(action("EXPAND", null));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

		writePlaylist("expand.json", 0);
		host.start(Audioplayer_1604768435_bc599d63c6_PlaylistManager.createLoadIntent(app, "expand.json"));
		// Expansion saves its result, so the final status is SAVED, not EXPANDED.
		host.start(Start.expandIntent(app, "expand.json"));
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals("PLAYLIST_SAVED", lastBroadcast());

		Playlist expanded = Audioplayer_1604768435_bc599d63c6_PlaylistManager.getLoadedPlaylist();
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		// The expanded tracks come from R.array.playlist_titles, one per title, while the author
		// still comes from the file.
		assertEquals(titles.length, expanded.tracks.size());
		assertEquals(titles[1], expanded.tracks.get(1).title);
		assertEquals("R", expanded.author);
		assertSame(expanded, AudioService.playlist);

		Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
		// Reading expand.json back shows the expanded track list was written to disk.
		saved.read(app, "expand.json");
		assertEquals(titles.length, new Playlist(saved, app).tracks.size());
	}

	@Test
	public void saveWritesTheLoadedPlaylistWithItsTimestamp() throws IOException
	{
		// Nothing is loaded after setUp, so saving fails with ERROR_SAVING.
		host.start(action("SAVE", "nothing.json"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());

		writePlaylist("source.json", 0);
		host.start(Audioplayer_1604768435_bc599d63c6_PlaylistManager.createLoadIntent(app, "source.json"));
		long before = System.currentTimeMillis();
		host.start(action("SAVE", "copy.json"));
		assertEquals("PLAYLIST_SAVED", lastBroadcast());

		Playlist.PlaylistFile copy = new Playlist.PlaylistFile();
		copy.read(app, "copy.json");
		// The save stamps the file with the current time, so the stored timestamp is not earlier
		// than just before the request.
		assertTrue(copy.timestamp >= before);
		Playlist read = new Playlist(copy, app);
		assertEquals("birds", read.id);
		assertEquals("A", read.tracks.get(0).title);

		// An empty target name also fails with ERROR_SAVING.
		host.start(action("SAVE", ""));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void cancelDuringALoadEndsCancelledLoading() throws IOException
	{
		writePlaylist("cancel.json", 0);
		// Both requests are started before host.run, so the cancel is already waiting when the
		// load is handled.
		app.startService(Audioplayer_1604768435_bc599d63c6_PlaylistManager.createLoadIntent(app, "cancel.json"));
		app.startService(action("CANCEL", null));
		host.run();

		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertNull(Audioplayer_1604768435_bc599d63c6_PlaylistManager.getLoadedPlaylist());
		// The cancelled load leaves no playlist loaded and ends with an ERROR broadcast.
		assertEquals("ERROR", lastBroadcast());
	}

	@Test
	public void statusChecksAnswerFromTheStoredStatus()
	{
		assertEquals(PlaylistStatus.UNKNOWN, status());
		String[] stored = {"EXPANDING", "LOADING", "SAVING", "FRESH"};
		// Each row gives, for the stored status, the expected answers of isExpanding,
		// isLoadingOrExpanding and isSavingOrExpanding; EXPANDING counts for all three.
		boolean[][] answers = {{true, true, true}, {false, true, false}, {false, false, true}, {false, false, false}};
		for (int i = 0; i < stored.length; i++)
		{
			// The status is written straight into the manager's preferences under "STATUS"; commit
			// is synchronous, so the checks below read the new value.
			app.getSharedPreferences("com.example.masteranburungmuraioffline.Audioplayer_1604768435_bc599d63c6.PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", stored[i]).commit();
			assertEquals(stored[i], answers[i][0], Audioplayer_1604768435_bc599d63c6_PlaylistManager.isExpanding(app));
			assertEquals(stored[i], answers[i][1], Audioplayer_1604768435_bc599d63c6_PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(stored[i], answers[i][2], Audioplayer_1604768435_bc599d63c6_PlaylistManager.isSavingOrExpanding(app));
		}
	}
}
