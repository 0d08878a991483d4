/*
 * Checks that PlayhavenManager reports to the engine after setup with a token and a secret, and
 * again after a content request. Waiting for onSuccess, clearing ShadowLog, then waiting for
 * onFail separates the setup's answer from the request's.
 */
package com.quarovio.undersky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayhavenManagerTest
{
	@Test
	public void setupAndARequestReportToTheEngine() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PlayhavenManager playhaven = Engine.manager("mPlayhavenManager");

		assertTrue(playhaven.setup(activity, "token", "secret"));
		// Setup is expected to answer with exactly this onSuccess line and its Ok message.
		assertEquals("onSuccess(\"{\"response_message\": \"Ok\"}\")", Engine.await(activity, "onSuccess"));
		ShadowLog.clear();

		assertTrue(playhaven.request("level_end"));
		Engine.await(activity, "onFail");
		// After the clear, the request is expected to produce an onSuccess line and then an onFail
		// line with No content, in that order.
		assertEquals(Arrays.asList("onSuccess(\"{\"response_message\": \"Ok\"}\")",
			"onFail(\"{\"response_message\": \"No content\"}\")"), Engine.received());
	}
}
