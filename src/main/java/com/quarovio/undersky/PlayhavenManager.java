/*
 * Connects the PlayHaven content SDK to native callbacks. setup stores the credentials in PHConfig
 * and sends an open request on the UI thread. request sends a content request for a placement,
 * using the single shared listener. Listener events, except dismissal and display, queue a native
 * call with a small JSON message on MainActivity's GL queue as non-expireable, so they are never
 * skipped. mActivity must be set through setup or setActivity before request, and it must be a
 * MainActivity.
 */
package com.quarovio.undersky;

import android.app.Activity;

import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;

import v2.com.playhaven.listeners.PHContentRequestListener;
import v2.com.playhaven.model.PHContent;
import v2.com.playhaven.model.PHError;
import v2.com.playhaven.requests.content.PHContentRequest;

public class PlayhavenManager {
	Activity mActivity;

	private RequestListener mRequestListener = new RequestListener();
	
	native void onContentReceived(String msg);
	native void onFail(String msg);
	native void onSuccess(String msg);
	native void onRewardUnlocked(String msg);
	
	public void setActivity(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Returns true at once. onSuccess reaches native code after the open request has been sent,
	 * without waiting for any response to it.
	 */
	public boolean setup(final Activity activity, final String appId, final String appSecret) {
		PHConfig.token = appId;
		PHConfig.secret = appSecret;

		mActivity = activity;
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				PHPublisherOpenRequest request = new PHPublisherOpenRequest(mActivity);
				request.send();
				
				((MainActivity)mActivity).executeInGLThread(new Runnable() {					
					@Override
					public void run() {
						onSuccess("{\"response_message\": \"Ok\"}");
					}
				}, false);
			}
		});
		return true;
	}	

	/**
	 * Always returns true; the outcome arrives later through RequestListener.
	 */
	public boolean request(final String place) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{						
				PHPublisherContentRequest request = new PHPublisherContentRequest(mActivity, place);
				request.setOnContentListener(mRequestListener);
				request.send();
			}
		});
		return true;
	}
	
	/**
	 * Dismissal and display events only print. Both onWillDisplayContent and onReceivedContent
	 * report ContentReceived to native code.
	 */
	private class RequestListener implements PHContentRequestListener {

		@Override
		public void onDismissedContent(PHContentRequest request, PHContentRequest.PHDismissType type)
		{
			System.out.println("OnDismissedContent");
		}

		@Override
		public void onDisplayedContent(PHContentRequest request, PHContent content)
		{
			System.out.println("OnDisplayedContent");		
		}

		@Override
		public void onFailedToDisplayContent(PHContentRequest request, PHError error) 
		{
			System.out.println("OnFailedToDisplayContent");
			((MainActivity)mActivity).executeInGLThread(new Runnable() {					
				@Override
				public void run() {
					onFail("{\"response_message\": \"Failed to display content\"}");
				}
			}, false);	
		}

		@Override
		public void onNoContent(PHContentRequest request)
		{
			System.out.println("OnNoContent");
			((MainActivity)mActivity).executeInGLThread(new Runnable() {					
				@Override
				public void run() {
					onFail("{\"response_message\": \"No content\"}");
				}
			}, false);	
		}
		
		@Override
		public void onReceivedContent(PHContentRequest request, PHContent content)
		{
			System.out.println("OnReceivedContent");
			((MainActivity)mActivity).executeInGLThread(new Runnable() {					
				@Override
				public void run() {
					onContentReceived("{\"response_message\": \"ContentReceived\"}");
				}
			}, false);
		}

		@Override
		public void onSentContentRequest(PHContentRequest request)
		{
			// Reports onSuccess once the request is sent, before any content result arrives.
			System.out.println("OnSentContentReq");
			((MainActivity)mActivity).executeInGLThread(new Runnable() {					
				@Override
				public void run() {
					onSuccess("{\"response_message\": \"Ok\"}");
				}
			}, false);
		}

		@Override
		public void onWillDisplayContent(PHContentRequest request, PHContent content)
		{
			System.out.println("OnWillDisplayContent");
			((MainActivity)mActivity).executeInGLThread(new Runnable() {					
				@Override
				public void run() {
					onContentReceived("{\"response_message\": \"ContentReceived\"}");
				}
			}, false);		
		}
		
	}

}
