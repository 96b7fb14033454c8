/*
 * Robolectric tests for Mazoku's static bridge methods, each run on an activity freshly launched
 * by Launch. They cover browser intents, the user-agent string with its encrypted ids, the
 * directory helpers, scheduled notifications, dialogs, the app version, the screen-lock flag and
 * openLobi. Work that Mazoku posts to the main looper is waited for with Launch.until, and dialogs
 * are read back through ShadowDialog.
 */
package jp.ne.obbelor.googleplay_mazoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	/**
	 * Must equal the key Mazoku encrypts with, because the expected values are rebuilt with
	 * Mazoku.aesEncrypt.
	 */
	private static final String KEY = "YOUR_AES_KEY_16B";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void openURLStartsTheBrowser() throws Exception {
		Mazoku mazoku = Launch.mazoku().get();
		Mazoku.openURL("http://example.com/a");
		Intent view = shadowOf(mazoku).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/a", view.getDataString());
	}

	@Test
	public void userAgentCarriesVersionDeviceCarrierAndEncryptedIds() throws Exception {
		Mazoku mazoku = Launch.mazoku().get();
		// The ANDROID_ID and SIM operator both feed the user agent. With operator 44010 the
		// carrier part reads NTT DOCOMO. The own id 12345 and the ANDROID_ID are each
		// AES-encrypted with their newlines removed.
		Settings.Secure.putString(mazoku.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		TelephonyManager telephony = (TelephonyManager) mazoku.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimOperator("44010");
		assertEquals("googleplay_mazoku/1.0.0(" + Build.MODEL + "; " + Build.DEVICE + " " + Build.VERSION.RELEASE + ")"
				+ "/AMBITION_UA/Android-NTT DOCOMO/mazoku_ver100:" + Mazoku.aesEncrypt("12345", KEY).replace("\n", "")
				+ ":" + Mazoku.aesEncrypt("device-1", KEY).replace("\n", ""), Mazoku.createUserAgent(12345));

		// Operator codes map to carrier names, two codes can share one name, and a code not in the
		// table, such as 44011, gives UNKNOWN.
		String[][] carriers = { { "44020", "SOFTBANK" }, { "44070", "KDDI" }, { "44054", "KDDI" }, { "44011", "UNKNOWN" } };
		for (String[] carrier : carriers) {
			shadowOf(telephony).setSimOperator(carrier[0]);
			assertEquals(carrier[1], AppUtil.createCarrierStr(mazoku));
		}
	}

	@Test
	public void secretOwnIdDecryptsBackAndEmptyInputGivesEmpty() throws Exception {
		Launch.mazoku();
		// The secret own id decrypts with KEY back to "12345". An empty text or an empty key gives
		// "" instead of an exception.
		assertEquals("12345", Mazoku.aesDecrypt(Mazoku.createSecretOwnID(12345), KEY));
		assertEquals("", Mazoku.aesEncrypt("", KEY));
		assertEquals("", Mazoku.aesEncrypt("12345", ""));
		assertEquals("", Mazoku.aesDecrypt("", KEY));
	}

	@Test
	public void directoriesAreMadeAndDeletedWithTheirTree() throws Exception {
		Launch.mazoku();
		File dir = new File(temp.getRoot(), "save");
		// deleteDirectory has to remove nested files and subfolders too, since the folder is not
		// empty when it is called.
		Mazoku.makeDirectory(dir.getPath());
		assertTrue(dir.isDirectory());
		assertTrue(new File(dir, "sub").mkdir());
		assertTrue(new File(dir, "sub/data.bin").createNewFile());
		assertTrue(new File(dir, "top.bin").createNewFile());
		Mazoku.deleteDirectory(dir.getPath());
		assertFalse(dir.exists());
	}

	@Test
	public void statusNotificationIsScheduledShownAndCancelled() throws Exception {
		Mazoku mazoku = Launch.mazoku().get();
		AlarmManager alarms = (AlarmManager) mazoku.getSystemService(Context.ALARM_SERVICE);
		long before = System.currentTimeMillis();
		// The delay is in seconds: 60 gives an RTC alarm about 60000 ms after now, with 5 s
		// allowed for the test's own run time.
		Mazoku.setStatusNotification(60, "msg");
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 60000) < 5000);

		// Sending the alarm's PendingIntent plays the alarm going off. The notification is posted
		// asynchronously, so the test waits for it under id R.string.app_name.
		alarm.operation.send();
		NotificationManager notifications = (NotificationManager) mazoku.getSystemService(Context.NOTIFICATION_SERVICE);
		Launch.until(() -> shadowOf(notifications).getNotification(R.string.app_name) != null);
		Notification notification = shadowOf(notifications).getNotification(R.string.app_name);
		assertEquals("Mazoku", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("msg", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Mazoku:お知らせだよ", notification.tickerText);
		// Auto-cancel clears it on tap, and the tap reopens the Mazoku activity.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Mazoku.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Cancelling must remove the alarm itself, so none is left scheduled.
		Mazoku.cancelStatusNotification();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void alertAndEndDialogs() throws Exception {
		Mazoku mazoku = Launch.mazoku().get();
		Mazoku.makeAlertDialog("t", "m");
		AlertDialog alert = shownDialog();
		assertEquals("t", shadowOf(alert).getTitle());
		assertEquals("m", shadowOf(alert).getMessage());
		alert.dismiss();

		// Two dialogs asked for in a row both show, rather than the second replacing the first.
		// The dismissed first dialog is still recorded, so there are three, and the new ones sit
		// at indexes 1 and 2.
		Mazoku.makeAlertDialog("t1", "m1");
		Mazoku.makeAlertDialog("t2", "m2");
		Launch.until(() -> ShadowDialog.getShownDialogs().size() == 3);
		assertEquals("m1", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(1)).getMessage());
		assertEquals("m2", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(2)).getMessage());
		ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);

		Mazoku.makeEndAlertDialog();
		AlertDialog no = shownDialog();
		assertEquals("アプリを終了しますか？", shadowOf(no).getMessage());
		// The negative button leaves the result CANCELED and logs no setDelete under the game tag.
		no.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Launch.until(() -> !no.isShowing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mazoku).getResultCode());
		assertFalse(Launch.logged("game", "setDelete"));

		Mazoku.makeEndAlertDialog();
		AlertDialog yes = shownDialog();
		assertEquals("はい", yes.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The positive button ("はい") logs setDelete under the game tag and sets RESULT_OK.
		yes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.until(() -> Launch.logged("game", "setDelete"));
		assertEquals(Activity.RESULT_OK, shadowOf(mazoku).getResultCode());
	}

	@Test
	public void appVersionIsTheManifests() throws Exception {
		Launch.mazoku();
		assertEquals("1.0.0", Mazoku.getAppVersion());
	}

	@Test
	public void screenLockIsDisabledAndEnabled() throws Exception {
		// disableScreenLock sets the keep-screen-on window flag, and enableScreenLock clears it.
		Mazoku mazoku = Launch.mazoku().get();
		Mazoku.disableScreenLock();
		assertTrue((mazoku.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Mazoku.enableScreenLock();
		assertEquals(0, mazoku.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void lobiOpensTheAppWhenInstalledElseTheWeb() throws Exception {
		Mazoku mazoku = Launch.mazoku().get();
		// With the app not installed, openLobi opens the web category page with a backScheme that
		// returns to this app.
		Mazoku.openLobi();
		assertEquals("https://web.lobi.co/category/156232?backScheme=ambition-mazoku-app://",
				shadowOf(mazoku).getNextStartedActivity().getDataString());

		PackageInfo lobi = new PackageInfo();
		lobi.packageName = "com.kayac.nakamap";
		PackageManager packageManager = mazoku.getPackageManager();
		shadowOf(packageManager).installPackage(lobi);
		ComponentName main = new ComponentName("com.kayac.nakamap", "com.kayac.nakamap.Main");
		shadowOf(packageManager).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(packageManager).addIntentFilterForActivity(main, launcher);
		Mazoku.openLobi();
		assertEquals("lobi://public_groups_tree?category=156232&backScheme=ambition-mazoku-app://",
				shadowOf(mazoku).getNextStartedActivity().getDataString());
	}

	/**
	 * Waits until the latest dialog exists and is showing, because dialogs are shown from posted
	 * work.
	 */
	private static AlertDialog shownDialog() throws InterruptedException {
		Launch.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
