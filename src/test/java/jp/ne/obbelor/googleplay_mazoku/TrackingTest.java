/*
 * Checks what Mazoku hands to push registration and to the tracking libraries, read back from
 * their log tags after a launch.
 */
package jp.ne.obbelor.googleplay_mazoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.ne.obbelor.ad_sdk.PartyTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	@Test
	public void pushRegistrationIdIsMadeOnFirstLaunchAndKept() throws Exception {
		Launch.mazoku();
		String regId = Mazoku.getPushRegID();
		assertFalse(regId.isEmpty());
		// A second launch reuses the stored registration id, so the registrar logs only once.
		Launch.mazoku();
		assertEquals(regId, Mazoku.getPushRegID());
		assertEquals(1, ShadowLog.getLogsForTag("GCMRegistrar").size());
	}

	@Test
	public void trackingServicesGetWhatTheGameReports() throws Exception {
		Launch.mazoku();
		assertTrue(Launch.logged("AppsFlyer", "onInstallConversionDataLoaded >>> af_status=Organic"));

		Mazoku.tapjoySetUserID(12345);
		// The user id sent is the encrypted own id, not the plain 12345.
		assertTrue(Launch.logged("Tapjoy", "setUserID " + Mazoku.createSecretOwnID(12345)));
		// A purchase event carries the item as content id, with type Stone, currency JPY, quantity
		// 1 and the price as revenue.
		Mazoku.appsFlyerTrackPurchaseEvent(480f, "stone10");
		assertTrue(Launch.logged("AppsFlyer", "trackEvent af_purchase "
				+ "af_content_id=stone10&af_content_type=Stone&af_currency=JPY&af_quantity=1&af_revenue=480.0"));
		Mazoku.appsFlyerTrackEvent("tutorial");
		assertTrue(Launch.logged("AppsFlyer", "trackEvent tutorial"));

		// Started here on the application before its events are logged.
		PartyTrack.start(RuntimeEnvironment.getApplication());
		PartyTrack.eventTutorial();
		assertTrue(Launch.logged("PartyTrack", "event 24663"));
		PartyTrack.paymentMeasure("stone10", 480f);
		assertTrue(Launch.logged("PartyTrack", "payment stone10 480.0 JPY x1"));
	}
}
