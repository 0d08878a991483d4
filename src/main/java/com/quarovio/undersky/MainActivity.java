/*
 * Hosts a native game engine in a landscape SurfaceView and routes Android lifecycle, input and
 * surface events to native methods. onCreate first sizes the render layout and picks the game
 * resolution, then creates or rebinds the static service managers and calls nativeInit, and only
 * after that attaches the touch and surface callbacks. Touch events, along with work posted from
 * other threads, are wrapped as Runnables in a shared static queue. onDrawFrame drains that queue
 * under its lock and skips stale expireable entries. The public helpers for device data, the exit
 * dialog and Flurry logging are not called anywhere in this class.
 */
package com.quarovio.undersky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity implements SurfaceHolder.Callback
{
	/**
	 * Bounds for the game resolution chosen by scaleRenderLayout: height is kept within 640..768
	 * and width at most 1136.
	 */
	private static final float MIN_WIDTH = 960.0f;
	private static final float MIN_HEIGHT = 640.0f;
	private static final float MAX_WIDTH = 1136.0f;
	private static final float MAX_HEIGHT = 768.0f;

	private static final float MIN_RATIO = 1.25f;
	/**
	 * The widest aspect accepted is 1136 / 640 = 1.775. Together with MIN_RATIO (1.25) it sets the
	 * range scaleRenderLayout clamps the display aspect into.
	 */
	private static final float MAX_RATIO = MAX_WIDTH / MIN_HEIGHT;

	static
	{
		// Loaded in the static initializer, so the native methods below are bound before any
		// instance runs.
		System.loadLibrary("undersky");
	}

	private SurfaceView mRenderView = null;
	/**
	 * Multipliers from view pixels to game-resolution coordinates. They are set by
	 * scaleRenderLayout and stay 1 until it runs.
	 */
	private float mTouchXScaleFactor = 1;
	private float mTouchYScaleFactor = 1;
	private float mLastTouchX = -500;
	private float mLastTouchY = -500;
	private String mPackagePath = null;
	private String mScriptPath = null;
	private String mSavePath = null;
	static boolean libLoaded = false;
	/**
	 * Static game resolution, written by scaleRenderLayout before nativeInit and setFixedSize read
	 * it.
	 */
	private static float GAME_WIDTH = MIN_WIDTH;
	private static float GAME_HEIGHT = MIN_HEIGHT;

	native boolean nativeInit(String packagePath, String scriptPath, String savePath, float width, float height);

	native boolean nativeInitGL();

	native void nativeDeinit();

	native void nativeUpdate();

	native void nativeSetSurface(Surface surface);

	native boolean nativeHandleKey(int key, boolean isPressed);

	native boolean nativeHandleTouch(float x, float y, int action, int id);
	
	native boolean nativeHandleMultiTouch(float[] x, float[] y, int action, int size, int id);

	native void nativeResume();

	native void nativePause();

	/**
	 * Static, so the managers outlive a recreated activity; onCreate rebinds the existing ones
	 * instead of building new ones.
	 */
	private static BillingManager mBillingManager = null;
	private static FacebookManager mFacebookManager = null;
	private static PlayhavenManager mPlayhavenManager = null;
	private static ChartboostManager mChartboostManager = null;

	/**
	 * Shared between the UI thread, which enqueues touch tasks, and whichever thread calls
	 * onDrawFrame. Every access synchronizes on this list.
	 */
	private static ArrayList<GLThreadTask> mGLThreadOperations = new ArrayList<MainActivity.GLThreadTask>();
	/**
	 * Action indices of the pointers currently down. They are used to pick the id for
	 * single-pointer moves and for the final lift.
	 */
	private static Set<Integer> mActiveTouches = new HashSet<Integer>(5);
	
	/**
	 * A queued runnable plus its enqueue time, so onDrawFrame can skip expireable tasks that have
	 * waited too long.
	 */
	private class GLThreadTask {
		Runnable mRunnable;
		long mEnqueueTime;
		boolean mExpireable;

		public GLThreadTask(Runnable operation, boolean expireable) {
			mRunnable = operation;
			mEnqueueTime = System.currentTimeMillis();
			mExpireable = expireable;
		}
	}

	private View.OnTouchListener sceneTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, final MotionEvent event)
		{
			int actionIndex = event.getActionIndex();
			
			// A move event carries every pointer, so all coordinates go to native code in one
			// multi-touch call.
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) 
			{
				final int pointers = event.getPointerCount();
								
				final float [] x = new float [pointers];
				final float [] y = new float [pointers];
				
				// Copies at most five pointers, each scaled into game coordinates.
				for (int i = 0; i < pointers && i < 5; i++) 
				{
					x[i] = event.getX(i) * mTouchXScaleFactor;
					y[i] = event.getY(i) * mTouchYScaleFactor;
				}
				
				int id = 0;
				// With a single pointer, the id sent is the first entry of mActiveTouches in
				// HashSet iteration order; otherwise it stays 0.
				if (pointers == 1 && mActiveTouches.iterator().hasNext())
					id = mActiveTouches.iterator().next();
				
				final int iid = id;
				
				// Uses the expireable overload, so a move not drained within 500 ms is skipped.
				executeInGLThread(new Runnable() 
				{
					public void run() 
					{
						nativeHandleMultiTouch(x, y, MotionEvent.ACTION_MOVE, pointers, iid);
					}
				});
			} else if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {				
				// The action index is recorded, and the same value is passed to native code as the
				// touch id.
				mActiveTouches.add(actionIndex);
				
				final float x = event.getX(actionIndex) * mTouchXScaleFactor;
				final float y = event.getY(actionIndex) * mTouchYScaleFactor;
				final int action = event.getActionMasked();
				final int fActionIndex = actionIndex;

				executeInGLThread(new Runnable() {
					public void run() {
						nativeHandleTouch(x, y, action, fActionIndex);
					}					
				});				
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				
				// While other pointers remain down, only the lifted index is removed and reported.
				if (event.getPointerCount() > 1) {
					mActiveTouches.remove(actionIndex);
					
					final float x = event.getX(actionIndex) * mTouchXScaleFactor;
					final float y = event.getY(actionIndex) * mTouchYScaleFactor;
					final int action = event.getActionMasked();
					final int fActionIndex = actionIndex;
	
					executeInGLThread(new Runnable() {
						public void run() {
							nativeHandleTouch(x, y, action, fActionIndex);
						}					
					});
				} else if (mActiveTouches.iterator().hasNext()) {
					// For the last lift, the first remembered index is reported and all tracking
					// is cleared, so the next ACTION_DOWN starts fresh. If nothing was tracked,
					// nothing is sent.
					actionIndex = mActiveTouches.iterator().next();
					mActiveTouches.clear();
					
					final float x = event.getX(0) * mTouchXScaleFactor;
					final float y = event.getY(0) * mTouchYScaleFactor;
					final int action = event.getActionMasked();
					final int fActionIndex = actionIndex;
	
					executeInGLThread(new Runnable() {
						public void run() {
							nativeHandleTouch(x, y, action, fActionIndex);
						}					
					});
				}
			}
			// Always consumes the event, so the view keeps receiving the rest of the gesture.
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate, so a signature mismatch kills the process before any view or
		// native state exists.
		checkAppSignature();
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		this.setContentView(R.layout.main_layout);

		final FrameLayout viewLayout = findViewById(R.id.renderscene_layout);
		// Must come before nativeInit and setFixedSize, because it sets GAME_WIDTH, GAME_HEIGHT
		// and the touch scale factors.
		scaleRenderLayout(viewLayout);

		// Path of the main expansion file for version code 1100, passed to native code as the
		// package path.
		mPackagePath = Helpers.generateSaveFileName(this, Helpers.getExpansionAPKFileName(this, true, 1100));
		mScriptPath = "";
		mSavePath = getFilesDir().getAbsolutePath() + "/";

		if (mBillingManager == null)
		{
	        mBillingManager = new BillingManager();			
		} else {
			mBillingManager.setActivity(this);
		}
		
		if (mFacebookManager == null)
		{
			mFacebookManager = new FacebookManager();
		} else {
			mFacebookManager.setActivity(this);
		}
		
		if (mPlayhavenManager == null)
		{
			mPlayhavenManager = new PlayhavenManager();
		} else {
			mPlayhavenManager.setActivity(this);
		}

		if (mChartboostManager == null)
		{
			mChartboostManager = new ChartboostManager();
		} 
		
		// Unlike the other managers, this one receives onCreate with the current activity every
		// time, whether it is new or reused.
		mChartboostManager.onCreate(this);

		if (!nativeInit(mPackagePath, mScriptPath, mSavePath, GAME_WIDTH, GAME_HEIGHT))
		{
			// finish() only schedules closing, so the view setup below still runs after a failed
			// nativeInit.
			finish();
		}

		mRenderView = findViewById(R.id.renderscene_surface);
		mRenderView.setKeepScreenOn(false);
		mRenderView.setOnTouchListener(sceneTouchListener);

		// The surface buffer is fixed at game resolution and scaled to the layout size on screen,
		// which matches the touch scale factors.
		mRenderView.getHolder().setFixedSize((int) GAME_WIDTH, (int) GAME_HEIGHT);
		mRenderView.getHolder().addCallback(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every result to the Facebook manager and, when a billing helper exists, to it
		// as well.
		super.onActivityResult(requestCode, resultCode, data);
		if (mFacebookManager != null) {
			mFacebookManager.authorizeCallback(requestCode, resultCode, data);
		}
		if (mBillingManager != null && mBillingManager.mBilling != null) {
			mBillingManager.mBilling.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * onStart and onStop tie the Flurry session and the Chartboost manager to the activity's
	 * visible lifetime.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mChartboostManager.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mChartboostManager.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mChartboostManager.onDestroy();
		// Native teardown follows super.onDestroy and the Chartboost cleanup.
		nativeDeinit();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		nativePause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
		{
			nativeResume();
		}
		else
		{
			nativePause();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		nativeResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Every key press goes to native code, and its return value decides whether default
		// handling follows.
		return nativeHandleKey(keyCode, true);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// A Back release is offered to the Chartboost manager first; if it returns true, native
		// code never sees that release.
		if (keyCode == KeyEvent.KEYCODE_BACK && mChartboostManager.onBackPressed()) {
			return true;
		}
		
		return nativeHandleKey(keyCode, false);
	}

	/**
	 * Clamps the display aspect into [1.25, 1.775] by shrinking one side of the layout. It then
	 * picks a game resolution with that aspect, height 640..768 and width at most 1136. Example: a
	 * 1280x720 display has ratio 1.778, so desiredWidth = 720*1.775 = 1278. GAME_WIDTH = 720*1.775
	 * = 1278 exceeds 1136, so it becomes 1136 and GAME_HEIGHT = 1136/1.775 = 640. Both touch scale
	 * factors come out near 0.889.
	 */
	private void scaleRenderLayout(FrameLayout layout)
	{
		ViewGroup.LayoutParams params = layout.getLayoutParams();

		float width = getWindowManager().getDefaultDisplay().getWidth();
		float height = getWindowManager().getDefaultDisplay().getHeight();

		float desiredWidth = width;
		float desiredHeight = height;

		float ratio = width / height;

		if (ratio > MAX_RATIO)
		{
			desiredWidth = desiredHeight * MAX_RATIO;
			ratio = MAX_RATIO;
		}
		else if (ratio < MIN_RATIO)
		{
			desiredHeight = desiredWidth / MIN_RATIO;
			ratio = MIN_RATIO;
		}

		GAME_WIDTH = desiredWidth;
		GAME_HEIGHT = desiredHeight;

		if (GAME_HEIGHT < MIN_HEIGHT)
		{
			GAME_HEIGHT = MIN_HEIGHT;
		} else if (GAME_HEIGHT > MAX_HEIGHT) {
			GAME_HEIGHT = MAX_HEIGHT;
		}
		// Width is recomputed from the clamped height so the game keeps the layout's aspect.
		GAME_WIDTH = GAME_HEIGHT * ratio;
		if (GAME_WIDTH > MAX_WIDTH)
		{
			GAME_WIDTH = MAX_WIDTH;
			GAME_HEIGHT = GAME_WIDTH / ratio;
		}		

		// The layout gets the aspect-clamped display size, not the game resolution; the two differ
		// by the touch scale factors.
		params.width = (int) desiredWidth;
		params.height = (int) desiredHeight;
		layout.setLayoutParams(params);

		mTouchXScaleFactor = GAME_WIDTH / desiredWidth;
		mTouchYScaleFactor = GAME_HEIGHT / desiredHeight;
	}

	/**
	 * Returns the MD5 of the IMEI (if any), a digit string from build fields and the Wi-Fi MAC (if
	 * any), as 32 lowercase hex ASCII bytes. It returns null if MD5 or US-ASCII is unavailable.
	 */
	public byte[] getDeviceId_2() 
	{
		byte[] digested = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();	
			
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			if(imei != null) {
				md.update(imei.getBytes());
			}
			
	        // Each build field adds one digit, its length mod 10, after a fixed prefix. For
	        // example, a 7-character MODEL adds "7".
	        String buildFieldDigits = "666" +
 	                Build.BOARD.length()%10 + Build.BRAND.length()%10 + 
	                Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 + 
	                Build.DISPLAY.length()%10 + Build.HOST.length()%10 + 
	                Build.ID.length()%10 + Build.MANUFACTURER.length()%10 + 
	                Build.MODEL.length()%10 + Build.PRODUCT.length()%10 + 
	                Build.TAGS.length()%10 + Build.TYPE.length()%10 + 
	                Build.USER.length()%10 ;
	        md.update(buildFieldDigits.getBytes());

			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			String wimac = wm.getConnectionInfo().getMacAddress();
			if(wimac != null) {
				md.update(wimac.getBytes());
			}		
			
			byte[] bytes = md.digest();
			
			String result = "";
			String alph = "0123456789abcdef";
			
			// Writes the high nibble, then the low one. Masking with 0xF after the shift absorbs
			// sign extension, so byte -1 yields "ff".
			for(byte b: bytes) {
				result += alph.substring((b >> 4) & 0xF, ((b >> 4) & 0xF) + 1);
				result += alph.substring(b & 0xF, (b & 0xF) + 1);
			}		
			digested = result.getBytes("US-ASCII");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			digested = null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			digested = null;
		}
		
		return digested;
	}
	
	public byte[] getDeviceModel() 
	{
		// Encoded with the platform default charset, like the manufacturer below.
		return Build.MODEL.getBytes();
	}
	
	public byte[] getDeviceManufacturer() 
	{
		return Build.MANUFACTURER.getBytes();
	}

	/**
	 * Safe to call from any thread because the dialog is built on the UI thread. Yes finishes the
	 * activity, leading to onDestroy and nativeDeinit; No only closes the dialog.
	 */
	public void exitFromApp() 
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(MainActivity.this)
				.setMessage("Are You sure You want to exit?")
				.setPositiveButton("Yes", new  DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int which)
					{
						dlg.dismiss();
						MainActivity.this.finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dlg, int which)
					{
						dlg.dismiss();
					}
					
				})
				.show();
			}			
		});
	}
	
	/**
	 * Posts to the UI thread so callers on other threads can log.
	 */
	public void logFlurryEvent(final String event) 
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				FlurryAgent.logEvent(event);
			}			
		});
	}
	
	public void logFlurryEventWithParam(final String event, final String paramName, final String paramValue) 
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A single-entry parameter map built per call.
				Map<String , String> param = new HashMap<String, String>();
				param.put(paramName, paramValue);
				FlurryAgent.logEvent(event, param);
			}			
		});
	}

	/**
	 * Lets callers choose expiry; the native callbacks in the ad manager pass false so their
	 * results are never dropped.
	 */
	public void executeInGLThread(Runnable operation, boolean expireable) {
		synchronized(mGLThreadOperations) {
			mGLThreadOperations.add(new GLThreadTask(operation, expireable));
		}
	}
	
	/**
	 * Defaults to expireable, as used for touch input.
	 */
	public void executeInGLThread(Runnable operation) {
		synchronized(mGLThreadOperations) {
			mGLThreadOperations.add(new GLThreadTask(operation, true));
		}
	}
	
	/**
	 * Runs the queued tasks in enqueue order on the calling thread while holding the lock, then
	 * empties the queue. Enqueuers block until it finishes. Example: an expireable task queued 600
	 * ms earlier is not run but is still cleared.
	 */
	public void onDrawFrame() {
		synchronized(mGLThreadOperations) {
			for (GLThreadTask op : mGLThreadOperations) {
				// expireable operations older than 500 ms are dropped
				if (System.currentTimeMillis() - op.mEnqueueTime < 500 || !op.mExpireable) {
					op.mRunnable.run();
				}
			}
			mGLThreadOperations.clear();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Surface s = holder.getSurface();
		// Passes the surface on every change; the empty surfaceCreated relies on surfaceChanged
		// following creation.
		nativeSetSurface(s);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Clearing the native surface here tells the engine to stop drawing before the surface is
		// destroyed.
		nativeSetSurface(null);
	}
	
	/**
	 * Compares each signing certificate's character form with the embedded constant and kills the
	 * process at the first mismatch. Any exception, such as a failed package lookup, is only
	 * logged, and startup continues.
	 */
	private void checkAppSignature()
	{
		final String STANDARD_CERT_STRING = 
				"3082024d308201b6020900e40b12fbd1c5d6f5300d06092a864886f70d0101050500306b310b300906035504061302434e310b300906035504081302626a310b30090603550407"
				+ "1302626a310b300906035504"
				+ "0a13027363310b3009060355040b13027363310b3009060355040313027363311b301906092a864886f70d010901160c"
				+ "736340676d61696c2e636f6d30"
				+ "1e170d3131313230323032313032395a170d3339303431383032313032395a306b310b300906035504061302434e310b"
				+ "300906035504081302626a310b"
				+ "300906035504071302626a310b300906035504"
				+ "0a13027363310b3009060355040b13027363310b3009060355040313027363311b301906092a864886f70d010901160c"
				+ "736340676d61696c2e636f6d30"
				+ "819f300d06092a864886f70d010101050003818d0030818902818100ac059a3fcbe1cba6aeba3ce8daeec3cb7fd2707d"
				+ "6f2fb83a591558cf843ae96e9c8a4df2da28487309a0ef0a48d45e35e04b99ee3b47454639d"
				+ "27181de8ea22738a769efaa9331cec940a8ad0aa9a7f39a0149ffd19a1b2f25a3c88ae413028a99b2764a34da0b11411929"
				+ "a23cd9e5b8f910309fd80f24a1b6069595445b9109020301"
				+ "0001300d06092a864886f70d01010505000381810083636688bb623b001db110d03b9ace093b4b7fec8a5c55874e978b"
				+ "9ae9ec1ff74f0f4c8ab404d5aaec0ea7fbcf6fc2c4cb18abba2e50c84096c2146084eb835"
				+ "47ea1daa7cc2be020880de962aa9d1ae44219e032edaacebc208341fbc487db61a87b4b1a3d830829c91a62e28590baf19f"
				+ "4dc26e990d95491d72b5a73f05b3ac";

		try 
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			
			Signature[] signatures = packageInfo.signatures;
			
			for(Signature signature:signatures) 
			{
				// toCharsString yields the hex text of the certificate, the same form as the
				// constant above.
				String sig = signature.toCharsString();
	
				if (!sig.equals(STANDARD_CERT_STRING)) 
				{
					android.os.Process.killProcess(android.os.Process.myPid());
					return;
				}
			}
		} catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}
}
