/*
 * Test helper that launches Mazoku through Robolectric with its start values passed as system
 * properties: an own id of 12345 and params naming a shared GameServer. The server is created once
 * per JVM and reused by every later launch. until and logged let tests wait for posted work and
 * check ShadowLog.
 */
package jp.ne.obbelor.googleplay_mazoku;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.GameServer;

/** Launches Mazoku as Robolectric does, with the native game stand-in's params pointed at a game server. */
final class Launch {
	static final long OWN_ID = 12345;
	static GameServer server;

	static ActivityController<Mazoku> mazoku() throws IOException {
		// Made lazily, so all tests in one JVM share one server and port; PurchaseTest and
		// StartTest read Launch.server for the last user agent.
		if (server == null) {
			server = new GameServer();
		}
		return mazoku(server.params("useragent.txt"));
	}

	static ActivityController<Mazoku> mazoku(String params) {
		// Set before setup(), which runs create, start and resume, so the values are in place
		// during startup.
		System.setProperty("game.ownId", String.valueOf(OWN_ID));
		System.setProperty("game.params", params);
		return Robolectric.buildActivity(Mazoku.class).setup();
	}

	/** Runs the main looper until the condition holds (work on other threads posts back to it). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// 2000 tries of 10 ms give about 20 s before the timeout error.
		for (int i = 0; i < 2000; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("timed out");
	}

	static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
