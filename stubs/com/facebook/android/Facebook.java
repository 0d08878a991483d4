package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the Facebook SDK's sign-in and dialogs; Facebook sign-in is a sign-in service and is
 * not rebuilt. The sign-in screen's answer opens the session, and with no web dialog here a
 * dialog is logged under the tag "Facebook" and completes while the session is open.
 */
public class Facebook
{
	private static final int AUTHORIZE_ACTIVITY_CODE = 32665;
	private static final String TAG = "Facebook";

	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String mAppId;
	private boolean mSessionValid = false;
	private DialogListener mAuthorizeListener = null;

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	public void publishInstall(Context context)
	{
		Log.i(TAG, "install reported for " + mAppId);
	}

	public void authorize(Activity activity, DialogListener listener)
	{
		mAuthorizeListener = listener;
		Intent signIn = new Intent("com.facebook.android.AUTHORIZE").putExtra("app_id", mAppId);
		activity.startActivityForResult(signIn, AUTHORIZE_ACTIVITY_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != AUTHORIZE_ACTIVITY_CODE || mAuthorizeListener == null)
		{
			return;
		}
		DialogListener listener = mAuthorizeListener;
		mAuthorizeListener = null;
		if (resultCode == Activity.RESULT_OK)
		{
			// The session opens without reading an access token or expiry from data; the SDK takes
			// both from the sign-in result.
			mSessionValid = true;
			listener.onComplete(new Bundle());
		}
		else
		{
			listener.onCancel();
		}
	}

	public boolean isSessionValid()
	{
		return mSessionValid;
	}

	public void logout(Context context) throws MalformedURLException, IOException
	{
		// Only the flag is cleared; the SDK's logout also clears the access token and asks the
		// server to end the session.
		mSessionValid = false;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
	{
		String text = "dialog " + action;
		for (String key : parameters.keySet())
		{
			text += " " + key + "=" + parameters.getString(key);
		}
		Log.i(TAG, text);
		if (mSessionValid)
		{
			listener.onComplete(new Bundle());
		}
		else
		{
			listener.onFacebookError(new FacebookError("Not logged in"));
		}
	}
}
