/*
 * init must run before isConnected, which otherwise answers false.
 */
package com.raltemex.masteranburungmuraioffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, from the ConnectivityManager.
 */
public class NetworkChecker
{
	private static Context context;

	static void init(Context context)
	{
		// Keeping the application context means this static field never holds an activity.
		NetworkChecker.context = context.getApplicationContext();
	}

	public static boolean isConnected()
	{
		if (context == null)
		{
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
