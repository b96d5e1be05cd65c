package com.raltemex.masteranburungmuraioffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile reads and writes one in the app's files folder as JSON;
 * PlaylistExpander builds one from the app's string arrays.
 */
public class Playlist
{
	public static class Track
	{
		public final String fileName;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String fileName, String title, String description, String trackType)
		{
			this.fileName = fileName;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public final String id;
	public final String title;
	public String category = "";
	public String author = "";
	public String artwork = "";
	public String language = "";
	public final List<Track> tracks = new ArrayList<>();

	Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/**
	 * The playlist of a file that was read.
	 */
	public Playlist(PlaylistFile file, Context context)
	{
		this(file.playlist.id, file.playlist.title);
		category = file.playlist.category;
		author = file.playlist.author;
		artwork = file.playlist.artwork;
		language = file.playlist.language;
		tracks.addAll(file.playlist.tracks);
	}

	/**
	 * Reads or writes a playlist file:
	 * {"timestamp": ms, "id", "title", "category", "author", "artwork", "language",
	 * "tracks": [{"file", "title", "description", "type"}]}.
	 */
	public static class PlaylistFile
	{
		public enum FileState
		{
			READING, WRITING, DONE, CANCELLED, FAILED
		}

		/**
		 * Set to CANCELLED from another thread to stop a read or a write.
		 */
		public volatile FileState state;
		/**
		 * When the file was written, in milliseconds since the epoch.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == FileState.CANCELLED;
		}

		/**
		 * Ends DONE, CANCELLED, or FAILED for a file that is not a playlist.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void read(Context context, String filename) throws IOException
		{
			state = FileState.READING;
			try (InputStream in = context.openFileInput(filename))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					if (isCancelled())
					{
						return;
					}
					bytes.write(buffer, 0, n);
				}

				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				playlist = new Playlist(json.getString("id"), json.getString("title"));
				playlist.category = json.optString("category");
				playlist.author = json.optString("author");
				playlist.artwork = json.optString("artwork");
				playlist.language = json.optString("language");
				JSONArray list = json.optJSONArray("tracks");
				for (int i = 0; list != null && i < list.length(); i++)
				{
					JSONObject track = list.getJSONObject(i);
					playlist.tracks.add(new Track(track.getString("file"), track.optString("title"),
							track.optString("description"), track.optString("type")));
				}
				timestamp = json.getLong("timestamp");
				state = FileState.DONE;
			}
			catch (JSONException e)
			{
				state = FileState.FAILED;
			}
			catch (IOException e)
			{
				state = FileState.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist with the time of writing as its timestamp.
		 */
		public void write(Context context, String filename) throws IOException
		{
			state = FileState.WRITING;
			try
			{
				JSONArray list = new JSONArray();
				for (Track track : playlist.tracks)
				{
					list.put(new JSONObject().put("file", track.fileName).put("title", track.title)
							.put("description", track.description).put("type", track.trackType));
				}
				timestamp = System.currentTimeMillis();
				String json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("category", playlist.category)
						.put("author", playlist.author).put("artwork", playlist.artwork)
						.put("language", playlist.language).put("tracks", list).toString(1);
				if (isCancelled())
				{
					throw new IOException("Cancelled before writing " + filename);
				}
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					out.write(json.getBytes("UTF-8"));
				}
				state = FileState.DONE;
			}
			catch (JSONException | IOException e)
			{
				if (!isCancelled())
				{
					state = FileState.FAILED;
				}
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist with the tracks of the app's string arrays.
	 */
	public static class PlaylistExpander
	{
		public enum ExpansionState
		{
			PENDING, RUNNING, DONE, CANCELLED
		}

		public volatile ExpansionState state = ExpansionState.PENDING;
		public String category = "";
		public String author = "";
		public String artwork = "";
		public String language = "";
		private final String id;
		private final String title;
		private final List<Track> tracks = new ArrayList<>();

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Track i takes item i of each array.
		 */
		public PlaylistExpander addTracks(String[] fileNames, String[] titles, String[] descriptions, String[] trackTypes)
		{
			for (int i = 0; i < fileNames.length; i++)
			{
				tracks.add(new Track(fileNames[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * @return the playlist, or null once cancelled
		 */
		public Playlist build()
		{
			if (isCancelled())
			{
				return null;
			}
			state = ExpansionState.RUNNING;
			Playlist playlist = new Playlist(id, title);
			playlist.category = category;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.language = language;
			for (Track track : tracks)
			{
				if (isCancelled())
				{
					return null;
				}
				playlist.tracks.add(track);
			}
			state = ExpansionState.DONE;
			return playlist;
		}

		public void cancel()
		{
			state = ExpansionState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpansionState.CANCELLED;
		}
	}
}
