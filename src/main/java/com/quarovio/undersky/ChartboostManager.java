/*
 * Forwards the activity's lifecycle and back key to the Chartboost SDK. onCreate has to run first,
 * because it stores the activity that onStart, onStop and onDestroy pass on; before it, they pass
 * null.
 */
package com.quarovio.undersky;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;

/**
 * Hands the activity's lifecycle and back key on to the Chartboost SDK, with the activity that
 * the last onCreate gave it.
 */
public class ChartboostManager
{
	private Activity mActivity = null;

	public void onCreate(Activity activity)
	{
		mActivity = activity;
		Chartboost.onCreate(mActivity);
	}

	public void onStart()
	{
		Chartboost.onStart(mActivity);
	}

	public void onStop()
	{
		Chartboost.onStop(mActivity);
	}

	public void onDestroy()
	{
		Chartboost.onDestroy(mActivity);
	}

	/**
	 * True when the SDK closed a view of its own, so the key goes no further.
	 */
	public boolean onBackPressed()
	{
		return Chartboost.onBackPressed();
	}
}
