/*
 * Drives MainActivity under Robolectric and checks, through the engine's log lines, what it passes
 * on: startup paths and game size, touches and keys, lifecycle pauses, surface changes, the GL
 * work queue, device info, the exit dialog and analytics events. Each test builds a fresh
 * activity, and tests that count calls clear ShadowLog after setup, so startup lines do not get in
 * the way.
 */
package com.quarovio.undersky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Keeps only the touch calls, dropping nativeInit and any other engine lines.
	 */
	private static List<String> touches()
	{
		List<String> lines = new ArrayList<String>();
		for (String line : Engine.received())
		{
			if (line.startsWith("nativeHandle"))
			{
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * The view's shadow is a RecordingSurfaceView, whose holder exposes the fixed size that was
	 * set and can fire surface callbacks.
	 */
	private static RecordingSurfaceView.Holder holder(MainActivity activity)
	{
		SurfaceView view = (SurfaceView) activity.findViewById(R.id.renderscene_surface);
		return (RecordingSurfaceView.Holder) ((RecordingSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
	}

	/** The start that the README names; the Play Store stand-in is the device's. */
	@Test
	@Config(qualifiers = "w1280dp-h720dp")
	public void launchHandsTheEngineTheExpansionFileAndTheGameSize()
	{
		// Without this registration, binding to the Play Store service during startup would find
		// nothing.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName("com.android.vending", "PlayStore"), new PlayStore(RuntimeEnvironment.getApplication()));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// The expected expansion file path is built from external storage, the package name and
		// the number 1100.
		String obb = Environment.getExternalStorageDirectory() + "/Android/obb/com.quarovio.undersky/main.1100.com.quarovio.undersky.obb";
		String save = activity.getFilesDir().getAbsolutePath() + "/";
		assertEquals("nativeInit(\"" + obb + "\", \"\", \"" + save + "\", 1136.0, 640.0)", Engine.received().get(0));
		ViewGroup.LayoutParams layout = activity.findViewById(R.id.renderscene_layout).getLayoutParams();
		// The layout width follows the game's aspect: 720 × 1136 / 640 = 1278.
		assertEquals(Arrays.asList(1278, 720), Arrays.asList(layout.width, layout.height));
		// The width expected here is 1136, not 640 × 1280 / 720 ≈ 1137.8, at a game height of 640.
		assertEquals(Arrays.asList(1136, 640), Arrays.asList(holder(activity).mFixedWidth, holder(activity).mFixedHeight));
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp")
	public void touchesReachTheEngineInGameUnitsOnTheNextFrame()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// At 800×480 the game width is 640 × 800 / 480 ≈ 1066.7.
		assertTrue(Engine.received().get(0).endsWith(", 1066.7, 640.0)"));
		View view = activity.findViewById(R.id.renderscene_surface);

		// Screen pixels scale by 640 / 480 into game units, so 36 becomes 48, 60 becomes 80 and 39
		// becomes 52.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 36, 60));
		// Pointer index 1 is packed into the action bits; the engine is expected to get the masked
		// action 5 and the index 1 separately.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 36, 60, 60, 36));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 39, 60, 60, 39));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 39, 60, 60, 39));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 39, 60));
		// No touch reaches the engine before a frame runs, so the events are expected to be queued
		// until then.
		assertEquals(Arrays.asList(), touches());

		activity.onDrawFrame();
		// A move with two pointers is expected as a single nativeHandleMultiTouch call carrying
		// both points and the count 2.
		assertEquals(Arrays.asList(
			"nativeHandleTouch(48.0, 80.0, 0, 0)",
			"nativeHandleTouch(80.0, 48.0, 5, 1)",
			"nativeHandleMultiTouch([52.0 80.0, 80.0 52.0], 2, 2, 0)",
			"nativeHandleTouch(80.0, 52.0, 6, 1)",
			"nativeHandleTouch(52.0, 80.0, 1, 0)"), touches());
	}

	/**
	 * Takes x, y pairs; each pointer's id equals its index.
	 */
	private static MotionEvent touch(int action, float... xy)
	{
		int pointers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, x and y precision are 1, and meta state, buttons, device,
		// edges, source and flags are all 0.
		return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void keysReachTheEngineAndTheBackKeyGoesToChartboostFirst()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLog.clear();

		// Key code 29 is KEYCODE_A and 4 is KEYCODE_BACK, as they appear in the expected calls.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		// The back key is expected to reach Chartboost's onBackPressed before the engine gets key
		// 4 going up.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			calls.add(item.msg);
		}
		assertEquals(Arrays.asList("nativeHandleKey(29, true)", "nativeHandleKey(29, false)", "onBackPressed",
			"nativeHandleKey(4, false)"), calls);
	}

	@Test
	public void lifecycleReachesTheEngineAndTheAnalyticsSession()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The analytics session is expected to open during setup.
		assertEquals(Arrays.asList("session started for YOUR_FLURRY_API_KEY"), Engine.logs("Flurry"));
		ShadowLog.clear();

		// The expected lines show that losing window focus pauses the engine and regaining it
		// resumes it, just as pause and resume do.
		controller.pause().resume().windowFocusChanged(false).windowFocusChanged(true).pause().stop().destroy();

		assertEquals(Arrays.asList("nativePause()", "nativeResume()", "nativePause()", "nativeResume()", "nativePause()",
			"nativeDeinit()"), Engine.received());
		assertEquals(Arrays.asList("session ended for YOUR_FLURRY_API_KEY"), Engine.logs("Flurry"));
		// onStart was logged before the clear, so only onStop and onDestroy remain.
		assertEquals(Arrays.asList("onStop", "onDestroy"), Engine.logs("Chartboost"));
	}

	@Test
	public void surfaceChangesReachTheEngine()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecordingSurfaceView.Holder holder = holder(activity);

		// Fires surfaceChanged through the holder's callbacks, as the system would when a surface
		// appears.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1136, 640);
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceDestroyed(holder);
		}

		assertEquals(Arrays.asList("nativeSetSurface(surface)", "nativeSetSurface(null)"),
			Engine.received().subList(Engine.received().size() - 2, Engine.received().size()));
	}

	@Test
	public void staleExpireableWorkIsDroppedAndOtherWorkRuns() throws InterruptedException
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final List<String> ran = new ArrayList<String>();
		// This overload queues the work as expireable; the overload with false does not.
		activity.executeInGLThread(new Runnable()
		{
			public void run()
			{
				ran.add("expireable");
			}
		});
		activity.executeInGLThread(new Runnable()
		{
			public void run()
			{
				ran.add("kept");
			}
		}, false);

		// Waits 501 ms, so the test expects expireable work older than that to be dropped at the
		// next frame.
		Thread.sleep(501);
		activity.onDrawFrame();

		assertEquals(Arrays.asList("kept"), ran);
	}

	@Test
	public void deviceInfoIsTheHexMd5AndBuildValues() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String mac = ((WifiManager) activity.getSystemService(MainActivity.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		// The test builds its input as 666 followed by each Build field's length mod 10, then the
		// MAC address; for example, a field of length 12 adds the digit 2.
		String lengths = "666";
		for (String field : new String[] {Build.BOARD, Build.BRAND, Build.CPU_ABI, Build.DEVICE, Build.DISPLAY, Build.HOST,
			Build.ID, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.TAGS, Build.TYPE, Build.USER})
		{
			lengths += field.length() % 10;
		}
		byte[] digest = MessageDigest.getInstance("MD5").digest((lengths + mac).getBytes());

		// %032x keeps the leading zeros that BigInteger would drop, giving 32 lowercase hex digits
		// compared as ASCII bytes.
		assertEquals(String.format("%032x", new BigInteger(1, digest)), new String(activity.getDeviceId_2(), "US-ASCII"));
		assertEquals(Build.MODEL, new String(activity.getDeviceModel()));
		assertEquals(Build.MANUFACTURER, new String(activity.getDeviceManufacturer()));
	}

	@Test
	public void exitDialogFinishesOnlyOnYes()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		activity.exitFromApp();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the dialog's click and dismiss work run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());

		activity.exitFromApp();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the positive button is expected to finish the activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eventsAreRecordedInTheOpenSession()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		activity.logFlurryEvent("level_start");
		activity.logFlurryEventWithParam("purchase", "item", "sword");

		// Each event is expected in order after the session start, with a parameter map printed in
		// braces.
		assertEquals(Arrays.asList("session started for YOUR_FLURRY_API_KEY", "event level_start", "event purchase {item=sword}"),
			Engine.logs("Flurry"));
	}
}
