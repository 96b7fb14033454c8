/*
 * Drives an in-app purchase from Mazoku.sendBuyRequest through AlmlActivity against GameServer,
 * then checks the error dialog and what the game reads afterward. Here a purchase ends with error
 * -20 (cancelled), and the test hands its result back to Mazoku by hand. With the server stopped,
 * the payload step fails with 3001.
 */
package jp.ne.obbelor.googleplay_mazoku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import jp.ne.obbelor.alml.AlmlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@Test
	public void aPurchaseIsAnsweredUnpaidAndReachesTheGameAsCancelled() throws Exception {
		ActivityController<Mazoku> controller = Launch.mazoku();
		Mazoku.setUserAgent("agent-of-the-game");
		// Item numbers map to product ids: 8 gives googleplay_mazoku_pack2 and 3 gives
		// jp.ne.obbelor.mazoku3pt.
		Mazoku.sendBuyRequest(8);
		assertEquals("googleplay_mazoku_pack2",
				shadowOf(controller.get()).getNextStartedActivityForResult().intent.getStringExtra("productId"));
		Mazoku.sendBuyRequest(3);
		IntentForResult buy = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals("jp.ne.obbelor.mazoku3pt", buy.intent.getStringExtra("productId"));

		AlmlActivity alml = Robolectric.buildActivity(AlmlActivity.class, buy.intent).setup().get();
		AlertDialog dialog = errorDialog();
		assertEquals("エラーコード:-20", shadowOf(dialog).getTitle());
		assertEquals("キャンセルされました", shadowOf(dialog).getMessage());
		// The server requests carry the user agent that the game set, not a default one.
		assertEquals("agent-of-the-game", Launch.server.lastUserAgent());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.until(alml::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(alml).getResultCode());
		// Robolectric does not route the finished activity's result back, so the test passes it to
		// onActivityResult itself.
		controller.get().onActivityResult(buy.requestCode, shadowOf(alml).getResultCode(), shadowOf(alml).getResultIntent());
		// After a result, the first read of getPaymentState gives 1 and the next gives 0; a
		// payment result of 0 marks the unpaid purchase.
		assertEquals(1, Mazoku.getPaymentState());
		assertEquals(0, Mazoku.getPaymentState());
		assertEquals(0, Mazoku.getPaymentResult());
	}

	@Test
	public void withTheGameServerDownThePayloadFails() throws Exception {
		GameServer down = new GameServer();
		// A stopped server refuses connections, so the payload creation request fails.
		down.stop();
		ActivityController<Mazoku> controller = Launch.mazoku(down.params("useragent.txt"));
		Mazoku.sendBuyRequest(3);
		Intent buy = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

		Robolectric.buildActivity(AlmlActivity.class, buy).setup();
		AlertDialog dialog = errorDialog();
		assertEquals("エラーコード:3001", shadowOf(dialog).getTitle());
		assertEquals("Payloadの生成に失敗しました", shadowOf(dialog).getMessage());
	}

	private static AlertDialog errorDialog() throws InterruptedException {
		// ProgressDialog extends AlertDialog, so it is excluded here to wait for the error dialog
		// instead of the progress one.
		Launch.until(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
