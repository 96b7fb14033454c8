/*
 * Sends the Play Store INSTALL_REFERRER broadcast to this app three times. Through the receiver's
 * log tag it checks that the referrer is stored and that the conversion is launched only once:
 * neither a repeat with the same referrer nor a broadcast with no referrer launches it again.
 */
package jp.ne.obbelor.googleplay_mazoku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import jp.ralravex.smaad.advertiser.conversion.receiver.SPConversionInstallReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
	@Test
	public void referrerIsKeptAndItsConversionLaunchedOnce() {
		Context app = RuntimeEnvironment.getApplication();
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());

		broadcast(app, new Intent(referrer).putExtra("referrer", "utm_source=x"));
		assertEquals("utm_source=x", SPConversionInstallReceiver.getInstallReferrer(app));
		assertEquals(1, launches());
		broadcast(app, new Intent(referrer).putExtra("referrer", "utm_source=x"));
		assertEquals(1, launches());
		// A broadcast without the extra keeps the stored referrer instead of clearing it.
		broadcast(app, referrer);
		assertEquals("utm_source=x", SPConversionInstallReceiver.getInstallReferrer(app));
		assertEquals(1, launches());
	}

	private static void broadcast(Context app, Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery; idling the main looper runs the receiver before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long launches() {
		return ShadowLog.getLogsForTag("SMAAD").stream().filter(item -> item.msg.startsWith("conversion launched")).count();
	}
}
