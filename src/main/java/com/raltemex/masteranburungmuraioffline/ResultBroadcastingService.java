package com.raltemex.masteranburungmuraioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of AudioCacheService: it handles one request at a time and answers each with the local
 * broadcast "com.raltemex.masteranburungmuraioffline.NAME.broadcast.RESULT", which carries the
 * extras of the request. Destroyed before it is done, it is cancelled.
 */
abstract class ResultBroadcastingService extends IntentService
{
	protected volatile boolean cancelled;
	private final String name;
	private final boolean foreground;

	/**
	 * @param foreground true for a service started with startForegroundService, which has to enter
	 *                   the foreground
	 */
	ResultBroadcastingService(String name, boolean foreground)
	{
		super(name);
		this.name = name;
		this.foreground = foreground;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		if (foreground)
		{
			startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		}
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	final void broadcast(Intent request, String result)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.raltemex.masteranburungmuraioffline." + name + ".broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
	}
}
