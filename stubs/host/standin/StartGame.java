// The start (not a test): Robolectric stands in for the Android host. It launches the manifest's launcher
// activity with the native game stand-in loaded and the game-server stand-in up, takes it through create,
// start and resume, prints what the running app reports, and ends. Run: see README.md.
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import jp.ne.obbelor.googleplay_mazoku.Mazoku;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		GameServer server = new GameServer();
		System.setProperty("game.ownId", "12345");
		System.setProperty("game.params", server.params("useragent.txt"));

		Context app = RuntimeEnvironment.getApplication();
		// a device has an ANDROID_ID; Robolectric's has none until it is given one
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create().start().resume();
		System.out.println("created and resumed: " + controller.get().getClass().getName());
		System.out.println("app version: " + Mazoku.getAppVersion());
		System.out.println("push registration id: " + Mazoku.getPushRegID());
		System.out.println("user agent for own id 12345: " + Mazoku.createUserAgent(12345));
		controller.pause().stop().destroy();
		server.stop();
	}
}
