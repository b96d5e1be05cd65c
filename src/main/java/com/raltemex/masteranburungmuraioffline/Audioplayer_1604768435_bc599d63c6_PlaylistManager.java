/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and keeps the resulting playlist in a static field that other classes read
 * through getLoadedPlaylist. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static readStatus helpers can report progress without a service
 * instance. Outcomes are sent as local broadcasts whose extras carry the filename, the playlist id
 * and the status name. Cancel intents are caught in onStartCommand on the main thread, before the
 * queue, and set flags that the worker checks once loading or expanding returns.
 */
package com.raltemex.masteranburungmuraioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604768435_bc599d63c6_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by callers of the static accessors. It is replaced after a
	 * successful load or expansion, and ACTION_EXPAND uses it as its source, so a playlist must be
	 * loaded or set before an expand request.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while the
	 * worker reads or writes the file; loadPlaylist and savePlaylist each replace it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Every change goes through setStatus so the persisted copy stays in step; broadcasts send its
	 * name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only onStartCommand writes this, and it only ever sets it to true, so once set it holds for
	 * the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1604768435_bc599d63c6_PlaylistManager()
	{
		super("Audioplayer_1604768435_bc599d63c6_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A file being written for a save is left to finish; otherwise a read or write still in
		// progress is marked cancelled. An expander that is pending or running is cancelled either
		// way.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.READING
					|| playlistFile.state == Playlist.PlaylistFile.FileState.WRITING))
			{
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpansionState.PENDING
				|| playlistExpander.state == Playlist.PlaylistExpander.ExpansionState.RUNNING))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches work that
		// is already running. The intent is still passed to super, so it is queued and later
		// ignored in onHandleIntent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;

			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is one day. createLoadIntent passes 0, which turns off
				// the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

				// catch missing filename
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				else
				{
					// Returns null when the read is cancelled, fails, is stale or is not found;
					// loadPlaylist has already set the matching status for the stale, not-found
					// and I/O error cases.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// check if cancelled while loading
					if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled()))
							|| ((playlistExpander != null) && (playlistExpander.isCancelled())))
					{
						// Cancellation wins over the result: a playlist that was read completely
						// is discarded if a cancel arrived in the meantime.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					else
					{
						// broadcast loaded file
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The static field is updated before the broadcast, so receivers
								// that call getLoadedPlaylist get the new playlist.
								loadedPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}

						// file not loaded
						else
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Tells receivers why nothing was loaded, e.g. STALE or NOT_FOUND,
							// using whatever status loadPlaylist left.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so the expansion uses the same source even if setLoadedPlaylist is
				// called while it runs.
				Playlist sourcePlaylist = loadedPlaylist;

				if (sourcePlaylist != null)
				{
					String sourcePlaylistId = sourcePlaylist.id;

					Playlist playlist = null;

					// Each id is passed to getStringArray, so callers must supply all four
					// resource ids.
					int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleNamesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a filename other than the empty string. A null
					// filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false)));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}

					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// construct playlist expander
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null)
							{
								String[] fileNames = resources.getStringArray(fileNamesResId);
								String[] titles = resources.getStringArray(titleNamesResId);
								String[] descriptions = resources.getStringArray(descriptionResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the source's metadata so the expanded playlist keeps its
								// category, author, artwork and language.
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.artwork = sourcePlaylist.artwork;
								playlistExpander.language = sourcePlaylist.language;

								// expand the playlist
								playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// check if cancelled
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}

					// successful expansion
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; then the static field is replaced and the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);

						// broadcast expanded playlist
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// save expanded file
						if (saveAfterExpanding)
						{
							// Saving sets SAVING and then SAVED or ERROR_SAVING, so after an
							// expand-and-save the persisted status is the save outcome, not
							// EXPANDED.
							savePlaylist(playlist, filename);
						}
					}

					// error while expanding
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}

				// no playlist loaded to expand
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current when this intent runs; if none is loaded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null)
		{
			try
			{
				// Captured before reading, so the age is measured from the start of the load. For
				// example, with maxAge 86400000 and a file timestamp two days earlier, the age is
				// 172800000, which is over the limit, so the file is STALE.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);

				// These paths return without setting a status, so the status stays LOADING.
				if ((playlistFile.isCancelled()) || (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED))
				{
					return null;
				}

				long playlistAge = now - playlistFile.timestamp;
				// A negative age, meaning the file timestamp is later than now, also counts as
				// stale. A maxAge of zero or less skips the check.
				if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				Playlist playlist = new Playlist(playlistFile, this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before the caller stores it in loadedPlaylist or
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Success returns early. Every other path, whether a null playlist, a null or empty filename,
	 * or an IOException on write, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel from onStartCommand can mark this write; onDestroy
			// leaves it alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile != null)
			{
				try
				{
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is updated before the persisted copy, and broadcastError reads the field, so
		// callers set the status before broadcasting.
		status = newStatus;
		storeStatus(KEY_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns. This runs on the worker thread, not the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		if (preferences != null && (preferences.contains(KEY_STATUS)))
		{
			String statusStr = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like its neighbours, this reads the persisted status, so it still answers after the service
	 * instance has been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A max age of 0 turns off the staleness check, so a load from this intent accepts a file of
	 * any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1604768435_bc599d63c6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller just set. The filename and id are added only when they are
		// non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix()
	{
		return "com.example.masteranburungmuraioffline.Audioplayer_1604768435_bc599d63c6.PlaylistManager.";
	}

	/**
	 * The same preferences file must be used by the writer, storeStatus, and the reader,
	 * readStatus, or the static helpers would see only UNKNOWN.
	 */
	private final static String PREFERENCES_NAME = "com.example.masteranburungmuraioffline.Audioplayer_1604768435_bc599d63c6.PlaylistManager";

	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.example.masteranburungmuraioffline.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * One day: 24 × 60 × 60 × 1000 milliseconds.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000;
}
