/*
 * Launches Mazoku with a user-agent file already in the app's files dir and checks that billing
 * uses the params. The conf URL is built from the server's base URL and conf path, and the server
 * sees the agent read from the file without its newline. The test then checks that pause reaches
 * the game log and destroy disposes the billing manager.
 */
package jp.ne.obbelor.googleplay_mazoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.FileOutputStream;

import jp.ne.obbelor.alml.AlmlActivity;
import jp.ne.obbelor.alml.AlmlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void billingTakesTheNativeGameParamsAndUserAgentFilePauseAndDestroyReachTheirParts() throws Exception {
		// Written before launch under the file name that Launch puts in the params.
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("useragent.txt", 0)) {
			out.write("agent-from-file\n".getBytes());
		}
		ActivityController<Mazoku> controller = Launch.mazoku();

		Mazoku.sendBuyRequest(3);
		Intent buy = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(Launch.server.baseUrl() + GameServer.CONF_PATH, buy.getStringExtra("confUrl"));
		Robolectric.buildActivity(AlmlActivity.class, buy).setup();
		Launch.until(() -> "agent-from-file".equals(Launch.server.lastUserAgent()));

		controller.pause();
		assertTrue(Launch.logged("game", "setPauseFlag"));
		controller.stop().destroy();
		assertTrue(AlmlManager.commonInstance().isDisposed());
	}
}
