package com.raltemex.masteranburungmuraioffline;

/**
 * The playing part of the app is not in this project: this keeps the playlist the playlist
 * manager tells it of, for that part to play.
 */
public class AudioService
{
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
