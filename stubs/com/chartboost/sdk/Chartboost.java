package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Chartboost ad SDK, which is an ad service and is not rebuilt. It logs each
 * call under the tag "Chartboost" and shows no ad view.
 */
public class Chartboost
{
	private static final String TAG = "Chartboost";

	public static void onCreate(Activity activity)
	{
		Log.i(TAG, "onCreate");
	}

	public static void onStart(Activity activity)
	{
		Log.i(TAG, "onStart");
	}

	public static void onStop(Activity activity)
	{
		Log.i(TAG, "onStop");
	}

	public static void onDestroy(Activity activity)
	{
		Log.i(TAG, "onDestroy");
	}

	/**
	 * No ad view is ever shown here, so none is closed.
	 */
	public static boolean onBackPressed()
	{
		Log.i(TAG, "onBackPressed");
		return false;
	}
}
