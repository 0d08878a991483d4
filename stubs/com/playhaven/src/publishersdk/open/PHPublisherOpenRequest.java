package com.playhaven.src.publishersdk.open;

import android.app.Activity;
import android.util.Log;

import com.playhaven.src.common.PHConfig;

/**
 * Stand-in for the Playhaven SDK's open request. No ad server answers here: send() only logs the
 * request under the tag "Playhaven".
 */
public class PHPublisherOpenRequest
{
	public PHPublisherOpenRequest(Activity activity)
	{
	}

	public void send()
	{
		Log.i("Playhaven", "open request sent for token " + PHConfig.token);
	}
}
