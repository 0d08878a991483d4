/*
 * Bridges native game code to the Facebook Android SDK for login, logout and feed posts, allowing
 * one operation in flight at a time. Each request checks mCurrentOperation, records its operation
 * and runs the SDK call on the UI thread. The SDK reports back through a FacebookDialogListener.
 * The listener turns the outcome into a JSON string and posts a task to the GL thread, which
 * resets the state to NONE and passes the string to the native callback for the pending operation.
 * init must run first, and mActivity must be a MainActivity because the listener casts it.
 */
package com.quarovio.undersky;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager 
{
	/**
	 * Null until init; most methods dereference it, and only authorizeCallback checks for null.
	 */
	private Facebook	mFacebook = null;
	private Activity	mActivity = null;
	
	private enum Operation
	{
		NONE,
		LOGIN,
		LOGOUT,
		POSTFEED
	}
	
	/**
	 * Set by the request methods and cleared to NONE only inside a listener task on the GL thread,
	 * so a second request returns false until that task has run.
	 */
	private Operation	mCurrentOperation = Operation.NONE;
	
	/**
	 * Always returns true; publishInstall runs here and again after each successful login.
	 */
	public boolean init( Activity activity, String appId )
	{
		mActivity = activity;
		mFacebook = new Facebook( appId );
		mFacebook.publishInstall( mActivity );
		
		return true;
	}
	
	/**
	 * The new activity is used by later UI-thread posts, SDK calls and the MainActivity cast in
	 * the listener.
	 */
	public void setActivity( Activity activity )
	{
		mActivity = activity;
	}
	
	public boolean login()
	{
		if ( mCurrentOperation != Operation.NONE )
		{
			/* It's running other operation */
			return false;
		}
		// Set before the UI task is queued, so a second call that arrives before the task runs is
		// already refused.
		mCurrentOperation = Operation.LOGIN;
		
		/* Facebook login runs on UI thread */
		Runnable action = new Runnable()
		{
			@Override
			public void run()
			{
				mFacebook.authorize( mActivity, new FacebookDialogListener() );
			}
		};
		// True only means the request was queued; the outcome arrives later through
		// onLoginCompleted.
		mActivity.runOnUiThread(action);
		
		return true;
	}
	
	public boolean logout()
	{
		if ( mCurrentOperation != Operation.NONE )
		{
			/* It's running other operation */
			return false;
		}
		
		// No state is set before this task runs, so until then another request can still pass the
		// NONE check.
		Runnable action = new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					mFacebook.logout( mActivity );
					// LOGOUT is recorded only if logout returns without an exception, and the
					// listener then reports it. Otherwise the state is left as it was.
					mCurrentOperation = Operation.LOGOUT;
					// logout takes no listener, so a new one is driven directly with an empty
					// Bundle to report success through onLogoutCompleted. If logout throws, the
					// exception is only printed and no native callback follows.
					new FacebookDialogListener().onComplete( new Bundle() );
				} 
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		};
		mActivity.runOnUiThread(action);
		
		return true;
	}
	
	/**
	 * Needs init first, since mFacebook is null before it.
	 */
	public boolean isLoggedIn()
	{
		return mFacebook.isSessionValid();
	}
	
	/**
	 * Same as postFeed, except the caption arrives as raw bytes and is decoded here.
	 */
	public boolean postFeedUTF16( byte[] message, final String comunityLink, final String pictureLink, 
			final String appName, final String description, final String redirectURI )
	{
		if (mCurrentOperation != Operation.NONE)
		{
			/* It's running other operation */
			return false;
		}
		
		if ( !this.isLoggedIn() )
		{
			/* Havn't login */
			return false;
		}
		
		String tmp = null;
		 
		try
		{
			// Little-endian, two bytes per code unit with the low byte first:
			// {0x48,0x00,0x69,0x00} decodes to "Hi". Java requires this charset to be supported;
			// if it were not, tmp would stay null and the caption would be null.
			tmp = new String( message, "UTF-16LE" );
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		// A final copy is needed so the UI task can capture it.
		final String encodedMessage = tmp;
		System.out.println("Post facebook message: " + encodedMessage);
		/* Facebook post feed runs on UI thread */
		Runnable action = new Runnable()
		{
			@Override
			public void run() 
			{
				// Parameters for the SDK's feed dialog; the message becomes the caption.
				Bundle params = new Bundle();
				params.putString("link", comunityLink);
				params.putString("picture", pictureLink);
				params.putString("name", appName);
				params.putString("caption", encodedMessage);
				params.putString("description", description);
				params.putString("redirect_uri", redirectURI);
	        	mFacebook.dialog( mActivity, "feed", params, new FacebookDialogListener());
			}
		};
		mActivity.runOnUiThread(action);
		
		// The dialog result is reported only when the dialog closes, through onPostFeedCompleted.
		mCurrentOperation = Operation.POSTFEED;
		
		return true;
	}
	
	/**
	 * Returns false while another operation is pending or without a valid session; otherwise
	 * queues the feed dialog.
	 */
	public boolean postFeed( final String message, final String comunityLink, final String pictureLink, 
			final String appName, final String description, final String redirectURI )
	{
		if (mCurrentOperation != Operation.NONE)
		{
			/* It's running other operation */
			return false;
		}
		
		if ( !this.isLoggedIn() )
		{
			/* Havn't login */
			return false;
		}
		
		/* Facebook post feed runs on UI thread */
		Runnable action = new Runnable()
		{
			@Override
			public void run() 
			{
				Bundle params = new Bundle();
				params.putString("link", comunityLink);
				params.putString("picture", pictureLink);
				params.putString("name", appName);
				params.putString("caption", message);
				params.putString("description", description);
				params.putString("redirect_uri", redirectURI);
	        	mFacebook.dialog( mActivity, "feed", params, new FacebookDialogListener());
			}
		};
		mActivity.runOnUiThread(action);
		
		mCurrentOperation = Operation.POSTFEED;
		
		return true;
	}
	
	/**
	 * Passes activity results to the SDK so a login started by authorize can reach its listener;
	 * ignored before init.
	 */
	public void authorizeCallback (int requestCode, int resultCode, Intent data) 
	{
		if ( mFacebook != null )
			mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/* Define native function */
	native void onLoginCompleted( String result );
	/**
	 * Each callback receives {"result_code":n,"result_message":text}, where n is 0 for success, 1
	 * for a Facebook error, 2 for a dialog error and 3 for a cancel.
	 */
	native void onLogoutCompleted( String result );
	native void onPostFeedCompleted( String result );
	
	/* Facebook callback */
	private final class FacebookDialogListener implements Facebook.DialogListener
	{
		/**
		 * Called both by the SDK and directly by logout.
		 */
		@Override
		public void onComplete(Bundle values) 
		{
			// Builds {"result_code":0,"result_message":"Success"}.
			JSONObject json = new JSONObject();
			try 
			{
				json.put("result_code", 0);
				json.put("result_message", "Success");
				final String strResult = json.toString();
				
				/* native calls run on GL thread */
				Runnable action = new Runnable()
				{
					@Override
					public void run()
					{
						// The state is read and cleared together on the GL thread, so the next
						// request is accepted only after this runs.
						Operation lastOp = mCurrentOperation;
						mCurrentOperation = Operation.NONE;
						
						switch(lastOp)
						{
						case LOGIN:
							// Runs on the GL thread after a successful login, using whatever
							// activity is held at that time.
							mFacebook.publishInstall( mActivity );
							FacebookManager.this.onLoginCompleted( strResult );
							break;
						case LOGOUT:
							FacebookManager.this.onLogoutCompleted( strResult );
							break;
						case POSTFEED:
							FacebookManager.this.onPostFeedCompleted( strResult );
							break;
						// NONE lands here, so a result with no pending operation reaches no native
						// callback.
						default:
							break;
						}
					}
				};
				((MainActivity)mActivity).executeInGLThread(action, false);	
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}

		/**
		 * Same dispatch as onComplete but with code 1, and with no publishInstall.
		 */
		@Override
		public void onFacebookError(FacebookError err)
		{
			JSONObject json = new JSONObject();
			try 
			{
				json.put("result_code", 1);
				String errMessage = err.getMessage();
				// A null message becomes "Unknown", so result_message is always a string.
				if ( errMessage == null )
					errMessage = "Unknown";
				json.put("result_message", errMessage);
				final String strResult = json.toString();
				
				/* native calls run on GL thread */
				Runnable action = new Runnable()
				{
					@Override
					public void run()
					{
						Operation lastOp = mCurrentOperation;
						mCurrentOperation = Operation.NONE;
						
						switch(lastOp)
						{
						case LOGIN:
							FacebookManager.this.onLoginCompleted( strResult );
							break;
						case LOGOUT:
							FacebookManager.this.onLogoutCompleted( strResult );
							break;
						case POSTFEED:
							FacebookManager.this.onPostFeedCompleted( strResult );
							break;
						default:
							break;
						}
					}
				};
				((MainActivity)mActivity).executeInGLThread(action, false);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onError(DialogError err) 
		{
			JSONObject json = new JSONObject();
			try 
			{
				// Code 2 keeps dialog errors apart from Facebook errors (code 1); the message is
				// handled the same way.
				json.put("result_code", 2);
				String errMessage = err.getMessage();
				if ( errMessage == null )
					errMessage = "Unknown";
				json.put("result_message", errMessage);
				final String strResult = json.toString();
				
				/* native calls run on GL thread */
				Runnable action = new Runnable()
				{
					@Override
					public void run()
					{
						Operation lastOp = mCurrentOperation;
						mCurrentOperation = Operation.NONE;
						
						switch(lastOp)
						{
						case LOGIN:
							FacebookManager.this.onLoginCompleted( strResult );
							break;
						case LOGOUT:
							FacebookManager.this.onLogoutCompleted( strResult );
							break;
						case POSTFEED:
							FacebookManager.this.onPostFeedCompleted( strResult );
							break;
						default:
							break;
						}
					}
				};
				((MainActivity)mActivity).executeInGLThread(action, false);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onCancel() 
		{
			JSONObject json = new JSONObject();
			try 
			{
				// A cancel still clears the pending operation, so a new request may follow.
				json.put("result_code", 3);
				json.put("result_message", "Cancelled");
				final String strResult = json.toString();
				
				/* native calls run on GL thread */
				Runnable action = new Runnable()
				{
					@Override
					public void run()
					{
						Operation lastOp = mCurrentOperation;
						mCurrentOperation = Operation.NONE;
						
						switch(lastOp)
						{
						case LOGIN:
							FacebookManager.this.onLoginCompleted( strResult );
							break;
						case LOGOUT:
							FacebookManager.this.onLogoutCompleted( strResult );
							break;
						case POSTFEED:
							FacebookManager.this.onPostFeedCompleted( strResult );
							break;
						default:
							break;
						}
					}
				};
				((MainActivity)mActivity).executeInGLThread(action, false);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
}
