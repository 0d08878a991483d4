/*
 * Helpers shared by the activity and manager tests. logs reads Robolectric's ShadowLog, so the
 * engine's calls are observed as log lines under the UnderskyEngine tag. await polls by draining
 * the main looper and running MainActivity.onDrawFrame, and manager reads a static manager field
 * from MainActivity by reflection.
 */
package com.quarovio.undersky;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game's part in tests: reads what the engine stand-in received, runs the game's frames,
 * and reaches MainActivity's managers as the game does.
 */
final class Engine
{
	static List<String> logs(String tag)
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			lines.add(item.msg);
		}
		return lines;
	}

	static List<String> received()
	{
		return logs("UnderskyEngine");
	}

	/**
	 * Runs the UI thread's work and the game's frames until the engine receives a call to name,
	 * which work off the UI thread may delay, and returns that line.
	 */
	static String await(MainActivity activity, String name) throws InterruptedException
	{
		// 300 rounds with a 10 ms sleep each bound the wait to about three seconds, plus the time
		// the work itself takes.
		for (int attempt = 0; attempt < 300; attempt++)
		{
			// Draining the main looper runs posted work such as IabHelper's listener calls, which
			// come from worker threads.
			shadowOf(Looper.getMainLooper()).idle();
			activity.onDrawFrame();
			// All logged lines are scanned each time, so an earlier line with the same name wins;
			// callers clear ShadowLog between awaits.
			for (String line : received())
			{
				if (line.startsWith(name + "("))
				{
					return line;
				}
			}
			Thread.sleep(10);
		}
		fail("The engine never received " + name + "; it has " + received());
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T manager(String field) throws ReflectiveOperationException
	{
		Field managerField = MainActivity.class.getDeclaredField(field);
		managerField.setAccessible(true);
		// get(null) only works for a static field; an instance field would throw here.
		return (T) managerField.get(null);
	}
}
