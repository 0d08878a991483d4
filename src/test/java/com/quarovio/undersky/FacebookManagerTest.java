/*
 * Checks FacebookManager's login, cancel, feed posting and logout as the engine sees them, after
 * init with app id app.1 in setUp. The login helper answers the sign-in activity that login starts
 * with the given result code, waits for onLoginCompleted, then clears ShadowLog so later checks
 * see only their own lines.
 */
package com.quarovio.undersky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest
{
	private MainActivity mActivity;
	private FacebookManager mFacebook;

	@Before
	public void setUp() throws Exception
	{
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		mFacebook = Engine.manager("mFacebookManager");
		assertTrue(mFacebook.init(mActivity, "app.1"));
	}

	private String login(int resultCode) throws InterruptedException
	{
		assertTrue(mFacebook.login());
		// This is the intent that login started for a result, taken from the activity's shadow.
		Intent signIn = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		// Returns the result to the activity as if the sign-in screen had finished with
		// resultCode.
		shadowOf(mActivity).receiveResult(signIn, resultCode, new Intent());
		String line = Engine.await(mActivity, "onLoginCompleted");
		ShadowLog.clear();
		return line;
	}

	@Test
	public void loginSucceedsAndReportsTheInstallAgain() throws Exception
	{
		assertTrue(mFacebook.login());
		// Here the result comes back with no data intent at all, and login is still expected to
		// succeed.
		shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

		assertTrue(Engine.await(mActivity, "onLoginCompleted").contains("\"result_code\":0"));
		// Expects exactly two log lines under the Facebook tag once login completes.
		assertEquals(2, Engine.logs("Facebook").size());
		assertTrue(mFacebook.isLoggedIn());
	}

	@Test
	public void cancelledLoginGivesCodeThree() throws Exception
	{
		// A cancelled sign-in is expected to report result code 3 and leave no session.
		assertTrue(login(Activity.RESULT_CANCELED).contains("\"result_code\":3"));
		assertFalse(mFacebook.isLoggedIn());
	}

	@Test
	public void postFeedNeedsASession()
	{
		// No login has happened in this test, so posting is expected to be refused.
		assertFalse(mFacebook.postFeed("Hi", "link", "picture", "name", "description", "uri"));
	}

	@Test
	public void utf16FeedPostReachesTheDialogAsText() throws Exception
	{
		login(Activity.RESULT_OK);

		// The assertion below expects these UTF-16 bytes to reach the dialog as the caption Hi.
		assertTrue(mFacebook.postFeedUTF16(new byte[] {0x48, 0, 0x69, 0}, "link", "picture", "name", "description", "uri"));

		assertTrue(Engine.await(mActivity, "onPostFeedCompleted").contains("\"result_code\":0"));
		assertTrue(Engine.logs("Facebook").toString(), Engine.logs("Facebook").get(0).contains(" caption=Hi"));
	}

	@Test
	public void logoutCompletesAndAllowsALaterLogin() throws Exception
	{
		login(Activity.RESULT_OK);

		assertTrue(mFacebook.logout());

		assertTrue(Engine.await(mActivity, "onLogoutCompleted").contains("\"result_code\":0"));
		assertFalse(mFacebook.isLoggedIn());
		// After logout, a new login is expected to start and report its own result, here a cancel.
		assertTrue(login(Activity.RESULT_CANCELED).contains("\"result_code\":3"));
	}
}
