package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent; no analytics server is reachable here. A session is
 * open from onStartSession to onEndSession, and each event of an open session is written, with
 * its parameters, to the log under the tag "Flurry".
 */
public final class FlurryAgent
{
	private static final String TAG = "Flurry";
	private static String sApiKey = null;

	public static void onStartSession(Context context, String apiKey)
	{
		sApiKey = apiKey;
		Log.i(TAG, "session started for " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "session ended for " + sApiKey);
		sApiKey = null;
	}

	public static void logEvent(String eventId)
	{
		logEvent(eventId, null);
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		if (sApiKey != null)
		{
			Log.i(TAG, "event " + eventId + (parameters == null ? "" : " " + parameters));
		}
	}
}
