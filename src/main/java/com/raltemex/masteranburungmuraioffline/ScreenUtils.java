package com.raltemex.masteranburungmuraioffline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtils
{
	/**
	 * True for screens of the large and xlarge size classes.
	 */
	public static boolean isLargeScreen(Context context)
	{
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen's width in portrait, its shorter side, in pixels; the same in either orientation.
	 */
	public static int getScreenWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
