/*
 * Checks the Facebook and LINE bridges through Mazoku's static methods. The Facebook test reads
 * the private static FacebookHelper by reflection and completes login by feeding results to
 * onActivityResult. It then reads the post, the feed dialog and the app events back from the log
 * and from the latest dialog. The LINE test checks that nothing starts until the package is
 * installed.
 */
package jp.ne.obbelor.googleplay_mazoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.android.Facebook;

import jp.ne.obbelor.SNS.FacebookHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SnsTest {
	@Test
	public void facebookLogsInPostsShowsTheFeedDialogAndLogsAppEvents() throws Exception {
		Mazoku mazoku = Launch.mazoku().get();
		assertTrue(Launch.logged("AppEventsLogger", "activateApp"));
		FacebookHelper helper = ReflectionHelpers.getStaticField(Mazoku.class, "_facebookHelper");

		Mazoku.facebookLogin();
		IntentForResult login = shadowOf(mazoku).getNextStartedActivityForResult();
		assertEquals(Facebook.LOGIN_ACTION, login.intent.getAction());
		// A cancelled result leaves no session; an OK result carrying an access token makes the
		// session valid.
		mazoku.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
		assertFalse(helper._facebook.isSessionValid());
		mazoku.onActivityResult(login.requestCode, Activity.RESULT_OK, new Intent().putExtra(Facebook.ACCESS_TOKEN, "token"));
		assertTrue(helper._facebook.isSessionValid());

		Mazoku.facebookSend("hello");
		assertTrue(Launch.logged("Facebook", "POST me/feed message=hello"));

		Mazoku.facebookSendDialogWithDescription("d");
		// The feed dialog is read back as an AlertDialog whose title is the action and whose
		// message holds the params.
		AlertDialog feed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("feed", shadowOf(feed).getTitle());
		assertTrue(shadowOf(feed).getMessage().toString().contains("description=d"));
		// Without a description, the params have no description key at all.
		Mazoku.facebookSendDialog();
		assertFalse(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("description"));

		Mazoku.reportFacebookEventTutorial();
		assertTrue(Launch.logged("AppEventsLogger", "logEvent fb_mobile_tutorial_completion"));
	}

	@Test
	public void lineIsUsedOnlyWhenInstalled() throws Exception {
		Mazoku mazoku = Launch.mazoku().get();
		assertFalse(Mazoku.isLineInstalled());
		assertFalse(Mazoku.sendLineText("x"));
		assertNull(shadowOf(mazoku).getNextStartedActivity());

		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		// Installing the package info is enough for isInstalled, which only asks getPackageInfo.
		shadowOf(mazoku.getPackageManager()).installPackage(line);
		assertTrue(Mazoku.isLineInstalled());
		assertTrue(Mazoku.sendLineText("a b"));
		Intent view = shadowOf(mazoku).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Uri.encode turns the space into %20.
		assertEquals("line://msg/text/a%20b", view.getDataString());
	}
}
