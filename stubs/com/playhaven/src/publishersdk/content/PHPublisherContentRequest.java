package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.util.Log;

import v2.com.playhaven.listeners.PHContentRequestListener;
import v2.com.playhaven.requests.content.PHContentRequest;

/**
 * Stand-in for the Playhaven SDK's content request for a placement. No ad server answers here:
 * send() tells the listener that the request was sent, and then that there is no content.
 */
public class PHPublisherContentRequest extends PHContentRequest
{
	private final String mPlacement;
	private PHContentRequestListener mListener = null;

	public PHPublisherContentRequest(Activity activity, String placement)
	{
		mPlacement = placement;
	}

	public void setOnContentListener(PHContentRequestListener listener)
	{
		mListener = listener;
	}

	public void send()
	{
		// Both callbacks run at once here, on the calling thread, not after a server reply as in
		// the SDK.
		Log.i("Playhaven", "content request sent for " + mPlacement);
		mListener.onSentContentRequest(this);
		mListener.onNoContent(this);
	}
}
