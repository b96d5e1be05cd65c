/*
 * Runs the audio cache jobs (download, delete, save, load, merge, eviction and path naming)
 * against a loopback HttpServer and checks the service's state, files on disk and broadcasts.
 * setUp starts the server on a free port, registers a receiver that records the seven AudioCache
 * result broadcasts into a list, and binds the service. Tests filter that list by action name with
 * received. Most tests first pick their own cache file with select, so entries and saved files
 * stay apart. tearDown stops the host before the recorder and the server go.
 */
package com.raltemex.masteranburungmuraioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cache jobs, through AudioCacheService as the app starts and binds it, against a local HTTP
 * server: /x.html answers text/html, /missing* 404, anything else audio bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Extra keys and broadcast actions are built by appending a suffix to these prefixes, for
	 * example EXTRA + "FROM_URI" or BROADCAST + "SAVED".
	 */
	static final String EXTRA = "com.raltemex.masteranburungmuraioffline.extra.";
	static final String BROADCAST = "com.raltemex.masteranburungmuraioffline.AudioCache.broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * Tests clear this list between steps, so get(0) is the first broadcast of the step under
	 * test.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Counts every exchange, including the 404 and HTML ones; one test uses it to show that a
	 * second download of the same URL makes no transfer.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system choose a free port, which url reads back, and a backlog of 0
		// takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single context at "/" serves every path, so any URL on this host gets an answer.
		server.createContext("/", exchange ->
		{
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			byte[] body = served(path);
			// Only paths ending in ".html" get text/html, which is the refused-type case in the
			// error test; all others get audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Paths under "/missing" get status 404 but still carry a body of the announced
			// length.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			// Closing the response body ends the exchange; without it the client would keep
			// waiting.
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();

		IntentFilter filter = new IntentFilter();
		// Only these result actions are recorded; other broadcasts, such as the downloader's
		// PROGRESS, never reach the list.
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "SAVED", "DELETED", "ERROR"})
		{
			filter.addAction(BROADCAST + action);
		}
		// An intent matches only if all its categories are in the filter, and these broadcasts
		// carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// Bound once per test, so tests can call the service's methods directly as well as send it
		// intents.
		service = host.bind(AudioCacheService.class);
	}

	@After
	public void tearDown()
	{
		// The host is stopped first, so the save the service makes on destroy still finds the
		// recorder registered.
		host.stop();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
	}

	/**
	 * The body is the path repeated 2000 times, so each file has distinct content; "/one.mp3" (8
	 * bytes) gives 16000 bytes.
	 */
	private static byte[] served(String path)
	{
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < 2000; i++)
		{
			body.append(path);
		}
		return body.toString().getBytes();
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * An explicit intent to AudioCacheService whose action ends in the job name, such as
	 * "DOWNLOAD" or "DELETE", with no data URI.
	 */
	private static Intent action(String name)
	{
		return new Intent("com.raltemex.masteranburungmuraioffline.AudioCache.action." + name, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
	}

	private static Intent download(String url)
	{
		return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
	}

	/**
	 * Keeps arrival order and matches the whole action, so "SAVED" doesn't match other results.
	 */
	private List<Intent> received(String name)
	{
		List<Intent> found = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			if ((BROADCAST + name).equals(intent.getAction()))
			{
				found.add(intent);
			}
		}
		return found;
	}

	/**
	 * Selects a cache file; a new one ends its load in ERROR, which these tests leave aside.
	 */
	private void select(String name)
	{
		// host.run completes the load, and the clear drops its LOADED or ERROR broadcast before
		// the test's own steps.
		service.selectCache(name, false);
		host.run();
		broadcasts.clear();
	}

	/**
	 * Arguments alternate URI then path, each pair marked downloaded; an odd count makes
	 * uriAndPath[i + 1] throw.
	 */
	private static void writeCache(String name, String... uriAndPath) throws IOException
	{
		AudioCacheMap cache = new AudioCacheMap(100, null);
		for (int i = 0; i < uriAndPath.length; i += 2)
		{
			cache.setPath(uriAndPath[i], uriAndPath[i + 1]);
			cache.setDownloaded(uriAndPath[i], true);
		}
		try (OutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath(name)))
		{
			cache.write(out);
		}
	}

	/**
	 * Two downloads are started through onStartCommand with start ids 1 and 2, and only the first
	 * asks to autoplay with a PendingIntent.
	 */
	@Test
	public void downloadFetchesEachFileMarksItAutoplaysAndSavesTheCache() throws IOException
	{
		select("c1.cache");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(download(url("/one.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
		service.onStartCommand(download(url("/two.mp3")), 0, 2);
		// The foreground notification is up as soon as the commands arrive, before host.run does
		// any work.
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		host.run();
		for (String path : new String[] {"/one.mp3", "/two.mp3"})
		{
			assertTrue(service.isItemDownloaded(url(path)));
			assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url(path)).status);
			assertArrayEquals(served(path), Files.readAllBytes(new File(service.getItemPath(url(path))).toPath()));
		}
		// The first file is named after the URL's last segment, inside the cache directory.
		assertEquals(new File(service.getCacheDirectory(), "one.mp3").getPath(), service.getItemPath(url("/one.mp3")));
		assertEquals(2, received("DOWNLOADED").size());
		// The autoplay PendingIntent fired as the app's first broadcast, so the "autoplay" action
		// reached the application.
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertEquals("c1.cache", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
		// Read back from disk, so the save that ended the batch took place after the second
		// download was marked.
		assertTrue(AudioCacheLoader.read(app.getFileStreamPath("c1.cache")).isDownloaded(url("/two.mp3")));
	}

	@Test
	public void downloadOfACachedFileAnswersAlreadyInCache()
	{
		select("c2.cache");
		host.start(download(url("/one.mp3")));
		broadcasts.clear();

		// The same URL again: the request count stays at 1, and the service answers
		// ALREADY_IN_CACHE instead of DOWNLOADED.
		host.start(download(url("/one.mp3")));
		assertEquals(1, requests.get());
		assertEquals(url("/one.mp3"), received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(received("DOWNLOADED").isEmpty());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(service).getLastForegroundNotification());

		// Counted no transfer, so the next download still ends with the save.
		host.start(download(url("/two.mp3")));
		assertEquals("c2.cache", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void progressNamesTheFileInTheNotification()
	{
		final List<String> texts = new ArrayList<>();
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		BroadcastReceiver progress = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Registered after the service's receiver, so this sees the notification it posted.
				Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
				// String.valueOf turns a missing text into "null", so the assertion below reports
				// it instead of failing here.
				texts.add(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
			}
		};
		IntentFilter filter = new IntentFilter("com.raltemex.masteranburungmuraioffline.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(progress, filter);
		select("c3.cache");
		host.start(download(url("/song.mp3")));
		LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);

		assertFalse(texts.isEmpty());
		// The first progress update already names the file from the URL's last segment.
		assertEquals("song.mp3", texts.get(0));
	}

	@Test
	public void refusedTypeHttpErrorAndBadUriEndInError()
	{
		select("c3e.cache");
		// Three failure kinds: a refused content type, an HTTP 404 and a URI with no scheme or
		// host.
		for (String uri : new String[] {url("/page.html"), url("/missing.mp3"), "nonsense"})
		{
			broadcasts.clear();
			host.start(download(uri));
			// The URI is the assertion message, so a failure names the case; each case must leave
			// no file at its generated path.
			assertEquals(uri, CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
			assertFalse(new File(service.getItemPath(uri)).exists());
			assertEquals(uri, received("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
			assertFalse(received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
		}
	}

	@Test
	public void withoutConnectionNothingIsQueued()
	{
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, queueDownload returns false, starts no service and creates no
		// entry for the URI.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		assertFalse(service.queueDownload(url("/one.mp3"), false, false, null));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service.hasCacheEntry(url("/one.mp3")));
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheEntry()
	{
		select("c4.cache");
		host.start(download(url("/one.mp3")));
		String path = service.getItemPath(url("/one.mp3"));
		broadcasts.clear();

		// After a delete the entry stays but is reset to READY and not downloaded, and DELETED
		// carries the removed path as TO_PATH.
		host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", url("/one.mp3")));
		assertFalse(new File(path).exists());
		assertFalse(service.isItemDownloaded(url("/one.mp3")));
		assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(url("/one.mp3")).status);
		assertEquals(path, received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));

		broadcasts.clear();
		// Deleting an unknown URI sends no broadcast and doesn't create an entry.
		host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", url("/unknown.mp3")));
		assertTrue(broadcasts.isEmpty());
		assertFalse(service.hasCacheEntry(url("/unknown.mp3")));
	}

	@Test
	public void saveWritesTheCacheOnlyIfChangedAndOnDestroy() throws Exception
	{
		select("c5.cache");
		// A status change leaves the cache with something to save, which the explicit SAVE_CACHE
		// then writes to c5.cache.
		service.setItemStatus("uri", CacheItem.CacheStatus.QUEUED);
		host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c5.cache"));
		File file = app.getFileStreamPath("c5.cache");
		assertTrue(AudioCacheLoader.read(file).hasEntry("uri"));
		assertEquals(1, received("SAVED").size());

		file.delete();
		// With nothing changed since the last save, ONLY_IF_CHANGED writes nothing, so the deleted
		// file stays gone.
		host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertFalse(file.exists());

		// The short sleep puts the next change at a later clock reading than the save. host.stop
		// destroys the service, and the destroy writes the change.
		Thread.sleep(5);
		service.setItemStatus("later", CacheItem.CacheStatus.QUEUED);
		host.stop();
		assertTrue(AudioCacheLoader.read(file).hasEntry("later"));
	}

	@Test
	public void selectCacheLoadsItsFileAndLoadCacheReloadsIt() throws IOException
	{
		writeCache("c6.cache", "uri1", "/audio/one.mp3");
		service.selectCache("c6.cache", false);
		host.run();
		assertEquals("c6.cache", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("/audio/one.mp3", service.getItemPath("uri1"));
		// The item name is the last segment of the stored path.
		assertEquals("one.mp3", service.getItemName("uri1"));

		// The entries in memory win over the reloaded file's.
		writeCache("c6.cache", "uri1", "/audio/changed.mp3", "uri2", "/audio/two.mp3");
		// An empty FILENAME reloads the selected cache: uri2 from c6.cache appears, and LOADED is
		// broadcast a second time.
		host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", ""));
		assertEquals(2, received("LOADED").size());
		assertTrue(service.isItemDownloaded("uri2"));
		assertEquals("/audio/one.mp3", service.getItemPath("uri1"));

		broadcasts.clear();
		// A cache file that doesn't exist ends its load in an ERROR broadcast.
		service.selectCache("absent.cache", false);
		host.run();
		assertEquals("", received("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void loaderWithMergeAndDeleteMovesAnotherCacheIntoTheActiveOne() throws IOException
	{
		select("c7a.cache");
		service.setItemFlag("uriA", true);
		writeCache("c7b.cache", "uriB", "/audio/b.mp3");

		// The loader is started directly with MERGE_AND_DELETE. The active cache gains uriB and
		// keeps uriA. The source file is deleted, a "notfound_" preference is set for it, and it
		// is no longer registered.
		host.start(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "c7b.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		assertTrue(service.isItemDownloaded("uriA"));
		assertEquals("/audio/b.mp3", service.getItemPath("uriB"));
		assertFalse(app.getFileStreamPath("c7b.cache").exists());
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_c7b.cache", false));
		assertNull(AudioCacheService.getRegisteredCache("c7b.cache"));
		assertEquals(1, received("LOADED").size());
	}

	@Test
	public void downloadFinishedAfterAnotherCacheWasSelectedIsRecordedInItsOwn() throws IOException
	{
		select("c8a.cache");
		// The download is queued, and then another cache is selected before anything runs.
		service.downloadFile(url("/one.mp3"));
		service.selectCache("c8b.cache", false);
		host.run();

		// The finished download is recorded in c8a's file, where it was queued, and not in the
		// active c8b map; DOWNLOADED is still broadcast.
		AudioCacheMap first = AudioCacheLoader.read(app.getFileStreamPath("c8a.cache"));
		assertTrue(first.isDownloaded(url("/one.mp3")));
		assertTrue(new File(first.getPath(url("/one.mp3"))).exists());
		assertFalse(service.hasCacheEntry(url("/one.mp3")));
		assertEquals(url("/one.mp3"), received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void itemSettersAnswerBackAndBroadcastEachStatusChange()
	{
		select("c9.cache");
		service.setItemStatus("uri", CacheItem.CacheStatus.QUEUED);
		service.setItemProgressAndStatus("uri", 40, CacheItem.CacheStatus.DOWNLOADING);
		service.setItemFlag("uri", true);
		// Only the two status setters broadcast STATUS_CHANGE; setItemFlag sends none but marks
		// the item downloaded even while its status is DOWNLOADING.
		host.run();

		CacheItem item = service.getCacheItem("uri");
		assertEquals(40, item.progress);
		assertEquals(CacheItem.CacheStatus.DOWNLOADING, item.status);
		assertTrue(service.isItemDownloaded("uri"));
		assertTrue(service.hasCacheEntry("uri"));
		assertFalse(service.hasCacheEntry("other"));
		List<Intent> changes = received("STATUS_CHANGE");
		assertEquals(2, changes.size());
		assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals("uri", changes.get(1).getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void entriesPastTheSizeDropTheLeastRecentlyUsedAndTheirFiles() throws IOException
	{
		select("c9e.cache");
		File eldest = new File(app.getFilesDir(), "eldest.mp3");
		eldest.createNewFile();
		// A directory with a child in it, so deleting its path fails.
		File stuck = new File(app.getFilesDir(), "stuck");
		new File(stuck, "inside").mkdirs();
		service.setItemStatus("eldest", CacheItem.CacheStatus.DOWNLOADED);
		service.setItemStatus("second", CacheItem.CacheStatus.DOWNLOADED);
		service.setItemStatus("stuck", CacheItem.CacheStatus.DOWNLOADED);
		// Paths are set on the package-visible cache map directly, so no download is needed.
		service.cache.setPath("eldest", eldest.getPath());
		service.cache.setPath("stuck", stuck.getPath());
		// With a default size of N, the loop adds N - 3 entries to the three above, filling the
		// cache exactly; each later new entry evicts one.
		for (int i = 3; i < AudioCacheService.getDefaultCacheSize(); i++)
		{
			service.setItemStatus("uri" + i, CacheItem.CacheStatus.READY);
		}
		// Using "second" leaves "eldest", then "stuck", least recently used.
		service.getCacheItem("second");
		// Entries N + 1 and N + 2 evict "eldest", then "stuck". The file of "eldest" is deleted
		// with a DELETED broadcast. "stuck" is dropped from the map, and the failed delete sends
		// ERROR with "Unable to delete" and its path.
		service.setItemStatus("one too many", CacheItem.CacheStatus.READY);
		service.setItemStatus("two too many", CacheItem.CacheStatus.READY);
		host.run();

		assertFalse(service.hasCacheEntry("eldest"));
		assertFalse(service.hasCacheEntry("stuck"));
		assertTrue(service.hasCacheEntry("second"));
		assertFalse(eldest.exists());
		assertEquals("eldest", received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
		Intent error = received("ERROR").get(0);
		assertEquals("stuck", error.getStringExtra(EXTRA + "FILE"));
		assertEquals("Unable to delete " + stuck.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void generatedPathsAreNumberedPastTakenNames() throws IOException
	{
		AudioCacheMap cache = service.cache;
		new File(cache.getDirectory()).mkdirs();
		// The query is dropped and the last path segment is used: "song.mp3".
		String first = cache.generatePath("http://host/a/song.mp3?id=1");
		assertEquals(new File(cache.getDirectory(), "song.mp3").getPath(), first);
		new File(first).createNewFile();
		String second = cache.generatePath("http://host/b/song.mp3");
		// "song.mp3" now exists on disk, so numbering starts at -1.
		assertEquals(new File(cache.getDirectory(), "song-1.mp3").getPath(), second);
		cache.setPath("b", second);
		// A path held only in the map also counts as taken, so the next one is "song-2.mp3".
		assertEquals(new File(cache.getDirectory(), "song-2.mp3").getPath(), cache.generatePath("http://host/c/song.mp3"));
		// A URL with no file segment falls back to the name "audio".
		assertEquals(new File(cache.getDirectory(), "audio").getPath(), cache.generatePath("http://host/"));
	}
}
